/*
 * Map details dialog. Four rows go to setClickAction as actions 1 to 4, and public text fields
 * hold the details, size and path.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.TextView;

class DlgMapDetails extends MMDialog {
	public DlgMapDetails(View parent) {
		super(parent, "Map Details", R.layout.map_detail, true);
		
		setClickAction(R.id.bulk, 1);
		setClickAction(R.id.activateall, 2);
		setClickAction(R.id.deletemap, 3);
		setClickAction(R.id.chunkstatus, 4);
	}
	public TextView details=(TextView)findViewById(R.id.details);
	public TextView size=(TextView)findViewById(R.id.mapsize);
	public TextView path=(TextView)findViewById(R.id.path);
}
