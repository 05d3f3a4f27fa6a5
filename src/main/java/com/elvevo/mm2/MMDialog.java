package com.elvevo.mm2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 *  OnActionN()
 *  native method used by MMDialog to implement buttons and actions of
 *  specific dialogs that exist outside the Java space.                  */
public class MMDialog extends Dialog {

    protected long cdlg = 0;


    /** this is the view that contains the contents of the dialog */
    protected  View mContentView;

    private DialogCallbackList dcb = new DialogCallbackList(this);

    /**
     * constructs the MMDialog
     * 1 - inflates the content view
     * 2 - sets the custom titlebar
     * 3 - sets title text
     * 4 - sets onclick action for x button
     * */
    public MMDialog(View triggeringView, CharSequence title, int content, boolean fullScreen) {
        super(triggeringView!=null ? triggeringView.getContext() : CMessageBox.default_context);

        /* inflate the content view */
        mContentView = LayoutInflater.from(getContext()).
                inflate(content, null, false);

        /* request custom title */
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(mContentView);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dlg_titlebar_close);

        /* set title */
        ((TextView)findViewById(R.id.title)).setText(title);

        /* setup x button */
        ImageButton btn= (ImageButton) findViewById(R.id.close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDialog(-1);
            }
        });
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(fullScreen) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        show();

        setActivityFromParent(triggeringView);
    }

    protected void OnAction(int key) {
        // allow the actual classes override this function
        OnActionN(cdlg, key);
    }
    /**
     * Sets the built in "OK" button to the general MMDialog OK button and
     * closes the dialog with code 0 when it is clicked.
     * If you want this on a different id you can use the setClickAction().
     * */
    void EnableOKButton(boolean enable) {

        final ImageButton btn = (ImageButton) findViewById(R.id.ok);

        btn.setVisibility(View.VISIBLE);
        btn.setEnabled(enable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { CloseDialog(0);
            }
        });
    }
    /**
     * Adds a menu button to the dialog and passes its clicks to the native OnMenu().
     * */
    void EnableMenuButton() {

        final ImageButton btn = (ImageButton) findViewById(R.id.menu);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnMenu(cdlg);
            }
        });
    }

    /* sets the visibility of the close button */
    void ShowCloseButton(boolean show) {
        ((ImageButton)findViewById(R.id.close)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public MMDialog(View triggeringView, CharSequence title, int content) {
        this(triggeringView, title, content, false);
    }
    /** close the dialog with the given result code */
    public void CloseDialog(int code) {
        dcb.code = code;
        dismiss();
    }

    protected void setClickAction(int viewId, int action) {

        View v = findViewById(viewId);
        if(v != null) {
            v.setTag(action);
            v.setOnClickListener(click_action_by_tag);
        } else {
            Log.i("TRACE", String.format("MMDialog.setClickAction(%d,%d): View not found", viewId, action));
        }
    }
    /**
     * this is the implementation of onClickListener that is used by default for all buttons
     * set with the tag = <action> to get an onAction when clicked.
     * */
    private View.OnClickListener click_action_by_tag = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            int action = (int)view.getTag();
            OnAction(action);
        }
    };

    @Override
    public void onDetachedFromWindow() {
        dcb.Close();    // do the trick to get a call back
    }

    @Override public void setCancelable (boolean flag) {
        super.setCancelable(flag);
        /* when we're allow to cancel, we also enable the X button */
        ImageButton b = (ImageButton)findViewById(R.id.close);
        if(flag)
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseDialog(-1);
                }
            });
        else
            b.setVisibility(View.GONE);
    }
    private void setActivityFromParent(View v) {
        Context c = (v!=null) ? v.getContext() : CMessageBox.default_context;
        if(c instanceof Activity)
            setOwnerActivity((Activity) c);
    }
    /**
     * Set the title text for this dialog's window.
     *
     * @param title The new text to display in the title.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView v = (TextView)findViewById(R.id.title);
        if(v!=null) v.setText(title);
    }

    protected void OnChangedBuddyFields() {
    }

    protected static native void OnActionN(long cdlg, int action);
    protected static native void OnMenu(long cdlg);
}
