package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's obfuscated alert dialog, which no package serves. It hands
 * on to the framework's AlertDialog; its builder a sets the message (b), the positive and the
 * negative button (a and b with a click listener), the cancel listener (a) and creates it (a()).
 */
public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c a() {
            return dialog;
        }
    }
}
