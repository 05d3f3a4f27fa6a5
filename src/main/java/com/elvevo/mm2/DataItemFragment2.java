/*
 * Shows data slots 1 and 2 as two rows on one page. Row 1 maps to ids label1/value1 and row 2 to
 * label2/value2. It publishes its TextViews into MyActivity's static arrays and seeds them from
 * the stored data. It clears those slots on stop, so activity updates skip the page while it is
 * hidden. While started, it is registered with AmbientManager to switch between white-on-black and
 * black-on-translucent.
 */
package com.elvevo.mm2;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DataItemFragment2 extends Fragment implements AmbientResponder {
    View backgroundView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        // Relies on the shape having been stored before the pager's adapter existed, because the
        // adapter is set only after WearScreenShape handles the insets.
        if (WearScreenShape.isRound)
            view = inflater.inflate(R.layout.dual_round, container, false);
        else
            view = inflater.inflate(R.layout.dual_square, container, false);

        MyActivity.ViewLabels[1] = (TextView) view.findViewById(R.id.label1);
        MyActivity.ViewValues[1] = (TextView) view.findViewById(R.id.value1);
        MyActivity.ViewLabels[2] = (TextView) view.findViewById(R.id.label2);
        MyActivity.ViewValues[2] = (TextView) view.findViewById(R.id.value2);
        // With the default arrays, index 1 reads "Waiting for data" / "---" and index 2 is "" /
        // "", so the second row stays blank until data arrives.
        MyActivity.ViewLabels[1].setText(MyActivity.WearDataLabels[1]);
        MyActivity.ViewValues[1].setText(MyActivity.WearDataValues[1]);
        MyActivity.ViewLabels[2].setText(MyActivity.WearDataLabels[2]);
        MyActivity.ViewValues[2].setText(MyActivity.WearDataValues[2]);


        // Kept for the ambient callbacks to recolor.
        backgroundView = view.findViewById(R.id.background);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop cleared the slots; a restart keeps this view, so they are bound to it again.
        MyActivity.ViewLabels[1] = (TextView) getView().findViewById(R.id.label1);
        MyActivity.ViewValues[1] = (TextView) getView().findViewById(R.id.value1);
        MyActivity.ViewLabels[2] = (TextView) getView().findViewById(R.id.label2);
        MyActivity.ViewValues[2] = (TextView) getView().findViewById(R.id.value2);
        // Added only after both slots are bound, because the ambient callbacks check slot 1 first.
        AmbientManager.add(this);
    }

    @Override
    public void onStop() {
        // Clearing both rows makes the activity's update loop and the ambient callbacks leave this
        // page alone until the next onStart.
        MyActivity.ViewLabels[1] = null;
        MyActivity.ViewValues[1] = null;
        MyActivity.ViewLabels[2] = null;
        MyActivity.ViewValues[2] = null;
        AmbientManager.remove(this);
        super.onStop();
    }

    public void onEnterAmbient()
    {
        // Slot 1 alone guards all four views, because onStart and onStop always set or clear slots
        // 1 and 2 together.
        if (MyActivity.ViewLabels[1] != null) {
            MyActivity.ViewLabels[1].setTextColor(Color.WHITE);
            MyActivity.ViewLabels[2].setTextColor(Color.WHITE);
            MyActivity.ViewValues[1].setTextColor(Color.WHITE);
            MyActivity.ViewValues[2].setTextColor(Color.WHITE);
            backgroundView.setBackgroundColor(Color.BLACK);
        }
    }

    //onExitAmbient is a mode change.
    public void onExitAmbient()
    {
        if (MyActivity.ViewLabels[1] != null) {
            MyActivity.ViewLabels[1].setTextColor(Color.BLACK);
            MyActivity.ViewLabels[2].setTextColor(Color.BLACK);
            MyActivity.ViewValues[1].setTextColor(Color.BLACK);
            MyActivity.ViewValues[2].setTextColor(Color.BLACK);
            // Alpha 128 of 255 makes a half-transparent white background for the black text.
            backgroundView.setBackgroundColor(Color.argb(128, 255,255,255));
        }
    }
}
