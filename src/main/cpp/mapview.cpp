// libmm2: the map view (QuickChartView): a Web-Mercator view, its drawing, gestures, zoom and timer.
#include "mm2.h"

MapView mv;
static int zoom_steps;                     // smooth zoom: pulses left
static double zoom_step;                   // factor per pulse
static double pan_x, pan_y;                // last single-touch point
static double pinch_mx, pinch_my, pinch_mpp, pinch_d2;
static int pulse;
static str scale_text = "?";
static int scale_width = -1;

void invalidateMap() {
	mv.dirty = false;
	if (mv.jview) sv("JNIUtils", "Invalidate", "(Landroid/view/View;)V", mv.jview);
}

static void polygon(jobject canvas, jobject p, const std::vector<float>& pts, bool fill) {
	jfloatArray a = floats(pts);
	sv("JNIUtils", fill ? "do_drawPolygon" : "do_drawPolyline", "(Landroid/graphics/Canvas;Landroid/graphics/Paint;[F)V", canvas, p, a);
	env()->DeleteLocalRef(a);
}

// The GPS position: an arrow along the course when moving, else a dot; the velocity vector and the
// course axis line.
static void drawPosition(jobject canvas) {
	const Fix& fx = gps.fix;
	if (fx.time == 0) return;
	float x = mv.toX(fx.lon), y = mv.toY(fx.lat), d = density();
	int color = fx.real ? 0xFFD01010 : 0xFF808080;
	jobject p = paint(color, 3 * d);
	if (seti("axis_on")) {
		double a = setd("axis") * DEG, r = (mv.w + mv.h);
		jobject ap = paint(0xFF2040C0, 2 * d, 1);
		polygon(canvas, ap, {float(x - sin(a) * r), float(y + cos(a) * r), float(x + sin(a) * r), float(y - cos(a) * r)}, false);
	}
	if (fx.speed > 0.5) {
		double a = fx.course * DEG, s = sin(a), c = cos(a), l = 14 * d;
		polygon(canvas, p, {float(x + s * l), float(y - c * l), float(x - s * l * .6 - c * l * .6), float(y + c * l * .6 - s * l * .6),
		                    x, y, float(x - s * l * .6 + c * l * .6), float(y + c * l * .6 + s * l * .6)}, true);
		if (seti("velocity_vector")) {
			double m = fx.speed * setd("vector_scale") * 60 / mv.mpp / cos(fx.lat * DEG);   // metres ahead in pixels
			polygon(canvas, p, {x, y, float(x + s * m), float(y - c * m)}, false);
		}
	} else
		v(canvas, "drawCircle", "(FFFLandroid/graphics/Paint;)V", x, y, 7 * d, p);
}

float density() {
	static float d = 0;
	if (d == 0) {
		jclass k = cls("android/util/DisplayMetrics");
		jobject m = sfield("JNIUtils", "display_metrics", "Landroid/util/DisplayMetrics;");
		d = m ? env()->GetFloatField(m, env()->GetFieldID(k, "density", "F")) : 1;
		if (d <= 0) d = 1;
	}
	return d;
}

// Round 1/2/5 distance that fits 100 dp, or width 0 when the setting is off.
static void updateScaleBar() {
	int width = 0; str text;
	if (seti("show_scale_bar") && mv.mpp > 0) {
		double gm = mv.mpp * cos(mv.centreLat() * DEG) / density();    // ground metres per dp
		double max = 100 * gm, p = pow(10, floor(log10(max))), dist = p;
		for (double m : {2.0, 5.0}) if (p * m <= max) dist = p * m;
		width = (int)lround(dist / gm);
		text = distText(dist);
	}
	if (width == scale_width && text == scale_text) return;
	scale_width = width; scale_text = text;
	v(mv.jview, "SetScaleBar", "(ILjava/lang/String;)V", width, js(text));
}

