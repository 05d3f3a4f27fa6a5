/*
 * A check box that draws its own icon for three states: unchecked, checked and indeterminate. Each
 * platform checked change moves state one step along the cycle and swaps the drawable. setState
 * sets the value directly and redraws.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxTriStates extends CheckBox {
    private static final int INDETERMINATE = -1;
    private static final int UNCHECKED = 0;
    private static final int CHECKED = 1;

    /**
     * Holds -1, 0 or 1, separate from the platform checked flag, whose changes only trigger a
     * step.
     */
    private int state;
    private boolean tristate;

    public CheckBoxTriStates(Context context) {
        super(context);
        init();
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        state = UNCHECKED;
        updateBtn();
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Example: from CHECKED the value becomes 2 and wraps to UNCHECKED, or to
                // INDETERMINATE when tristate is true; from INDETERMINATE the step goes to
                // UNCHECKED.
                state += 1;
                if (state > CHECKED)
                    state = tristate ? INDETERMINATE : UNCHECKED;
                updateBtn();
            }
        });
    }

    private void updateBtn() {
        // This default also covers any value outside the three states, which shows the blank box.
        int btnDrawable = R.drawable.ic_check_box_outline_blank_black_24dp;
        switch (state) {
            case UNCHECKED:
                btnDrawable = R.drawable.ic_check_box_outline_blank_black_24dp;
                break;
            case CHECKED:
                btnDrawable = R.drawable.ic_check_box_black_24dp;
                break;
            case INDETERMINATE:
                btnDrawable = R.drawable.ic_indeterminate_check_box_black_24dp;
                break;
        }
        setButtonDrawable(btnDrawable);
    }

    // get the field status
    public int getState() {
        return state;
    }

    // set the field status
    public void setState(int state) {
        // The platform checked flag is left as is, so no listener runs, and the next tap steps on
        // from this value.
        this.state = state;
        updateBtn();
    }

}
