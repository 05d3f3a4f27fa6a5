// libmm2: the activity's life cycle (start, pause, resume), the GPS and sensor sources it opens,
// and the options other classes read.
#include "mm2.h"

Gps gps;
jobject activity;
double start_at;
static jobject location, baro;
static bool gps_open;

// True when the platform has no GpsStatus API (Android 11 on): onOpen and onClose throw there.
static bool unsupported(jobject ob, const char* m) {
	JNIEnv* e = env();
	jclass k = e->GetObjectClass(ob);
	e->CallVoidMethod(ob, e->GetMethodID(k, m, "()V"));
	jthrowable t = e->ExceptionOccurred();
	if (!t) return false;
	e->ExceptionClear();
	bool lacks = e->IsInstanceOf(t, cls("java/lang/UnsupportedOperationException"));
	if (!lacks) e->Throw(t), failed();
	return lacks;
}
static void enable(bool location, bool nmea) {
	jvalue x; x.z = location;
	setSfield("CLocationStuff", "enable_location_service", "Z", x);
	x.z = nmea;
	setSfield("CLocationStuff", "enable_NMEA_service", "Z", x);
}
void openGps() {
	if (!location || gps_open) return;
	bool on = seti("gps_source") == 0;
	enable(on, on);
	if (unsupported(location, "onOpen")) {     // without satellite status: positions, NMEA and compass
		unsupported(location, "onClose");
		enable(false, on);
		unsupported(location, "onOpen");
		enable(on, on);
	}
	gps_open = true;
}
void closeGps() {
	if (location && gps_open) unsupported(location, "onClose");
	gps_open = false;
}
static void saveAll() {
	put("lat", fmt("%.7f", mv.centreLat()));
	put("lon", fmt("%.7f", mv.centreLon()));
	put("mpp", fmt("%.4f", mv.mpp));
	saveOverlays();
	saveDataScreens();
	saveSettings();
}

JNI(jstring, memorymap, getActivityName)(JNIEnv*, jclass) { return js(APP_NAME); }
JNI(jstring, memorymap, getActivityIcon)(JNIEnv*, jclass) { return nullptr; }

JNI(void, memorymap, onActivityCreate)(JNIEnv*, jclass) {
	drop(activity);
	activity = env()->NewGlobalRef(sfield("CMessageBox", "default_context", "Lcom/elvevo/mm2/memorymap;"));
	sv("JNIUtils", "setDeviceID", "(Landroid/content/Context;)V", activity);
	gps = Gps(); nav = Nav(); ais.clear(); live_dialogs.clear();   // a start begins without a fix
	mv.following = false;
	loadSettings();
	start_at = 0;
	loadOverlays();
	mv.centreOn(setd("lat"), setd("lon"));
	mv.mpp = setd("mpp");
}

struct StartupDlg : Dlg {};

JNI(void, memorymap, onActivityCreated)(JNIEnv*, jclass) {
	jobject d = openDialog(new StartupDlg, "DlgStartup", contentView());
	scanMaps();
	if (d) v(d, "dismiss", "()V");
	location = global(make("CLocationStuff", "()V"));
	openGps();
	applySensors();
}

void applySensors() {
	bool want = seti("use_barometer") && sz("BarometricAltitude", "isAvailable", "()Z");
	if (want && !baro) {
		baro = global(make("BarometricAltitude", "()V"));
		z(baro, "Start", "()Z");
	}
	if (!want && baro) { v(baro, "Stop", "()V"); drop(baro); gps.baro_alt = NAN; }
	if (gps_open) { closeGps(); openGps(); }   // the compass listeners follow the setting
}

JNI(void, memorymap, appWasResumed)(JNIEnv*, jobject) {
	sv("Background", "StopBackgroundService", "()V");
	openGps();
}
JNI(void, memorymap, appWasPaused)(JNIEnv*, jobject) {
	saveAll();
	if (seti("record_in_background") && recording_track >= 0) {
		jstring why = js("Recording track");
		sv("Background", "StartBackgroundService", "(Ljava/lang/String;)V", why);
	} else
		closeGps();
}
JNI(void, memorymap, appWasDestroyed)(JNIEnv*, jobject) {
	saveAll();
	closeGps();
	if (baro) v(baro, "Stop", "()V");
	drop(baro);
	drop(location);
}

JNI(jboolean, memorymap, optionUseButtons)(JNIEnv*, jclass) { return seti("use_hardware_buttons") != 0; }
JNI(jboolean, CLocationStuff, optionScreenKeepAlive)(JNIEnv*, jclass) { return seti("screen_keep_alive") != 0; }
JNI(jboolean, CLocationStuff, recordInBackground)(JNIEnv*, jclass) { return seti("record_in_background") != 0; }
JNI(jboolean, CLocationStuff, enableCompass)(JNIEnv*, jclass) { return seti("use_compass") != 0; }
JNI(jboolean, QuickChartView, getAutoFullscreen)(JNIEnv*, jobject) { return seti("full_screen") != 0; }

void everySecond() {
	refreshDataScreens();
	startTimerTick();
	for (Dlg* d : live_dialogs) if (auto* r = dynamic_cast<Refreshable*>(d)) r->refresh();
}

// Alarms and the start timer notify only while notifications are on.
void notify(int id, const str& title, const str& text) {
	if (!seti("enable_notifications")) return;
	jstring t = js(title), x = js(text);
	sv("JNIUtils", "showNotification", "(ILjava/lang/String;Ljava/lang/String;)V", id, t, x);
}
