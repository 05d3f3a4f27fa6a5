// libmm2: marks on the map: the overlay tool, new marks, route drawing, the Done button, and the
// edit dialogs of marks, routes and tracks.
#include "mm2.h"
#include <ctime>

static int drawing_route = -1;             // index of the route being drawn by taps
struct Tool { int mark = -1; };            // the mark shown in the overlay tool (c_tool)
static Tool tool;

static std::vector<Overlay>& listOf(int kind) { return kind == 0 ? marks : kind == 1 ? routes : tracks; }
static jobject toolView() { return mv.jview ? field(mv.jview, "overlay_tool", "Lcom/elvevo/mm2/OverlayTool;") : nullptr; }
static void showDone(bool on) { sv("memorymap", "showDoneButton", "(Z)V", (jboolean)on); }
static str info(const Overlay& m) { return m.name + "\n" + posText(m.pts[0].lat, m.pts[0].lon); }
static Overlay* toolMark(jlong c) {
	Tool* t = (Tool*)c;
	return t && t->mark >= 0 && t->mark < (int)marks.size() ? &marks[t->mark] : nullptr;
}

static void selectMark(int k) {
	tool.mark = k;
	const Overlay& m = marks[k];
	jobject t = toolView();
	if (t) v(t, "Set", "(JFFZLjava/lang/String;)V", (jlong)&tool, (float)mv.toX(m.pts[0].lon), (float)mv.toY(m.pts[0].lat), (jboolean)m.locked, js(info(m)));
	showDone(true);
}
void hideTool() {
	tool.mark = -1;
	if (jobject t = toolView()) v(t, "Hide", "()V");
}
static void gotoMark(const Overlay& m) {
	nav.on = true; nav.route = -1; nav.name = m.name;
	nav.lat = m.pts[0].lat; nav.lon = m.pts[0].lon;
	mv.dirty = true;
}

JNI(void, QuickChartView, CreateNewMark)(JNIEnv*, jobject) {
	Overlay m;
	bool at_fix = mv.following && gps.fix.time != 0;
	m.pts.push_back(Pt{at_fix ? gps.fix.lat : mv.centreLat(), at_fix ? gps.fix.lon : mv.centreLon()});
	int n = marks.size() + 1;
	for (bool taken = true; taken; n++) {
		taken = false;
		for (auto& o : marks) taken |= o.name == fmt("Mark %d", n);
		if (!taken) break;
	}
	m.name = fmt("Mark %d", n);
	m.created = m.modified = now();
	if (!setting("mark_icon").empty()) m.icon = setting("mark_icon");
	if (!setting("mark_color").empty()) m.color = seti("mark_color");
	marks.push_back(m);
	saveOverlays();
	invalidateMap();
	selectMark(marks.size() - 1);
}

// The overlay tool moves the mark by the pixels it was dragged; a locked mark stays.
static jstring moveMark(jlong c, jfloat dx, jfloat dy) {
	Overlay* m = toolMark(c);
	if (!m || m->locked) return nullptr;
	Pt& p = m->pts[0];
	double x = mv.toX(p.lon) + dx, y = mv.toY(p.lat) + dy;
	p.lat = mv.latAt(y); p.lon = mv.lonAt(x);
	invalidateMap();
	return js(info(*m));
}
static void release(jlong c) {
	if (Overlay* m = toolMark(c)) { m->modified = now(); saveOverlays(); }
}
static void unlockPrompt(jlong c) {
	Overlay* m = toolMark(c);
	if (!m) return;
	int k = tool.mark;
	messageBox(contentView(), "Locked", m->name + " is locked. Unlock it?", "Yes", "No", "", [k](int code) {
		if (code != 0 || k >= (int)marks.size()) return;
		marks[k].locked = false;
		marks[k].modified = now();
		saveOverlays();
		selectMark(k);
	});
}
static void clickMenu(jlong c) {
	Overlay* m = toolMark(c);
	if (!m) return;
	int k = tool.mark;
	actionSheet(contentView(), m->name, {"Edit", "Go To", "Delete", "Done"}, -1, [k](int code) {
		if (k >= (int)marks.size()) return;
		if (code == 0) editOverlay(0, k, contentView(), nullptr);
		if (code == 1) gotoMark(marks[k]);
		if (code == 2) removeOverlay(0, k);
		if (code >= 1) doneButton();
	});
}
JNI(jstring, OverlayTool, MoveMark)(JNIEnv*, jobject, jlong c, jfloat dx, jfloat dy) { return moveMark(c, dx, dy); }
JNI(void, OverlayTool, Release)(JNIEnv*, jobject, jlong c) { release(c); }
JNI(void, OverlayTool, UnlockPrompt)(JNIEnv*, jobject, jlong c) { unlockPrompt(c); }
JNI(void, OverlayTool, ClickMenu)(JNIEnv*, jobject, jlong c) { clickMenu(c); }
JNI(jstring, MarkTool, MoveMark)(JNIEnv*, jobject, jlong c, jfloat dx, jfloat dy) { return moveMark(c, dx, dy); }
JNI(void, MarkTool, UnlockPrompt)(JNIEnv*, jobject, jlong c) { unlockPrompt(c); }
JNI(void, MarkTool, ClickMenu)(JNIEnv*, jobject, jlong c) { clickMenu(c); }

