/*
 * Shows a wait dialog whose progress bar is driven by polling native code. Every 250 ms the
 * runnable on mHandler calls Poll and draws progress_fraction as a percentage, and it stops
 * rescheduling once cdlg is 0.
 */
package com.elvevo.mm2;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DlgProgress extends MMDialog {

	public Handler mHandler = new Handler();
	TextView time_remaining; 
	TextView message; 
	ProgressBar pbar;
	/**
	 * Read as a fraction and scaled by 100 for the bar, with the cast truncating: 0.375 becomes
	 * 37.
	 */
	float progress_fraction;
	DlgProgress( View parent) {
		super( parent, "Please Wait...", R.layout.progress, true);
		time_remaining = (TextView) findViewById( R.id.time_remaining );
		message = (TextView) findViewById( R.id.message );		
		pbar = (ProgressBar) findViewById(R.id.progressBar);
		mHandler.postDelayed(mRunnable, 250);
	}		
	 public Runnable mRunnable= new Runnable() {
		 public void run() {		
			 	// Polling continues only while the handle is non-zero, so a zero handle ends the
			 	// loop.
			 	if (cdlg != 0L ) {
		 		Poll(cdlg);
		 		pbar.setProgress( (int)( progress_fraction*100) );
		 		mHandler.postDelayed( mRunnable, 250 );
			 	}
		 }
	 };
	 native void Poll(long pDialog);
}
