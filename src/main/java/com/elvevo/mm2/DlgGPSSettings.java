/*
 * Builds the GPS settings dialog from the gps_settings layout and wires its controls. The
 * velocity-vector switch enables or disables the vector scale field, and turning on background
 * recording shows a battery warning. Four rows go to setClickAction with action numbers 0 to 3.
 * The views are looked up in field initializers, which run after the superclass constructor and
 * before this body, so the listeners can use them.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DlgGPSSettings extends MMDialog {
	public DlgGPSSettings(View parent) {
		 super(parent, "GPS Settings", R.layout.gps_settings);

		 velocity_vector.setOnClickListener(new View.OnClickListener() {		        		
			 @Override
			 public void onClick(View v) {
				 vector_scale.setEnabled(velocity_vector.isChecked());
			 }
		 });

		 record_in_background.setOnClickListener(new View.OnClickListener() {		        		
			 @Override
			 public void onClick(View v) {
				 // The warning appears only when the switch has just been turned on; turning it
				 // off shows nothing.
				 if(record_in_background.isChecked()) {
					 CMessageBox mb=new CMessageBox();
					 mb.MessageBox(mContentView, "Warning", 
							 "When you close the app or turn off the device, it will continue to use the GPS in the background. This may quickly drain your battery. Be sure to \"Stop Logging\" when you want to turn the GPS off.", "OK", null, null);
				 }
			 }
		 });
			 

		 setClickAction(R.id.color, 0);
		 setClickAction(R.id.connection, 1);
		 setClickAction(R.id.nmea_debug, 2);
		 setClickAction(R.id.sensors, 3);
	}

	CompoundButton velocity_vector=(CompoundButton)findViewById(R.id.velocity_vector);
	CompoundButton velocity_averaging=(CompoundButton)findViewById(R.id.velocity_averaging);
	CompoundButton record_in_background=(CompoundButton)findViewById(R.id.record_in_background);
	CompoundButton recording=(CompoundButton)findViewById(R.id.record);
	TextView vector_scale=(TextView)findViewById(R.id.vectorscale);
}
