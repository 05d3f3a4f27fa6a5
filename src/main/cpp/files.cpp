// libmm2: the Overlays list (DlgOverlayList), GPX files (DlgFileOpenSave) and files opened from
// other apps (onActivityCommand).
#include "mm2.h"
#include <dirent.h>
#include <sys/stat.h>
#include <unistd.h>

static str baseName(const str& p) { size_t s = p.rfind('/'); return s == str::npos ? p : p.substr(s + 1); }
static void message(const str& title, const str& text) { messageBox(contentView(), title, text, "OK", "", "", nullptr); }
static void rebuild(jobject dlg) { if (dlg) v(dlg, "rebuildList", "()V"); }

// A .gpx (or a file holding GPX) is merged into the overlays; a map file is copied into the maps folder.
void openPath(const str& path) {
	str data = readFile(path), name = baseName(path);
	if (name.compare(0, 12, "tmp_content_") == 0) name = name.substr(12);
	if (isMapFile(name)) {
		mkdir(mapsDir().c_str(), 0755);
		if (data.empty() || !writeFile(mapsDir() + "/" + name, data)) return message("Open", "Cannot copy " + name + " into the maps folder");
		scanMaps();
		invalidateMap();
		return message("Open", "Map added: " + name);
	}
	if (!endsWith(name, ".gpx") && data.find("<gpx") == str::npos) return message("Open", "Cannot open " + name);
	int n = importGpx(data);
	if (n < 0) return message("Open", name + " is not a valid GPX file");
	saveOverlays();
	invalidateMap();
	message("Open", fmt("%d items loaded from ", n) + name);
}

JNI(void, QuickChartView, onActivityCommand)(JNIEnv*, jobject, jstring command, jstring param) {
	str cmd = cs(command), p = cs(param);
	if (!cmd.empty() && cmd[0] == '/') cmd = cmd.substr(1);   // http://host/open?path
	if (cmd == "open") openPath(p);
	else if (cmd == "fetch") fetchUrl(p);
}

