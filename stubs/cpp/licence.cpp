// Stand-in for the licence/activation server: it always refuses. It holds no licences and no key,
// so no map is ever activated, no demo is ever granted and no activation is ever verified.
#include "../../src/main/cpp/mm2.h"

int licencesInAccount(const str& user) { return 0; }

bool licenceActivate(const str& user, const str& map_id, bool demo, str& answer) {
	answer = demo ? "The licence server refused a demo of this map." : "The licence server refused to activate this map.";
	return false;
}

bool licenceVerify(const str& data, const str& signature) { return false; }
