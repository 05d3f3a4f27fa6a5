/*
 * Non-cancelable wait dialog that calls the native Poll every 250 ms, starting 250 ms after it is
 * built.
 */
package com.elvevo.mm2;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

class DlgBusy extends MMDialog {
	
	TextView message = (TextView)findViewById(R.id.message);
    ProgressBar spinner = (ProgressBar)findViewById(R.id.spinner);
	
	DlgBusy(View parent) {
		super(parent, "Please Wait...", R.layout.dlg_busy, false);
		
    	setCancelable(false);
    	
    	mHandler.postDelayed(mRunnable, 250);
	}
	
    public Handler mHandler = new Handler();
    
    public Runnable mRunnable = new Runnable() {
    	public void run() {
            // Polling stops once cdlg is 0; the runnable then does not post itself again.
            if (cdlg != 0) {
            	Poll(cdlg);

            	// re-run this procedure in a few moments
            	mHandler.postDelayed(this, 250);
    		}
    	}
    };
    
    native void Poll(long c_ptr);

}
