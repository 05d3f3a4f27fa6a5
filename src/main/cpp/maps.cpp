// libmm2: the maps on the device: the maps folder and maps.txt beside it.
#include "mm2.h"
#include <dirent.h>
#include <sys/stat.h>
#include <cstdio>
#include <memory>
#include <mutex>
#include <random>
#include <set>

std::vector<MapInfo> maps;

bool isMapFile(const str& name) {
	return endsWith(name, ".qct") || endsWith(name, ".qc3") || endsWith(name, ".mmi") || endsWith(name, ".mmpkg");
}

// maps.txt lines: id<TAB>name<TAB>folder<TAB>s,w,n,e<TAB>scale<TAB>licence
static std::map<str, MapInfo> readMapsTxt() {
	std::map<str, MapInfo> known;
	for (auto& line : split(readFile(mapsDir() + "/maps.txt"), '\n')) {
		auto f = split(line, '\t');
		if (f.size() < 6 || f[0].empty()) continue;
		MapInfo m;
		m.id = f[0]; m.name = f[1]; m.folder = f[2];
		auto b = split(f[3], ',');
		if (b.size() == 4 && !b[0].empty()) { m.s = atof(b[0].c_str()); m.w = atof(b[1].c_str()); m.n = atof(b[2].c_str()); m.e = atof(b[3].c_str()); }
		m.scale = atof(f[4].c_str());
		m.licence = f[5];
		known[m.id] = m;
	}
	return known;
}
void saveMapsTxt() {
	auto known = readMapsTxt();
	for (auto& m : maps) if (!m.folder.empty() || m.hasBounds() || m.licence != "free") known[m.id] = m;
	str out;
	for (auto& kv : known) {
		const MapInfo& m = kv.second;
		str b = m.hasBounds() ? fmt("%g,%g,%g,%g", m.s, m.w, m.n, m.e) : "";
		out += m.id + "\t" + m.name + "\t" + m.folder + "\t" + b + "\t" + fmt("%g", m.scale) + "\t" + m.licence + "\n";
	}
	writeFile(mapsDir() + "/maps.txt", out);
}

void scanMaps() {
	str dir = mapsDir();
	mkdir(dir.c_str(), 0755);
	auto known = readMapsTxt();
	maps.clear();
	if (DIR* d = opendir(dir.c_str())) {
		while (dirent* e = readdir(d)) {
			str name = e->d_name;
			if (!isMapFile(name)) continue;
			str id = name.substr(0, name.rfind('.'));
			MapInfo m = known.count(id) ? known[id] : MapInfo();
			m.id = id;
			if (m.name.empty()) m.name = id;
			m.path = dir + "/" + name;
			maps.push_back(m);
		}
		closedir(d);
	}
	std::sort(maps.begin(), maps.end(), [](const MapInfo& a, const MapInfo& b) { return a.name < b.name; });
	mv.dirty = true;
}

// The on-device map under the view centre: the one of finest scale among those whose bounds hold it.
MapInfo* currentMap() {
	MapInfo* best = nullptr;
	for (auto& m : maps)
		if (m.hasBounds() && m.holds(mv.centreLat(), mv.centreLon()) && (!best || m.scale < best->scale)) best = &m;
	return best;
}


