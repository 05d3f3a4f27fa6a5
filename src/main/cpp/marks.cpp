// libmm2: marks on the map: the overlay tool, new marks, route drawing and the Done button.
#include "mm2.h"

static int drawing_route = -1;             // index of the route being drawn by taps

bool overlayTap(float x, float y) {
	if (drawing_route >= 0 && drawing_route < (int)routes.size()) {
		routes[drawing_route].pts.push_back(Pt{mv.latAt(y), mv.lonAt(x)});
		invalidateMap();
		return true;
	}
	return false;
}

void doneButton() {
	drawing_route = -1;
	sv("memorymap", "showDoneButton", "(Z)V", (jboolean)false);
	jobject tool = activity ? field(mv.jview, "overlay_tool", "Lcom/elvevo/mm2/OverlayTool;") : nullptr;
	jobject frame = tool ? field(tool, "parent_abs_layout", "Landroid/view/View;") : nullptr;
	if (frame) v(frame, "setVisibility", "(I)V", 4);
	saveOverlays();
}
