// libmm2: position input: the internal GPS, compass and barometer, NMEA from the internal GPS,
// Bluetooth or a TCP socket, and AIS targets.
#include "mm2.h"
#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <sys/socket.h>
#include <unistd.h>

std::vector<Ais> ais;
static int sock = -1;                      // network source
static str tcp_buf, bt_buf;
static jobject bt;                         // MMBluetoothGPS
static std::map<int, bool> ais_alarmed;

void gotFix(const Fix& in) {
	Fix f = in;
	if (f.time != 0) {
		gps.recent.push_back(f);
		if (gps.recent.size() > 5) gps.recent.erase(gps.recent.begin());
		if (seti("velocity_averaging") && gps.recent.size() > 1) {   // vector mean of the last 5 fixes
			double vx = 0, vy = 0;
			for (auto& r : gps.recent) { vx += r.speed * sin(r.course * DEG); vy += r.speed * cos(r.course * DEG); }
			vx /= gps.recent.size(); vy /= gps.recent.size();
			f.speed = hypot(vx, vy);
			f.course = fmod(atan2(vx, vy) / DEG + 360, 360);
		}
	}
	bool first = gps.fix.time == 0 && f.time != 0;
	gps.fix = f;
	if (first && mv.following) status(nullptr);
	if (f.time == 0) return;
	if (mv.following) mv.centreOn(f.lat, f.lon);
	onFixForOverlays(f);
	mv.dirty = true;
}

JNI(void, CLocationStuff, updatePosition)(JNIEnv*, jclass, jdouble lat, jdouble lon, jlong time, jfloat speed,
                                           jfloat course, jdouble alt, jfloat acc, jboolean real) {
	Fix f;
	f.lat = lat; f.lon = lon; f.time = time / 1000.0; f.speed = speed; f.course = course;
	f.alt = alt; f.acc = acc; f.real = real;
	gotFix(f);
}
JNI(void, CLocationStuff, Satellite)(JNIEnv*, jclass, jint index, jint snr, jboolean used, jint elev, jint azim) {
	if (index < 0) { gps.sats.swap(gps.sats_new); gps.sats_new.clear(); return; }
	gps.sats_new.push_back({snr, elev, azim, (bool)used});
}
JNI(void, CLocationStuff, updateCompass)(JNIEnv*, jclass, jfloat dir, jdouble) {
	gps.heading = fmod(dir + 360, 360);
	mv.dirty = true;
}
// the barometric altitude plus the calibration offset set in Sensor Settings
JNI(void, BarometricAltitude, GotPressureData)(JNIEnv*, jclass, jfloat pressure, jfloat altitude) {
	gps.pressure = pressure;
	gps.baro_alt = altitude + setd("baro_offset");
}
JNI(void, CLocationStuff, onNMEA)(JNIEnv*, jclass, jstring s) { nmeaLine(cs(s)); }

// ---- NMEA 0183 ----
static double coord(const str& v, const str& hemi) {
	if (v.empty()) return NAN;
	double x = atof(v.c_str()), d = floor(x / 100);
	d += (x - d * 100) / 60;
	return hemi == "S" || hemi == "W" ? -d : d;
}
static void aivdm(const std::vector<str>& f);

void nmeaLine(const str& raw) {
	str line = raw;
	while (!line.empty() && (line.back() == '\r' || line.back() == '\n' || line.back() == ' ')) line.pop_back();
	if (line.size() < 6 || (line[0] != '$' && line[0] != '!')) return;
	size_t star = line.find('*');
	if (star != str::npos) {                // a checksum, when given, must match
		int sum = 0;
		for (size_t k = 1; k < star; k++) sum ^= (unsigned char)line[k];
		if (star + 3 > line.size() || strtol(line.substr(star + 1, 2).c_str(), nullptr, 16) != sum) return;
		line = line.substr(0, star);
	}
	gps.nmea_log.push_back(raw);
	if (gps.nmea_log.size() > 20) gps.nmea_log.erase(gps.nmea_log.begin());
	auto f = split(line, ',');
	str type = f[0].size() >= 6 ? f[0].substr(3) : "";
	auto at = [&f](size_t k) { return k < f.size() ? f[k] : str(); };
	Fix fx = gps.fix;
	if (f[0] == "!AIVDM" || f[0] == "!AIVDO") return aivdm(f);
	if (type == "GGA" && atoi(at(6).c_str()) > 0) {
		fx.lat = coord(at(2), at(3)); fx.lon = coord(at(4), at(5)); fx.alt = atof(at(9).c_str());
	} else if (type == "RMC" && at(2) == "A") {
		fx.lat = coord(at(3), at(4)); fx.lon = coord(at(5), at(6));
		fx.speed = atof(at(7).c_str()) * 0.514444; fx.course = atof(at(8).c_str());
	} else if (type == "VTG") {
		if (!at(1).empty()) gps.fix.course = atof(at(1).c_str());
		if (!at(5).empty()) gps.fix.speed = atof(at(5).c_str()) * 0.514444;
		return;
	} else if (type == "HDT" || type == "HDG") {
		if (at(1).empty()) return;
		double h = atof(at(1).c_str());
		if (type == "HDG") h += (at(3) == "W" ? -1 : 1) * atof(at(2).c_str()) + (at(5) == "W" ? -1 : 1) * atof(at(4).c_str());
		gps.heading = fmod(h + 360, 360);
		return;
	} else if (type == "MWV" && at(5) == "A") {
		double a = atof(at(1).c_str());
		double base = gps.heading >= 0 ? gps.heading : gps.fix.course;
		gps.wind = fmod((at(2) == "T" ? a : a + base) + 360, 360);
		return;
	} else
		return;
	if (std::isnan(fx.lat) || std::isnan(fx.lon)) return;
	fx.time = now(); fx.real = true;
	gotFix(fx);
}