void startRoute() {
	Overlay r;
	r.name = fmt("Route %d", (int)routes.size() + 1);
	r.color = 0xFF0000FF;
	r.created = r.modified = now();
	routes.push_back(r);
	drawing_route = routes.size() - 1;
	hideTool();
	status("Tap the map to add route points, then Done");
	showDone(true);
}

// A tap adds a route point while drawing, else selects the mark within 20 px.
bool overlayTap(float x, float y) {
	if (drawing_route >= 0 && drawing_route < (int)routes.size()) {
		routes[drawing_route].pts.push_back(Pt{mv.latAt(y), mv.lonAt(x)});
		invalidateMap();
		return true;
	}
	int best = -1; double bd = 20;
	for (size_t k = 0; k < marks.size(); k++) {
		if (!marks[k].visible) continue;
		double d = hypot(mv.toX(marks[k].pts[0].lon) - x, mv.toY(marks[k].pts[0].lat) - y);
		if (d <= bd) bd = d, best = k;
	}
	if (best < 0) return false;
	selectMark(best);
	return true;
}

void doneButton() {
	if (drawing_route >= 0 && drawing_route < (int)routes.size()) {
		if (routes[drawing_route].pts.empty()) routes.erase(routes.begin() + drawing_route);
		status(nullptr);
	}
	drawing_route = -1;
	showDone(false);
	hideTool();
	saveOverlays();
	invalidateMap();
}

