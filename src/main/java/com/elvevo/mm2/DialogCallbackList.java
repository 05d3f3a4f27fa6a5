/*
 * Ties a dialog to a native handle created with the object and counts live instances in
 * dialog_count. Dismissing the dialog, or calling Close directly, sends the handle and code to
 * native code once and then zeroes the handle.
 */
package com.elvevo.mm2;

import android.app.Dialog;
import android.content.DialogInterface;

public class DialogCallbackList {
	public static int dialog_count = 0;
	private long c_ptr = Create();
	int code = -1;
	
	public DialogCallbackList(Dialog dialog) {
    	++dialog_count;
    	
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Close();
			}
		});
	}

	public DialogCallbackList() {
    	++dialog_count;
	}

	public void Close() {
		if (c_ptr != 0) {
			// Zeroing the handle afterwards makes later calls do nothing and keeps dialog_count
			// from dropping twice.
			Close(c_ptr, code);
			c_ptr = 0;
	    	--dialog_count;
		}
	}

	private static native void Close(long c_ptr, int code);
	private static native long Create();

}