// ---- the store: its host, its catalogue, and small helpers ----
namespace {

str storeHost() { return setting("store_host"); }
str storeUrl(const str& id) { return "http://" + storeHost() + "/DMS/" + id + ".mmpkg"; }
void splitHost(const str& hp, str& host, int& port) {
	size_t colon = hp.rfind(':');
	host = colon == str::npos ? hp : hp.substr(0, colon);
	port = colon == str::npos ? 0 : atoi(hp.c_str() + colon + 1);
}
struct Url { str host, path; int port = 0; bool ssl = false;
	str text() const { return (ssl ? "https://" : "http://") + host + (port ? fmt(":%d", port) : "") + path; } };
// http(s)://host[:port]/path; the host MapPackService names stands for the store host setting.
bool parseUrl(const str& url, Url& u) {
	size_t p = url.find("://");
	if (p == str::npos) return false;
	str scheme = lower(url.substr(0, p));
	if (scheme != "http" && scheme != "https") return false;
	u.ssl = scheme == "https";
	size_t slash = url.find('/', p + 3);
	u.path = slash == str::npos ? "/" : url.substr(slash);
	splitHost(url.substr(p + 3, slash == str::npos ? str::npos : slash - p - 3), u.host, u.port);
	if (u.host == setting_defaults["store_host"] && !u.port) splitHost(storeHost(), u.host, u.port);
	return !u.host.empty();
}
bool isStore(const Url& u) {
	str h; int port; splitHost(storeHost(), h, port);
	return u.host == h && u.port == port && u.path.compare(0, 5, "/DMS/") == 0;
}
jobject webServer(const Url& u) { return make("JWebServer", "(Ljava/lang/String;ZI)V", js(u.host), (jboolean)u.ssl, (jint)u.port); }

// Reads up to max bytes (all when max < 0) from a Java InputStream; -1 at its end, -2 on an error.
long long readSome(jobject in, str& out, long long max) {
	jbyteArray buf = env()->NewByteArray(16384);
	long long got = 0;
	while (max < 0 || got < max) {
		jint want = max < 0 ? 16384 : (jint)std::min<long long>(16384, max - got);
		jint n = i(in, "read", "([BII)I", buf, 0, want);
		if (n == 0) { got = -2; break; }        // an exception (read blocks for at least one byte)
		if (n < 0) { if (!got) got = -1; break; }
		size_t at = out.size();
		out.resize(at + n);
		env()->GetByteArrayRegion(buf, 0, n, (jbyte*)&out[at]);
		got += n;
	}
	env()->DeleteLocalRef(buf);
	return got;
}

// Catalogue lines: id<TAB>name<TAB>folder<TAB>s,w,n,e<TAB>scale<TAB>free|paid; a malformed line is skipped.
std::vector<MapInfo> parseCatalogue(const str& text) {
	std::vector<MapInfo> r;
	for (str line : split(text, '\n')) {
		if (!line.empty() && line.back() == '\r') line.pop_back();
		auto f = split(line, '\t');
		if (f.size() != 6 || f[0].empty() || f[1].empty() || (f[5] != "free" && f[5] != "paid")) continue;
		MapInfo m;
		m.id = f[0]; m.name = f[1]; m.folder = f[2]; m.licence = f[5];
		char* end;
		m.scale = strtod(f[4].c_str(), &end);
		if (*end || m.scale < 0) continue;
		if (!f[3].empty()) {
			auto b = split(f[3], ',');
			double v[4];
			bool ok = b.size() == 4;
			for (int k = 0; ok && k < 4; k++) { v[k] = strtod(b[k].c_str(), &end); ok = !b[k].empty() && !*end; }
			if (!ok || v[0] > v[2] || v[1] > v[3]) continue;
			m.s = v[0]; m.w = v[1]; m.n = v[2]; m.e = v[3];
		}
		r.push_back(m);
	}
	return r;
}
std::vector<MapInfo> catalogue;               // the store's maps as last fetched
bool fetchCatalogue() {
	Url u;
	if (!parseUrl("http://" + storeHost() + "/DMS/catalogue.txt", u)) return false;
	jobject web = webServer(u);
	jobject in = web ? o(web, "Open", "(Ljava/lang/String;)Ljava/io/InputStream;", js(u.path)) : nullptr;
	str text;
	bool ok = in && readSome(in, text, -1) >= -1;
	if (in) v(in, "close", "()V");
	if (ok) catalogue = parseCatalogue(text);
	return ok;
}
const MapInfo* inCatalogue(const str& id) {
	for (auto& m : catalogue) if (m.id == id) return &m;
	return nullptr;
}
MapInfo* onDevice(const str& id) {
	for (auto& m : maps) if (m.id == id) return &m;
	return nullptr;
}
str licenceText(const str& l) {
	return l == "free" ? "Free" : l == "paid" ? "Locked: not activated" : l == "licensed" ? "Licensed" : l == "demo" ? "Demo" : l == "expired" ? "Demo expired" : l;
}
str sizeText(long long bytes) { return bytes <= 0 ? "Unknown" : bytes < 1 << 20 ? fmt("%.0f KB", bytes / 1024.0) : fmt("%.1f MB", bytes / 1048576.0); }
long long fileSize(const str& path) { struct stat st; return stat(path.c_str(), &st) == 0 ? (long long)st.st_size : -1; }
void tell(jobject parent, const str& title, const str& text) { messageBox(parent ? parent : contentView(), title, text, "OK", "", "", nullptr); }

// The engine's dialogs here clear cdlg when they go, so the Java polls and callbacks stop.
struct MDlg : Dlg { ~MDlg() override { if (obj) setLong(obj, "cdlg", 0); } };

// DlgBusy: runs the work on its first poll, closes, then reports.
struct BusyDlg : MDlg {
	std::function<void()> work;
	void poll() {
		auto w = work;
		work = nullptr;
		if (!w) return;
		setLong(obj, "cdlg", 0);
		close(0);                             // deletes this
		w();
	}
};
void busy(jobject parent, const str& text, std::function<void()> work) {
	BusyDlg* d = new BusyDlg;
	d->work = work;
	if (openDialog(d, "DlgBusy", parent)) setText(d->view("message"), text);
}

str signed_in;                                // the account user; the sign-in stand-in never grants one

// ---- downloads (DlgProgress) ----
const long long BLOCK = 65536;
struct ProgressDlg;
struct Download {
	Url u; str name, part; jobject web = nullptr, in = nullptr; FILE* out = nullptr;
	long long length = 0, got = 0; double started = 0; ProgressDlg* dlg = nullptr;
};
Download* dl;
std::vector<str> queue;
void endDownload(bool keep_part) {
	if (!dl) return;
	if (dl->out) fclose(dl->out);
	if (!keep_part) remove(dl->part.c_str());
	if (dl->in) { v(dl->in, "close", "()V"); drop(dl->in); }
	if (dl->web) { v(dl->web, "Close", "()V"); drop(dl->web); }
	delete dl;
	dl = nullptr;
}
void nextDownload() {
	if (queue.empty()) return;
	str url = queue.front();
	queue.erase(queue.begin());
	fetchUrl(url);
}
void refreshList();

struct ProgressDlg : MDlg {
	void closed(int code) override {        // the X: cancel
		if (!dl || dl->dlg != this) return;
		v(dl->web, "Cancel", "()V");
		endDownload(false);
		queue.clear();
	}
	void fail(const str& why) {
		str text = dl->got ? why : "Could not download " + dl->name + " from " + dl->u.host + ".";
		endDownload(false);
		close(-1);
		tell(contentView(), "Download", text);
		nextDownload();
	}
	void finish();
	void poll() {
		if (!dl || dl->dlg != this) return;
		long long n;
		if (dl->length > 0) {                 // block by block
			long long want = std::min(BLOCK, dl->length - dl->got);
			jobject in = o(dl->web, "OpenPartial", "(Ljava/lang/String;II)Ljava/io/InputStream;", js(dl->u.path), (jint)dl->got, (jint)want);
			str data;
			n = in ? readSome(in, data, want) : -2;
			if (in) v(in, "close", "()V");
			if (n < want) return fail("The download of " + dl->name + " was cut short.");
			fwrite(data.data(), 1, data.size(), dl->out);
		} else {                              // length unknown: one stream
			if (!dl->in) dl->in = global(o(dl->web, "Open", "(Ljava/lang/String;)Ljava/io/InputStream;", js(dl->u.path)));
			if (!dl->in) return fail("Could not download " + dl->name + ".");
			str data;
			n = readSome(dl->in, data, BLOCK);
			if (n == -2) return fail("The download of " + dl->name + " was cut short.");
			fwrite(data.data(), 1, data.size(), dl->out);
			if (n == -1) return finish();
		}
		dl->got += n;
		double frac = dl->length > 0 ? (double)dl->got / dl->length : 0, took = now() - dl->started;
		jvalue x; x.f = (float)frac;
		setField(obj, "progress_fraction", "F", x);
		setText(view("message"), "Downloading " + dl->name + "\n" + sizeText(dl->got) + (dl->length > 0 ? " of " + sizeText(dl->length) : ""));
		setText(view("time_remaining"), frac > 0 ? fmt("%.0f s remaining", took / frac - took) : "");
		if (dl->length > 0 && dl->got >= dl->length) finish();
	}
};

void ProgressDlg::finish() {
	str name = dl->name, part = dl->part;
	bool store = isStore(dl->u);
	fclose(dl->out);
	dl->out = nullptr;
	str err;
	if (endsWith(name, ".gpx")) {
		int n = importGpx(readFile(part));
		remove(part.c_str());
		if (n < 0) err = name + " is not a GPX file.";
		else { saveOverlays(); invalidateMap(); }
	} else {
		rename(part.c_str(), (mapsDir() + "/" + name).c_str());
		if (store) {                          // what the store says about it goes into maps.txt
			str id = name.substr(0, name.rfind('.')), base = id.substr(0, id.find('.'));
			if (!inCatalogue(base)) fetchCatalogue();
			const MapInfo* c = inCatalogue(base);
			MapInfo m = c ? *c : MapInfo();
			if (!c) { m.name = id; m.licence = "paid"; }       // unknown to the store: locked
			m.id = id;
			scanMaps();
			MapInfo* old = onDevice(id);
			if (old && old->licence != "free") m.licence = old->licence;
			if (old) *old = MapInfo(m), old->path = mapsDir() + "/" + name; else maps.push_back(m);
			saveMapsTxt();
		}
		scanMaps();
		refreshList();
	}
	endDownload(true);
	close(0);                                 // deletes this
	if (!err.empty()) tell(contentView(), "Download", err);
	nextDownload();
}

}  // namespace

