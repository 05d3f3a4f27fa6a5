/*
 * About dialog that exposes its text fields for filling in and reports the help button as action
 * 0.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.TextView;

public class DlgAbout extends MMDialog {
	public TextView version =		(TextView)findViewById(R.id.aboutversion);
	public TextView app_name = 		(TextView)findViewById(R.id.app_name);
	public TextView app_website =	(TextView)findViewById(R.id.app_website);
	public TextView app_copyright =	(TextView)findViewById(R.id.app_copyright);
	
	public DlgAbout(View parent) {
		super(parent, "About", R.layout.dlg_about);
		
		setClickAction(R.id.abouthelp,	0);
	}
}
