/*
 * Route editor that adds a distance field to the shared editor views and maps its seven buttons to
 * actions 0 to 6.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.TextView;

public class DlgEditRoute extends DlgEditSyncable {
	public TextView 	distance =				(TextView)findViewById(R.id.distance);
	
	public DlgEditRoute(View parent) {
		super(parent, "Edit Route", R.layout.edit_route);

		setClickAction(R.id.ok,					0);
		setClickAction(R.id.delete,				1);
		setClickAction(R.id.view,				2);
		setClickAction(R.id.email,				3);
		setClickAction(R.id.color,				4);
		setClickAction(R.id.follow_route,		5);
		setClickAction(R.id.cancel_navigation,	6);
	}
}