bool isDownloading() { return dl != nullptr; }

// Downloads a map file into the maps folder (or imports a GPX file) while DlgProgress polls.
void fetchUrl(const str& url) {
	if (dl) { queue.push_back(url); return; }
	Url u;
	if (!parseUrl(url, u)) return tell(contentView(), "Download", "Cannot download " + url);
	str name = u.path.substr(u.path.rfind('/') + 1);
	name = name.substr(0, name.find('?'));
	str ext = lower(name.substr(name.rfind('.') == str::npos ? name.size() : name.rfind('.')));
	if (ext != ".gpx" && !isMapFile(name)) return tell(contentView(), "Download", name + " is neither a map nor a GPX file.");
	mkdir(mapsDir().c_str(), 0755);
	dl = new Download;
	dl->u = u; dl->name = name; dl->part = mapsDir() + "/" + name + ".part";
	dl->web = global(webServer(u));
	jstring ju = js(u.text());
	dl->length = env()->CallStaticLongMethod(cls("JWebServer"), env()->GetStaticMethodID(cls("JWebServer"), "GetContentLengthOnly", "(Ljava/lang/String;)J"), ju);
	failed();
	dl->out = fopen(dl->part.c_str(), "wb");
	dl->started = now();
	ProgressDlg* d = new ProgressDlg;
	dl->dlg = d;
	if (!dl->web || !dl->out || !openDialog(d, "DlgProgress", contentView())) { endDownload(false); return; }
	setText(d->view("message"), "Downloading " + name);
}
JNI(void, DlgProgress, Poll)(JNIEnv*, jobject, jlong p) { if (p) ((ProgressDlg*)p)->poll(); }
JNI(void, DlgBusy, Poll)(JNIEnv*, jobject, jlong p) { if (p) ((BusyDlg*)p)->poll(); }

