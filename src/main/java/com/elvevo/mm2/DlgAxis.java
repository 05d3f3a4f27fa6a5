/*
 * Course axis dialog. Typing reports the parsed axis as action 0, and four buttons report actions
 * 1 to 4 to set it from heading, wind, COG or goto.
 */
package com.elvevo.mm2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class DlgAxis extends MMDialog {

	public float axis;
    public String live_wind;
	public String live_heading;
	public String live_cog;
	public String live_goto;
	
	boolean first_update = true;
	
	private EditText axis_text =	(EditText)findViewById(R.id.axis);

	public DlgAxis(View parent) {
		super(parent, "Set Course Axis", R.layout.dlg_axis, true);
		
		axis_text.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Text that cannot be parsed, such as an empty field or "-", sets the axis to
					// 0, so every keystroke still reports a number.
					axis = Float.parseFloat(s.toString());
				} catch (NumberFormatException e) {
					axis = 0;
				}
				// Runs for every edit, so action 0 may fire many times while a value is being
				// typed.
				OnAction(0);//report the axis as it is typed in
			}
		});
		
		setClickAction(R.id.set_from_heading,	1);
		setClickAction(R.id.set_from_wind,		2);
		setClickAction(R.id.set_from_cog,		3);
		setClickAction(R.id.set_from_goto,		4);
	}
	
	@Override
	protected void OnChangedBuddyFields() {
		((TextView)findViewById(R.id.live_wind)).setText(live_wind);
		((TextView)findViewById(R.id.live_heading)).setText(live_heading);
		((TextView)findViewById(R.id.live_cog)).setText(live_cog);
		((TextView)findViewById(R.id.live_goto)).setText(live_goto);
    	// The goto button is enabled only when live_goto has text, so live_goto must not be null
    	// when this runs.
    	findViewById(R.id.set_from_goto).setEnabled(!live_goto.isEmpty());
    }
}