JNI(void, QuickChartView, onAttached)(JNIEnv*, jobject thiz) {
	drop(mv.jview);
	mv.jview = env()->NewGlobalRef(thiz);
	setLong(thiz, "cqcvptr", (jlong)&mv);
	if (mv.mpp <= 0) mv.mpp = setd("mpp");
	scale_width = -1;
}
JNI(void, QuickChartView, onDetached)(JNIEnv*, jobject) { drop(mv.jview); }
JNI(void, QuickChartView, setScreenRect)(JNIEnv*, jobject, jint x0, jint y0, jint w, jint h) {
	mv.w = w; mv.h = h;
	invalidateMap();
}
JNI(void, QuickChartView, onDrawX)(JNIEnv*, jobject, jobject canvas, jint x0, jint y0, jint w, jint h) {
	env()->PushLocalFrame(256);
	mv.w = w; mv.h = h;
	renderMap(canvas, mv);
	drawOverlays(canvas);
	drawPosition(canvas);
	updateScaleBar();
	env()->PopLocalFrame(nullptr);
}

// ---- gestures and zoom ----
static void zoomBy(double factor) {
	mv.mpp = std::min(80000.0, std::max(0.05, mv.mpp * factor));
	invalidateMap();
}
JNI(void, QuickChartView, onSingleTouchDown)(JNIEnv*, jobject, jfloat x, jfloat y) { pan_x = x; pan_y = y; }
JNI(void, QuickChartView, onSingleTouchMove)(JNIEnv*, jobject, jfloat x, jfloat y) {
	mv.cx -= (x - pan_x) * mv.mpp;
	mv.cy += (y - pan_y) * mv.mpp;
	pan_x = x; pan_y = y;
	mv.following = false;
	invalidateMap();
}
JNI(void, QuickChartView, onSingleTouchUp)(JNIEnv*, jobject) {}
JNI(void, QuickChartView, onPinchBegin)(JNIEnv*, jobject, jint px, jint py, jint d2) {
	pinch_mx = mv.cx + (px - mv.w / 2.0) * mv.mpp;      // the map point under the focus stays there
	pinch_my = mv.cy - (py - mv.h / 2.0) * mv.mpp;
	pinch_mpp = mv.mpp; pinch_d2 = std::max(1, (int)d2);
	zoom_steps = 0;
}
JNI(void, QuickChartView, onPinchMove)(JNIEnv*, jobject, jint px, jint py, jint d2) {
	mv.mpp = std::min(80000.0, std::max(0.05, pinch_mpp * sqrt(pinch_d2 / std::max(1, (int)d2))));
	mv.cx = pinch_mx - (px - mv.w / 2.0) * mv.mpp;
	mv.cy = pinch_my + (py - mv.h / 2.0) * mv.mpp;
	mv.following = false;
	invalidateMap();
}
JNI(void, QuickChartView, onPinchEnd)(JNIEnv*, jobject) {}
JNI(void, QuickChartView, ChangeScale)(JNIEnv*, jobject, jint dir) { zoom_steps = 0; zoomBy(pow(4, dir)); }
JNI(void, QuickChartView, SmoothZoom)(JNIEnv* e, jobject thiz, jint dir) {
	if (seti("change_scale_by_zooming")) return Java_com_elvevo_mm2_QuickChartView_ChangeScale(e, thiz, dir);
	zoom_steps = 4;
	zoom_step = pow(2, dir / 4.0);
}
JNI(void, QuickChartView, appWasPaused)(JNIEnv*, jobject) { zoom_steps = 0; }

JNI(void, QuickChartView, onLockGPS)(JNIEnv*, jobject) {
	mv.following = !mv.following;
	if (mv.following && gps.fix.time == 0) return status("Waiting for a GPS position...");
	status(nullptr);
	if (!mv.following) return;
	mv.centreOn(gps.fix.lat, gps.fix.lon);
	invalidateMap();
}

// Each pulse (100 ms): zoom animation and the sources read on the timer; each second the data
// items, live dialogs, alarms and start timer. True while the current map is locked.
JNI(jboolean, QuickChartView, onTimer)(JNIEnv*, jobject) {
	env()->PushLocalFrame(64);
	if (zoom_steps > 0) { zoom_steps--; zoomBy(zoom_step); }
	pollSources();
	if (++pulse % 10 == 0) everySecond();
	if (mv.dirty) invalidateMap();
	updateScaleBar();
	MapInfo* m = currentMap();
	env()->PopLocalFrame(nullptr);
	return m && m->locked();
}
JNI(jboolean, QuickChartView, isLoading)(JNIEnv*, jobject) { return isDownloading(); }
JNI(jboolean, QuickChartView, onTouchTap)(JNIEnv*, jobject, jfloat x, jfloat y) { return overlayTap(x, y); }
JNI(void, memorymap, onDoneButtonClick)(JNIEnv*, jclass) { doneButton(); }
