/*
 * Lets the user pick a mark icon from a spinner and a colour from twelve buttons, with a preview
 * bitmap set through seticon. Every choice is reported through OnAction with the spinner position
 * plus one, so position 0 gives action 1. A colour click first stores the button's tag in
 * selected_color. setnames fills the spinner and selects the given entry.
 */
package com.elvevo.mm2;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

class DlgMarkIcon extends MMDialog implements AdapterView.OnItemSelectedListener {
	public String selected_color;
	public int selected_icon;
	public DlgMarkIcon(View parent) {
		super(parent, "Icon", R.layout.dlg_mark_icon);
		
		m_spinner=(Spinner)findViewById(R.id.spinner);
		m_spinner.setOnItemSelectedListener(this);
		
		m_preview=(ImageView)findViewById(R.id.preview);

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
		
	}
	
    private void setupColorButton(int id)  {
		View view=findViewById(id);
		if(view!=null) {
			view.setOnClickListener(this.click_action_color);
		}
    }

    private View.OnClickListener click_action_color=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selected_color=(String)(v.getTag());
			// Reports the current icon as well, so a colour click and an icon change for the same
			// icon give the same action number.
			OnAction(m_spinner.getSelectedItemPosition()+1);
		}
	};
	
	
	public void setnames(String[]names, int selected_index) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner.setAdapter(adapter);
		m_spinner.setSelection(selected_index);
	}
	
	public void seticon(Bitmap icon) {
		m_preview.setImageBitmap(icon);
	}
	
	Spinner m_spinner;
	ImageView m_preview;
	/**
	 * Assigned after the superclass constructor and before the constructor body.
	 */
	CompoundButton make_default=(CompoundButton)findViewById(R.id.make_default);

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Uses the same +1 offset as colour clicks: position 3 gives action 4.
		OnAction(pos+1);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
