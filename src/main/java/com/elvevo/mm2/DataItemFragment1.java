/*
 * Shows data slot 0 on a single page. It inflates the round or square layout according to
 * WearScreenShape.isRound. It publishes its label and value TextViews into MyActivity's shared
 * static arrays, so the activity can write new data straight into them. It clears that slot on
 * stop. While started, it is registered with AmbientManager and recolors its text and background
 * for ambient mode.
 */
package com.elvevo.mm2;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DataItemFragment1 extends Fragment implements AmbientResponder {

    View backgroundView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        // The pager's adapter is installed only inside the insets listener, after WearScreenShape
        // has recorded the shape, so isRound is set by the time this runs.
        if (WearScreenShape.isRound)
            view = inflater.inflate(R.layout.single_round, container, false);
        else
            view = inflater.inflate(R.layout.single_square, container, false);


        MyActivity.ViewLabels[0] = (TextView) view.findViewById(R.id.label);
        MyActivity.ViewValues[0] = (TextView) view.findViewById(R.id.value);
        // Seeds the text from the last received arrays, so a page created after data arrived shows
        // that data rather than the placeholder.
        MyActivity.ViewLabels[0].setText(MyActivity.WearDataLabels[0]);
        MyActivity.ViewValues[0].setText(MyActivity.WearDataValues[0]);


        // Kept so the ambient callbacks can recolor the page background.
        backgroundView = view.findViewById(R.id.background);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop cleared the slots; a restart keeps this view, so they are bound to it again.
        MyActivity.ViewLabels[0] = (TextView) getView().findViewById(R.id.label);
        MyActivity.ViewValues[0] = (TextView) getView().findViewById(R.id.value);
        // Registration comes after the slot is bound, because both ambient callbacks test the slot
        // before touching the views.
        AmbientManager.add(this);
    }

    @Override
    public void onStop() {
        // Nulling the slot makes onDataChanged and the ambient callbacks skip this page until
        // onStart binds it again.
        MyActivity.ViewLabels[0] = null;
        MyActivity.ViewValues[0] = null;
        AmbientManager.remove(this);
        super.onStop();
    }

    public void onEnterAmbient()
    {
        // The label slot stands in for the whole page, since onStart and onStop set and clear all
        // of this page's slots together.
        if (MyActivity.ViewLabels[0] != null) {
            MyActivity.ViewLabels[0].setTextColor(Color.WHITE);
            MyActivity.ViewValues[0].setTextColor(Color.WHITE);
            backgroundView.setBackgroundColor(Color.BLACK);
        }
    }

    //onExitAmbient is a mode change.
    public void onExitAmbient()
    {
        if (MyActivity.ViewLabels[0] != null) {
            MyActivity.ViewLabels[0].setTextColor(Color.BLACK);
            MyActivity.ViewValues[0].setTextColor(Color.BLACK);
            // Alpha 128 out of 255 gives half-transparent white behind the black text.
            backgroundView.setBackgroundColor(Color.argb(128, 255,255,255));
        }
    }
}
