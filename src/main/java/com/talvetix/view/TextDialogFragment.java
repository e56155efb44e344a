/*
 * Asks for one line of text in an AlertDialog built from fragment arguments, given either as a
 * title string or as string resource ids. An optional configurator can prepare the EditText before
 * it is placed in the dialog. OK passes the field's text to the listener. The Cancel button calls
 * dialog.cancel(), so it reaches onCancel through the same path as the back key or an outside tap,
 * and the listener gets exactly one cancellation callback.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Asks for a line of text. OK reports the text to the listener; Cancel, the back key or a tap
 * outside report the cancellation.
 */
public class TextDialogFragment extends DialogFragment {
    public interface TextDialogFragmentListener {
        void onTextDialogComplete(TextDialogFragment textDialogFragment, String text);
        void onTextDialogCancelled(TextDialogFragment textDialogFragment);
    }

    /**
     * Lets the caller set up the text field (input type, starting text) when the dialog is made.
     */
    public interface TextDialogConfigurator {
        void onConfigureTextDialog(TextDialogFragment textDialogFragment, EditText editText);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_POSITIVE_RES = "positiveRes";
    private static final String ARG_NEGATIVE_RES = "negativeRes";

    private TextDialogFragmentListener _listener;
    private TextDialogConfigurator _configurator;

    public static TextDialogFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        return create(args);
    }

    public static TextDialogFragment newInstance(int titleRes, int messageRes, int positiveRes, int negativeRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_MESSAGE_RES, messageRes);
        args.putInt(ARG_POSITIVE_RES, positiveRes);
        args.putInt(ARG_NEGATIVE_RES, negativeRes);
        return create(args);
    }

    private static TextDialogFragment create(Bundle args) {
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(TextDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setConfigurator(TextDialogConfigurator configurator) {
        _configurator = configurator;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A nonzero title resource wins over the title string. With the String factory the key is
        // absent, so getInt returns 0 and the string is used.
        if (args.getInt(ARG_TITLE_RES) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE_RES));
        } else {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        // A message can only be given as a resource, so the String factory makes a dialog with no
        // message.
        if (args.getInt(ARG_MESSAGE_RES) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE_RES));
        }
        // Final because both click listeners capture it; the positive listener reads its text when
        // clicked.
        final EditText editText = new EditText(getActivity());
        // Runs each time the dialog is built and before setView, so input type and starting text
        // are in place when the field is shown.
        if (_configurator != null) {
            _configurator.onConfigureTextDialog(this, editText);
        }
        builder.setView(editText);
        int positiveRes = args.getInt(ARG_POSITIVE_RES);
        int negativeRes = args.getInt(ARG_NEGATIVE_RES);
        // A resource id of 0, including a key that was never set, falls back to the platform OK
        // label.
        builder.setPositiveButton(positiveRes != 0 ? positiveRes : android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener the click only closes the dialog and the text is lost.
                if (_listener != null) {
                    _listener.onTextDialogComplete(TextDialogFragment.this, editText.getText().toString());
                }
            }
        });
        builder.setNegativeButton(negativeRes != 0 ? negativeRes : android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling instead of dismissing makes the framework call onCancel, which
                // notifies the listener.
                dialog.cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass runs its own handling of the cancel before the listener is told.
        super.onCancel(dialog);
        if (_listener != null) {
            _listener.onTextDialogCancelled(this);
        }
    }
}
