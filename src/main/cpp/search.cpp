// libmm2: search (DlgSearchIndex): marks, routes, tracks and maps whose names hold the typed text.
#include "mm2.h"

struct Match { str text; double lat, lon; bool where; };

static bool holds(const str& name, const str& text) {
	return lower(name).find(lower(text)) != str::npos;
}
static void centreOf(const std::vector<Pt>& pts, Match& m) {
	m.where = !pts.empty();
	if (!m.where) return;
	double s = 90, n = -90, w = 180, e = -180;
	for (auto& p : pts) s = std::min(s, p.lat), n = std::max(n, p.lat), w = std::min(w, p.lon), e = std::max(e, p.lon);
	m.lat = (s + n) / 2; m.lon = (w + e) / 2;
}

struct SearchDlg : Dlg {
	std::vector<Match> found;
	void filter(const str& text) {
		found.clear();
		const char* kinds[] = {"Mark", "Route", "Track"};
		std::vector<Overlay>* lists[] = {&marks, &routes, &tracks};
		for (int k = 0; k < 3; k++)
			for (auto& ov : *lists[k])
				if (holds(ov.name, text)) { Match m{ov.name + " (" + kinds[k] + ")"}; centreOf(ov.pts, m); found.push_back(m); }
		for (auto& mp : maps)
			if (holds(mp.name, text)) found.push_back({mp.name + " (Map)", (mp.s + mp.n) / 2, (mp.w + mp.e) / 2, mp.hasBounds()});
		v(obj, "rebuildList", "()V");
	}
	void action(int code) override { if (code == 0) filter(getText(view("search"))); }
};

JNI(void, memorymap, onClickFind)(JNIEnv*, jobject, jobject content, jlong) {
	SearchDlg* d = new SearchDlg;
	if (openDialog(d, "DlgSearchIndex", content)) d->filter("");
}
JNI(jstring, DlgSearchIndex, GetTextForRow)(JNIEnv*, jobject, jlong cdlg, jint n) {
	SearchDlg* d = (SearchDlg*)cdlg;
	return js(d && n >= 0 && n < (int)d->found.size() ? d->found[n].text : "");
}
JNI(void, DlgSearchIndex, didSelectRow)(JNIEnv*, jobject, jlong cdlg, jint n) {
	SearchDlg* d = (SearchDlg*)cdlg;
	if (!d || n < 0 || n >= (int)d->found.size()) return;
	if (d->found[n].where) {
		mv.following = false;
		mv.centreOn(d->found[n].lat, d->found[n].lon);
		invalidateMap();
	}
	d->close(0);
}
