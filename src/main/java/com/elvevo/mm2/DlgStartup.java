/*
 * Shows a "Please Wait" dialog that cannot be cancelled, so neither the back key nor an outside
 * touch closes it.
 */
package com.elvevo.mm2;

import android.view.View;

class DlgStartup extends MMDialog {
	public DlgStartup( View parent) {
		super( parent, "Please Wait", R.layout.dlg_startup);
		setCancelable( false );
	}		
}
