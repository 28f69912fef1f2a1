/*
 * Wraps android.app.AlertDialog.Builder behind setters that return this for chaining; builder()
 * must be called first, since every setter and show use the builder it creates.
 */
package com.valmetix.life.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Message dialog with chained setters; a button runs its listener and closes the dialog. */
public class AlertDialog {

    private final Context context;
    private android.app.AlertDialog.Builder builder;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        // Each call starts a new builder, discarding anything set before.
        builder = new android.app.AlertDialog.Builder(context);
        return this;
    }

    public AlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, wrap(listener));
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, wrap(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    private static DialogInterface.OnClickListener wrap(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the button constant the framework passes, so getButton returns the
                // pressed Button and the View listener receives it; the framework dismisses the
                // dialog after this runs.
                listener.onClick(((android.app.AlertDialog) dialog).getButton(which));
            }
        };
    }
}
