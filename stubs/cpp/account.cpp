// Stand-in for the account/sign-in service: it always refuses, so no one is ever signed in and no
// account is ever created.
#include "../../src/main/cpp/mm2.h"

bool accountSignIn(const str& user, const str& password, str& answer) {
	answer = "The sign-in service refused the user name or password.";
	return false;
}

bool accountCreate(const str& user, const str& password, const str& name, const str& email, str& answer) {
	answer = "The sign-in service refused to create the account.";
	return false;
}
