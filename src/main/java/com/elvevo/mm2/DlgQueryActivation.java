/*
 * Asks the user to activate a resource, with Activate, Demo and Buy buttons that send actions 0, 1
 * and 3. setupButtonStates chooses the visible buttons from qty_short, demo_available and
 * hide_buy_button. After Buy has been pressed, each regain of window focus calls ReFetch with
 * cdlg.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.TextView;

class DlgQueryActivation extends MMDialog {	
	/**
	 * Shortfall. At zero or below only Activate shows. Above zero Activate is hidden, Demo shows
	 * if demo_available, and hide_buy_button swaps the Buy button for the purchasefromdms view.
	 */
	int qty_short;
	TextView resource_desc;
	TextView in_account;
	TextView needed;
	boolean demo_available=false;
	boolean hide_buy_button=false;
	boolean buy_button_was_clicked=false;
	public DlgQueryActivation( View parent ) {		
		super( parent, "Activate", R.layout.query_activation);
		resource_desc= (TextView) findViewById( R.id.resource_desc );	
		in_account= (TextView) findViewById( R.id.in_account );
		needed= (TextView) findViewById( R.id.needed );

		setClickAction(R.id.Activate, 0);
		setClickAction(R.id.Demo, 1);
		// Buy gets its own listener so the click can be recorded before action 3 is sent.
		findViewById(R.id.Buy).setOnClickListener( new View.OnClickListener() {
			@Override
    	    public void onClick(View v) {
				buy_button_was_clicked = true;
				OnAction(3);
			}
		});

	}
	void setupButtonStates() {
		if (qty_short <= 0) {
			(findViewById(R.id.Demo)).setVisibility( View.GONE);
			(findViewById(R.id.Buy)).setVisibility( View.GONE);
			(findViewById(R.id.purchasefromdms)).setVisibility( View.GONE);
			(findViewById(R.id.Activate)).setVisibility( View.VISIBLE);
		}

		else {
			(findViewById(R.id.Demo)).setVisibility(  demo_available ? View.VISIBLE : View.GONE); 
			(findViewById(R.id.Buy)).setVisibility( hide_buy_button ? View.GONE : View.VISIBLE); 
			(findViewById(R.id.purchasefromdms)).setVisibility( hide_buy_button ? View.VISIBLE : View.GONE); 
			(findViewById(R.id.Activate)).setVisibility( View.GONE); 			
		}
	}
	native void ReFetch( long pDialog );
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        // Also fires on a return from another screen opened by the purchase. The flag is never
        // cleared, so every later regain of focus refetches as well.
        if (hasFocus && buy_button_was_clicked) {      
        	 ReFetch( cdlg );
        }
	}	
}