// ---- AIS: types 1-3 (class A) and 18 (class B) ----
static str ais_payload;
static long long bits(const std::vector<int>& b, int from, int len, bool sign = false) {
	long long v = 0;
	for (int k = 0; k < len; k++) v = (v << 1) | (from + k < (int)b.size() ? b[from + k] : 0);
	if (sign && len && (v >> (len - 1)) & 1) v -= 1LL << len;
	return v;
}
static void cpa(Ais& t) {
	const Fix& me = gps.fix;
	double k = DEG * 6371000, c = cos(me.lat * DEG);
	double px = (t.lon - me.lon) * k * c, py = (t.lat - me.lat) * k;          // metres
	double vx = t.sog * 0.514444 * sin(t.cog * DEG) - me.speed * sin(me.course * DEG);
	double vy = t.sog * 0.514444 * cos(t.cog * DEG) - me.speed * cos(me.course * DEG);
	double v2 = vx * vx + vy * vy;
	t.tcpa = v2 > 1e-9 ? std::max(0.0, -(px * vx + py * vy) / v2) : 0;
	t.cpa = hypot(px + vx * t.tcpa, py + vy * t.tcpa);
}
static void aivdm(const std::vector<str>& f) {
	if (f.size() < 7) return;
	int count = atoi(f[1].c_str()), num = atoi(f[2].c_str());
	if (num == 1) ais_payload.clear();
	ais_payload += f[5];
	if (num < count) return;
	std::vector<int> b;
	for (char ch : ais_payload) {
		int x = ch - 48;
		if (x > 40) x -= 8;
		for (int k = 5; k >= 0; k--) b.push_back((x >> k) & 1);
	}
	ais_payload.clear();
	int type = bits(b, 0, 6);
	if (!(type >= 1 && type <= 3) && type != 18) return;
	Ais t{};
	t.mmsi = bits(b, 8, 30);
	t.classB = type == 18;
	int o = t.classB ? 46 : 50;             // speed over ground starts here
	t.sog = bits(b, o, 10) / 10.0;
	t.lon = bits(b, o + 11, 28, true) / 600000.0;
	t.lat = bits(b, o + 39, 27, true) / 600000.0;
	t.cog = bits(b, o + 66, 12) / 10.0;
	if (fabs(t.lat) > 90 || fabs(t.lon) > 180) return;
	t.seen = now();
	if (gps.fix.time != 0) cpa(t); else t.cpa = t.tcpa = NAN;
	bool found = false;
	for (auto& a : ais) if (a.mmsi == t.mmsi) { t.name = a.name; a = t; found = true; }
	if (!found) ais.push_back(t);
	double limit = setd(t.classB ? "cpa_classB_distance" : "cpa_alarm_distance");
	bool danger = seti("alarm_beep") && !std::isnan(t.cpa) && t.cpa < limit && t.tcpa < setd("cpa_alarm_time") * 60;
	if (danger && !ais_alarmed[t.mmsi])
		notify(2000 + t.mmsi % 1000, "AIS alarm", fmt("MMSI %d: CPA %s in %.0f min", t.mmsi, distText(t.cpa).c_str(), t.tcpa / 60));
	ais_alarmed[t.mmsi] = danger;
	mv.dirty = true;
}

