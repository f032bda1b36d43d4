package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog$Builder {
    public final AlertDialog a;

    public AlertDialog$Builder(Context context) {
        a = new AlertDialog(context);
    }

    /** Sets the positive button. */
    public AlertDialog$Builder k(CharSequence text, DialogInterface.OnClickListener listener) {
        a.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }

    /** Sets the negative button. */
    public AlertDialog$Builder h(CharSequence text, DialogInterface.OnClickListener listener) {
        a.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }
}
