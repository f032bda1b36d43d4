package org.telegram.ui.ActionBar;

import android.content.Context;

/**
 * A platform alert whose title Q and message S are applied when it is shown.
 */
public class AlertDialog extends android.app.AlertDialog {
    public CharSequence Q;
    public CharSequence S;

    public AlertDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        setTitle(Q);
        setMessage(S);
        super.show();
    }
}
