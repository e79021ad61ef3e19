/*
 * Builds a dialog from a builder whose public fields are set directly or through its two setters,
 * then read by the constructor. Each text left null hides its view, so the title, the message and
 * each of the three buttons are GONE when their text is null. The yes and no buttons dismiss the
 * dialog before reporting which button was pressed to the one clickCallback. When closeListener is
 * given, it replaces the close button's dismiss, so that listener has to dismiss the dialog
 * itself.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylerio.plaguemanagement.R;

/**
 * Dialog with a title, a message or a custom view, yes/no buttons and a close button. The custom
 * view's move and erase rows call the builder's editListener.
 */
public class InfoDialog extends Dialog {

    /**
     * Most fields are read once in the constructor, but clickCallback is read only when a yes or
     * no button is clicked, so changing it later still takes effect.
     */
    public static class InfoDialogBuilder {
        public Context context;
        /**
         * Left at 0, the Dialog constructor falls back to the context's default dialog theme.
         */
        public int theme;
        /**
         * Both cancel flags start true, so back presses and outside touches close the dialog
         * unless the caller turns them off.
         */
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
        public CharSequence title;
        public CharSequence message;
        public View view;
        /**
         * Only used when view is set; true wraps the view in a ScrollView.
         */
        public boolean scrollable;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public CharSequence closeButtonText;
        public DialogInterface.OnClickListener clickCallback;
        public DialogInterface.OnCancelListener cancelCallback;
        public View.OnClickListener closeListener;
        public View.OnClickListener editListener;

        public InfoDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Resolves the text right away through the builder's context; getText returns a
         * CharSequence, so styled resource text keeps its spans.
         */
        public InfoDialogBuilder setMessage(int resId) {
            message = context.getText(resId);
            return this;
        }

        public InfoDialogBuilder setView(View view, boolean scrollable) {
            this.view = view;
            this.scrollable = scrollable;
            return this;
        }
    }

    public InfoDialog(final InfoDialogBuilder builder) {
        super(builder.context, builder.theme);
        // The layout must be set before the findViewById calls below, which look views up in it.
        setContentView(R.layout.info_dialog);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        setOnCancelListener(builder.cancelCallback);

        TextView title = (TextView) findViewById(R.id.info_dialog_title);
        title.setText(builder.title);
        title.setVisibility(builder.title == null ? View.GONE : View.VISIBLE);
        TextView message = (TextView) findViewById(R.id.info_dialog_message);
        message.setText(builder.message);
        message.setVisibility(builder.message == null ? View.GONE : View.VISIBLE);

        if (builder.view != null) {
            // A view can have only one parent, and adding a view that still has one throws, so it
            // is detached first; this also lets the same view be reused in a second dialog.
            if (builder.view.getParent() != null) ((ViewGroup) builder.view.getParent()).removeView(builder.view);
            FrameLayout content = (FrameLayout) findViewById(R.id.info_dialog_content);
            // The ScrollView takes the view as its single child, and it is the ScrollView that
            // goes into the content frame.
            if (builder.scrollable) {
                ScrollView scrollView = new ScrollView(getContext());
                scrollView.addView(builder.view);
                content.addView(scrollView);
            } else {
                content.addView(builder.view);
            }
            // The two rows are searched for only inside the custom view, and either may be absent;
            // both share the one editListener, which can tell them apart by the clicked view's id.
            if (builder.editListener != null) {
                View move = builder.view.findViewById(R.id.map_info_edit_move);
                if (move != null) move.setOnClickListener(builder.editListener);
                View erase = builder.view.findViewById(R.id.map_info_edit_erase);
                if (erase != null) erase.setOnClickListener(builder.editListener);
            }
        }

        setupButton(R.id.info_dialog_positive, builder.positiveText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the dialog is dismissed before the callback runs, the callback sees a
                // closed dialog and may open another.
                dismiss();
                if (builder.clickCallback != null) builder.clickCallback.onClick(InfoDialog.this, BUTTON_POSITIVE);
            }
        });
        setupButton(R.id.info_dialog_negative, builder.negativeText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (builder.clickCallback != null) builder.clickCallback.onClick(InfoDialog.this, BUTTON_NEGATIVE);
            }
        });
        // Without a close listener the close button just dismisses the dialog.
        setupButton(R.id.info_dialog_close, builder.closeButtonText, builder.closeListener != null
                ? builder.closeListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Must run after setContentView; a null text hides the button, but the listener is attached
     * anyway.
     */
    private void setupButton(int id, CharSequence text, View.OnClickListener listener) {
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(listener);
    }
}
