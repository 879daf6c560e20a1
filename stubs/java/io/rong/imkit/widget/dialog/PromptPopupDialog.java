/*
 * Stand-in for the IM UI kit's prompt dialog (not the real kit): a message with a confirm button,
 * whose listener hears the confirmation, and a cancel button.
 */
package io.rong.imkit.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PromptPopupDialog {
    private final AlertDialog.Builder builder;
    private OnPromptButtonClickedListener listener;

    private PromptPopupDialog(Context context, String title, String message, String positiveText) {
        builder =
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(
                                positiveText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (listener != null) {
                                            listener.onPositiveButtonClicked();
                                        }
                                    }
                                });
    }

    public static PromptPopupDialog newInstance(
            Context context, String title, String message, String positiveText) {
        return new PromptPopupDialog(context, title, message, positiveText);
    }

    public PromptPopupDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        builder.show();
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();
    }
}
