// libmm2: the Settings menu and its dialogs: each field filled from settings.txt, saved on OK.
#include "mm2.h"
#include <ctime>

std::vector<Dlg*> live_dialogs;

struct Field { const char* fld; const char* key; bool check; };
struct SettingsDlg : Dlg {
	std::vector<Field> fields;
	SettingsDlg(std::vector<Field> f) : fields(f) {}
	void fill(bool defaults) {
		for (auto& f : fields) {
			str val = defaults ? setting_defaults[f.key] : setting(f.key);
			if (f.check) setChecked(view(f.fld), val == "1"); else setText(view(f.fld), val);
		}
	}
	virtual void apply() {}
	void closed(int code) override {
		if (code != 0) return;
		for (auto& f : fields) put(f.key, f.check ? (checked(view(f.fld)) ? "1" : "0") : getText(view(f.fld)));
		apply();
		saveSettings();
		mv.dirty = true;
	}
};
static bool openSettings(SettingsDlg* d, const char* cls_name, jobject parent) {
	if (!openDialog(d, cls_name, parent)) return false;
	d->fill(false);
	v(d->obj, "EnableOKButton", "(Z)V", (jboolean)true);
	return true;
}

struct GeneralDlg : SettingsDlg {
	GeneralDlg() : SettingsDlg({{"change_scale_by_zooming", "change_scale_by_zooming", 1}, {"screen_keep_alive", "screen_keep_alive", 1},
		{"full_screen", "full_screen", 1}, {"enable_notifications", "enable_notifications", 1}, {"use_hardware_buttons", "use_hardware_buttons", 1},
		{"show_scale_bar", "show_scale_bar", 1}, {"automatic_download", "automatic_download", 1}, {"auto_reverse", "auto_reverse", 1}}) {}
	void action(int code) override { if (code == 1) fill(true); }
};
struct SensorDlg : SettingsDlg {
	double raw = std::isnan(gps.baro_alt) ? NAN : gps.baro_alt - setd("baro_offset");
	SensorDlg() : SettingsDlg({{"use_compass", "use_compass", 1}, {"use_barometer", "use_barometer", 1}, {"altitude", "altitude", 0}, {"alt_units", "alt_units", 0}}) {}
	void apply() override {
		if (!std::isnan(raw)) put("baro_offset", fmt("%g", setd("altitude") - raw));   // calibrates to the typed altitude
		applySensors();
	}
};
static void sensors(jobject parent) {
	SensorDlg* d = new SensorDlg;
	if (openSettings(d, "DlgSensorSettings", parent) && !std::isnan(gps.baro_alt)) setText(d->view("altitude"), fmt("%.0f", gps.baro_alt));
}
struct GpsDlg : SettingsDlg {
	GpsDlg() : SettingsDlg({{"velocity_vector", "velocity_vector", 1}, {"velocity_averaging", "velocity_averaging", 1},
		{"record_in_background", "record_in_background", 1}, {"recording", "recording", 1}, {"vector_scale", "vector_scale", 0}}) {}
	void apply() override { setRecording(seti("recording")); }
	void action(int code) override {
		if (code == 0) lineProps(content(), recording_track >= 0 ? &tracks[recording_track] : nullptr, "track_", nullptr);
		if (code == 1) connectionSheet(content());
		if (code == 2) messageBox(content(), "NMEA", nmeaDebugText(), "OK", "", "", nullptr);
		if (code == 3) sensors(content());
	}
};
struct AisDlg : SettingsDlg {
	AisDlg() : SettingsDlg({{"alarm_beep", "alarm_beep", 1}, {"cpa_alarm_distance", "cpa_alarm_distance", 0},
		{"cpa_classB_distance", "cpa_classB_distance", 0}, {"cpa_alarm_time", "cpa_alarm_time", 0}}) {}
};

