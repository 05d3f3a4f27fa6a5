// libmm2: JNI plumbing, dialog callbacks, settings and small helpers shared by every area.
#include "mm2.h"
#include <cstdarg>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <sstream>
#include <sys/time.h>

static JavaVM* vm;
jint JNI_OnLoad(JavaVM* jvm, void*) { vm = jvm; return JNI_VERSION_1_6; }

JNIEnv* env() {
	JNIEnv* e = nullptr;
	if (vm->GetEnv((void**)&e, JNI_VERSION_1_6) != JNI_OK) vm->AttachCurrentThread((void**)&e, nullptr);
	return e;
}

jclass cls(const char* name) {
	static std::map<str, jclass> cache;
	str n = strchr(name, '/') ? name : str("com/elvevo/mm2/") + name;
	auto it = cache.find(n);
	if (it != cache.end()) return it->second;
	jclass c = env()->FindClass(n.c_str());
	if (failed() || !c) return nullptr;
	return cache[n] = (jclass)global(c);
}

bool failed() {
	JNIEnv* e = env();
	if (!e->ExceptionCheck()) return false;
	e->ExceptionDescribe();
	e->ExceptionClear();
	return true;
}

jstring js(const str& s) { return env()->NewStringUTF(s.c_str()); }
str cs(jstring s) {
	if (!s) return "";
	const char* c = env()->GetStringUTFChars(s, nullptr);
	str r = c;
	env()->ReleaseStringUTFChars(s, c);
	return r;
}

jobject make(const char* c, const char* sig, ...) {
	va_list a; va_start(a, sig);
	jclass k = cls(c);
	jobject r = env()->NewObjectV(k, env()->GetMethodID(k, "<init>", sig), a);
	va_end(a);
	return failed() ? nullptr : r;
}

#define STATIC_CALL(T, Call, name, zero) \
T name(const char* c, const char* m, const char* sig, ...) { \
	va_list a; va_start(a, sig); jclass k = cls(c); \
	T r = (T)env()->Call(k, env()->GetStaticMethodID(k, m, sig), a); va_end(a); \
	return failed() ? zero : r; }
#define INSTANCE_CALL(T, Call, name, zero) \
T name(jobject ob, const char* m, const char* sig, ...) { \
	va_list a; va_start(a, sig); jclass k = env()->GetObjectClass(ob); \
	T r = (T)env()->Call(ob, env()->GetMethodID(k, m, sig), a); va_end(a); env()->DeleteLocalRef(k); \
	return failed() ? zero : r; }
STATIC_CALL(jobject, CallStaticObjectMethodV, so, nullptr)
STATIC_CALL(jint, CallStaticIntMethodV, si, 0)
STATIC_CALL(bool, CallStaticBooleanMethodV, sz, false)
INSTANCE_CALL(jobject, CallObjectMethodV, o, nullptr)
INSTANCE_CALL(jint, CallIntMethodV, i, 0)
INSTANCE_CALL(bool, CallBooleanMethodV, z, false)
INSTANCE_CALL(jfloat, CallFloatMethodV, f, 0)

void sv(const char* c, const char* m, const char* sig, ...) {
	va_list a; va_start(a, sig); jclass k = cls(c);
	env()->CallStaticVoidMethodV(k, env()->GetStaticMethodID(k, m, sig), a); va_end(a);
	failed();
}
void v(jobject ob, const char* m, const char* sig, ...) {
	va_list a; va_start(a, sig); jclass k = env()->GetObjectClass(ob);
	env()->CallVoidMethodV(ob, env()->GetMethodID(k, m, sig), a); va_end(a);
	env()->DeleteLocalRef(k);
	failed();
}

