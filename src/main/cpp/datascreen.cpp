// libmm2: the data screen (DataScreenView): two arrangements of data items, their live values,
// arranging them, and the watch data taken from them.
#include "mm2.h"
#include <ctime>

enum Kind { SPEED, COURSE, HEADING, ALTITUDE, BARO_ALT, POSITION, TIME, SATS, GOTO_DIST, GOTO_BEARING,
            TRACK_DIST, START_TIMER, COURSE_AXIS, AIS_TARGETS, KINDS };
static const char* labels[KINDS] = {"Speed", "Course", "Heading", "Altitude", "Baro Altitude", "Position", "Time",
	"Satellites", "Go To Distance", "Go To Bearing", "Track Distance", "Start Timer", "Course Axis", "AIS Targets"};
const char* itemLabel(int kind) { return kind >= 0 && kind < KINDS ? labels[kind] : ""; }

struct Item { int kind; float x, y, w, h; jobject view = nullptr, value = nullptr; };   // x..h: fractions of the screen
struct Screen {
	std::vector<Item*> items;
	jobject jview = nullptr;
	int w = 0, h = 0;                      // dp
	int sel = -1, mode = 0;                // arranging: selected item, 1 move / 2 resize
	float tx = 0, ty = 0;
	bool loaded = false;
};
static Screen screens[2];
static Screen* of(jobject thiz) {
	jclass k = env()->GetObjectClass(thiz);
	return (Screen*)env()->GetLongField(thiz, env()->GetFieldID(k, "c_ptr", "J"));
}

str itemValue(int kind) {
	const Fix& f = gps.fix;
	bool fix = f.time != 0, ft = setting("alt_units") == "ft";
	switch (kind) {
	case SPEED: return fix ? fmt("%.1f km/h", f.speed * 3.6) : "--";
	case COURSE: return fix && f.speed > 0.5 ? fmt("%03.0f\xC2\xB0", f.course) : "--";
	case HEADING: return gps.heading >= 0 ? fmt("%03.0f\xC2\xB0", gps.heading) : "--";
	case ALTITUDE: return fix ? fmt(ft ? "%.0f ft" : "%.0f m", f.alt * (ft ? 3.28084 : 1)) : "--";
	case BARO_ALT: return std::isnan(gps.baro_alt) ? "--" : fmt(ft ? "%.0f ft" : "%.0f m", gps.baro_alt * (ft ? 3.28084 : 1));
	case POSITION: return fix ? posText(f.lat, f.lon) : "--";
	case TIME: { time_t t = time(nullptr); char b[16]; strftime(b, sizeof b, "%H:%M:%S", localtime(&t)); return b; }
	case SATS: { int used = 0; for (auto& s : gps.sats) used += s.used; return fmt("%d/%d", used, (int)gps.sats.size()); }
	case GOTO_DIST: return nav.on && fix ? distText(distance(f.lat, f.lon, nav.lat, nav.lon)) : "--";
	case GOTO_BEARING: return nav.on && fix ? fmt("%03.0f\xC2\xB0", bearing(f.lat, f.lon, nav.lat, nav.lon)) : "--";
	case TRACK_DIST: return recording_track >= 0 ? distText(trackDistance(tracks[recording_track])) : "--";
	case START_TIMER: {
		if (start_at == 0) return "--";
		double d = now() - start_at;
		return fmt("%c%02d:%02d", d < 0 ? '-' : '+', (int)fabs(d) / 60, (int)fabs(d) % 60);
	}
	case COURSE_AXIS: return seti("axis_on") ? fmt("%03.0f\xC2\xB0", setd("axis")) : "--";
	case AIS_TARGETS: return fmt("%d", (int)ais.size());
	}
	return "";
}

static const int defaults[2][6] = {{SPEED, COURSE, ALTITUDE, TIME, POSITION, SATS},
                                   {GOTO_DIST, GOTO_BEARING, TRACK_DIST, HEADING, START_TIMER, COURSE_AXIS}};
