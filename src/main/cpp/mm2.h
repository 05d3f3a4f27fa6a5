// libmm2: the app's native core. Shared declarations of the engine's areas.
#pragma once
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <cstdlib>
#include <cstring>
#include <functional>
#include <map>
#include <string>
#include <vector>

typedef std::string str;
#define JNI(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_elvevo_mm2_##cls##_##name
#define APP_NAME "MM2"                     // the string app_name
typedef std::function<void(int)> Callback;
struct Overlay;

// ---- JNI plumbing (jni.cpp) ----
JNIEnv* env();
jclass cls(const char* name);              // "JNIUtils" means com/elvevo/mm2/JNIUtils
bool failed();                             // prints and clears a pending Java exception
jstring js(const str& s);
str cs(jstring s);
jobject make(const char* c, const char* sig, ...);
void sv(const char* c, const char* m, const char* sig, ...);
jobject so(const char* c, const char* m, const char* sig, ...);
jint si(const char* c, const char* m, const char* sig, ...);
bool sz(const char* c, const char* m, const char* sig, ...);
void v(jobject o, const char* m, const char* sig, ...);
jobject o(jobject o, const char* m, const char* sig, ...);
jint i(jobject o, const char* m, const char* sig, ...);
bool z(jobject o, const char* m, const char* sig, ...);
jfloat f(jobject o, const char* m, const char* sig, ...);
jobject field(jobject o, const char* name, const char* sig);
void setField(jobject o, const char* name, const char* sig, jvalue val);
jobject sfield(const char* c, const char* name, const char* sig);
void setSfield(const char* c, const char* name, const char* sig, jvalue val);
void setLong(jobject o, const char* name, jlong val);
str sstr(const char* c, const char* name);  // static String field
jobject global(jobject local);              // new global ref, deletes the local one
void drop(jobject& g);                      // deletes a global ref and clears it
jfloatArray floats(const std::vector<float>& pts);
jobjectArray strings(const std::vector<str>& items);

jobject paint(int color, float width = 1, int style = 0, float text_size = 0);   // anti-aliased, JNIUtils.setLinePaint's width and style
void status(const char* text);              // memorymap.showStatusMessage; null hides it
void openUrl(const str& url);               // JNIUtils.OpenURL

// text of views
void setText(jobject view, const str& text);
str getText(jobject view);
bool checked(jobject view);
void setChecked(jobject view, bool on);
jobject findView(jobject parent, const char* id_name);

// ---- dialogs and callbacks (jni.cpp) ----
extern Callback pending;                   // bound by the next DialogCallbackList.Create()
struct Dlg {
	jobject obj = nullptr;                 // global ref of the Java dialog
	virtual ~Dlg();
	virtual void action(int code) {}       // OnActionN
	virtual void menu() {}                 // OnMenu
	virtual void closed(int code) {}       // its DialogCallbackList closed
	jobject view(const char* fld);         // a field of the Java dialog (a control)
	void close(int code);                  // CloseDialog(code)
	jobject content();                     // the dialog's content view, parent of its sub-dialogs
};
jobject openDialog(Dlg* d, const char* cls_name, jobject parent, const char* sig = "(Landroid/view/View;)V", ...);
void messageBox(jobject view, const str& title, const str& text, const str& b1, const str& b2, const str& b3, Callback cb);
void actionSheet(jobject view, const str& title, const std::vector<str>& items, int checked, Callback cb);
jobject contentView();                     // memorymap's main content view

// ---- settings and files (jni.cpp) ----
str setting(const str& key);
int seti(const str& key);
double setd(const str& key);
void put(const str& key, const str& val);
extern std::map<str, str> setting_defaults;
void loadSettings();
void saveSettings();
str privateDir();
str mapsDir();
str readFile(const str& path);
bool writeFile(const str& path, const str& data);
std::vector<str> split(const str& s, char sep);
str lower(str s);
bool endsWith(const str& s, const char* ending);   // ignoring case
str fmt(const char* f, ...);
double now();                              // seconds since the epoch

