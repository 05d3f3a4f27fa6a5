/*
 * Builds the general settings dialog: switches looked up in field initializers, a reset row passed
 * to setClickAction as action 1, and an alarm sound button. On Android 8.0 (API 26) and later the
 * button is removed. On older versions it opens the system ringtone picker for notification sounds
 * through the owning activity, with JNIUtils.chosen_alarm preselected. The fields are assigned
 * after the superclass constructor returns and before this constructor body runs.
 */
package com.elvevo.mm2;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

public class DlgGeneralSettings extends MMDialog {
	public DlgGeneralSettings(View parent) {
		 super(parent, "General Settings", R.layout.general_settings);
		 
		 // GONE takes the button out of the layout, so it leaves no empty space.
		 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			 alarm_sound.setVisibility(View.GONE);
		 }
		 else {
			 alarm_sound.setOnClickListener(new View.OnClickListener() {               
	            	@Override
	            	public void onClick(View v) {
	            		Activity activity = getOwnerActivity();
	            		// Without an owner activity there is nothing to start the picker from, so
	            		// the click does nothing.
	            		if(activity == null)
	            			return;
	            		
	            		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	            		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	            		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select alarm for Memory-Map");
	            		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, JNIUtils.chosen_alarm);
	            		// The picker leaves out the silent entry but offers the default sound
	            		// entry.
	            		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
	            		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	            		// The picked ringtone comes back to the owning activity's onActivityResult
	            		// under this request code.
	            		activity.startActivityForResult(intent, memorymap.MYCODE_GET_RINGTONE);            
	            	}
	            });
		 }

		 setClickAction(R.id.reset, 1);
	}
	
	CompoundButton change_scale_by_zooming=(CompoundButton)findViewById(R.id.change_scale_by_zooming);
	CompoundButton screen_keep_alive=(CompoundButton)findViewById(R.id.screenkeepalive);
	CompoundButton full_screen=(CompoundButton)findViewById(R.id.full_screen);
	CompoundButton enable_notifications=(CompoundButton)findViewById(R.id.enable_notifications);
	CompoundButton use_hardware_buttons=(CompoundButton)findViewById(R.id.use_hardware_buttons);
	Button alarm_sound=(Button)findViewById(R.id.alarm_sound);	
	CompoundButton show_scale_bar=(CompoundButton)findViewById(R.id.show_scale_bar);
	CompoundButton automatic_download=(CompoundButton)findViewById(R.id.automatic_download);
	CompoundButton auto_reverse = (CompoundButton)findViewById(R.id.auto_reverse);
}
