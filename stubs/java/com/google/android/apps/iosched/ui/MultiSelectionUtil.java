// Stand-in for com.google.android.apps.iosched.ui.MultiSelectionUtil, a file of Google's I/O sample
// app (not a library), written from its callers RecordAudioFragment and RecordMediaFragment:
// multiple selection in a ListView with a support action mode. A long press on an item starts the
// action mode with that item checked; while it is on, a tap checks or unchecks an item (the mode
// ends when none is left checked) and other taps go to the list's own item click listener. Each
// change is told to onItemCheckedStateChanged. The checked positions outlive a recreation through
// saveInstanceState and tryRestoreInstanceState.
package com.google.android.apps.iosched.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class MultiSelectionUtil {
    private static final String KEY_CHECKED_POSITIONS = "com.google.android.apps.iosched.ui.MultiSelectionUtil.CHECKED_POSITIONS";

    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static Controller attachMultiSelectionController(ListView listView, AppCompatActivity activity, MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    public static class Controller implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        private final ListView _listView;
        private final AppCompatActivity _activity;
        private final MultiChoiceModeListener _listener;
        private final AdapterView.OnItemClickListener _itemClickListener;
        private ActionMode _actionMode;

        private Controller(ListView listView, AppCompatActivity activity, MultiChoiceModeListener listener) {
            _listView = listView;
            _activity = activity;
            _listener = listener;
            _itemClickListener = listView.getOnItemClickListener();
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }

        public void finish() {
            if (_actionMode != null) {
                _actionMode.finish();
            }
        }

        public void saveInstanceState(Bundle outState) {
            if (_actionMode != null) {
                ArrayList<Integer> positions = new ArrayList<>();
                SparseBooleanArray checked = _listView.getCheckedItemPositions();
                for (int i = 0; checked != null && i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        positions.add(checked.keyAt(i));
                    }
                }
                outState.putIntegerArrayList(KEY_CHECKED_POSITIONS, positions);
            }
        }

        public void tryRestoreInstanceState(Bundle savedInstanceState) {
            final ArrayList<Integer> positions = savedInstanceState == null ? null : savedInstanceState.getIntegerArrayList(KEY_CHECKED_POSITIONS);
            if (positions == null || positions.isEmpty()) {
                return;
            }
            // The list gets its adapter (which clears the checks) after this call, so the
            // selection is restored once the list is up.
            _listView.post(new Runnable() {
                @Override
                public void run() {
                    if (_listView.getAdapter() == null || _actionMode != null) {
                        return;
                    }
                    startActionMode();
                    for (int position : positions) {
                        if (position < _listView.getCount()) {
                            _listView.setItemChecked(position, true);
                        }
                    }
                }
            });
        }

        private void startActionMode() {
            _listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            _actionMode = _activity.startSupportActionMode(this);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (_actionMode != null) {
                return false;
            }
            startActionMode();
            setChecked(position, id, true);
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (_actionMode == null) {
                if (_itemClickListener != null) {
                    _itemClickListener.onItemClick(parent, view, position, id);
                }
                return;
            }
            // The list has already toggled the item in multiple choice mode.
            boolean checked = _listView.isItemChecked(position);
            _listener.onItemCheckedStateChanged(_actionMode, position, id, checked);
            if (_listView.getCheckedItemCount() == 0) {
                _actionMode.finish();
            }
        }

        private void setChecked(int position, long id, boolean checked) {
            _listView.setItemChecked(position, checked);
            _listener.onItemCheckedStateChanged(_actionMode, position, id, checked);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return _listener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return _listener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return _listener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            _listener.onDestroyActionMode(mode);
            _actionMode = null;
            _listView.clearChoices();
            _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            _listView.requestLayout();
        }
    }
}