// ---- DlgFileOpenSave: the .gpx files in app_private_dir/gpx ----
static str gpxDir() { str d = privateDir() + "/gpx"; mkdir(d.c_str(), 0755); return d; }
struct FileDlg;
static FileDlg* file_dlg;
struct FileDlg : Dlg {
	bool saving; std::vector<str> files;
	~FileDlg() { if (file_dlg == this) file_dlg = nullptr; }
	int first() { return saving ? 0 : 1; }        // "From device…" leads the rows when loading
	void scan() {
		files.clear();
		if (DIR* d = opendir(gpxDir().c_str())) {
			while (dirent* e = readdir(d)) if (endsWith(e->d_name, ".gpx")) files.push_back(e->d_name);
			closedir(d);
		}
		std::sort(files.begin(), files.end());
		rebuild(obj);
	}
	str path(int row) { return gpxDir() + "/" + files[row - first()]; }
	void action(int code) override {
		if (code != 0) return;
		str name = getText(view("savename"));
		if (endsWith(name, ".gpx")) name.resize(name.size() - 4);
		if (name.empty() || name.find('/') != str::npos) return message("Save", "Type a file name");
		std::vector<Overlay*> all;
		for (auto* l : {&marks, &routes, &tracks}) for (auto& ov : *l) all.push_back(&ov);
		if (!writeFile(gpxDir() + "/" + name + ".gpx", gpxOf(all))) return message("Save", "Cannot write " + name + ".gpx");
		close(0);
	}
	void select(int row) {
		if (row < first()) {
			jvalue x; x.l = js(sstr("JNIUtils", "temp_cache_dir") + "/opened_file");   // when the picker gives no name
			setSfield("JNIUtils", "file_open_save_tmp_file", "Ljava/lang/String;", x);
			pending = [](int code) {
				if (code != 0) return;
				if (file_dlg) file_dlg->close(0);
				openPath(sstr("JNIUtils", "file_open_save_tmp_file"));
			};
			sv("JNIUtils", "openFile", "(Ljava/lang/String;)V", js("*/*"));
			pending = nullptr;
			return;
		}
		if (row - first() >= (int)files.size()) return;
		if (saving) {
			str n = files[row - first()];
			setText(view("savename"), n.substr(0, n.size() - 4));
			return;
		}
		str p = path(row);
		close(0);
		openPath(p);
	}
	void rowMenu(int row) {
		if (row < first() || row - first() >= (int)files.size()) return;
		str p = path(row);
		actionSheet(content(), files[row - first()], {"Export…", "Email", "Delete"}, -1, [p](int code) {
			if (code == 0) {
				pending = [](int) {};
				sv("JNIUtils", "saveFile", "(Ljava/lang/String;Ljava/lang/String;)V", js(p), js("application/gpx+xml"));
				pending = nullptr;
			}
			if (code == 1) sv("JNIUtils", "sendEmail", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", js(p), js(baseName(p)), js("application/gpx+xml"));
			if (code == 2) { unlink(p.c_str()); if (file_dlg) file_dlg->scan(); }
		});
	}
};
void fileDialog(bool saving) {
	FileDlg* d = new FileDlg;
	d->saving = saving;
	if (!openDialog(d, "DlgFileOpenSave", contentView())) return;
	file_dlg = d;
	jvalue x; x.z = !saving; setField(d->obj, "opening", "Z", x);
	d->scan();
}
JNI(jint, DlgFileOpenSave, getNumRows)(JNIEnv*, jobject, jlong c) { FileDlg* d = (FileDlg*)c; return d ? d->files.size() + d->first() : 0; }
JNI(jstring, DlgFileOpenSave, GetTextForRow)(JNIEnv*, jobject, jlong c, jint row) {
	FileDlg* d = (FileDlg*)c;
	if (!d) return js("");
	if (row < d->first()) return js("From device…");
	return js(row - d->first() < (int)d->files.size() ? d->files[row - d->first()] : "");
}
JNI(void, DlgFileOpenSave, didSelectRow)(JNIEnv*, jobject, jlong c, jint row) { if (c) ((FileDlg*)c)->select(row); }
JNI(void, DlgFileOpenSave, didClickRowMenu)(JNIEnv*, jobject, jlong c, jint row) { if (c) ((FileDlg*)c)->rowMenu(row); }

// ---- DlgOverlayList: tabs Mark, Route, Track and AIS ----
struct ListDlg;
static ListDlg* list_dlg;
static void refreshList();
struct ListDlg : Dlg {
	int tab = 0;
	int count() { return tab == 0 ? marks.size() : tab == 1 ? routes.size() : tab == 2 ? tracks.size() : ais.size(); }
	bool valid(int row) { return row >= 0 && row < count(); }
	Overlay& item(int row) { return (tab == 0 ? marks : tab == 1 ? routes : tracks)[row]; }
	str text(int row) {
		if (!valid(row)) return "";
		if (tab == 3) return ais[row].name.empty() ? fmt("MMSI %d", ais[row].mmsi) : ais[row].name;
		return item(row).name;
	}
	str detail(int row) {
		if (!valid(row)) return "";
		if (tab == 3) return fmt("%.1f kn, %03.0f°", ais[row].sog, ais[row].cog);
		Overlay& o = item(row);
		if (tab == 0) return posText(o.pts[0].lat, o.pts[0].lon);
		str d = distText(trackDistance(o)) + fmt(", %d points", (int)o.pts.size());
		return tab == 2 && recording_track == row ? d + ", recording" : d;
	}
	void select(int row) {
		if (!valid(row)) return;
		if (tab < 3) return editOverlay(tab, row, content(), refreshList);
		const Ais& a = ais[row];
		str cpa = std::isnan(a.cpa) ? "unknown" : distText(a.cpa) + fmt(" in %.0f min", a.tcpa / 60);
		messageBox(content(), text(row), fmt("MMSI: %d\nSpeed: %.1f kn\nCourse: %03.0f°\nCPA: ", a.mmsi, a.sog, a.cog) + cpa, "OK", "", "", nullptr);
	}
	void menu() override {
		int t = tab;
		actionSheet(content(), "Overlays", {"New Route", "Load File", "Save File", "Delete All in tab"}, -1, [t](int code) {
			if (code == 0) { if (list_dlg) list_dlg->close(-1); startRoute(); }
			if (code == 1) fileDialog(false);
			if (code == 2) fileDialog(true);
			if (code == 3 && t < 3) {
				const char* names[] = {"marks", "routes", "tracks"};
				messageBox(contentView(), "Delete All", str("Delete all ") + names[t] + "?", "Yes", "No", "", [t](int c) {
					if (c != 0) return;
					if (t == 0) hideTool(), marks.clear();
					if (t == 1) routes.clear(), nav.on = false, nav.route = -1;
					if (t == 2) setRecording(false), tracks.clear(), saveSettings();
					saveOverlays();
					invalidateMap();
					refreshList();
				});
			}
		});
	}
};
static void refreshList() { if (list_dlg) rebuild(list_dlg->obj); }
JNI(jlong, DlgOverlayList, CCreate)(JNIEnv*, jobject thiz) {
	ListDlg* d = new ListDlg;
	d->obj = env()->NewGlobalRef(thiz);
	setLong(thiz, "cdlg", (jlong)d);
	return (jlong)(list_dlg = d);
}
JNI(void, DlgOverlayList, CDestroy)(JNIEnv*, jobject, jlong p) {
	if (list_dlg == (ListDlg*)p) list_dlg = nullptr;
	delete (ListDlg*)p;
}
JNI(void, DlgOverlayList, OnCancel)(JNIEnv*, jobject, jlong) {}
JNI(jint, DlgOverlayList, GetCount)(JNIEnv*, jobject, jlong p) { return p ? ((ListDlg*)p)->count() : 0; }
JNI(jint, DlgOverlayList, GetAISCount)(JNIEnv*, jobject) { return ais.size(); }
JNI(void, DlgOverlayList, didSelectTab)(JNIEnv*, jobject, jlong p, jint tab) { if (p) ((ListDlg*)p)->tab = tab; }
JNI(jstring, DlgOverlayList, GetTextForRow)(JNIEnv*, jobject, jlong p, jint row) { return js(p ? ((ListDlg*)p)->text(row) : ""); }
JNI(jstring, DlgOverlayList, GetDetailTextForRow)(JNIEnv*, jobject, jlong p, jint row) { return js(p ? ((ListDlg*)p)->detail(row) : ""); }
JNI(void, DlgOverlayList, didSelectRow)(JNIEnv*, jobject, jlong p, jint row) { if (p) ((ListDlg*)p)->select(row); }
