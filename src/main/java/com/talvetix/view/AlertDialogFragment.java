/*
 * The factory methods put the title, the message and the Cancel flag into the fragment's
 * arguments, and onCreateDialog reads them back to build the AlertDialog, so the content survives
 * the fragment being recreated. Text comes either from string resource ids or from plain strings,
 * and a resource id of 0 means "not given". The listener is a plain field rather than an argument,
 * so a recreated fragment reports nothing until it is set again.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with an OK button and, when asked for, a Cancel button. The buttons are reported to
 * the listener, if one is set.
 */
public class AlertDialogFragment extends DialogFragment {
    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment);
        void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_SHOW_CANCEL = "showCancel";

    private AlertDialogFragmentListener _listener;

    public static AlertDialogFragment newInstance(int messageRes, boolean showCancel) {
        // A title id of 0 gives no title, since onCreateDialog skips the resource title for 0 and
        // then finds no string title.
        return newInstance(0, messageRes, showCancel);
    }

    public static AlertDialogFragment newInstance(int titleRes, int messageRes, boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_MESSAGE_RES, messageRes);
        return create(args, showCancel);
    }

    public static AlertDialogFragment newInstance(String message, boolean showCancel) {
        // A null title string makes onCreateDialog set no title.
        return newInstance(null, message, showCancel);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        return create(args, showCancel);
    }

    private static AlertDialogFragment create(Bundle args, boolean showCancel) {
        // Both factory paths meet here, so the Cancel flag is stored the same way for either.
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int titleRes = args.getInt(ARG_TITLE_RES);
        // Resource ids win over strings: the resource factory sets only the id keys, so getString
        // returns null, and the string factory sets only the string keys, so getInt returns 0 for
        // the absent id.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        } else if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        int messageRes = args.getInt(ARG_MESSAGE_RES);
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        } else {
            // Passes the stored string, which is null when the string factory was given none.
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button still dismisses the dialog when no listener is set; only the report
                // is skipped.
                if (_listener != null) {
                    _listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                }
            }
        });
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