static jfieldID fid(jobject ob, const char* name, const char* sig) {
	jclass k = env()->GetObjectClass(ob);
	jfieldID id = nullptr;
	for (jclass c = k; c && !id; c = env()->GetSuperclass(c)) {   // protected fields of a superclass
		id = env()->GetFieldID(c, name, sig);
		if (!id) env()->ExceptionClear();
	}
	return id;
}
jobject field(jobject ob, const char* name, const char* sig) {
	jfieldID id = fid(ob, name, sig);
	return id ? env()->GetObjectField(ob, id) : nullptr;
}
void setField(jobject ob, const char* name, const char* sig, jvalue val) {
	jfieldID id = fid(ob, name, sig);
	if (!id) return;
	JNIEnv* e = env();
	switch (sig[0]) {
	case 'Z': e->SetBooleanField(ob, id, val.z); break;
	case 'I': e->SetIntField(ob, id, val.i); break;
	case 'J': e->SetLongField(ob, id, val.j); break;
	case 'F': e->SetFloatField(ob, id, val.f); break;
	case 'D': e->SetDoubleField(ob, id, val.d); break;
	default: e->SetObjectField(ob, id, val.l);
	}
}
void setLong(jobject ob, const char* name, jlong val) { jvalue x; x.j = val; setField(ob, name, "J", x); }
jobject sfield(const char* c, const char* name, const char* sig) {
	jclass k = cls(c);
	jobject r = env()->GetStaticObjectField(k, env()->GetStaticFieldID(k, name, sig));
	return failed() ? nullptr : r;
}
void setSfield(const char* c, const char* name, const char* sig, jvalue val) {
	jclass k = cls(c);
	jfieldID id = env()->GetStaticFieldID(k, name, sig);
	if (failed()) return;
	if (sig[0] == 'Z') env()->SetStaticBooleanField(k, id, val.z);
	else env()->SetStaticObjectField(k, id, val.l);
}
str sstr(const char* c, const char* name) {
	jstring s = (jstring)sfield(c, name, "Ljava/lang/String;");
	str r = cs(s);
	env()->DeleteLocalRef(s);
	return r;
}
jobject global(jobject local) {
	if (!local) return nullptr;
	jobject g = env()->NewGlobalRef(local);
	env()->DeleteLocalRef(local);
	return g;
}
void drop(jobject& g) { if (g) env()->DeleteGlobalRef(g); g = nullptr; }

jfloatArray floats(const std::vector<float>& pts) {
	jfloatArray a = env()->NewFloatArray(pts.size());
	env()->SetFloatArrayRegion(a, 0, pts.size(), pts.data());
	return a;
}
jobjectArray strings(const std::vector<str>& items) {
	jobjectArray a = env()->NewObjectArray(items.size(), cls("java/lang/String"), nullptr);
	for (size_t k = 0; k < items.size(); k++) {
		jstring s = js(items[k]);
		env()->SetObjectArrayElement(a, k, s);
		env()->DeleteLocalRef(s);
	}
	return a;
}

jobject paint(int color, float width, int style, float text_size) {
	jobject p = so("JNIUtils", "getPaint", "(I)Landroid/graphics/Paint;", color);
	v(p, "setAntiAlias", "(Z)V", (jboolean)true);
	sv("JNIUtils", "setLinePaint", "(Landroid/graphics/Paint;FI)V", p, width, style);
	if (text_size > 0) v(p, "setTextSize", "(F)V", text_size);
	return p;
}
void status(const char* text) { sv("memorymap", "showStatusMessage", "(Ljava/lang/String;)V", text ? js(text) : nullptr); }
void openUrl(const str& url) { sv("JNIUtils", "OpenURL", "(Ljava/lang/String;)V", js(url)); }

void setText(jobject view, const str& text) {
	if (!view) return;
	jstring s = js(text);
	sv("JNIUtils", "setViewText", "(Landroid/view/View;Ljava/lang/String;)V", view, s);
	env()->DeleteLocalRef(s);
}
str getText(jobject view) {
	if (!view) return "";
	jobject t = o(view, "getText", "()Ljava/lang/CharSequence;");
	jstring s = t ? (jstring)o(t, "toString", "()Ljava/lang/String;") : nullptr;
	str r = cs(s);
	env()->DeleteLocalRef(t); env()->DeleteLocalRef(s);
	return r;
}
bool checked(jobject view) { return view && z(view, "isChecked", "()Z"); }
void setChecked(jobject view, bool on) { if (view) v(view, "setChecked", "(Z)V", (jboolean)on); }
jobject findView(jobject parent, const char* id_name) {
	jstring s = js(id_name);
	jobject r = so("JNIUtils", "findViewByResourceName", "(Landroid/view/View;Ljava/lang/String;)Landroid/view/View;", parent, s);
	env()->DeleteLocalRef(s);
	return r;
}

// ---- dialog callbacks ----
Callback pending;

