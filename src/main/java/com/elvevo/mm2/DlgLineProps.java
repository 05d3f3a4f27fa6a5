/*
 * Edits line colour, transparency, thickness and style through public fields that the dialog's
 * owner can read and set. Twelve colour buttons store their view tag as selected_color, two
 * sliders update transparency and thickness when a drag ends, and the spinner stores its position
 * as line_style. OnChangedBuddyFields goes the other way and pushes the field values back into the
 * sliders and spinner.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;

public class DlgLineProps extends MMDialog implements AdapterView.OnItemSelectedListener {
	public String selected_color;
    public float transparency;
    public float thickness;
    public int line_style;
    public DlgLineProps(View parent) {
    	super(parent, "Line color", R.layout.dlg_line_props);

        setupColorButton(R.id.col11);
        setupColorButton(R.id.col12);
        setupColorButton(R.id.col13);
        setupColorButton(R.id.col14);
        setupColorButton(R.id.col21);
        setupColorButton(R.id.col22);
        setupColorButton(R.id.col23);
        setupColorButton(R.id.col24);
        setupColorButton(R.id.col31);
        setupColorButton(R.id.col32);
        setupColorButton(R.id.col33);
        setupColorButton(R.id.col34);

        sb_transparency=(SeekBar)findViewById(R.id.transparency);
        sb_thickness=(SeekBar)findViewById(R.id.thickness);
        line_style_control=(Spinner)findViewById(R.id.linestyle_control);
        line_style_control.setOnItemSelectedListener(this);

        // The transparency slider runs 0..1000 for 0.0..1.0. The thickness slider runs 0..11 for
        // thicknesses 1..12.
        sb_transparency.setMax(1000);
        sb_thickness.setMax(11);

        sb_transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean from_user) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
                int progress = bar.getProgress();
                // For example, progress 250 gives a transparency of 0.25.
                transparency = progress/1000.0f;
			}

        });
        sb_thickness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean from_user) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
                int progress = bar.getProgress();
                // Progress 0 gives thickness 1.0, so the thickness is never zero.
                thickness = progress+1.0f;
			}		
        });
        
    }
    
    private void setupColorButton(int id)  {
		View view=findViewById(id);
		// Colour buttons missing from the layout are skipped.
		if(view!=null) {
			view.setOnClickListener(this.click_action_color);
		}
    }

	private final View.OnClickListener click_action_color=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each colour button's tag must be a String, or this cast fails.
			selected_color=(String)(v.getTag());
		}
	};
	
    SeekBar sb_transparency;
    SeekBar sb_thickness;
    Spinner line_style_control;
    
    @Override
    protected void OnChangedBuddyFields() {
    	sb_transparency.setProgress((int)(transparency*1000));
    	// The casts truncate: transparency 0.2999 becomes progress 299, and thickness 3.0 becomes
    	// progress 2.
    	sb_thickness.setProgress((int)(thickness-1));
    	line_style_control.setSelection(line_style);
    }
    

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	this.line_style = position;
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) { 
    	this.line_style = 0;
    }    
}
