/*
 * Shows a progress dialog whose message is a string resource passed through the fragment
 * arguments; the indeterminate flag is held in a field and applied when the dialog is built.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a message, e.g. while a request runs.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE_RES = "messageRes";

    private boolean _indeterminate;

    public static ProgressDialogFragment newInstance(int messageRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_RES, messageRes);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stored only in the field, so it takes effect only if set before onCreateDialog runs.
     */
    public void setIndeterminate(boolean indeterminate) {
        _indeterminate = indeterminate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // The argument must be a valid string resource id, or getString throws
        // Resources.NotFoundException.
        dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE_RES)));
        dialog.setIndeterminate(_indeterminate);
        return dialog;
    }
}
