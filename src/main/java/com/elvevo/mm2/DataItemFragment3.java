/*
 * Shows data slots 3 and 4 on one page, using the same two-row layouts as the slot 1–2 page. Row 1
 * (label1/value1) maps to index 3 and row 2 (label2/value2) to index 4. The TextViews go into
 * MyActivity's static arrays, are seeded from the stored data, and are cleared on stop, so updates
 * skip the page while it is hidden. While started, the page is registered with AmbientManager and
 * recolors itself for ambient mode.
 */
package com.elvevo.mm2;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DataItemFragment3 extends Fragment implements AmbientResponder {
    View backgroundView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        // The shape flag is stored before the adapter that creates these pages is installed, so
        // the correct layout is picked.
        if (WearScreenShape.isRound)
            view = inflater.inflate(R.layout.dual_round, container, false);
        else
            view = inflater.inflate(R.layout.dual_square, container, false);

        // The ids match the slot 1–2 page, but each page searches only its own inflated view, so
        // the two pages never pick up each other's TextViews.
        MyActivity.ViewLabels[3] = (TextView) view.findViewById(R.id.label1);
        MyActivity.ViewValues[3] = (TextView) view.findViewById(R.id.value1);
        MyActivity.ViewLabels[4] = (TextView) view.findViewById(R.id.label2);
        MyActivity.ViewValues[4] = (TextView) view.findViewById(R.id.value2);
        MyActivity.ViewLabels[3].setText(MyActivity.WearDataLabels[3]);
        MyActivity.ViewValues[3].setText(MyActivity.WearDataValues[3]);
        // With the default arrays, index 3 shows "Waiting for data" / "---" and index 4 is empty,
        // leaving row 2 blank until data arrives.
        MyActivity.ViewLabels[4].setText(MyActivity.WearDataLabels[4]);
        MyActivity.ViewValues[4].setText(MyActivity.WearDataValues[4]);


        backgroundView = view.findViewById(R.id.background);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop cleared the slots; a restart keeps this view, so they are bound to it again.
        MyActivity.ViewLabels[3] = (TextView) getView().findViewById(R.id.label1);
        MyActivity.ViewValues[3] = (TextView) getView().findViewById(R.id.value1);
        MyActivity.ViewLabels[4] = (TextView) getView().findViewById(R.id.label2);
        MyActivity.ViewValues[4] = (TextView) getView().findViewById(R.id.value2);
        // Registered only once slots 3 and 4 are bound, since the ambient callbacks test slot 3.
        AmbientManager.add(this);
    }

    @Override
    public void onStop() {
        // Cleared so the activity's update loop and the ambient callbacks skip this page until the
        // next onStart.
        MyActivity.ViewLabels[3] = null;
        MyActivity.ViewValues[3] = null;
        MyActivity.ViewLabels[4] = null;
        MyActivity.ViewValues[4] = null;
        AmbientManager.remove(this);
        super.onStop();
    }

    public void onEnterAmbient()
    {
        // Slot 3 alone guards all four views, because slots 3 and 4 are always set and cleared
        // together.
        if (MyActivity.ViewLabels[3] != null) {
            MyActivity.ViewLabels[3].setTextColor(Color.WHITE);
            MyActivity.ViewLabels[4].setTextColor(Color.WHITE);
            MyActivity.ViewValues[3].setTextColor(Color.WHITE);
            MyActivity.ViewValues[4].setTextColor(Color.WHITE);
            backgroundView.setBackgroundColor(Color.BLACK);
        }
    }

    //onExitAmbient is a mode change.
    public void onExitAmbient()
    {
        if (MyActivity.ViewLabels[3] != null) {
            MyActivity.ViewLabels[3].setTextColor(Color.BLACK);
            MyActivity.ViewLabels[4].setTextColor(Color.BLACK);
            MyActivity.ViewValues[3].setTextColor(Color.BLACK);
            MyActivity.ViewValues[4].setTextColor(Color.BLACK);
            // Alpha 128 of 255 is half-transparent white behind the black text.
            backgroundView.setBackgroundColor(Color.argb(128, 255,255,255));
        }
    }
}
