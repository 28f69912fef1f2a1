/*
 * Wraps a ProgressDialog with a fixed "Loading..." message that a touch outside does not close.
 * builder() must run before show, dismiss or isShow, which all use the dialog it creates; each
 * builder() call replaces that dialog.
 */
package com.valmetix.life.widget;

import android.app.ProgressDialog;
import android.content.Context;

/** Progress overlay shown while the app waits for the band or a server. */
public class ActionDialog {

    private final Context context;
    private ProgressDialog dialog;

    public ActionDialog(Context context) {
        this.context = context;
    }

    public ActionDialog builder() {
        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.setCanceledOnTouchOutside(false);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShow() {
        return dialog.isShowing();
    }
}
