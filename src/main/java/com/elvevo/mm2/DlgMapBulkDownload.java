/*
 * Bulk download dialog whose three rows go to setClickAction as action numbers 1 to 3.
 */
package com.elvevo.mm2;

import android.view.View;

class DlgMapBulkDownload extends MMDialog {
	public DlgMapBulkDownload(View parent) {
		super(parent, "Bulk Download", R.layout.bulk_download, true);
		
		setClickAction(R.id.routeinfo, 1);
		setClickAction(R.id.download_whole_map, 2);		
		setClickAction(R.id.all_activated, 3);		
	}
}
