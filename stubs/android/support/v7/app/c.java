// Stand-in: the screens call this obfuscated Support Library name, which Support Library 28 does not
// have. Its builder a_2 hands on to appcompat's AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Holds the alert dialog builder the screens use.
 */
public final class c {

    private c() {
    }

    /**
     * Builds an AlertDialog: a message or a content view, an OK and a Cancel button, a cancel listener.
     */
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Lets back and a touch outside cancel the dialog. */
        public a_2 a() {
            builder.setCancelable(true);
            return this;
        }

        /** Sets the content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** Adds the OK button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Adds the Cancel button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
