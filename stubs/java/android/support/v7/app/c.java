// Stand-in for the support library's obfuscated AlertDialog (c) and its Builder (c.a).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private boolean cancelable;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Sets the message. */
        public a b(String message) {
            this.message = message;
            return this;
        }

        /** Sets the view shown as the dialog's content. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Lets the back key cancel the dialog. */
        public a a() {
            this.cancelable = true;
            return this;
        }

        /** Sets the OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        /** Sets the Cancel button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            this.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setCancelable(cancelable || cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
