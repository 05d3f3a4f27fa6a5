// libmm2: the maps on the device: the maps folder and maps.txt beside it.
#include "mm2.h"
#include <dirent.h>
#include <sys/stat.h>

std::vector<MapInfo> maps;

static bool isMapFile(const str& name) {
	size_t dot = name.rfind('.');
	str ext = dot == str::npos ? "" : name.substr(dot);
	for (auto& c : ext) c = tolower(c);
	return ext == ".qct" || ext == ".qc3" || ext == ".mmi" || ext == ".mmpkg";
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
	for (auto& m : maps) if (!m.folder.empty() || m.hasBounds()) known[m.id] = m;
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

void loginDialog(jobject parent) {}
void licenceInfo(jobject parent) {}
bool isDownloading() { return false; }
