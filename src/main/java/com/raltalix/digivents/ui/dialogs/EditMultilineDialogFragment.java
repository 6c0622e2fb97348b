/*
 * Dialog with one multi-line EditText wrapped in a padded FrameLayout. The initial text comes from
 * the fragment's tag, and the title comes from the listener. OK is wired after the dialog is shown
 * so that it closes only when the listener accepts the value. Cancel notifies the listener and
 * closes as usual.
 */
package com.raltalix.digivents.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Edits a text on several lines. The initial text is the tag the fragment is shown with, the
 * title comes from the listener. If onDialogPositiveClick returns true (value not valid) the
 * dialog stays open, otherwise it closes.
 */
public class EditMultilineDialogFragment extends DialogFragment {

    public interface DialogListener {
        boolean onDialogPositiveClick(String value);

        void onDialogNegativeClick();

        String getDialogTitle();
    }

    /**
     * A plain field: a fragment recreated by the system starts with it null, so every use checks
     * for null.
     */
    private DialogListener listener;

    public EditMultilineDialogFragment() {
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText etText = new EditText(getActivity());
        // With an id, the EditText's text is kept when the dialog is recreated, which is why the
        // tag is copied only on first creation.
        etText.setId(android.R.id.edit);
        etText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etText.setSingleLine(false);
        etText.setMinLines(3);
        etText.setGravity(Gravity.TOP | Gravity.START);
        if (savedInstanceState == null && getTag() != null) {
            etText.setText(getTag());
            // Puts the cursor after the initial text.
            etText.setSelection(etText.getText().length());
        }

        // 20 dp converted to pixels, e.g. density 2 gives 40 px on the sides and 20 px on top.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(getActivity());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(etText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(container)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onDialogNegativeClick();
                        }
                    }
                });
        if (listener != null) {
            builder.setTitle(listener.getDialogTitle());
        }

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The button exists only once the dialog is shown. Setting its click listener here
                // replaces the default behaviour, so closing is up to the code below.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a listener OK simply closes. Note that here true means keep the
                        // dialog open, the opposite of InputPasswordDialogFragment.
                        if (listener == null || !listener.onDialogPositiveClick(etText.getText().toString())) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }
}
