/*
 * Builds a confirmation dialog from a custom layout. The Builder only stores the texts and
 * listeners, and create() inflates dialog_custom, fills it and wires both buttons through
 * bindButton. Each create() call makes a new dialog, so one Builder can produce several.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * A confirmation dialog with a title, a message and up to two buttons, made by its Builder. A
 * button's listener gets the dialog and decides whether to dismiss it; a button without a
 * listener just dismisses the dialog, and a button without text is hidden.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, because the window rejects feature requests once
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // With no parent, the attributes of the layout root's own layout params are not
            // applied during inflation.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            // The content must be set before the lookups below. A null title or message leaves
            // that text view empty but still shown.
            dialog.setContentView(view);
            ((TextView) view.findViewById(R.id.customDialogTitle)).setText(title);
            ((TextView) view.findViewById(R.id.customDialogMessage)).setText(message);
            // The which value lets one shared listener tell the positive button from the negative
            // one.
            bindButton(dialog, (Button) view.findViewById(R.id.customDialogPositive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, (Button) view.findViewById(R.id.customDialogNegative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void bindButton(final CustomDialog dialog, Button button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            // Only a null text hides the button; an empty string still shows a blank button.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener that wants the dialog closed must call dismiss itself.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
