/*
 * Wraps the platform alert so the title and message are plain fields that are applied only when
 * show runs. The Builder sets buttons directly on the wrapped dialog.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.DialogInterface;

/**
 * A platform alert whose title and message are applied when it is shown.
 */
public class AlertDialog extends android.app.AlertDialog {
    public CharSequence title;
    public CharSequence message;

    public AlertDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // Because the fields are applied here, changes made after building still appear when the
        // dialog is shown.
        setTitle(title);
        setMessage(message);
        super.show();
    }

    public static class Builder {
        public final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // Each call replaces any earlier button of that kind, and the builder returns itself
            // for chaining.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }
    }
}
