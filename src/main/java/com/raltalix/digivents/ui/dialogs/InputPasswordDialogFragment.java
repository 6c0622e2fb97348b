/*
 * Password prompt built as an AlertDialog with a single masked EditText. The listener is the
 * hosting activity, found again on each click, so it follows the activity even after the fragment
 * is recreated. OK is rewired in onShow: an accepted password closes the dialog, a refused one
 * clears the field and keeps it open. The back key and touches outside do not close it.
 */
package com.raltalix.digivents.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.raltalix.digivents.R;

/**
 * Asks for a password. The activity that shows it must implement DialogListener: on OK it
 * receives the text and the dialog closes only if onDialogPositiveClick returns true; on Cancel
 * it receives onDialogNegativeClick. The dialog does not close with the back key.
 */
public class InputPasswordDialogFragment extends DialogFragment {

    public interface DialogListener {
        boolean onDialogPositiveClick(String value);

        void onDialogNegativeClick();
    }

    public InputPasswordDialogFragment() {
    }

    /**
     * Looked up on every click instead of being stored; it returns null when the activity does not
     * implement DialogListener.
     */
    private DialogListener getListener() {
        if (getActivity() instanceof DialogListener) {
            return (DialogListener) getActivity();
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText etPassword = new EditText(getActivity());
        // The text class with the password variation hides the typed characters.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setSingleLine(true);

        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(getActivity());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(etPassword);

        // Set on the fragment, not on the dialog, so that DialogFragment applies it; back and
        // outside touches do nothing.
        setCancelable(false);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.insert_password)
                .setView(container)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        DialogListener listener = getListener();
                        if (listener != null) {
                            listener.onDialogNegativeClick();
                        }
                    }
                })
                .create();

        // OK does not close the dialog by itself: it stays open until the password is accepted
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogListener listener = getListener();
                        // Here true means the password is accepted and the dialog closes; without
                        // a listener it also closes.
                        if (listener == null || listener.onDialogPositiveClick(etPassword.getText().toString())) {
                            dialog.dismiss();
                        } else {
                            // A refused password is cleared so the user can type it again.
                            etPassword.setText("");
                        }
                    }
                });
            }
        });

        return dialog;
    }
}