// ---- line properties: colour, transparency, thickness, style of a route, a track or the track setting ----
void lineProps(jobject parent, Overlay* ov, const str& prefix, std::function<void()> done) {
	struct LineDlg : Dlg {
		Overlay* ov; str prefix; std::function<void()> done;
		void closed(int code) override {
			if (code != 0) return;
			jstring c = (jstring)field(obj, "selected_color", "Ljava/lang/String;");
			str col = cs(c);
			jclass k = env()->GetObjectClass(obj);
			float tr = env()->GetFloatField(obj, env()->GetFieldID(k, "transparency", "F"));
			float th = env()->GetFloatField(obj, env()->GetFieldID(k, "thickness", "F"));
			int st = env()->GetIntField(obj, env()->GetFieldID(k, "line_style", "I"));
			int rgb = col.size() == 7 ? (int)strtol(col.c_str() + 1, nullptr, 16) : setd(prefix + "color");
			int alpha = (int)lround(255 * (1 - std::min(1.f, std::max(0.f, tr))));
			put(prefix + "color", fmt("%d", (int)(0xFF000000u | rgb))); put(prefix + "width", fmt("%g", th));
			put(prefix + "style", fmt("%d", st)); put(prefix + "alpha", fmt("%d", alpha));
			if (ov) { ov->color = 0xFF000000u | rgb; ov->width = th; ov->style = st; ov->alpha = alpha; ov->modified = now(); }
			saveSettings();
			mv.dirty = true;
			if (done) done();
		}
	};
	LineDlg* d = new LineDlg;
	d->ov = ov; d->prefix = prefix; d->done = done;
	if (ov) { put(prefix + "color", fmt("%d", ov->color)); put(prefix + "width", fmt("%g", ov->width)); put(prefix + "style", fmt("%d", ov->style)); put(prefix + "alpha", fmt("%d", ov->alpha)); }
	jobject o = openDialog(d, "DlgLineProps", parent);
	if (!o) return;
	jvalue x;
	x.l = js(fmt("#%06X", seti(prefix + "color") & 0xFFFFFF)); setField(o, "selected_color", "Ljava/lang/String;", x);
	x.f = 1 - (setting(prefix + "alpha").empty() ? 255 : seti(prefix + "alpha")) / 255.f; setField(o, "transparency", "F", x);
	x.f = setting(prefix + "width").empty() ? 3 : setd(prefix + "width"); setField(o, "thickness", "F", x);
	x.i = seti(prefix + "style"); setField(o, "line_style", "I", x);
	v(o, "OnChangedBuddyFields", "()V");
	v(o, "EnableOKButton", "(Z)V", (jboolean)true);
}

// ---- start timer ----
struct TimerDlg : Dlg {
	void action(int code) override {
		put("new_track_at_start", checked(view("sw_new_track_at_start")) ? "1" : "0");
		if (code == 0) {
			put("timer_minutes", getText(view("minutes")));
			start_at = now() + setd("timer_minutes") * 60;
		}
		if (code == 1) {
			time_t t = time(nullptr);
			tm lt = *localtime(&t);
			lt.tm_hour = i(obj, "GetStartAtHour", "()I"); lt.tm_min = i(obj, "GetStartAtMins", "()I"); lt.tm_sec = i(obj, "GetStartAtSecs", "()I");
			time_t at = mktime(&lt);
			start_at = at < t ? at + 86400 : at;
		}
		if (code == 2) {
			jobject self = obj;
			struct LayoutDlg : Dlg { jobject timer; void closed(int c) override {
				if (c < 0) return;
				put("after_start_layout", c == 0 ? "Main" : "Flip side");
				setText(field(timer, "after_start_layout", "Landroid/widget/TextView;"), setting("after_start_layout"));
			} };
			LayoutDlg* l = new LayoutDlg;
			l->timer = self;
			openDialog(l, "DlgTreeList", content(), "(Landroid/view/View;Ljava/lang/CharSequence;[Ljava/lang/CharSequence;I)V",
			           content(), js("After the Start"), strings({"Main", "Flip side"}), setting("after_start_layout") == "Flip side" ? 1 : 0);
		}
		if (code == 3) start_at = 0;
		put("start_at", fmt("%.0f", start_at));
		saveSettings();
		if (code != 2) close(0);
	}
};
void startTimerTick() {
	if (start_at == 0 && setd("start_at") > now()) start_at = setd("start_at");   // kept across restarts
	if (start_at == 0 || now() < start_at) return;
	start_at = 0;
	put("start_at", "0");
	notify(1000, "Start Timer", "Start!");
	if (seti("new_track_at_start")) { setRecording(false); setRecording(true); }
	attachLayout(setting("after_start_layout") == "Flip side" ? 1 : 0);
	saveSettings();
}