static void reset(Screen& s, int side) {
	for (Item* it : s.items) delete it;
	s.items.clear();
	for (int k = 0; k < 6; k++) s.items.push_back(new Item{defaults[side][k], (k % 2) * .5f, (k / 2) / 3.f, .5f, 1 / 3.f});
}
static void load() {
	for (int side = 0; side < 2; side++) reset(screens[side], side), screens[side].loaded = true;
	str text = readFile(privateDir() + "/datascreen.txt");
	if (text.empty()) return;
	for (Screen& s : screens) { for (Item* it : s.items) delete it; s.items.clear(); }
	for (auto& line : split(text, '\n')) {
		int side, kind; float x, y, w, h;
		if (sscanf(line.c_str(), "%d %d %f %f %f %f", &side, &kind, &x, &y, &w, &h) == 6 && side >= 0 && side < 2 && kind >= 0 && kind < KINDS)
			screens[side].items.push_back(new Item{kind, x, y, w, h});
	}
}
void saveDataScreens() {
	if (!screens[0].loaded) return;
	str out;
	for (int side = 0; side < 2; side++)
		for (Item* it : screens[side].items) out += fmt("%d %d %g %g %g %g\n", side, it->kind, it->x, it->y, it->w, it->h);
	writeFile(privateDir() + "/datascreen.txt", out);
}

static void place(Screen& s, Item* it) {
	if (it->view) sv("DataScreenView", "Move", "(Landroid/view/View;IIII)V", it->view, (int)(it->x * s.w), (int)(it->y * s.h), (int)(it->w * s.w), (int)(it->h * s.h));
}
static void removeItemView(Screen& s, Item* it) {
	if (!it->view) return;
	v(s.jview, "removeView", "(Landroid/view/View;)V", it->view);
	drop(it->view); drop(it->value);
}
static void addItemView(Screen& s, Item* it) {
	jobject vu;
	if (it->kind == SATS) {
		vu = make("DrawItemAdaptorView", "(Landroid/view/View;)V", s.jview);
		setLong(vu, "cdrawitem", (jlong)it);
		sv("DataScreenView", "SetCClickCallback", "(Landroid/view/View;J)V", vu, (jlong)it);
	} else {
		jstring n = js("dataitem");
		vu = o(s.jview, "CreateViewByName", "(Ljava/lang/String;)Landroid/view/View;", n);
		if (!vu) return;
		setText(findView(vu, "label"), labels[it->kind]);
		it->value = global(findView(vu, "value"));
		sv("DataScreenView", "SetCClickCallback", "(Landroid/view/View;J)V", vu, (jlong)it);
	}
	v(s.jview, "addView", "(Landroid/view/View;)V", vu);
	it->view = global(vu);
	place(s, it);
	if (field(s.jview, "interactive_layer", "Lcom/elvevo/mm2/DataScreenView$InteractiveLayer;"))
		v(s.jview, "Arranging", "(Z)V", (jboolean)true);   // the arranging layer stays above every item
}
static void refresh(Screen& s) {
	for (Item* it : s.items) {
		if (it->value) setText(it->value, itemValue(it->kind));
		else if (it->view) sv("JNIUtils", "Invalidate", "(Landroid/view/View;)V", it->view);
	}
}
void refreshDataScreens() {
	for (Screen& s : screens) if (s.jview) refresh(s);
}

static void attach(jobject thiz, int side) {
	if (!screens[0].loaded) load();
	Screen& s = screens[side];
	if (Screen* old = of(thiz)) {
		for (Item* it : old->items) removeItemView(*old, it);
		drop(old->jview);
		s.w = old->w; s.h = old->h;
	}
	s.jview = env()->NewGlobalRef(thiz);
	setLong(thiz, "c_ptr", (jlong)&s);
	for (Item* it : s.items) addItemView(s, it);
	str bg = setting(fmt("ds_background%d", side));
	if (!bg.empty()) v(thiz, "setBackgroundImage", "(Ljava/lang/String;)V", js(bg));
	else if (jobject img = findView(thiz, "databackground")) v(img, "setImageDrawable", "(Landroid/graphics/drawable/Drawable;)V", nullptr);
	refresh(s);
}
void attachLayout(int side) {
	jobject dsv = findView(contentView(), "datascreenlayout");
	if (dsv) v(dsv, side ? "AttachFlipSide" : "AttachMain", "()V");
}
JNI(void, DataScreenView, AttachMain)(JNIEnv*, jobject thiz) { attach(thiz, 0); }
JNI(void, DataScreenView, AttachFlipSide)(JNIEnv*, jobject thiz) { attach(thiz, 1); }
JNI(void, DataScreenView, Detach)(JNIEnv*, jobject thiz) {
	Screen* s = of(thiz);
	if (!s) return;
	for (Item* it : s->items) { drop(it->view); drop(it->value); }
	drop(s->jview);
	setLong(thiz, "c_ptr", 0);
	saveDataScreens();
	screens[0].loaded = false;             // the next activity reads the layouts again
}
JNI(void, DataScreenView, onSized)(JNIEnv*, jobject thiz, jint w, jint h) {
	Screen* s = of(thiz);
	if (!s) return;
	s->w = w; s->h = h;
	for (Item* it : s->items) place(*s, it);
}
JNI(void, DataScreenView, setArrangementSize)(JNIEnv* e, jobject thiz, jint w, jint h) {
	Java_com_elvevo_mm2_DataScreenView_onSized(e, thiz, w / density(), h / density());
}