// ---- DlgEditMark, DlgEditRoute, DlgEditTrack ----
static str dateText(double t) {
	if (t <= 0) return "";
	char b[32]; time_t s = (time_t)t;
	strftime(b, sizeof b, "%Y-%m-%d %H:%M", localtime(&s));
	return b;
}
// "51.50000N 0.12000W", or two signed decimals.
static bool parsePos(const str& s, double& lat, double& lon) {
	double a, b; char ha = 0, hb = 0;
	if (sscanf(s.c_str(), "%lf%c %lf%c", &a, &ha, &b, &hb) == 4 && strchr("NSns", ha) && strchr("EWew", hb)) {
		lat = strchr("Ss", ha) ? -a : a; lon = strchr("Ww", hb) ? -b : b;
	} else if (sscanf(s.c_str(), "%lf%*[ ,;]%lf", &a, &b) == 2) lat = a, lon = b;
	else return false;
	return fabs(lat) <= 90 && fabs(lon) <= 180;
}
void emailOverlay(Overlay* ov) {
	str name;
	for (char c : ov->name) name += isalnum((unsigned char)c) || c == '-' || c == '_' ? c : '_';
	str path = sstr("JNIUtils", "temp_cache_dir") + "/" + (name.empty() ? "overlay" : name) + ".gpx";
	if (!writeFile(path, gpxOf({ov}))) return;
	sv("JNIUtils", "sendEmail", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", js(path), js(ov->name), js("application/gpx+xml"));
}

struct EditDlg : Dlg {
	int kind, k; std::function<void()> done;
	Overlay* ov() { auto& l = listOf(kind); return k >= 0 && k < (int)l.size() ? &l[k] : nullptr; }
	void fill() {
		Overlay& o = *ov();
		setText(view("name"), o.name); setText(view("notes"), o.notes); setText(view("category"), o.category);
		setChecked(view("locked"), o.locked); setChecked(view("visible"), o.visible); setChecked(view("syncable"), o.syncable);
		setText(view("created"), "Created " + dateText(o.created)); setText(view("modified"), "Modified " + dateText(o.modified));
		if (kind == 0) {
			setText(view("position"), posText(o.pts[0].lat, o.pts[0].lon)); setText(view("link"), o.link);
			setText(view("alarm_zone_inner"), fmt("%g", o.alarm_inner)); setText(view("alarm_zone_outer"), fmt("%g", o.alarm_outer));
			setChecked(view("alarm_checkbox"), o.alarm_on);
			for (const char* g : {"alarm_inner_group", "alarm_outer_group"})
				if (jobject gv = findView(content(), g)) v(gv, "setVisibility", "(I)V", o.alarm_on ? 0 : 8);
		} else if (kind == 1)
			setText(view("distance"), fmt("%s, %d points", distText(trackDistance(o)).c_str(), (int)o.pts.size()));
		else {
			const char* f[] = {"distance", "elapsed", "moving", "average", "max"};
			for (int n = 0; n < 5; n++) setText(view(f[n]), trackStats(o, n));
		}
	}
	void readAlarm(Overlay& o) {
		o.alarm_on = checked(view("alarm_checkbox"));
		o.alarm_inner = std::max(0.0, atof(getText(view("alarm_zone_inner")).c_str()));
		o.alarm_outer = std::max(0.0, atof(getText(view("alarm_zone_outer")).c_str()));
		o.inside = o.within = false;
	}
	void apply() {
		Overlay& o = *ov();
		str name = getText(view("name"));
		if (!name.empty()) o.name = name;
		o.notes = getText(view("notes")); o.category = getText(view("category"));
		o.locked = checked(view("locked")); o.visible = checked(view("visible")); o.syncable = checked(view("syncable"));
		if (kind == 0) {
			double lat, lon;
			if (parsePos(getText(view("position")), lat, lon)) o.pts[0].lat = lat, o.pts[0].lon = lon;
			o.link = getText(view("link"));
			readAlarm(o);
		}
		o.modified = now();
		saveOverlays();
		mv.dirty = true;
	}
	void closed(int code) override {
		if (code == 0 && ov()) apply();
		if (done) done();
	}
	void view_it() {
		Overlay& o = *ov();
		double s = 90, n = -90, w = 180, e = -180;
		for (auto& p : o.pts) s = std::min(s, p.lat), n = std::max(n, p.lat), w = std::min(w, p.lon), e = std::max(e, p.lon);
		if (!o.pts.empty()) mv.centreOn((s + n) / 2, (w + e) / 2);
		mv.following = false;
	}
	void action(int code) override {
		Overlay* o = ov();
		if (!o) return;
		if (code == 0) return close(0);
		if (code == 1) { removeOverlay(kind, k); k = -1; return close(1); }
		if (code == 2) { view_it(); return close(0); }
		if (code == 3) return emailOverlay(o);
		if (kind == 0) markAction(code, *o);
		else if (code == 4) lineProps(content(), o, kind == 1 ? "edit_route_" : "edit_track_", nullptr);
		else if (kind == 1 && code == 5) { followRoute(k); close(0); }
		else if (kind == 1 && code == 6) nav.on = false, nav.route = -1;
		else if (kind == 2 && code == 5) {
			recording_track = k;                                 // its points go on from here
			put("recording", "1");
			saveSettings();
		} else if (kind == 2 && code == 6 && recording_track == k) { setRecording(false); saveSettings(); }
	}
	void markAction(int code, Overlay& o) {
		if (code == 4) iconDialog();
		if (code == 5) {
			z(view("alarm_checkbox"), "performClick", "()Z");   // toggles and shows or hides the radii
			readAlarm(o);
			saveOverlays();
		}
		if (code == 6) { gotoMark(o); close(0); }
		if (code == 7) nav.on = false, nav.route = -1;
	}
	void iconDialog();
};

// DlgMarkIcon: the icon list and a preview drawn in the chosen colour.
struct IconDlg : Dlg {
	int k, icon = 0, color;
	void show() { v(obj, "seticon", "(Landroid/graphics/Bitmap;)V", iconBitmap(icon_names[icon], color)); }
	void action(int code) override {
		if (code >= 1 && code <= (int)icon_names.size()) icon = code - 1;
		str c = cs((jstring)field(obj, "selected_color", "Ljava/lang/String;"));
		if (c.size() == 7) color = 0xFF000000 | strtol(c.c_str() + 1, nullptr, 16);
		show();
	}
	void closed(int code) override {
		if (code != 0 || k >= (int)marks.size()) return;
		marks[k].icon = icon_names[icon]; marks[k].color = color; marks[k].modified = now();
		if (checked(view("make_default"))) { put("mark_icon", icon_names[icon]); put("mark_color", fmt("%d", color)); saveSettings(); }
		saveOverlays();
		invalidateMap();
	}
};
void EditDlg::iconDialog() {
	IconDlg* d = new IconDlg;
	d->k = k; d->color = ov()->color;
	for (size_t n = 0; n < icon_names.size(); n++) if (icon_names[n] == ov()->icon) d->icon = n;
	if (!openDialog(d, "DlgMarkIcon", content())) return;
	v(d->obj, "setnames", "([Ljava/lang/String;I)V", strings({"Circle", "Diamond", "Flag", "Square", "Triangle"}), d->icon);
	jvalue x; x.l = js(fmt("#%06X", d->color & 0xFFFFFF)); setField(d->obj, "selected_color", "Ljava/lang/String;", x);
	d->show();
	v(d->obj, "EnableOKButton", "(Z)V", (jboolean)true);
}

void editOverlay(int kind, int k, jobject parent, std::function<void()> done) {
	if (k < 0 || k >= (int)listOf(kind).size()) return;
	EditDlg* d = new EditDlg;
	d->kind = kind; d->k = k; d->done = done;
	if (!openDialog(d, kind == 0 ? "DlgEditMark" : kind == 1 ? "DlgEditRoute" : "DlgEditTrack", parent)) return;
	d->fill();
	v(d->obj, "EnableOKButton", "(Z)V", (jboolean)true);
}
