/*
 * Track editor that adds distance, time and speed fields and maps its buttons to actions 0 to 6,
 * including resume and stop recording.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.TextView;

public class DlgEditTrack extends DlgEditSyncable {
	public TextView 	distance =				(TextView)findViewById(R.id.distance);
	public TextView 	elapsed =				(TextView)findViewById(R.id.elapsed);
	public TextView 	moving =				(TextView)findViewById(R.id.moving);
	public TextView 	average =				(TextView)findViewById(R.id.average);
	public TextView 	max =					(TextView)findViewById(R.id.max);
	
	public DlgEditTrack(View parent) {
		super(parent, "Edit Track", R.layout.edit_track);

		setClickAction(R.id.ok,					0);
		setClickAction(R.id.delete,				1);
		setClickAction(R.id.view,				2);
		setClickAction(R.id.email,				3);
		setClickAction(R.id.color,				4);
        setClickAction(R.id.resume_recording,	5);
        setClickAction(R.id.stop_recording,		6);
	}
}