// ---- course axis: live values each second ----
struct AxisDlg : Dlg, Refreshable {
	double live[5];
	void refresh() override {
		const Fix& f = gps.fix;
		live[1] = gps.heading; live[2] = gps.wind;
		live[3] = f.time && f.speed > 0.5 ? f.course : NAN;
		live[4] = nav.on && f.time ? bearing(f.lat, f.lon, nav.lat, nav.lon) : NAN;
		const char* names[] = {"", "live_heading", "live_wind", "live_cog", "live_goto"};
		for (int k = 1; k < 5; k++) {
			jvalue x; x.l = js(std::isnan(live[k]) || live[k] < 0 ? "" : fmt("%03.0f", live[k]));
			setField(obj, names[k], "Ljava/lang/String;", x);
		}
		v(obj, "OnChangedBuddyFields", "()V");
	}
	void action(int code) override {
		double a;
		if (code == 0) { jclass k = env()->GetObjectClass(obj); a = env()->GetFloatField(obj, env()->GetFieldID(k, "axis", "F")); }
		else if (code >= 1 && code <= 4) { refresh(); a = live[code]; }
		else return;
		if (std::isnan(a) || a < 0) return;
		put("axis", fmt("%g", fmod(a, 360))); put("axis_on", "1");
		saveSettings();
		mv.dirty = true;
	}
	void closed(int) override { live_dialogs.erase(std::remove(live_dialogs.begin(), live_dialogs.end(), this), live_dialogs.end()); }
};

struct AboutDlg : Dlg {
	void action(int code) override { if (code == 0) openUrl("http://" + setting("store_host") + "/help"); }
};

JNI(void, memorymap, onClickSettingsMenu)(JNIEnv*, jobject, jobject view) {
	jobject p = env()->NewGlobalRef(view);
	actionSheet(view, "Settings", {"General", "GPS", "Sensors", "AIS", "Start Timer", "Course Axis", "File Load/Save", "Sign In", "Licence Status", "About"}, -1,
	            [p](int code) {
		jobject parent = p;
		switch (code) {
		case 0: openSettings(new GeneralDlg, "DlgGeneralSettings", parent); break;
		case 1: openSettings(new GpsDlg, "DlgGPSSettings", parent); break;
		case 2: sensors(parent); break;
		case 3: openSettings(new AisDlg, "DlgAISSettings", parent); break;
		case 4: {
			TimerDlg* d = new TimerDlg;
			if (!openDialog(d, "DlgStartTimer", parent)) break;
			setText(d->view("minutes"), setting("timer_minutes").empty() ? "5" : setting("timer_minutes"));
			setText(d->view("after_start_layout"), setting("after_start_layout").empty() ? "Main" : setting("after_start_layout"));
			setChecked(d->view("sw_new_track_at_start"), seti("new_track_at_start"));
			time_t t = start_at ? (time_t)start_at : time(nullptr);
			tm lt = *localtime(&t);
			v(d->obj, "SetStartAt", "(III)V", lt.tm_hour, lt.tm_min, lt.tm_sec);
			break;
		}
		case 5: {
			AxisDlg* d = new AxisDlg;
			if (!openDialog(d, "DlgAxis", parent)) break;
			setLong(d->obj, "cdlg", 0);   // the engine's own fill is not typed input
			setText(d->view("axis_text"), setting("axis"));
			setLong(d->obj, "cdlg", (jlong)d);
			live_dialogs.push_back(d);
			d->refresh();
			break;
		}
		case 6: fileDialog(false); break;
		case 7: loginDialog(parent); break;
		case 8: licenceInfo(parent); break;
		case 9: {
			AboutDlg* d = new AboutDlg;
			if (!openDialog(d, "DlgAbout", parent)) break;
			setText(d->view("version"), "Version " + sstr("JNIUtils", "packageVersion"));
			setText(d->view("app_name"), APP_NAME);
			setText(d->view("app_website"), setting("store_host"));
			break;
		}
		}
		env()->DeleteGlobalRef(p);
	});
}