extern "C" JNIEXPORT jlong JNICALL Java_com_elvevo_mm2_DialogCallbackList_Create(JNIEnv*, jclass) {
	Callback* h = new Callback(std::move(pending));
	pending = nullptr;
	return (jlong)h;
}
extern "C" JNIEXPORT void JNICALL Java_com_elvevo_mm2_DialogCallbackList_Close(JNIEnv*, jclass, jlong c_ptr, jint code) {
	Callback* h = (Callback*)c_ptr;
	Callback cb = std::move(*h);
	delete h;
	if (cb) cb(code);
}

Dlg::~Dlg() { drop(obj); }
jobject Dlg::view(const char* fld) {
	JNIEnv* e = env();
	jmethodID gdf = e->GetMethodID(cls("java/lang/Class"), "getDeclaredField", "(Ljava/lang/String;)Ljava/lang/reflect/Field;");
	for (jclass c = e->GetObjectClass(obj); c; c = e->GetSuperclass(c)) {   // controls of a subclass or of MMDialog
		jobject f = e->CallObjectMethod(c, gdf, js(fld));
		if (e->ExceptionCheck()) { e->ExceptionClear(); continue; }
		return e->GetObjectField(obj, e->FromReflectedField(f));
	}
	return nullptr;
}
jobject Dlg::content() { return field(obj, "mContentView", "Landroid/view/View;"); }
void Dlg::close(int code) { if (obj) v(obj, "CloseDialog", "(I)V", code); }

jobject openDialog(Dlg* d, const char* cls_name, jobject parent, const char* sig, ...) {
	pending = [d](int code) { d->closed(code); delete d; };
	va_list a; va_start(a, sig);
	jclass k = cls(cls_name);
	jmethodID ctor = env()->GetMethodID(k, "<init>", sig);
	jobject ob;
	if (strcmp(sig, "(Landroid/view/View;)V") == 0) ob = env()->NewObject(k, ctor, parent);
	else ob = env()->NewObjectV(k, ctor, a);
	va_end(a);
	pending = nullptr;
	if (failed() || !ob) { delete d; return nullptr; }
	d->obj = env()->NewGlobalRef(ob);
	setLong(ob, "cdlg", (jlong)d);
	return ob;
}

extern "C" JNIEXPORT void JNICALL Java_com_elvevo_mm2_MMDialog_OnActionN(JNIEnv*, jclass, jlong cdlg, jint code) {
	if (cdlg) ((Dlg*)cdlg)->action(code);
}
extern "C" JNIEXPORT void JNICALL Java_com_elvevo_mm2_MMDialog_OnMenu(JNIEnv*, jclass, jlong cdlg) {
	if (cdlg) ((Dlg*)cdlg)->menu();
}

void messageBox(jobject view, const str& title, const str& text, const str& b1, const str& b2, const str& b3, Callback cb) {
	pending = cb;
	jobject mb = make("CMessageBox", "()V");
	pending = nullptr;
	if (!mb) return;
	auto opt = [](const str& s) { return s.empty() ? nullptr : js(s); };
	v(mb, "MessageBox", "(Landroid/view/View;Ljava/lang/CharSequence;Ljava/lang/CharSequence;Ljava/lang/CharSequence;Ljava/lang/CharSequence;Ljava/lang/CharSequence;)V",
	  view, js(title), js(text), opt(b1), opt(b2), opt(b3));
	env()->DeleteLocalRef(mb);
}
void actionSheet(jobject view, const str& title, const std::vector<str>& items, int checked_item, Callback cb) {
	pending = cb;
	jobject mb = make("CMessageBox", "()V");
	pending = nullptr;
	if (!mb) return;
	jobjectArray a = strings(items);
	v(mb, "ActionSheet", "(Landroid/view/View;Ljava/lang/CharSequence;[Ljava/lang/CharSequence;I)V", view, js(title), a, checked_item);
	env()->DeleteLocalRef(a);
	env()->DeleteLocalRef(mb);
}
jobject contentView() { return activity ? field(activity, "mContentView", "Landroid/view/View;") : nullptr; }