// ---- byte sources: Bluetooth and TCP join bytes into lines ----
static void feed(str& buf, const char* data, int n) {
	buf.append(data, n);
	for (size_t nl; (nl = buf.find('\n')) != str::npos; buf.erase(0, nl + 1)) nmeaLine(buf.substr(0, nl));
	if (buf.size() > 4096) buf.clear();
}
JNI(void, MMBluetoothGPS, gotBytes)(JNIEnv* e, jclass, jbyteArray buffer, jint length) {
	std::vector<char> b(length);
	e->GetByteArrayRegion(buffer, 0, length, (jbyte*)b.data());
	feed(bt_buf, b.data(), length);
}
static void closeSources() {
	if (sock >= 0) close(sock);
	sock = -1; tcp_buf.clear();
	if (bt) v(bt, "onClose", "()V");
	drop(bt); bt_buf.clear();
	closeGps();
}
static bool tcpOpen(const str& host, const str& port) {
	addrinfo hints{}, *res = nullptr;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host.c_str(), port.c_str(), &hints, &res) != 0) return false;
	int s = socket(res->ai_family, SOCK_STREAM, 0);
	bool ok = s >= 0 && connect(s, res->ai_addr, res->ai_addrlen) == 0;
	freeaddrinfo(res);
	if (!ok) { if (s >= 0) close(s); return false; }
	fcntl(s, F_SETFL, O_NONBLOCK);
	sock = s;
	return true;
}
void pollSources() {
	if (sock < 0) return;
	char b[2048];
	int n;
	while ((n = recv(sock, b, sizeof b, 0)) > 0) feed(tcp_buf, b, n);
	if (n == 0) { close(sock); sock = -1; }  // the peer closed
}

void setGpsSource(int source) {
	closeSources();
	put("gps_source", fmt("%d", source));
	saveSettings();
	if (source == 0) openGps();
}

struct TcpDlg : Dlg {
	void action(int code) override {
		if (code == 1) { setGpsSource(0); close(1); return; }
		str ip = getText(view("ip_address")), port = getText(view("port"));
		put("tcp_ip", ip); put("tcp_port", port);
		setGpsSource(2);
		bool ok = tcpOpen(ip, port);
		messageBox(contentView(), "Network GPS", ok ? "Connected to " + ip + ":" + port : "Cannot connect to " + ip + ":" + port, "OK", "", "", nullptr);
		close(0);
	}
};
static void bluetooth(jobject parent) {
	setGpsSource(1);
	bt = global(make("MMBluetoothGPS", "()V"));
	jobject adapter = bt ? field(bt, "mBluetoothAdapter", "Landroid/bluetooth/BluetoothAdapter;") : nullptr;
	jobjectArray names = nullptr;
	if (adapter && !field(bt, "status", "Ljava/lang/String;")) {
		v(bt, "getDeviceList", "()V");
		names = (jobjectArray)field(bt, "device_names", "[Ljava/lang/String;");
	}
	if (!names) {
		str status = bt ? cs((jstring)field(bt, "status", "Ljava/lang/String;")) : "";
		messageBox(parent, "Bluetooth GPS", status.empty() ? "No paired Bluetooth devices" : status, "OK", "", "", nullptr);
		return;
	}
	std::vector<str> items;
	for (int k = 0; k < env()->GetArrayLength(names); k++) items.push_back(cs((jstring)env()->GetObjectArrayElement(names, k)));
	actionSheet(parent, "Bluetooth GPS", items, -1, [](int code) {
		if (code < 0 || !bt) return;
		jobjectArray addr = (jobjectArray)field(bt, "device_addresses", "[Ljava/lang/String;");
		v(bt, "onOpen", "(Ljava/lang/String;)V", env()->GetObjectArrayElement(addr, code));
	});
}
// GPS Settings → Connection
void connectionSheet(jobject parent) {
	jobject p = env()->NewGlobalRef(parent);
	actionSheet(parent, "Connection", {"Internal GPS", "Bluetooth GPS", "Network"}, seti("gps_source"), [p](int code) {
		jobject par = p;
		if (code == 0) setGpsSource(0);
		if (code == 1) bluetooth(par);
		if (code == 2) {
			jobject d = openDialog(new TcpDlg, "DlgTCPconnection", par);
			if (d) {
				Dlg* dl = (Dlg*)env()->GetLongField(d, env()->GetFieldID(cls("MMDialog"), "cdlg", "J"));
				setText(dl->view("ip_address"), setting("tcp_ip"));
				setText(dl->view("port"), setting("tcp_port"));
				setText(dl->view("network"), cs((jstring)so("JNIUtils", "getCurrentNetworkName", "()Ljava/lang/String;")));
				setChecked(dl->view("usenetwork"), true);
			}
		}
		env()->DeleteGlobalRef(par);
	});
}
str nmeaDebugText() {
	str t;
	for (auto& s : gps.nmea_log) t += s + "\n";
	return t.empty() ? "No NMEA sentences received yet." : t;
}