// ---- geometry ----
const double R_EARTH = 6378137.0, DEG = M_PI / 180.0;
double mercX(double lon);
double mercY(double lat);
double lonOf(double x);
double latOf(double y);
double distance(double lat1, double lon1, double lat2, double lon2);   // metres
double bearing(double lat1, double lon1, double lat2, double lon2);    // degrees
str distText(double metres);
str posText(double lat, double lon);

// ---- app state (app.cpp) ----
struct Fix { double lat = 0, lon = 0, alt = 0; double time = 0; float speed = 0, course = 0, acc = 0; bool real = false; };
struct Sat { int snr, elev, azim; bool used; };
struct Gps {
	Fix fix;                               // time 0: no position
	std::vector<Sat> sats, sats_new;
	float heading = -1;                    // compass, -1 none
	double baro_alt = NAN, pressure = NAN;
	std::vector<str> nmea_log;
	double wind = NAN;                     // true wind direction, degrees
	std::vector<Fix> recent;               // the last fixes, for velocity averaging
};
void nmeaLine(const str& line);            // gps.cpp: one NMEA sentence from any source
void setGpsSource(int source);             // gps.cpp: 0 internal, 1 Bluetooth, 2 network
void openGps();                            // app.cpp: the internal GPS
void closeGps();
void onFixForOverlays(const Fix& f);       // overlays.cpp: recording, navigation, alarm zones
void notify(int id, const str& title, const str& text);
void applySensors();                       // app.cpp: compass and barometer after a settings change
void connectionSheet(jobject parent);      // gps.cpp: GPS Settings → Connection
str nmeaDebugText();                       // gps.cpp: the last 20 sentences
void setRecording(bool on);                // overlays.cpp: start or stop the recording track
void lineProps(jobject parent, Overlay* ov, const str& setting_prefix, std::function<void()> done);
void fileDialog(bool saving);
bool overlayTap(float x, float y);         // marks.cpp: a tap on the map; true when used
void doneButton();                         // marks.cpp: the Done button
bool isDownloading();                      // maps.cpp              // overlays.cpp: DlgFileOpenSave
void loginDialog(jobject parent);          // maps.cpp: DlgLogin
void licenceInfo(jobject parent);          // maps.cpp: DlgLicenseInfo
void fetchUrl(const str& url);              // maps.cpp: download a map or GPX file (DlgProgress)
void attachLayout(int side);               // datascreen.cpp: show the main (0) or flip-side (1) arrangement
void startTimerTick();                     // settings.cpp: the start timer, each second
extern std::vector<Dlg*> live_dialogs;     // settings.cpp: refreshed each second
struct Refreshable { virtual void refresh() = 0; };
extern Gps gps;
extern jobject activity;                   // memorymap (global ref)

// ---- map view (mapview.cpp) ----
struct MapView {
	jobject jview = nullptr;               // QuickChartView (global ref)
	int w = 0, h = 0;
	double cx = 0, cy = 0, mpp = 0;        // centre (mercator metres) and metres per pixel
	bool following = false, dirty = true;
	double toX(double lon) const { return w / 2.0 + (mercX(lon) - cx) / mpp; }
	double toY(double lat) const { return h / 2.0 - (mercY(lat) - cy) / mpp; }
	double lonAt(double px) const { return lonOf(cx + (px - w / 2.0) * mpp); }
	double latAt(double py) const { return latOf(cy - (py - h / 2.0) * mpp); }
	double centreLat() const { return latOf(cy); }
	double centreLon() const { return lonOf(cx); }
	void centreOn(double lat, double lon) { cx = mercX(lon); cy = mercY(lat); dirty = true; }
};
extern MapView mv;
void invalidateMap();
float density();                           // display density (px per dp)
void pollSources();                        // gps.cpp: sources read on the timer
void everySecond();                        // app.cpp: data items, live dialogs, alarms, timers
void gotFix(const Fix& f);                 // gps.cpp: a new position from any source

