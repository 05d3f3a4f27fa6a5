/*
 * Sign-in dialog that exposes user id, password and save-password as public fields for the caller.
 * Its three buttons each report their own action number: 0 for sign in, 1 for create account and 2
 * for forgotten password.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

class DlgLogin extends MMDialog {

	public DlgLogin(View parent) {
		super(parent, "Sign in", R.layout.dlg_login);
		
		Button b=(Button)findViewById(R.id.sign_in);	
		b.setOnClickListener(new View.OnClickListener() {		        		
			@Override
			public void onClick(View v) {
				OnAction(0);
			}
		});
		
		b=(Button)findViewById(R.id.create_account);
		b.setOnClickListener(new View.OnClickListener() {		        		
			@Override
			public void onClick(View v) {
				OnAction(1);
			}
		});
		
		b=(Button)findViewById(R.id.forgot);
		b.setOnClickListener(new View.OnClickListener() {		        		
			@Override
			public void onClick(View v) {
				OnAction(2);
			}
		});
		
	}
	
	/**
	 * Assigned after the superclass constructor and before the constructor body.
	 */
	public TextView user_id=(TextView)findViewById(R.id.user_id);
	public TextView password=(TextView)findViewById(R.id.password);
	public CompoundButton save_password=(CompoundButton)findViewById(R.id.save_password);
}
