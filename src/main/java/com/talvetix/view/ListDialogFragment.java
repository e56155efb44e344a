/*
 * Both factories store the title id, items, checked array and Cancel flag in the arguments;
 * newInstance stores a null array, which onCreateDialog takes to mean single choice. In
 * single-choice mode a tap reports its position at once; in multi-choice mode the check states
 * live in _checked and OK turns them into the list of checked positions. Each mode has its own
 * listener setter, and neither listener is kept in the arguments.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list to pick one item from (reported at once), or, made with newMultiChoiceInstance, a list
 * of check boxes whose checked positions are reported on OK.
 */
public class ListDialogFragment extends DialogFragment {
    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment listDialogFragment, int which);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemsSelected(ListDialogFragment listDialogFragment, List<Integer> selectedItems);
    }

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHECKED = "checked";
    private static final String ARG_SHOW_CANCEL = "showCancel";

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;
    /**
     * Current check states in multi-choice mode; null until onCreateDialog runs in that mode.
     */
    private boolean[] _checked;

    /**
     * @param titleRes the title, or 0 for none
     */
    public static ListDialogFragment newInstance(int titleRes, String[] items, boolean showCancel) {
        // Passing null for the checked array is what selects single-choice mode in onCreateDialog.
        return newMultiChoiceInstance(titleRes, items, null, showCancel);
    }

    public static ListDialogFragment newMultiChoiceInstance(int titleRes, String[] items, boolean[] checked, boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putStringArray(ARG_ITEMS, items);
        args.putBooleanArray(ARG_CHECKED, checked);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt(ARG_TITLE_RES) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE_RES));
        }
        String[] items = args.getStringArray(ARG_ITEMS);
        boolean[] checked = args.getBooleanArray(ARG_CHECKED);
        if (checked == null) {
            // This mode has no OK button; tapping an item is the choice and also dismisses the
            // dialog.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onListItemSelected(ListDialogFragment.this, which);
                    }
                }
            });
        } else {
            // _checked is a clone, so the toggles below write to it and not to the array that
            // getBooleanArray returned.
            _checked = checked.clone();
            builder.setMultiChoiceItems(items, _checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each toggle is only recorded here; nothing is reported until OK.
                    _checked[which] = isChecked;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_multiChoiceListener != null) {
                        List<Integer> selected = new ArrayList<>();
                        // E.g. _checked {true, false, true} gives [0, 2]; with nothing checked the
                        // listener still gets an empty list.
                        for (int i = 0; i < _checked.length; i++) {
                            if (_checked[i]) {
                                selected.add(i);
                            }
                        }
                        _multiChoiceListener.onListItemsSelected(ListDialogFragment.this, selected);
                    }
                }
            });
        }
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            // A null listener makes Cancel just dismiss the dialog, with nothing reported.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