// ---- licences (DlgQueryActivation, DlgLicenseInfo) ----
namespace {
struct ActivationDlg : MDlg {
	MapInfo m;
	void fill() {
		int have = licencesInAccount(signed_in);
		setText(view("resource_desc"), m.name);
		setText(view("in_account"), fmt("%d", have));
		setText(view("needed"), "1");
		jvalue x; x.i = 1 - have;
		setField(obj, "qty_short", "I", x);
		x.z = m.licence == "paid";
		setField(obj, "demo_available", "Z", x);
		x.z = false;
		setField(obj, "hide_buy_button", "Z", x);
		v(obj, "setupButtonStates", "()V");
	}
	void action(int code) override {
		if (code == 3) return openUrl("http://" + storeHost() + "/DMS/buy?id=" + m.id);
		if (code != 0 && code != 1) return;
		str answer;
		if (licenceActivate(signed_in, m.id, code == 1, answer)) {
			if (MapInfo* d = onDevice(m.id)) { d->licence = code == 1 ? "demo" : "licensed"; saveMapsTxt(); }
			close(0);
			return;
		}
		tell(content(), "Activate", answer);
	}
};
void activationDialog(jobject parent, const MapInfo& m) {
	if (!m.locked()) return tell(parent, "Activate", m.name + " needs no activation.");
	ActivationDlg* d = new ActivationDlg;
	d->m = m;
	if (openDialog(d, "DlgQueryActivation", parent)) d->fill();
}
struct LicenceDlg : MDlg {};
}  // namespace
JNI(void, DlgQueryActivation, ReFetch)(JNIEnv*, jobject, jlong p) { if (p) ((ActivationDlg*)p)->fill(); }
JNI(void, QuickChartView, onActivateButtonClick)(JNIEnv*, jobject) {
	if (MapInfo* m = currentMap()) activationDialog(contentView(), *m);
}
void licenceInfo(jobject parent) {
	LicenceDlg* d = new LicenceDlg;
	if (jobject ob = openDialog(d, "DlgLicenseInfo", parent)) v(ob, "rebuildList", "()V");
}
JNI(jint, DlgLicenseInfo, getNumRows)(JNIEnv*, jobject, jlong) { return maps.size(); }
JNI(jstring, DlgLicenseInfo, GetTextForRow)(JNIEnv*, jobject, jlong, jint row) { return js(row < (int)maps.size() ? maps[row].name : ""); }
JNI(jstring, DlgLicenseInfo, GetDetailTextForRow)(JNIEnv*, jobject, jlong, jint row) { return js(row < (int)maps.size() ? licenceText(maps[row].licence) : ""); }
JNI(void, DlgLicenseInfo, didSelectRow)(JNIEnv*, jobject, jlong p, jint row) {
	if (p && row < (int)maps.size() && maps[row].locked()) activationDialog(((Dlg*)p)->content(), maps[row]);
}

