// Stand-in for the support library's AlertDialog and its Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        /**
         * Defaults to false, unlike the library's builder, whose dialogs are cancelable unless set
         * otherwise; here setting a cancel listener also makes the dialog cancelable.
         */
        private boolean cancelable;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Sets the message. */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /** Sets the view shown as the dialog's content. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Lets the back key cancel the dialog. */
        public Builder setCancelable() {
            this.cancelable = true;
            return this;
        }

        /** Sets the OK button's listener. */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        /** Sets the Cancel button's listener. */
        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            // A button is shown only when it has a listener, unlike the library, which also shows
            // a button whose listener is null.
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
