package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog and its Builder under the short names the app's
 * code uses (c and c.a_2). It hands on to appcompat's AlertDialog.
 */
public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a_2 {
        private final c dialog;

        public a_2(Context context) {
            dialog = new c(context);
        }

        /** Lets the dialog be cancelled with the back key. */
        public a_2 a() {
            dialog.setCancelable(true);
            return this;
        }

        public a_2 a(View view) {
            dialog.setView(view);
            return this;
        }

        public a_2 b(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** Sets the positive button, labelled OK. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Sets the negative button, labelled Cancel. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** @return the dialog, not yet shown */
        public c b() {
            return dialog;
        }
    }
}
