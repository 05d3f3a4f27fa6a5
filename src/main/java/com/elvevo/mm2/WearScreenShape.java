/*
 * Stores the screen's roundness and bottom inset (chinSize stays -1 until the first insets arrive)
 * in statics, then passes the insets on to the view's default handling.
 */
package com.elvevo.mm2;

import android.view.View;
import android.view.WindowInsets;

public class WearScreenShape {
    public static boolean isRound = false;
    public static int chinSize = -1;

    public static WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        isRound = insets.isRound();
        chinSize = insets.getSystemWindowInsetBottom();
        return v.onApplyWindowInsets(insets);
    }
}