// ---- accounts (DlgLogin, DlgCreateAcc) ----
namespace {
struct CreateAccDlg : MDlg {
	void action(int code) override {
		if (code != 0) return;
		str user = getText(view("user_id")), pw = getText(view("password")), name = getText(view("name")), email = getText(view("email"));
		if (pw != getText(view("confirm_password"))) return tell(content(), "Create Account", "The passwords do not match.");
		busy(content(), "Creating the account...", [=] {
			str answer;
			if (accountCreate(user, pw, name, email, answer)) { signed_in = user; return close(0); }
			tell(content(), "Create Account", answer);
		});
	}
};
struct LoginDlg : MDlg {
	void action(int code) override {
		if (code == 1) { openDialog(new CreateAccDlg, "DlgCreateAcc", content()); return; }
		if (code == 2) return openUrl("http://" + storeHost() + "/account/forgot");
		if (code != 0) return;
		str user = getText(view("user_id")), pw = getText(view("password"));
		busy(content(), "Signing in...", [=] {
			str answer;
			if (accountSignIn(user, pw, answer)) { signed_in = user; return close(0); }
			tell(content(), "Sign In", answer);
		});
	}
};
}  // namespace
void loginDialog(jobject parent) { openDialog(new LoginDlg, "DlgLogin", parent); }

