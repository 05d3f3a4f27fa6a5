// Stand-in for the chart renderer: map files are not decoded. Each on-device map with known bounds
// is drawn as its pale coverage box with its name, over a latitude/longitude graticule.
#include "../../src/main/cpp/mm2.h"

static void text(jobject canvas, const str& s, float x, float y, jobject p) {
	jstring j = js(s);
	v(canvas, "drawText", "(Ljava/lang/String;FFLandroid/graphics/Paint;)V", j, x, y, p);
	env()->DeleteLocalRef(j);
}
static void line(jobject canvas, float x0, float y0, float x1, float y1, jobject p) {
	v(canvas, "drawLine", "(FFFFLandroid/graphics/Paint;)V", x0, y0, x1, y1, p);
}

void renderMap(jobject canvas, const MapView& m) {
	v(canvas, "drawColor", "(I)V", (jint)0xFFF4F1E8);
	float ts = 11 * density();
	jobject box = paint(0xFFDCE8D0), edge = paint(0xFF7A9A60, 1, 0, ts);
	for (int pass = 0; pass < 2; pass++)   // every fill before any outline, so a map inside another shows
		for (auto& mp : maps) {
			if (!mp.hasBounds()) continue;
			float l = m.toX(mp.w), r = m.toX(mp.e), t = m.toY(mp.n), b = m.toY(mp.s);
			if (r < 0 || l > m.w || b < 0 || t > m.h) continue;
			if (pass == 0) { v(canvas, "drawRect", "(FFFFLandroid/graphics/Paint;)V", l, t, r, b, box); continue; }
			for (float k : {t, b}) line(canvas, l, k, r, k, edge);
			for (float k : {l, r}) line(canvas, k, t, k, b, edge);
			text(canvas, mp.name, std::max(l, 0.f) + 6, std::max(t, 0.f) + 16 * density(), edge);
		}
	// graticule: the step of 1, 2 or 5 units (degrees or minutes) that keeps lines about 100 px apart
	double lon0 = m.lonAt(0), lon1 = m.lonAt(m.w), lat0 = m.latAt(m.h), lat1 = m.latAt(0);
	double want = (lon1 - lon0) * 100 * density() / std::max(1, m.w), step = 30;
	for (double s : {20.0, 10.0, 5.0, 2.0, 1.0, .5, 1 / 6.0, 1 / 12.0, 1 / 30.0, 1 / 60.0, 1 / 120.0, 1 / 300.0, 1 / 600.0, 1 / 3600.0})
		if (s >= want) step = s;
	jobject grid = paint(0xFF9AA6B8), label = paint(0xFF3A4A66, 1, 0, ts);
	auto deg = [step](double d, char pos, char neg) {
		double a = fabs(d); int dd = (int)floor(a + 1e-9); double mm = (a - dd) * 60;
		return step >= 1 ? fmt("%d\xC2\xB0%c", dd, d < 0 ? neg : pos) : fmt("%d\xC2\xB0%.*f'%c", dd, step < 1 / 60.0 ? 1 : 0, mm, d < 0 ? neg : pos);
	};
	for (double x = ceil(lon0 / step) * step; x <= lon1 && step > 0; x += step) {
		float px = m.toX(x);
		line(canvas, px, 0, px, m.h, grid);
		text(canvas, deg(x, 'E', 'W'), px + 3, m.h - 6, label);
	}
	for (double y = ceil(std::max(-85.0, lat0) / step) * step; y <= std::min(85.0, lat1); y += step) {
		float py = m.toY(y);
		line(canvas, 0, py, m.w, py, grid);
		text(canvas, deg(y, 'N', 'S'), 3, py - 3, label);
	}
}
