// libmm2: marks, routes and tracks: the overlay store, GPX reading and writing, and their drawing.
#include "mm2.h"
#include <ctime>

std::vector<Overlay> marks, routes, tracks;
int recording_track = -1;

// ---- a small XML reader: enough for GPX ----
struct Node { str name, text; std::map<str, str> attr; std::vector<Node> kids;
	const Node* kid(const str& n) const { for (auto& k : kids) if (k.name == n) return &k; return nullptr; }
	str get(const str& n) const { const Node* k = kid(n); return k ? k->text : ""; } };

static str unescape(str s) {
	static const std::pair<const char*, const char*> ents[] = {{"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}, {"&amp;", "&"}};
	for (auto& e : ents)
		for (size_t p; (p = s.find(e.first)) != str::npos;) s.replace(p, strlen(e.first), e.second);
	return s;
}
static str escape(const str& s) {
	str r;
	for (char c : s) r += c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : str(1, c);
	return r;
}
// Parses the elements from pos into parent; false when the text is not well formed.
static bool parse(const str& t, size_t& pos, Node& parent) {
	while (pos < t.size()) {
		size_t lt = t.find('<', pos);
		if (lt == str::npos) { pos = t.size(); return parent.name.empty(); }
		parent.text += unescape(t.substr(pos, lt - pos));
		if (t.compare(lt, 4, "<!--") == 0) { size_t e = t.find("-->", lt); if (e == str::npos) return false; pos = e + 3; continue; }
		if (t[lt + 1] == '?' || t[lt + 1] == '!') { size_t e = t.find('>', lt); if (e == str::npos) return false; pos = e + 1; continue; }
		size_t gt = t.find('>', lt);
		if (gt == str::npos) return false;
		if (t[lt + 1] == '/') { pos = gt + 1; return t.compare(lt + 2, parent.name.size(), parent.name) == 0; }
		bool empty = t[gt - 1] == '/';
		str inner = t.substr(lt + 1, gt - lt - 1 - (empty ? 1 : 0));
		Node n;
		size_t sp = inner.find_first_of(" \t\r\n");
		n.name = inner.substr(0, sp);
		for (size_t a = sp; a != str::npos && a < inner.size();) {
			size_t eq = inner.find('=', a);
			if (eq == str::npos) break;
			size_t q1 = inner.find_first_of("\"'", eq), q2 = q1 == str::npos ? q1 : inner.find(inner[q1], q1 + 1);
			if (q2 == str::npos) return false;
			str key = inner.substr(a, eq - a);
			key.erase(0, key.find_first_not_of(" \t\r\n"));
			key.erase(key.find_last_not_of(" \t\r\n") + 1);
			n.attr[key] = unescape(inner.substr(q1 + 1, q2 - q1 - 1));
			a = q2 + 1;
		}
		pos = gt + 1;
		if (!empty && !parse(t, pos, n)) return false;
		parent.kids.push_back(std::move(n));
	}
	return parent.name.empty();
}

static str isoTime(double t) {
	char b[32]; time_t s = (time_t)t;
	strftime(b, sizeof b, "%Y-%m-%dT%H:%M:%SZ", gmtime(&s));
	return b;
}
static double parseTime(const str& s) {
	tm t = {};
	if (sscanf(s.c_str(), "%d-%d-%dT%d:%d:%d", &t.tm_year, &t.tm_mon, &t.tm_mday, &t.tm_hour, &t.tm_min, &t.tm_sec) < 3) return 0;
	t.tm_year -= 1900; t.tm_mon -= 1;
	return (double)timegm(&t);
}

static str props(const Overlay& ov) {
	return fmt("<extensions><color>%d</color><width>%g</width><style>%d</style><alpha>%d</alpha>", ov.color, ov.width, ov.style, ov.alpha) +
	       fmt("<visible>%d</visible><locked>%d</locked><syncable>%d</syncable><created>%.0f</created><modified>%.0f</modified>",
	           ov.visible, ov.locked, ov.syncable, ov.created, ov.modified) +
	       fmt("<alarm_on>%d</alarm_on><alarm_inner>%g</alarm_inner><alarm_outer>%g</alarm_outer>", ov.alarm_on, ov.alarm_inner, ov.alarm_outer) +
	       "<link>" + escape(ov.link) + "</link></extensions>";
}
static str head(const Overlay& ov) {
	return "<name>" + escape(ov.name) + "</name><desc>" + escape(ov.notes) + "</desc><type>" + escape(ov.category) + "</type>";
}
str gpxOf(const std::vector<Overlay*>& items) {
	str g = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"" APP_NAME "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n";
	for (Overlay* ov : items) {
		bool mark = ov >= marks.data() && ov < marks.data() + marks.size(), track = ov >= tracks.data() && ov < tracks.data() + tracks.size();
		if (mark) {
			g += fmt("<wpt lat=\"%.7f\" lon=\"%.7f\">", ov->pts[0].lat, ov->pts[0].lon) + head(*ov) + "<sym>" + escape(ov->icon) + "</sym>" + props(*ov) + "</wpt>\n";
			continue;
		}
		g += str(track ? "<trk>" : "<rte>") + head(*ov) + props(*ov) + (track ? "<trkseg>\n" : "\n");
		for (auto& p : ov->pts) {
			g += fmt(track ? "<trkpt lat=\"%.7f\" lon=\"%.7f\">" : "<rtept lat=\"%.7f\" lon=\"%.7f\">", p.lat, p.lon);
			if (track) g += fmt("<ele>%.1f</ele><time>", p.alt) + isoTime(p.time) + "</time>";
			g += track ? "</trkpt>\n" : "</rtept>\n";
		}
		g += track ? "</trkseg></trk>\n" : "</rte>\n";
	}
	return g + "</gpx>\n";
}

static Overlay readItem(const Node& n) {
	Overlay ov;
	ov.name = n.get("name"); ov.notes = n.get("desc"); ov.category = n.get("type");
	ov.created = ov.modified = now();
	if (const Node* x = n.kid("extensions")) {
		auto num = [x](const char* k, double d) { str s = x->get(k); return s.empty() ? d : atof(s.c_str()); };
		ov.color = (int)(long long)num("color", ov.color); ov.width = num("width", ov.width); ov.style = num("style", 0);
		ov.alpha = num("alpha", 255); ov.visible = num("visible", 1); ov.locked = num("locked", 0); ov.syncable = num("syncable", 0);
		ov.created = num("created", ov.created); ov.modified = num("modified", ov.modified);
		ov.alarm_on = num("alarm_on", 0); ov.alarm_inner = num("alarm_inner", 0); ov.alarm_outer = num("alarm_outer", 0);
		ov.link = x->get("link");
	}
	return ov;
}
static Pt readPt(const Node& n) {
	Pt p{atof(n.attr.count("lat") ? n.attr.at("lat").c_str() : "0"), atof(n.attr.count("lon") ? n.attr.at("lon").c_str() : "0")};
	p.alt = atof(n.get("ele").c_str());
	p.time = parseTime(n.get("time"));
	return p;
}

int importGpx(const str& text) {
	Node root; size_t pos = 0;
	if (!parse(text, pos, root)) return -1;
	const Node* gpx = root.kid("gpx");
	if (!gpx) return -1;
	int count = 0;
	for (auto& n : gpx->kids) {
		if (n.name == "wpt") {
			Overlay ov = readItem(n);
			ov.pts.push_back(readPt(n));
			str sym = n.get("sym");
			if (!sym.empty()) ov.icon = sym;
			if (ov.name.empty()) ov.name = fmt("Mark %d", (int)marks.size() + 1);
			marks.push_back(ov);
		} else if (n.name == "rte" || n.name == "trk") {
			Overlay ov = readItem(n);
			if (n.name == "rte") { for (auto& p : n.kids) if (p.name == "rtept") ov.pts.push_back(readPt(p)); }
			else for (auto& s : n.kids) if (s.name == "trkseg") for (auto& p : s.kids) if (p.name == "trkpt") ov.pts.push_back(readPt(p));
			auto& list = n.name == "rte" ? routes : tracks;
			if (ov.name.empty()) ov.name = fmt(n.name == "rte" ? "Route %d" : "Track %d", (int)list.size() + 1);
			list.push_back(ov);
		} else continue;
		count++;
	}
	mv.dirty = true;
	return count;
}

void loadOverlays() {
	marks.clear(); routes.clear(); tracks.clear(); recording_track = -1;
	importGpx(readFile(privateDir() + "/overlays.gpx"));
	if (seti("recording") && seti("recording_track") < (int)tracks.size()) recording_track = seti("recording_track");
}
void saveOverlays() {
	std::vector<Overlay*> all;
	for (auto* l : {&marks, &routes, &tracks}) for (auto& ov : *l) all.push_back(&ov);
	writeFile(privateDir() + "/overlays.gpx", gpxOf(all));
	put("recording_track", fmt("%d", recording_track));
}

// ---- drawing ----
static jobject bitmap(const str& name) {
	static std::map<str, jobject> cache;
	auto it = cache.find(name);
	if (it != cache.end()) return it->second;
	jstring s = js(name);
	return cache[name] = global(so("JNIUtils", "getBitmapResource", "(Ljava/lang/String;)Landroid/graphics/Bitmap;", s));
}
const std::vector<str> icon_names = {"mark_circle", "mark_diamond", "mark_flag", "mark_square", "mark_triangle"};
// The icon's shape filled with the colour.
jobject iconBitmap(const str& icon, int color) {
	static std::map<str, jobject> cache;
	str key = icon + fmt("/%d", color);
	auto it = cache.find(key);
	if (it != cache.end()) return it->second;
	jobject src = bitmap(icon);
	if (!src) src = bitmap("mark_circle");
	if (!src) return nullptr;
	env()->PushLocalFrame(16);
	int w = i(src, "getWidth", "()I"), h = i(src, "getHeight", "()I");
	jobject out = so("JNIUtils", "createBitmapARGB_8888", "(II)Landroid/graphics/Bitmap;", w, h);
	jobject canvas = make("android/graphics/Canvas", "(Landroid/graphics/Bitmap;)V", out);
	jobject paint = make("android/graphics/Paint", "()V");
	jobject mode = sfield("android/graphics/PorterDuff$Mode", "SRC_IN", "Landroid/graphics/PorterDuff$Mode;");
	jobject filter = make("android/graphics/PorterDuffColorFilter", "(ILandroid/graphics/PorterDuff$Mode;)V", color | 0xFF000000, mode);
	o(paint, "setColorFilter", "(Landroid/graphics/ColorFilter;)Landroid/graphics/ColorFilter;", filter);
	v(canvas, "drawBitmap", "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V", src, 0.f, 0.f, paint);
	out = env()->NewGlobalRef(out);
	env()->PopLocalFrame(nullptr);
	return cache[key] = out;
}
void drawOverlays(jobject canvas) {
	float d = density();
	for (auto* l : {&routes, &tracks})
		for (auto& ov : *l) {
			if (!ov.visible || ov.pts.empty()) continue;
			std::vector<float> pts;
			for (auto& p : ov.pts) { pts.push_back(mv.toX(p.lon)); pts.push_back(mv.toY(p.lat)); }
			if (pts.size() == 2) { pts.push_back(pts[0]); pts.push_back(pts[1]); }
			jobject p = paint((ov.color & 0xFFFFFF) | (ov.alpha << 24), ov.width * d, ov.style);
			jfloatArray a = floats(pts);
			sv("JNIUtils", "do_drawPolyline", "(Landroid/graphics/Canvas;Landroid/graphics/Paint;[F)V", canvas, p, a);
			env()->DeleteLocalRef(a); env()->DeleteLocalRef(p);
		}
	jobject text = paint(0xFF000000, 1, 0, 12 * d);
	for (auto& m : marks) {
		if (!m.visible) continue;
		float x = mv.toX(m.pts[0].lon), y = mv.toY(m.pts[0].lat), r = 10 * d;
		if (x < -r || y < -r || x > mv.w + r || y > mv.h + r) continue;
		jobject b = iconBitmap(m.icon, m.color);
		if (b) sv("JNIUtils", "drawBitmapRect", "(Landroid/graphics/Canvas;Landroid/graphics/Bitmap;IIII)V", canvas, b, (int)(x - r), (int)(y - r), (int)(x + r), (int)(y + r));
		jstring s = js(m.name);
		v(canvas, "drawText", "(Ljava/lang/String;FFLandroid/graphics/Paint;)V", s, x + r + 2, y + 4 * d, text);
		env()->DeleteLocalRef(s);
	}
}

Nav nav;
double trackDistance(const Overlay& t) {
	double d = 0;
	for (size_t k = 1; k < t.pts.size(); k++) d += distance(t.pts[k - 1].lat, t.pts[k - 1].lon, t.pts[k].lat, t.pts[k].lon);
	return d;
}

void setRecording(bool on) {
	put("recording", on ? "1" : "0");
	if (on == (recording_track >= 0)) return;
	if (!on) { recording_track = -1; return; }
	Overlay t;
	t.name = fmt("Track %d", (int)tracks.size() + 1);
	t.color = seti("track_color"); t.width = setd("track_width"); t.style = seti("track_style");
	t.alpha = setting("track_alpha").empty() ? 255 : seti("track_alpha");
	t.created = t.modified = now();
	tracks.push_back(t);
	recording_track = tracks.size() - 1;
}

// Each fix: the recording track (points 10 m apart), route following, alarm zones.
void onFixForOverlays(const Fix& f) {
	if (recording_track >= 0) {
		auto& pts = tracks[recording_track].pts;
		if (pts.empty() || distance(pts.back().lat, pts.back().lon, f.lat, f.lon) >= 10) {
			Pt p{f.lat, f.lon};
			p.time = f.time; p.alt = f.alt;
			pts.push_back(p);
		}
	}
	if (nav.on && nav.route >= 0 && nav.route < (int)routes.size() && distance(f.lat, f.lon, nav.lat, nav.lon) < 30) {
		auto& pts = routes[nav.route].pts;
		int next = nav.leg + nav.dir;
		if (next < 0 || next >= (int)pts.size()) {
			notify(1001, "Route", "Arrived at the end of " + routes[nav.route].name);
			if (seti("auto_reverse")) nav.dir = -nav.dir, next = nav.leg + nav.dir;
		}
		if (next >= 0 && next < (int)pts.size()) { nav.leg = next; nav.lat = pts[next].lat; nav.lon = pts[next].lon; }
		else nav.on = false;
	}
	for (auto& m : marks) {
		if (!m.alarm_on) continue;
		double d = distance(f.lat, f.lon, m.pts[0].lat, m.pts[0].lon);
		bool in = m.alarm_inner > 0 && d < m.alarm_inner;
		if (in && !m.inside) notify(1100, "Alarm zone", "Entered the alarm zone of " + m.name);
		if (m.alarm_outer > 0 && d > m.alarm_outer && m.within) notify(1100, "Alarm zone", "Left the alarm zone of " + m.name);
		m.inside = in;
		m.within = m.alarm_outer > 0 && d <= m.alarm_outer;
	}
}

void removeOverlay(int kind, int k) {
	auto& list = kind == 0 ? marks : kind == 1 ? routes : tracks;
	if (k < 0 || k >= (int)list.size()) return;
	list.erase(list.begin() + k);
	if (kind == 0) hideTool();
	if (kind == 1 && nav.route == k) nav.on = false, nav.route = -1;
	if (kind == 1 && nav.route > k) nav.route--;
	if (kind == 2 && recording_track == k) setRecording(false);
	if (kind == 2 && recording_track > k) recording_track--;
	saveOverlays();
	mv.dirty = true;
}

// Navigation along a route, starting at the end nearer the position (the first point without one).
void followRoute(int r) {
	auto& pts = routes[r].pts;
	if (pts.empty()) return;
	const Fix& f = gps.fix;
	bool back = f.time && pts.size() > 1 &&
	            distance(f.lat, f.lon, pts.back().lat, pts.back().lon) < distance(f.lat, f.lon, pts[0].lat, pts[0].lon);
	nav.on = true; nav.route = r; nav.name = routes[r].name;
	nav.dir = back ? -1 : 1; nav.leg = back ? pts.size() - 1 : 0;
	nav.lat = pts[nav.leg].lat; nav.lon = pts[nav.leg].lon;
}

static str hms(double s) { int t = (int)lround(s); return fmt("%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60); }
// Moving: legs faster than 0.5 m/s; the average speed is that of the moving legs.
str trackStats(const Overlay& t, int which) {
	double dist = trackDistance(t), elapsed = 0, moving = 0, moved = 0, max = 0;
	if (t.pts.size() > 1) elapsed = t.pts.back().time - t.pts[0].time;
	for (size_t k = 1; k < t.pts.size(); k++) {
		double dt = t.pts[k].time - t.pts[k - 1].time;
		if (dt <= 0) continue;
		double d = distance(t.pts[k - 1].lat, t.pts[k - 1].lon, t.pts[k].lat, t.pts[k].lon), speed = d / dt;
		if (speed > 0.5) moving += dt, moved += d;
		max = std::max(max, speed);
	}
	switch (which) {
	case 0: return distText(dist);
	case 1: return hms(std::max(0.0, elapsed));
	case 2: return hms(moving);
	case 3: return fmt("%.1f km/h", moving > 0 ? moved / moving * 3.6 : 0);
	default: return fmt("%.1f km/h", max * 3.6);
	}
}
