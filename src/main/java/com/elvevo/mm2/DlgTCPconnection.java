/*
 * Dialog for a TCP address and port. A use-network switch enables the Connect button, and the
 * instant acquisition option is enabled only for one port number. Connect and cancel send actions
 * 0 and 1.
 */
package com.elvevo.mm2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DlgTCPconnection extends MMDialog {

	public TextView ip_address; 
	public TextView port; 
	public CompoundButton usenetwork;
	public CompoundButton instantacquition;
	public Button connect;
	public TextView network;
	/**
	 * instantacquition is enabled only when the port text equals this exactly: "39150" enables it,
	 * but " 39150" and "39151" do not.
	 */
	private final String vesper_default_port="39150";

	public DlgTCPconnection( View parent) {
		super( parent, "TCP Connection", R.layout.dlg_tcp_connection);
		ip_address= (TextView) findViewById( R.id.ip_address );	
		port= (TextView) findViewById( R.id.port );
		network= (TextView) findViewById( R.id.network );		
		usenetwork= (CompoundButton) findViewById( R.id.usenetwork);
		instantacquition= (CompoundButton) findViewById( R.id.instantacquition);		
		connect = (Button) findViewById( R.id.connect);
		
		// Fires on every change of the checked state, including setChecked from code, but not for
		// the initial state, which the layout decides.
		usenetwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        connect.setEnabled(isChecked);
		    }
		});
		
		// Checked on every edit, and setText from code also triggers it, so the option follows
		// whatever port text is shown.
		port.addTextChangedListener(new TextWatcher() {
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	instantacquition.setEnabled( s.toString().equals(vesper_default_port));
		    }
		    public void afterTextChanged(Editable arg0) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});	
		
		setClickAction(R.id.connect, 0);
		setClickAction(R.id.cancel, 1);
	}
}
