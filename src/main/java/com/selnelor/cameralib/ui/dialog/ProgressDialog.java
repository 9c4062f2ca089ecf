/*
 * A wait dialog whose Builder collects an optional title and message and whose create fills the
 * two text views, hiding each one that ends up null or empty.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/** A wait dialog: a title, a spinning progress bar and a message. Built with Builder. */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_progress_dialog);
    }

    public static class Builder {
        private Context context;
        private CharSequence title;
        private CharSequence message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            // The resource is resolved now, through the builder's context, so later resource
            // changes do not reach this builder.
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Each call makes a new dialog from the current values, so one builder can produce several
         * dialogs.
         */
        public ProgressDialog create() {
            ProgressDialog dialog = new ProgressDialog(context);
            setText((TextView) dialog.findViewById(R.id.progress_title), title);
            setText((TextView) dialog.findViewById(R.id.progress_message), message);
            return dialog;
        }

        private static void setText(TextView view, CharSequence text) {
            view.setText(text);
            // An unset or empty text hides its view. With no setTitle call, only the progress bar
            // and message show.
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
