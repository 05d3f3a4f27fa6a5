/*
 * Account creation dialog that exposes its input fields and reports the Create button as action 0.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.TextView;

class DlgCreateAcc extends MMDialog {
	public TextView user_id =				(TextView)findViewById(R.id.user_id);
	public TextView password =				(TextView)findViewById(R.id.password);
	public TextView confirm_password =		(TextView)findViewById(R.id.confirm_password);
	public TextView name =					(TextView)findViewById(R.id.name);
	public TextView email =					(TextView)findViewById(R.id.email);
	
	public DlgCreateAcc(View parent) {
		super(parent, "Create Account", R.layout.dlg_createaccount);

		setClickAction(R.id.create,	0);
	}
}
