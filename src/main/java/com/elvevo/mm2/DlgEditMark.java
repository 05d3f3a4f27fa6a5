/*
 * Mark editor that maps its buttons to actions 0 to 7 and uses the alarm checkbox to show or hide
 * the inner and outer alarm zone fields.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DlgEditMark extends DlgEditSyncable {
	public TextView 	position =				(TextView)findViewById(R.id.position);
	public TextView 	link =					(TextView)findViewById(R.id.link);
	public TextView 	alarm_zone_inner =		(TextView)findViewById(R.id.alarm_zone_inner);
	public TextView 	alarm_zone_outer =		(TextView)findViewById(R.id.alarm_zone_outer);
	CompoundButton 		alarm_checkbox = 	    (CompoundButton)findViewById(R.id.alarm);
	
	public DlgEditMark(View parent) {
		super(parent, "Edit Mark", R.layout.edit_mark);

		setClickAction(R.id.ok,					0);
		setClickAction(R.id.delete,				1);
		setClickAction(R.id.view,				2);
		setClickAction(R.id.email,				3);
		setClickAction(R.id.icon,				4);
		setClickAction(R.id.enable_alarm,		5);
		setClickAction(R.id.goto_mark,			6);
		setClickAction(R.id.cancel_navigation,	7);

		alarm_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GONE also removes the groups' space, so the dialog shrinks when the alarm is
				// off.
				int visibility = (alarm_checkbox.isChecked() ? View.VISIBLE : View.GONE);
				findViewById(R.id.alarm_inner_group).setVisibility(visibility);
				findViewById(R.id.alarm_outer_group).setVisibility(visibility);
			}
		});
	}
}