// satellites: SNR bars, green when used in the fix
JNI(void, DrawItemAdaptorView, onDraw)(JNIEnv*, jobject, jlong, jobject canvas, jint w, jint h) {
	float d = density();
	jobject text = paint(0xFF000000, 1, 0, 12 * d);
	v(canvas, "drawText", "(Ljava/lang/String;FFLandroid/graphics/Paint;)V", js(labels[SATS] + str(" ") + itemValue(SATS)), 4 * d, 14 * d, text);
	int n = gps.sats.size();
	float bw = n ? (w - 8 * d) / n : 0, top = 20 * d;
	for (int k = 0; k < n; k++) {
		jobject p = paint(gps.sats[k].used ? 0xFF20A040 : 0xFF909090);
		float bh = std::min(1.f, gps.sats[k].snr / 50.f) * (h - top - 2 * d);
		v(canvas, "drawRect", "(FFFFLandroid/graphics/Paint;)V", 4 * d + k * bw + 1, h - 2 * d - bh, 4 * d + (k + 1) * bw - 1, h - 2 * d, p);
		env()->DeleteLocalRef(p);
	}
}

// ---- arranging ----
static int itemAt(Screen& s, int x, int y) {
	float d = density(), fx = x / d / std::max(1, s.w), fy = y / d / std::max(1, s.h);
	for (int k = s.items.size() - 1; k >= 0; k--) {
		Item* it = s.items[k];
		if (fx >= it->x && fx <= it->x + it->w && fy >= it->y && fy <= it->y + it->h) return k;
	}
	return -1;
}
JNI(void, DataScreenView, onTouchDown)(JNIEnv*, jobject thiz, jint x, jint y) {
	Screen* s = of(thiz);
	if (!s) return;
	float d = density();
	int corner = -1;
	if (s->sel >= 0) {                     // the selected item's bottom-right corner resizes it
		Item* it = s->items[s->sel];
		float cx = (it->x + it->w) * s->w * d, cy = (it->y + it->h) * s->h * d;
		if (fabs(x - cx) < 24 * d && fabs(y - cy) < 24 * d) corner = s->sel;
	}
	s->sel = corner >= 0 ? corner : itemAt(*s, x, y);
	s->mode = s->sel < 0 ? 0 : corner >= 0 ? 2 : 1;
	s->tx = x; s->ty = y;
}
JNI(void, DataScreenView, onTouchDrag)(JNIEnv*, jobject thiz, jint x, jint y) {
	Screen* s = of(thiz);
	if (!s || s->sel < 0 || !s->mode || !s->w || !s->h) return;
	Item* it = s->items[s->sel];
	float d = density(), dx = (x - s->tx) / d / s->w, dy = (y - s->ty) / d / s->h;
	s->tx = x; s->ty = y;
	if (s->mode == 1) {
		it->x = std::min(1 - it->w, std::max(0.f, it->x + dx));
		it->y = std::min(1 - it->h, std::max(0.f, it->y + dy));
	} else {
		it->w = std::min(1 - it->x, std::max(.1f, it->w + dx));
		it->h = std::min(1 - it->y, std::max(.1f, it->h + dy));
	}
	place(*s, it);
}
JNI(void, DataScreenView, onTouchUp)(JNIEnv*, jobject thiz, jint, jint) {
	if (Screen* s = of(thiz)) s->mode = 0;
	saveDataScreens();
}
JNI(jboolean, DataScreenView, getSelectionBox)(JNIEnv*, jobject thiz, jobject rect) {
	Screen* s = of(thiz);
	if (!s || s->sel < 0 || s->sel >= (int)s->items.size()) return false;
	Item* it = s->items[s->sel];
	float d = density();
	v(rect, "set", "(IIII)V", (int)(it->x * s->w * d), (int)(it->y * s->h * d), (int)((it->x + it->w) * s->w * d), (int)((it->y + it->h) * s->h * d));
	return true;
}

