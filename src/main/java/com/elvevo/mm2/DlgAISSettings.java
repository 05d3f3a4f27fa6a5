/*
 * AIS settings dialog in which the beep checkbox enables or disables the three CPA alarm fields.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DlgAISSettings extends MMDialog {
	/**
	 * Field initializers run after the MMDialog constructor returns, so these lookups happen after
	 * super() has run.
	 */
	CompoundButton alarm_beep		= (CompoundButton)findViewById(R.id.alarm_beep);
	TextView cpa_alarm_distance 	= (TextView)findViewById(R.id.cpa_alarm_distance);
	TextView cpa_classB_distance 	= (TextView)findViewById(R.id.cpa_classB_distance);
	TextView cpa_alarm_time		 	= (TextView)findViewById(R.id.cpa_alarm_time);
	
	public DlgAISSettings(View parent) {
		super(parent, "AIS Settings", R.layout.ais_settings, true);
		
		alarm_beep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the checkbox changes its state first, so isChecked already holds the
				// new value here.
				cpa_alarm_distance.setEnabled(alarm_beep.isChecked());
				cpa_classB_distance.setEnabled(alarm_beep.isChecked());
				cpa_alarm_time.setEnabled(alarm_beep.isChecked());
			}
		});
	}
}
