/*
 * Shows Android dialogs of three kinds: message boxes with up to three buttons, single-choice or
 * plain list sheets, and multi-choice option sheets. Every way a dialog ends writes a code into
 * dcb and then calls dcb.Close: a pick, a cancel, a tap on the custom close button, or having no
 * context to show it in. Message box buttons give 0, 1 or 2, list picks give the item index, and
 * every cancel path gives -1. default_context is a static activity reference that other classes
 * also use as their context.
 */
package com.elvevo.mm2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class CMessageBox {
    /**
     * When this is null and no View is passed, each dialog reports cancel at once instead of
     * showing.
     */
    public static memorymap default_context;
    /**
     * Every dialog from this instance writes its result into this one object.
     */
    private DialogCallbackList dcb = new DialogCallbackList();

    public void
    MessageBox(View context, CharSequence title, CharSequence text,
               CharSequence button1, CharSequence button2, CharSequence button3) {
        Context ctx;
        // A View's context takes priority over default_context.
        if (context != null)
            ctx = context.getContext();
        else ctx = default_context;
        if (ctx == null) {
            // No dialog is shown, but the caller still gets a close with the cancel code.
            dcb.code = -1; // Cancel
            dcb.Close();
            return;
        }
        MessageBox(ctx, title, text, button1, button2, button3);
    }

    public void
    MessageBox(Context ctx, CharSequence title, CharSequence text,
               CharSequence button1, CharSequence button2, CharSequence button3) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // A null or empty title or button label is left out, so that part is not shown.
        if (title != null)
            if (title.length() > 0)
                builder.setTitle(title);
        builder.setMessage(text);

        DialogInterface.OnClickListener dclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The platform passes -1, -2 and -3 for the positive, negative and neutral
                // buttons, which this turns into 0, 1 and 2.
                dcb.code = -1 - which; // positive=0, negative=1, neutral=2
                dialog.dismiss();
                dcb.Close();
            }
        };

        // Back or a touch outside the dialog cancels it, which the cancel listener reports as -1.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dcb.code = -1;
                dialog.dismiss();
                dcb.Close();
            }
        });

        // Okay button 1
        if (button1 != null)
            if (button1.length() > 0)
                builder.setPositiveButton(button1, dclick);

        // No button 2
        if (button2 != null)
            if (button2.length() > 0)
                builder.setNegativeButton(button2, dclick);

        // Cancel button 3
        if (button3 != null)
            if (button3.length() > 0)
                builder.setNeutralButton(button3, dclick);

        final AlertDialog dialog = builder.create();
        // The fullscreen flag keeps the status bar hidden while the dialog has focus.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    public void
    ActionSheet(View context, CharSequence title, CharSequence[] items, int checkeditem) {
        Context ctx;
        if (context != null)
            ctx = context.getContext();
        else ctx = default_context;

        if (ctx == null) {
            dcb.code = -1; // Cancel
            dcb.Close();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null)
            if (title.length() > 0)
                builder.setTitle(title);

        builder.setCancelable(true);

        DialogInterface.OnClickListener dclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dcb.code = which; // >= 0
                dialog.dismiss();
                dcb.Close();
            }
        };

        // A non-negative checkeditem shows radio buttons with that item selected; otherwise a
        // plain list is shown. Any click closes the sheet, even a click on the item that is
        // already checked.
        if (checkeditem >= 0)
            builder.setSingleChoiceItems(items, checkeditem, dclick);
        else builder.setItems(items, dclick);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dcb.code = -1;
                dialog.dismiss();
                dcb.Close();
            }
        });

        // Custom title bar with close (X) button
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The custom title view takes the place of the title set on the builder above.
        View customTitleView = inflater.inflate(R.layout.titlebar_close, null);
        TextView textViewTitle = (TextView) customTitleView.findViewById(R.id.title);
        textViewTitle.setText(title);
        ImageButton button = (ImageButton) customTitleView.findViewById(R.id.close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dcb.code = -1;
                // The dialog comes from the button's tag, because this handler is created before
                // the dialog exists.
                AlertDialog alertDialog = (AlertDialog) v.getTag();
                alertDialog.dismiss();
                dcb.Close();
            }
        });
        builder.setCustomTitle(customTitleView);

        AlertDialog dialog = builder.create();
        // Must be set before show, or the close handler would find no dialog.
        button.setTag(dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    public void
    OptionSheet(View context, CharSequence title, CharSequence[] items, boolean[] is_checked) {
        Context ctx;
        if (context != null)
            ctx = context.getContext();
        else ctx = default_context;

        if (ctx == null) {
            dcb.code = -1; // Cancel
            dcb.Close();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setCancelable(true);

        // The listener does nothing, so toggling items neither sets a code nor closes the sheet;
        // only a cancel or the close button ends it, both with -1.
        DialogInterface.OnMultiChoiceClickListener dclick = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        };

        builder.setMultiChoiceItems(items, is_checked, dclick);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dcb.code = -1;
                dialog.dismiss();
                dcb.Close();
            }
        });

        // Custom title bar with close (X) button
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // This sheet sets no builder title, so the title appears only in this custom view.
        View customTitleView = inflater.inflate(R.layout.titlebar_close, null);
        TextView textViewTitle = (TextView) customTitleView.findViewById(R.id.title);
        textViewTitle.setText(title);
        ImageButton button = (ImageButton) customTitleView.findViewById(R.id.close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dcb.code = -1;
                AlertDialog alertDialog = (AlertDialog) v.getTag();
                alertDialog.dismiss();
                dcb.Close();
            }
        });
        builder.setCustomTitle(customTitleView);

        AlertDialog dialog = builder.create();
        button.setTag(dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }
}