// ---- the maps list (DlgMapList, DlgMapDetails, DlgMapBulkDownload) ----
namespace {
struct MapList;
struct Item { MapList* list; bool folder, store; str label; MapInfo m; };
MapList* open_list;

int statusOf(const Item& it) {
	const MapInfo* d = onDevice(it.m.id);
	str l = d ? d->licence : it.m.licence;
	return l == "free" ? 0 : l == "paid" ? 2 : l == "expired" ? 7 : 1;
}
void details(jobject parent, const Item& it);

struct MapList : MDlg {
	int source = 0; bool everywhere = false; str query;
	std::set<str> expanded;
	std::vector<std::unique_ptr<Item>> items;    // kept until the list goes: the tree's nodes hold them
	Item* item(bool folder, bool store, const str& label, const MapInfo& m) {
		items.emplace_back(new Item{this, folder, store, label, m});
		return items.back().get();
	}
	bool keep(const MapInfo& m) {
		if (!everywhere && !m.holds(mv.centreLat(), mv.centreLon())) return false;
		str name = lower(m.name);
		for (auto& w : split(lower(query), ' ')) if (!w.empty() && name.find(w) == str::npos) return false;
		return true;
	}
	void rebuild() {
		env()->PushLocalFrame(256);
		const char* node = "Lcom/unnamed/b/atv/model/TreeNode;";
		str add = str("(") + node + "JJZZ)" + node;
		jobject root = o(obj, "startTree", (str("()") + node).c_str());
		std::vector<MapInfo> none, &list = source == 0 ? maps : source == 2 ? catalogue : none;
		std::map<str, std::vector<const MapInfo*>> folders;
		for (auto& m : list) if (keep(m)) folders[m.folder].push_back(&m);
		MapInfo* cur = currentMap();
		for (auto& f : folders) {
			jobject parent = root;
			if (!f.first.empty()) {
				Item* fi = item(true, source == 2, f.first, MapInfo());
				parent = o(obj, "addNode", add.c_str(), root, (jlong)0, (jlong)fi, (jboolean)expanded.count(f.first), (jboolean)false);
			}
			for (auto* m : f.second) {
				Item* mi = item(false, source == 2, m->name, *m);
				bool sel = source == 0 && cur && cur->path == m->path;
				env()->DeleteLocalRef(o(obj, "addNode", add.c_str(), parent, (jlong)mi, (jlong)mi, (jboolean)false, (jboolean)sel));
			}
		}
		v(obj, "doneAdding", "()V");
		env()->PopLocalFrame(nullptr);
	}
	void filter(int src, int where) {
		if (src >= 0) source = src;
		if (where >= 0) everywhere = where;
		query.clear();
		if (source == 1 && signed_in.empty()) loginDialog(content());
		if (source == 2 && src == 2)          // the store's catalogue, fetched while DlgBusy polls
			return busy(content(), "Fetching the Digital Map Shop catalogue...", [this] {
				if (!fetchCatalogue()) tell(content(), "Digital Map Shop", "Could not fetch the catalogue from " + storeHost() + ".");
				rebuild();
			});
		rebuild();
	}
};
void refreshList() { if (open_list) open_list->rebuild(); }

struct BulkDlg : MDlg {
	Item it;
	void action(int code) override {
		if (code == 1) {
			const Overlay* r = nav.route >= 0 && nav.route < (int)routes.size() ? &routes[nav.route] : routes.empty() ? nullptr : &routes.back();
			if (!r) return tell(content(), "Route Info", "There is no route to check.");
			int n = 0;
			for (auto& p : r->pts) n += it.m.holds(p.lat, p.lon);
			return tell(content(), "Route Info", fmt("%d of %d points of ", n, (int)r->pts.size()) + r->name + " lie on " + it.m.name + ".");
		}
		if (code == 2) {
			if (onDevice(it.m.id)) return tell(content(), "Download", it.m.name + " is already on this device.");
			if (!it.store) return;
			fetchUrl(storeUrl(it.m.id));
			return close(0);
		}
		if (code == 3) {
			int n = 0;
			for (auto& k : readMapsTxt())            // what the device knows was activated
				if (!onDevice(k.first) && (k.second.licence == "licensed" || k.second.licence == "demo")) { fetchUrl(storeUrl(k.first)); n++; }
			if (!n) return tell(content(), "Download", "No activated maps are waiting to be downloaded.");
			close(0);
		}
	}
};
struct DetailsDlg : MDlg {
	Item it;
	void action(int code) override {
		MapInfo* d = onDevice(it.m.id);
		if (code == 1) {
			BulkDlg* b = new BulkDlg;
			b->it = it;
			openDialog(b, "DlgMapBulkDownload", content());
		}
		if (code == 2) activationDialog(content(), d ? *d : it.m);
		if (code == 3) {
			if (!d) return tell(content(), "Delete Map", it.m.name + " is not on this device.");
			str path = d->path;
			messageBox(content(), "Delete Map", "Delete " + it.m.name + " from this device?", "Delete", "Cancel", "", [this, path](int c) {
				if (c != 0) return;
				remove(path.c_str());
				scanMaps();
				refreshList();
				close(0);
			});
		}
		if (code == 4) {
			long long size = d ? fileSize(d->path) : 0, part = fileSize(mapsDir() + "/" + it.m.id + ".mmpkg.part");
			long long blocks = (size + BLOCK - 1) / BLOCK;
			tell(content(), "Chunk Status", d ? fmt("All %lld blocks of ", blocks) + it.m.name + " are on this device."
				: part > 0 ? fmt("%lld blocks of ", part / BLOCK) + it.m.name + " were downloaded before the download stopped."
				: "No blocks of " + it.m.name + " are on this device.");
		}
	}
};
void details(jobject parent, const Item& it) {
	DetailsDlg* d = new DetailsDlg;
	d->it = it;
	if (!openDialog(d, "DlgMapDetails", parent)) return;
	const MapInfo* dev = onDevice(it.m.id);
	const MapInfo& m = dev ? *dev : it.m;
	str text = m.name + (m.folder.empty() ? "" : "\nFolder: " + m.folder) + (m.scale > 0 ? fmt("\nScale: 1:%.0f", m.scale) : "")
		+ (m.hasBounds() ? "\nBounds: " + posText(m.s, m.w) + " to " + posText(m.n, m.e) : "") + "\nLicence: " + licenceText(m.licence);
	setText(d->view("details"), text);
	long long size = dev ? fileSize(dev->path)
		: env()->CallStaticLongMethod(cls("JWebServer"), env()->GetStaticMethodID(cls("JWebServer"), "GetContentLengthOnly", "(Ljava/lang/String;)J"), js(storeUrl(m.id)));
	failed();
	setText(d->view("size"), "Size: " + sizeText(size));
	setText(d->view("path"), dev ? dev->path : storeUrl(m.id));
}
}  // namespace