// ---- maps on the device (maps list, renderer) ----
struct MapInfo {
	str id, name, folder, path, licence = "free";  // licence: free, paid (locked), licensed, demo, expired
	double s = NAN, w = NAN, n = NAN, e = NAN; double scale = 0;
	bool hasBounds() const { return !std::isnan(s); }
	bool holds(double lat, double lon) const { return !hasBounds() || (lat >= s && lat <= n && lon >= w && lon <= e); }
	bool locked() const { return licence == "paid" || licence == "expired"; }
};
extern std::vector<MapInfo> maps;
void scanMaps();
bool isMapFile(const str& name);            // .qct .qc3 .mmi .mmpkg
void saveMapsTxt();
MapInfo* currentMap();

// ---- overlays (overlays.cpp) ----
struct Pt { double lat, lon; double time = 0, alt = 0; };
struct Overlay {
	str name, notes, category, link;
	int color = 0xFFFF0000; float width = 3; int style = 0; int alpha = 255;
	bool visible = true, locked = false, syncable = false;
	double created = 0, modified = 0;
	std::vector<Pt> pts;                   // marks hold one point
	str icon = "mark_circle";
	double alarm_inner = 0, alarm_outer = 0; bool alarm_on = false, inside = false, within = false;
};
extern std::vector<Overlay> marks, routes, tracks;
extern int recording_track;                // index into tracks, -1 none
void loadOverlays();
void saveOverlays();
str gpxOf(const std::vector<Overlay*>& items);
int importGpx(const str& text);            // returns how many items were read, -1 when malformed
void drawOverlays(jobject canvas);
jobject iconBitmap(const str& icon, int color); // overlays.cpp: a mark icon drawn in its colour
extern const std::vector<str> icon_names;  // overlays.cpp: the mark icon resources
void removeOverlay(int kind, int index);   // overlays.cpp: kind 0 mark, 1 route, 2 track
void followRoute(int route);               // overlays.cpp: from the nearer end
str trackStats(const Overlay& t, int which); // overlays.cpp: 0 distance, 1 elapsed, 2 moving, 3 average, 4 max
void editOverlay(int kind, int index, jobject parent, std::function<void()> done); // marks.cpp: DlgEditMark/Route/Track
void emailOverlay(Overlay* ov);            // marks.cpp: JNIUtils.sendEmail of a GPX of it
void startRoute();                         // marks.cpp: taps add points until Done
void hideTool();                           // marks.cpp: the overlay tool
void openPath(const str& path);            // files.cpp: a .gpx merged, a map file copied into the maps folder

// ---- renderer stand-in (stubs/cpp/renderer.cpp) ----
void renderMap(jobject canvas, const MapView& v);

// ---- licence server and sign-in service stand-ins (stubs/cpp/licence.cpp, account.cpp): both refuse ----
int licencesInAccount(const str& user);    // licences the account holds for a map
bool licenceActivate(const str& user, const str& map_id, bool demo, str& answer);
bool licenceVerify(const str& data, const str& signature);
bool accountSignIn(const str& user, const str& password, str& answer);
bool accountCreate(const str& user, const str& password, const str& name, const str& email, str& answer);

// ---- navigation, start timer, AIS (shared by the data screen and the dialogs) ----
struct Nav { bool on = false; double lat = 0, lon = 0; str name; int route = -1, leg = 0, dir = 1; };
extern Nav nav;                            // overlays.cpp: the go-to target
extern double start_at;                    // app.cpp: start timer moment (0 none)
struct Ais { int mmsi; double lat, lon, sog, cog, cpa, tcpa, seen; bool classB; str name; };
extern std::vector<Ais> ais;               // gps.cpp
double trackDistance(const Overlay& t);   // overlays.cpp

// ---- data screen (datascreen.cpp) ----
void saveDataScreens();
void refreshDataScreens();
str itemValue(int kind);
const char* itemLabel(int kind);