// ---- settings ----
std::map<str, str> setting_defaults = {
	{"change_scale_by_zooming", "0"}, {"screen_keep_alive", "0"}, {"full_screen", "0"}, {"enable_notifications", "1"},
	{"use_hardware_buttons", "1"}, {"show_scale_bar", "1"}, {"automatic_download", "0"}, {"auto_reverse", "1"},
	{"velocity_vector", "1"}, {"vector_scale", "5"}, {"velocity_averaging", "0"}, {"record_in_background", "0"},
	{"recording", "0"}, {"use_compass", "0"}, {"use_barometer", "0"}, {"altitude", "0"}, {"alt_units", "m"},
	{"alarm_beep", "0"}, {"cpa_alarm_distance", "500"}, {"cpa_classB_distance", "200"}, {"cpa_alarm_time", "10"},
	{"gps_source", "0"}, {"store_host", "w2.downloads.example"}, {"track_color", "-65536"}, {"track_width", "3"},
	{"lat", "51.5"}, {"lon", "-0.12"}, {"mpp", "20"}, {"axis", "0"}, {"axis_on", "0"},
};
static std::map<str, str> settings;
str setting(const str& key) {
	auto it = settings.find(key);
	if (it != settings.end()) return it->second;
	auto d = setting_defaults.find(key);
	return d == setting_defaults.end() ? "" : d->second;
}
int seti(const str& key) { return atoi(setting(key).c_str()); }
double setd(const str& key) { return atof(setting(key).c_str()); }
void put(const str& key, const str& val) { settings[key] = val; }
void loadSettings() {
	settings.clear();
	std::istringstream in(readFile(privateDir() + "/settings.txt"));
	for (str line; std::getline(in, line);) {
		size_t eq = line.find('=');
		if (eq != str::npos) settings[line.substr(0, eq)] = line.substr(eq + 1);
	}
}
void saveSettings() {
	str out;
	for (auto& kv : settings) out += kv.first + "=" + kv.second + "\n";
	writeFile(privateDir() + "/settings.txt", out);
}

str privateDir() { return sstr("JNIUtils", "app_private_dir"); }
str mapsDir() { return sstr("JNIUtils", "download_memorymap_dir"); }
str readFile(const str& path) {
	std::ifstream in(path, std::ios::binary);
	std::ostringstream s;
	s << in.rdbuf();
	return s.str();
}
bool writeFile(const str& path, const str& data) {
	std::ofstream out(path, std::ios::binary);
	out << data;
	return (bool)out;
}
std::vector<str> split(const str& s, char sep) {
	std::vector<str> r;
	size_t a = 0;
	for (size_t b; (b = s.find(sep, a)) != str::npos; a = b + 1) r.push_back(s.substr(a, b - a));
	r.push_back(s.substr(a));
	return r;
}
str lower(str s) { for (auto& c : s) c = tolower((unsigned char)c); return s; }
bool endsWith(const str& s, const char* e) { size_t n = strlen(e); return s.size() >= n && lower(s.substr(s.size() - n)) == e; }
str fmt(const char* f, ...) {
	char buf[512];
	va_list a; va_start(a, f);
	vsnprintf(buf, sizeof buf, f, a);
	va_end(a);
	return buf;
}
double now() { timeval t; gettimeofday(&t, nullptr); return t.tv_sec + t.tv_usec / 1e6; }

// ---- geometry ----
double mercX(double lon) { return R_EARTH * lon * DEG; }
double mercY(double lat) { return R_EARTH * log(tan(M_PI / 4 + lat * DEG / 2)); }
double lonOf(double x) { return x / R_EARTH / DEG; }
double latOf(double y) { return (2 * atan(exp(y / R_EARTH)) - M_PI / 2) / DEG; }
double distance(double lat1, double lon1, double lat2, double lon2) {
	double dlat = (lat2 - lat1) * DEG, dlon = (lon2 - lon1) * DEG;
	double a = sin(dlat / 2) * sin(dlat / 2) + cos(lat1 * DEG) * cos(lat2 * DEG) * sin(dlon / 2) * sin(dlon / 2);
	return 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a));
}
double bearing(double lat1, double lon1, double lat2, double lon2) {
	double y = sin((lon2 - lon1) * DEG) * cos(lat2 * DEG);
	double x = cos(lat1 * DEG) * sin(lat2 * DEG) - sin(lat1 * DEG) * cos(lat2 * DEG) * cos((lon2 - lon1) * DEG);
	return fmod(atan2(y, x) / DEG + 360, 360);
}
str distText(double m) {
	if (m < 1000) return fmt("%.0f m", m);
	return m < 1e6 ? fmt("%.3g km", m / 1000) : fmt("%.0f km", m / 1000);
}
str posText(double lat, double lon) {
	return fmt("%.5f%c %.5f%c", fabs(lat), lat < 0 ? 'S' : 'N', fabs(lon), lon < 0 ? 'W' : 'E');
}