JNI(jlong, DlgMapList, CCreate)(JNIEnv*, jobject self, jobject, jlong) {
	MapList* l = new MapList;
	l->obj = env()->NewGlobalRef(self);
	setLong(self, "cdlg", (jlong)l);
	return (jlong)(open_list = l);
}
JNI(void, DlgMapList, OnCancel)(JNIEnv*, jobject, jlong) {}
JNI(void, DlgMapList, CDestroy)(JNIEnv*, jobject, jlong p) {
	if (open_list == (MapList*)p) open_list = nullptr;
	delete (MapList*)p;
}
JNI(void, DlgMapList, onMapsOnDevice)(JNIEnv*, jobject, jlong p) { ((MapList*)p)->filter(0, -1); }
JNI(void, DlgMapList, onMyMaps)(JNIEnv*, jobject, jlong p) { ((MapList*)p)->filter(1, -1); }
JNI(void, DlgMapList, onDMS)(JNIEnv*, jobject, jlong p) { ((MapList*)p)->filter(2, -1); }
JNI(void, DlgMapList, onMapsAtView)(JNIEnv*, jobject, jlong p) { ((MapList*)p)->filter(-1, 0); }
JNI(void, DlgMapList, onMapsEverywhere)(JNIEnv*, jobject, jlong p) { ((MapList*)p)->filter(-1, 1); }
JNI(void, DlgMapList, onSearch)(JNIEnv*, jobject, jlong p, jstring q) { MapList* l = (MapList*)p; l->query = cs(q); l->rebuild(); }
JNI(jstring, DlgMapList, getNodeLabel)(JNIEnv*, jclass, jlong co, jlong ms) { return js(((Item*)ms)->label); }
JNI(jint, DlgMapList, getNodeStatus)(JNIEnv*, jclass, jlong co, jlong ms) { return co ? statusOf(*(Item*)co) : 0; }
JNI(void, DlgMapList, setExpanded)(JNIEnv*, jclass, jlong co, jlong ms, jboolean on) {
	Item* it = (Item*)ms;
	if (on) it->list->expanded.insert(it->label); else it->list->expanded.erase(it->label);
}
JNI(void, DlgMapList, didClickInfoButton)(JNIEnv*, jclass, jlong p, jlong co, jlong ms) { if (co) details(((MapList*)p)->content(), *(Item*)co); }
JNI(void, DlgMapList, onSelectedMap)(JNIEnv*, jclass, jlong p, jlong co, jlong ms) {
	MapList* l = (MapList*)p;
	Item* it = (Item*)co;
	if (!it) return;
	MapInfo* d = onDevice(it->m.id);
	if (d) {                                  // on the device: show it
		if (d->hasBounds()) { mv.centreOn((d->s + d->n) / 2, (d->w + d->e) / 2); invalidateMap(); }
		v(l->obj, "dismiss", "()V");
	} else if (seti("automatic_download")) fetchUrl(storeUrl(it->m.id));
	else details(l->content(), *it);
}

// ---- MapPackService ----
static std::mutex nonce_lock;
JNI(jint, MapPackService, getNonceForPackage)(JNIEnv*, jobject self, jstring jid) {
	if (mapsDir().empty()) sv("JNIUtils", "setDeviceID", "(Landroid/content/Context;)V", self);   // the activity never ran
	str id = cs(jid), dir = mapsDir();
	for (const char* ext : {".qct", ".qc3", ".mmi", ".mmpkg"})
		if (fileSize(dir + "/" + id + ext) >= 0) return 0;      // already on the device
	std::lock_guard<std::mutex> g(nonce_lock);
	static std::map<str, jint> nonces;
	static std::mt19937 rng(std::random_device{}());
	jint& n = nonces[id];
	while (!n) n = std::uniform_int_distribution<jint>(1, 0x7fffffff)(rng);
	return n;
}
// Activation data must carry the maker's signature; no key exists here, so it always fails.
JNI(jint, MapPackService, getActivation)(JNIEnv*, jobject, jstring data, jstring signature) {
	return licenceVerify(cs(data), cs(signature)) ? 0 : 1;
}
