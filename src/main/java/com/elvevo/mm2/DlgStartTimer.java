/*
 * Dialog for setting a start countdown or a time of day to start at. Three NumberPickers hold
 * hours 0–23 and minutes and seconds 0–59, shown zero-padded. SetStartAt fills them and the
 * GetStartAt methods read them back. The buttons send actions 0 to 3: start countdown, start at,
 * choose layout and stop countdown.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

public class DlgStartTimer extends MMDialog {
    public TextView minutes;
    public TextView after_start_layout;
    CompoundButton sw_new_track_at_start;
    NumberPicker picH;
    NumberPicker picM;
    NumberPicker picS;

    public DlgStartTimer(View parent) {
        super(parent, "Set Start Timer", R.layout.dlg_start_timer, true);
        minutes = (TextView) findViewById(R.id.minutes);
        after_start_layout = (TextView) findViewById(R.id.after_start_layout);
        sw_new_track_at_start = (CompoundButton) findViewById(R.id.sw_new_track_at_start);

        // Label i is value i, since every picker starts at 0: 7 shows as "07". Each array has one
        // entry per value (24 and 60), as setDisplayedValues needs for each range.
        String[] nums = new String[24];
        for (int i = 0; i < nums.length; i++)
            nums[i] = String.format("%02d", i);
        String[] numsm = new String[60];
        for (int i = 0; i < numsm.length; i++)
            numsm[i] = String.format("%02d", i);

        picH = (NumberPicker) findViewById(R.id.hours);
        picH.setMinValue(0);
        picH.setMaxValue(23);
        picH.setDisplayedValues(nums);

        picM = (NumberPicker) findViewById(R.id.mins);
        picM.setMinValue(0);
        picM.setMaxValue(59);
        picM.setDisplayedValues(numsm);

        picS = (NumberPicker) findViewById(R.id.secs);
        picS.setMinValue(0);
        picS.setMaxValue(59);
        picS.setDisplayedValues(numsm);

        setClickAction(R.id.start_countdown, 0);
        setClickAction(R.id.start_at, 1);
        setClickAction(R.id.choose_layout, 2);
        setClickAction(R.id.stop_countdown, 3);
    }

    /**
     * Values are not checked here; NumberPicker wraps or clamps a value outside a picker's range,
     * for example an hour of 24.
     */
    public void SetStartAt(int hour, int min, int sec) {
        picH.setValue(hour);
        picM.setValue(min);
        picS.setValue(sec);
    }

    public int GetStartAtSecs() {
        return picS.getValue();
    }

    public int GetStartAtMins() {
        return picM.getValue();
    }

    public int GetStartAtHour() {
        return picH.getValue();
    }
}