// The kind of an item, chosen from a tree list; -1 cancels.
static void chooseKind(Screen* s, Item* it) {
	std::vector<str> names(labels, labels + KINDS);
	jobjectArray a = strings(names);
	struct KindDlg : Dlg { Screen* s; Item* it; void closed(int code) override {
		bool found = false;
		for (Item* x : s->items) found |= x == it;
		if (code < 0 || code >= KINDS) { if (!found) delete it; return; }
		if (!found) { it->x = it->y = 0; it->w = .5f; it->h = 1 / 3.f; s->items.push_back(it); }
		removeItemView(*s, it);
		it->kind = code;
		if (s->jview) { addItemView(*s, it); refresh(*s); }
		saveDataScreens();
	} };
	KindDlg* k = new KindDlg;
	k->s = s; k->it = it;
	openDialog(k, "DlgTreeList", s->jview, "(Landroid/view/View;Ljava/lang/CharSequence;[Ljava/lang/CharSequence;I)V",
	           s->jview, js("Data Item"), a, it->kind);
}
JNI(void, DataScreenView, CallCFunc)(JNIEnv*, jclass, jlong c_ptr, jint) {
	Item* it = (Item*)c_ptr;
	for (Screen& s : screens) for (Item* x : s.items) if (x == it) return chooseKind(&s, it);
}
JNI(void, DataScreenView, onLongClick)(JNIEnv*, jobject thiz, jint x, jint y) {
	Screen* s = of(thiz);
	int k = s ? itemAt(*s, x, y) : -1;
	if (k < 0) return;
	Item* it = s->items[k];
	actionSheet(s->jview, labels[it->kind], {"Change", "Delete"}, -1, [s, it](int code) {
		for (size_t n = 0; n < s->items.size(); n++) {
			if (s->items[n] != it) continue;
			if (code == 0) chooseKind(s, it);
			if (code == 1) { removeItemView(*s, it); s->items.erase(s->items.begin() + n); delete it; s->sel = -1; saveDataScreens(); }
			return;
		}
	});
}
JNI(void, DataScreenView, onMenu)(JNIEnv*, jobject thiz) {
	Screen* s = of(thiz);
	if (!s) return;
	jobject view = s->jview;
	actionSheet(view, "Data Layout", {"Add Item", "Arrange", "Done Arranging", "Background Image", "Reset"}, -1, [s](int code) {
		if (!s->jview) return;
		if (code == 0) chooseKind(s, new Item{SPEED, 0, 0, .5f, 1 / 3.f});
		if (code == 1 || code == 2) { s->sel = -1; v(s->jview, "Arranging", "(Z)V", (jboolean)(code == 1)); }
		if (code == 3) {
			int side = s == &screens[1];
			pending = [s, side](int result) {
				str path = sstr("JNIUtils", "file_open_save_tmp_file");
				if (result != 0 || path.empty() || !s->jview) return;
				str keep = privateDir() + fmt("/background%d", side);
				writeFile(keep, readFile(path));
				put(fmt("ds_background%d", side), keep);
				saveSettings();
				v(s->jview, "setBackgroundImage", "(Ljava/lang/String;)V", js(keep));
			};
			sv("JNIUtils", "openFile", "(Ljava/lang/String;)V", js("image/*"));
			pending = nullptr;
		}
		if (code == 4) {
			for (Item* it : s->items) removeItemView(*s, it);
			reset(*s, s == &screens[1]);
			for (Item* it : s->items) addItemView(*s, it);
			refresh(*s);
			saveDataScreens();
		}
	});
}

// J18: the first five items of the main screen, for the watch
JNI(void, memorymap, getWearData)(JNIEnv*, jclass) {
	if (!screens[0].loaded) load();
	std::vector<str> l, val;
	for (size_t k = 0; k < screens[0].items.size() && k < 5; k++) {
		l.push_back(labels[screens[0].items[k]->kind]);
		val.push_back(itemValue(screens[0].items[k]->kind));
	}
	jvalue a, b; a.l = strings(l); b.l = strings(val);
	setSfield("memorymap", "WearDataLabels", "[Ljava/lang/String;", a);
	setSfield("memorymap", "WearDataValues", "[Ljava/lang/String;", b);
}
