/*
 * Shows a screen where the user records a timed audio clip, plays back saved clips or an example
 * through a bound media service, and sends the newest recording as an email attachment through a
 * FileProvider URI. The RecordAudio feature passed in the arguments supplies colours, texts, the
 * countdown length and how many files to keep. Each take goes to a timestamped .m4a file in a
 * directory chosen in onActivityCreated. A background loader scans the same directory, prunes it
 * and feeds the list adapter, and it is restarted after each recording or deletion. The flags
 * _isRecording, _isPlaying and _hasRecorded tie together the Record, Preview and Send buttons at
 * indexes 0, 1 and 2 of _buttons, while the lifecycle callbacks stop recording and playback,
 * release the recorder and unbind the service.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.apps.iosched.ui.MultiSelectionUtil;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.RecordAudio;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordAudioFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>>,
               MultiSelectionUtil.MultiChoiceModeListener {
    private static final String TAG = RecordAudioFragment.class.getSimpleName();
    /**
     * Shared by generateFilePath and the loader, so file names written by one parse back into
     * dates in the other; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT =
        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Applied to _buttons in index order, so only the Record button at index 0 starts enabled;
     * startRecording enables Preview and Send once a take begins.
     */
    static final ButterKnife.Setter<Button, RecordAudio> BUTTON_SETTER = new ButterKnife.Setter<Button, RecordAudio>() {
        @Override public void set(Button button, RecordAudio feature, int index) {
            button.setTextColor(feature.getButtonTextColor());
            setBackground(button, feature.getButtonBackgroundDrawable());
            button.setEnabled(index == 0);
        }
    };

    /**
     * View fields are filled by inject during onCreateView and nulled by reset in onDestroyView,
     * so they hold views only between those two calls.
     */
    ListView _listView;
    TextView _status;
    View _divider;
    TextView _directions;
    TextView _playExample;
    TextView _disclaimer;
    View _contextOverlay;
    TextView _title;
    /**
     * Order is fixed by inject: 0 Record, 1 Preview, 2 Send; every index-based access in this
     * class depends on it.
     */
    List<Button> _buttons;

    /**
     * Built in onAttach from the package name and used by doSendRecording.
     */
    private String _contentAuthority;
    private RecordAudio _feature;
    /**
     * Directory for recordings, chosen in onActivityCreated; it has to match the directory
     * RecordAudioFileLoader scans, or new takes would not appear in the list.
     */
    private String _filePath;
    /**
     * Path of the latest take, set before the recorder is prepared; Preview and Send both act on
     * it.
     */
    private String _lastRecordingPath;
    private RecordAudioFileAdapter _listAdapter;
    private MediaService _mediaService;
    private MediaRecorder _mediaRecorder;
    private MultiSelectionUtil.Controller _multiSelectionController;

    private boolean _isRecording = false;
    private boolean _isPlaying = false;
    /**
     * True only when the last stopRecording finished without error; it gates previewing and
     * sending _lastRecordingPath.
     */
    private boolean _hasRecorded = false;
    /**
     * Set when the permission request is refused and consumed in onResume.
     */
    private boolean _wasPermissionDenied = false;
    /**
     * Seconds still shown in _status; counts down once per second until it drops below zero.
     */
    private int _countdownTime = 0;
    /**
     * Number of checked rows in the current action mode, kept by adding or subtracting one per
     * change.
     */
    private int _checkedFiles = 0;

    /**
     * Created on the thread that constructs the fragment, so _countdownUpdate runs there and can
     * update views.
     */
    private Handler _handler = new Handler();

    /**
     * Stores the feature under the key that onCreateView reads back; a fragment created without
     * this factory throws when its view is created.
     */
    public static RecordAudioFragment newInstance(RecordAudio feature) {
        RecordAudioFragment fragment = new RecordAudioFragment();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // FileProvider.getUriForFile in doSendRecording needs this authority to match a configured
        // provider; if it doesn't, the IllegalArgumentException is caught there and nothing is
        // sent.
        _contentAuthority = context.getPackageName() + ".fileprovider";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_audio, container, false);

        // Prevent passing through touches to next fragment
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every event consumes the whole gesture, and calling
                // performClick on release keeps the view reporting a click.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // Must run before any view field below is used; it also wires the click handlers.
        inject(this, view);

        // Capture touch events
        _contextOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // This is the first point where _feature is set; later callbacks such as onCreateLoader
        // depend on it.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        int foregroundColor = _feature.getForegroundColor();

        view.setBackgroundColor(_feature.getBackgroundColor());
        _divider.setBackgroundColor(_feature.getHeaderColor());
        _title.setText(_feature.getName());
        _title.setTextColor(foregroundColor);

        // An empty directions or disclaimer text leaves the layout's own text and colour in place;
        // only an empty example URL hides its control.
        if (! TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(foregroundColor);
        }

        _status.setTextColor(foregroundColor);

        if (! TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(foregroundColor);
        }

        if (TextUtils.isEmpty(_feature.getExampleUrl())) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(foregroundColor);
        }

        ButterKnife.apply(_buttons, BUTTON_SETTER, _feature);

        // Prepare multiselection
        _multiSelectionController = MultiSelectionUtil.attachMultiSelectionController(
            _listView, (AppCompatActivity) getActivity(), this);
        // Hands the controller the state written by saveInstanceState in onSaveInstanceState, so
        // checked rows can be restored after recreation.
        _multiSelectionController.tryRestoreInstanceState(savedInstanceState);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Choose external or internal storage
        File path;
        // Uses app-specific external storage when it is mounted, otherwise internal storage; the
        // loader runs the same check, so both normally resolve to the same directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = new File(getContext().getExternalFilesDir(null), "RecordAudioFilesExternal");
        } else {
            path = new File(getContext().getFilesDir(), "RecordAudioFilesInternal");
        }
        _filePath = path.getPath();

        _listAdapter = new RecordAudioFileAdapter();
        _listView.setAdapter(_listAdapter);
        // Loader id 0 is reused by restartLoader after recording and deleting; onCreateLoader
        // ignores the id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service binding and the stop receiver are paired with the unbind and unregister in
        // onStop.
        bindToMediaService();
        // A local broadcast with this action clears the Preview button state through
        // _playerReceiver.
        LocalBroadcastManager.getInstance(getContext())
            .registerReceiver(_playerReceiver, new IntentFilter("com.quavaren.media.STOPPED"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The denial is recorded in onRequestPermissionsResult and shown here, once, on the next
        // resume.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the countdown, stopping both activities and then releasing the recorder
        // leaves nothing holding the microphone while paused; the null field makes the next
        // startRecording create a new recorder.
        _handler.removeCallbacks(_countdownUpdate);

        stopPlaying();
        stopRecording();

        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_multiSelectionController != null) {
            _multiSelectionController.saveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Context context = getContext();

        // Unbinds only once onServiceConnected has set _mediaService; onServiceDisconnected clears
        // it as well.
        if (_mediaService != null) {
            context.unbindService(_mediaServiceConnection);
            _mediaService = null;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_multiSelectionController != null) {
            _multiSelectionController.finish();
            _multiSelectionController = null;
        }
        // Drops references to the old view hierarchy, because the fragment instance can outlive
        // its view.
        reset(this);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 245 is the request code used by both requestPermissions calls in startRecording.
        if (requestCode == 245) {
            // An empty result array, as happens when the request is interrupted, counts as a
            // denial here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // When permission is granted, recording starts right away without another tap.
                startRecording();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args) {
        // _feature.getSaveCount() becomes the loader's file limit.
        return new RecordAudioFileLoader(getActivity(), _feature.getSaveCount());
    }

    @Override
    public void onLoadFinished(Loader<List<RecordAudioFile>> loader,
                               List<RecordAudioFile> data) {
        // Replaces the adapter contents with the sorted, pruned list.
        _listAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordAudioFile>> loader) {
        _listAdapter.clear();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.action_record_audio_context_delete) {
            // Deletion results are ignored; the restarted loader rescans the directory, so a file
            // that failed to delete shows up again.
            List<RecordAudioFile> checked = getCheckedFiles();
            for (RecordAudioFile file : checked) {
                //noinspection ResultOfMethodCallIgnored
                file.filePath.delete();
            }
            // Finishing the mode runs onDestroyActionMode, which hides the overlay, before the
            // list reloads.
            mode.finish();
            getLoaderManager().restartLoader(0, null, this);
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Reset here because onItemCheckedStateChanged only adds and subtracts; for example,
        // checking two rows and unchecking one gives a title count of 1.
        _checkedFiles = 0;
        _contextOverlay.setVisibility(View.VISIBLE);

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.record_audio_context, menu);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        _contextOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(
        ActionMode mode, int position, long id, boolean checked) {
        _checkedFiles += checked ? 1 : -1;
        mode.setTitle(getString(R.string.feature_record_audio_selected_count_format,
            _checkedFiles));
    }

    /**
     * An example URL starting with http is parsed as a remote URI in startPlaying; the control is
     * hidden when the feature has no URL.
     */
    public void playExample() {
        startPlaying(_feature.getExampleUrl());
    }

    /**
     * Position comes from the list click listener set in inject; rows are newest first, as sorted
     * by the loader.
     */
    public void onRecordingClick(int position) {
        RecordAudioFile file = _listAdapter.getItem(position);
        startPlaying(file.filePath.getPath());
    }

    public void doToggleRecording() {
        if (_isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    public void doTogglePreview() {
        if (_isPlaying) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    /**
     * Stopping first finishes an in-progress take so that _hasRecorded reflects it; without a
     * successful take the tap does nothing.
     */
    public void doSendRecording() {
        stopRecording();
        stopPlaying();

        if (! _hasRecorded) {
            return;
        }

        // Generate a file provider URI for the most recent file.
        Uri attachmentUri;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths or the authority is unknown; the send is then dropped
            // after logging.
            attachmentUri = FileProvider.getUriForFile(
                getContext(), _contentAuthority, new File(_lastRecordingPath));
        } catch (IllegalArgumentException exception) {
            Log.w(TAG, "Unable to get attachment URI: " + exception.getMessage(), exception);
            return;
        }

        Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

        // Compose the Intent
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // audio/mp4 matches the MPEG-4 container and .m4a extension written by startRecording.
        emailIntent.setType("audio/mp4");

        if (! TextUtils.isEmpty(_feature.getEmailMessage())) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
        }
        if (! TextUtils.isEmpty(_feature.getEmailSubject())) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
        }
        if (! TextUtils.isEmpty(_feature.getEmailAddress())) {
            // A comma-separated value becomes one recipient per entry, so a value with two commas
            // yields three; spaces around entries are kept as written.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
        }

        // The recording is attached as a content URI, and the chooser lets the user pick the
        // sending app.
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

        startActivity(Intent.createChooser(
            emailIntent, getString(R.string.feature_send_email_choose)));
    }

    /**
     * Binding starts in onStart; _mediaService stays null until onServiceConnected, and while it
     * is null startPlaying and stopPlaying do nothing.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound service to return a MediaService.LocalBinder.
            _mediaService = ((MediaService.LocalBinder) service).getService();
        }
    };

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        // Clears the playback state whenever the stop action arrives, whichever file was playing.
        @Override public void onReceive(Context context, Intent intent) {
            _isPlaying = false;
            _buttons.get(1).setSelected(false);
        }
    };

    /**
     * Posted at once by startRecording, so the first tick shows the full duration. For a duration
     * of 3 it shows 3, 2, 1 and 0 one second apart; the counter then reaches -1 and stopRecording
     * ends the clip about 3 seconds in.
     */
    private Runnable _countdownUpdate = new Runnable() {
        @Override public void run() {
            // Removing itself first keeps at most one tick pending, even if it was posted twice.
            _handler.removeCallbacks(this);
            _status.setText(String.valueOf(_countdownTime));
            _countdownTime -= 1;

            if (_countdownTime < 0) {
                // Stop recording.
                stopRecording();
            } else {
                // Continue updating.
                _handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Offers a Snackbar action that opens this app's system settings page, where the microphone
     * permission can be granted.
     */
    private void showPermissionInfo() {
        final Intent settingsIntent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            .addCategory(Intent.CATEGORY_DEFAULT);

        // The Snackbar appears only when some activity can handle the settings intent; otherwise
        // nothing is shown.
        if (settingsIntent.resolveActivity(getContext().getPackageManager()) != null) {
            Snackbar.make(_buttons.get(0),
                getString(R.string.feature_record_audio_no_permission_short,
                    getString(R.string.app_name)), Snackbar.LENGTH_LONG)
                .setAction(R.string.feature_record_audio_permission_settings,
                    new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            startActivity(settingsIntent);
                        }
                    })
                .show();
        }
    }

    private void startRecording() {
        // Without RECORD_AUDIO the method only asks for it and returns; recording then starts from
        // onRequestPermissionsResult once the permission is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first, and the request is made
            // only from its positive button; the negative button does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(), Manifest.permission.RECORD_AUDIO)) {

                AlertDialogFragment permissionRationaleDialog =
                    AlertDialogFragment.newInstance(getString(R.string
                            .feature_record_audio_no_permission, getString(R.string.app_name)),
                        true);
                permissionRationaleDialog.setAlertDialogFragmentListener(
                    new AlertDialogFragment.AlertDialogFragmentListener() {
                        @Override public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                245);
                        }
                        @Override public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {}
                    });
                permissionRationaleDialog.show(getChildFragmentManager(), "permission rationale");
                return;
            }

            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 245);
            return;
        }

        // Stop existing podcast.
        MediaService.stop(getActivity());
        // Cleared here without waiting for _playerReceiver.
        _isPlaying = false;

        // Each take gets a new timestamped path; earlier takes stay on disk until the loader
        // prunes them.
        _lastRecordingPath = generateFilePath(_filePath);

        // Reused across takes: after stop a MediaRecorder returns to its initial state and accepts
        // a new configuration.
        if (_mediaRecorder == null) {
            _mediaRecorder = new MediaRecorder();
        }
        // The audio source must be set before the output format, and the format before the encoder
        // and output file; MediaRecorder throws IllegalStateException if that order is broken.
        _mediaRecorder.setAudioEncodingBitRate(64000);
        _mediaRecorder.setAudioSamplingRate(44100);
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(_lastRecordingPath);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            // On failure the recorder is released and nulled so the next take builds a new one,
            // and the flags and buttons are left unchanged.
            _mediaRecorder.prepare();
        } catch (Exception exception) {
            Log.d(TAG, "Exception while preparing MediaRecorder: " + exception.getMessage(),
                    exception);
            _mediaRecorder.release();
            _mediaRecorder = null;

            AlertDialogFragment.newInstance(R.string.feature_record_audio_error, false)
                .show(getChildFragmentManager(), "alert");

            return;
        }

        // From here the take is live: _isRecording makes the toggle, onPause, playback and send
        // paths call stopRecording.
        _mediaRecorder.start();

        _isRecording = true;

        _buttons.get(0).setSelected(true);
        // Preview and Send stay enabled from now on, even after a later failed take.
        _buttons.get(1).setEnabled(true);
        _buttons.get(2).setEnabled(true);

        // The duration is counted as seconds by the one-second steps of _countdownUpdate.
        _countdownTime = _feature.getDuration();
        _handler.post(_countdownUpdate);
    }

    private void stopRecording() {
        // Does nothing unless a take is running, so onPause, startPlaying and doSendRecording can
        // call it at any time.
        if (_isRecording) {
            _isRecording = false;
            _handler.removeCallbacks(_countdownUpdate);

            boolean stopped = true;
            try {
                _mediaRecorder.stop();
            } catch (RuntimeException exception) {
                Log.w(TAG, "Exception while stopping MediaRecorder: " + exception.getMessage(),
                        exception);
                // The recorder is released so the next attempt builds a fresh one.
                _mediaRecorder.release();
                _mediaRecorder = null;
                // No valid data was captured, so the output file is not a playable recording.
                new File(_lastRecordingPath).delete();
                stopped = false;
            }
            // Clears the countdown text left by the last tick.
            _status.setText("");

            _buttons.get(0).setSelected(false);

            // A failed stop sets _hasRecorded to false, so Preview and Send ignore the deleted
            // file.
            _hasRecorded = stopped;

            // Rescans the directory so the new file appears and the save limit is applied.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void startPlaying() {
        startPlaying(_lastRecordingPath);
    }

    private void startPlaying(String filePath) {
        // Ends any running take first, so the file to be played is complete.
        stopRecording();

        // Plays only while the service is bound, and plays _lastRecordingPath only after a
        // successful stop; any other path, such as a list row or the example URL, plays whenever
        // the service is bound.
        if (_mediaService != null && (! filePath.equals(_lastRecordingPath) || _hasRecorded)) {
            // Paths starting with http are treated as remote URIs, everything else as a local
            // file.
            Uri uri = (filePath.startsWith("http"))
                ? Uri.parse(filePath)
                : Uri.fromFile(new File(filePath));
            MediaService.playPodcast(getActivity(), uri, "Recorded Audio");
            _isPlaying = true;

            // Preview is marked selected only for the latest take; playing a list row or the
            // example leaves it unselected.
            _buttons.get(1).setSelected(filePath.equals(_lastRecordingPath));
        }
    }

    private void stopPlaying() {
        // Skipped when the service is not bound, in which case _isPlaying and the button keep
        // their state.
        if (_isPlaying && _mediaService != null) {
            MediaService.stop(getActivity());
            _isPlaying = false;

            _buttons.get(1).setSelected(false);
        }
    }

    /**
     * getCheckedItemPositions maps row positions to check states and can hold false entries for
     * rows that were unchecked, so only true values are collected.
     */
    private List<RecordAudioFile> getCheckedFiles() {
        List<RecordAudioFile> retval = new ArrayList<>();
        SparseBooleanArray checked = _listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                retval.add(_listAdapter.getItem(checked.keyAt(i)));
            }
        }
        return retval;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it isn't running; the matching unbind is in onStop.
     */
    private void bindToMediaService() {
        Context context = getActivity();
        Intent intent = new Intent(context, MediaService.class);
        context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * States are matched in order and the empty set matches anything, so it must stay last;
     * selected rows use the button text colour, all others the foreground colour.
     */
    private ColorStateList generateListTextColor() {
        int[][] states = new int[][] {
            new int[]{ android.R.attr.state_selected }, // selected
            new int[]{}, // default
        };
        int[] colors = new int[] {
            _feature.getButtonTextColor().getDefaultColor(),
            _feature.getForegroundColor()
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Built fresh on every call, once per row. getView picks entry position % 2, so even rows get
     * the dark background and odd rows the light one; for example, position 3 is light. Selected
     * rows of either kind use the feature's default button colour.
     */
    private StateListDrawable[] generateListBackgroundColors() {
        StateListDrawable[] retval = new StateListDrawable[2];

        StateListDrawable darkBackground = new StateListDrawable();
        Context context = getContext();
        darkBackground.addState(new int[] {android.R.attr.state_selected },
            new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        darkBackground.addState(StateSet.WILD_CARD,
            new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_dark)));
        retval[0] = darkBackground;

        StateListDrawable lightBackground = new StateListDrawable();
        lightBackground.addState(new int[] {android.R.attr.state_selected },
            new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        lightBackground.addState(StateSet.WILD_CARD,
            new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_light)));
        retval[1] = lightBackground;

        return retval;
    }

    /**
     * Creates the directory if needed and names the file after the current time in
     * FILE_DATE_FORMAT plus .m4a; two takes started within the same second get the same path, and
     * the later one writes over the earlier.
     */
    private static String generateFilePath(String parentFilePath) {
        final File path = new File(parentFilePath);
        //noinspection ResultOfMethodCallIgnored
        path.mkdirs();
        final String saveFilePath = parentFilePath
            + File.separator
            + FILE_DATE_FORMAT.format(new Date())
            + ".m4a";
        return saveFilePath;
    }

    /**
     * View.setBackground exists only from Jelly Bean on; older releases use setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackground(View view, Drawable backgroundDrawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.setBackgroundDrawable(backgroundDrawable);
        } else {  // For Jelly Bean and above
            view.setBackground(backgroundDrawable);
        }
    }

    /**
     * Looks up each view in source through findRequiredView, which fails when an id is missing,
     * assigns the fields and attaches click listeners that call back into target. The record,
     * preview and send buttons are looked up twice, once for their listeners and once for
     * _buttons.
     */
    public static void inject(final RecordAudioFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

        View listView = finder.findRequiredView(source, R.id.recordAudioList,
            "field '_listView' and method 'onRecordingClick'");
        target._listView = (ListView) listView;
        ((AdapterView<?>) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                target.onRecordingClick(position);
            }
        });

        target._status = (TextView) finder.findRequiredView(source, R.id.recordAudioStatus,
            "field '_status'");
        target._divider = finder.findRequiredView(source, R.id.recordAudioDivider,
            "field '_divider'");
        target._directions = (TextView) finder.findRequiredView(source, R.id.recordAudioDirections,
            "field '_directions'");

        View playExampleView = finder.findRequiredView(source, R.id.recordAudioPlayExampleButton,
            "field '_playExample' and method 'playExample'");
        target._playExample = (TextView) playExampleView;
        playExampleView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                target.playExample();
            }
        });

        target._disclaimer = (TextView) finder.findRequiredView(source, R.id.recordAudioDisclaimer,
            "field '_disclaimer'");
        target._contextOverlay = finder.findRequiredView(source, R.id.recordAudioContextOverlay,
            "field '_contextOverlay'");
        target._title = (TextView) finder.findRequiredView(source, R.id.recordAudioTitle,
            "field '_title'");

        View buttonView = finder.findRequiredView(source, R.id.recordAudioSendButton,
            "method 'doSendRecording'");
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                target.doSendRecording();
            }
        });
        buttonView = finder.findRequiredView(source, R.id.recordAudioRecordButton,
            "method 'doToggleRecording'");
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                target.doToggleRecording();
            }
        });
        buttonView = finder.findRequiredView(source, R.id.recordAudioPreviewButton,
            "method 'doTogglePreview'");
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                target.doTogglePreview();
            }
        });

        // The order here defines the indexes used everywhere else: 0 Record, 1 Preview, 2 Send.
        target._buttons = ButterKnife.Finder.listOf(new Button[] {
            (Button) finder.findRequiredView(source, R.id.recordAudioRecordButton, "_buttons"),
            (Button) finder.findRequiredView(source, R.id.recordAudioPreviewButton, "_buttons"),
            (Button) finder.findRequiredView(source, R.id.recordAudioSendButton, "_buttons")
        });
    }

    /**
     * Counterpart of inject, called from onDestroyView; the listeners stay attached to the old
     * views.
     */
    public static void reset(RecordAudioFragment target) {
        target._listView = null;
        target._status = null;
        target._divider = null;
        target._directions = null;
        target._playExample = null;
        target._disclaimer = null;
        target._contextOverlay = null;
        target._title = null;
        target._buttons = null;
    }

    /**
     * Static, so it holds no reference to the fragment; it gets the context and the save limit
     * through its constructor.
     */
    private static class RecordAudioFileLoader
        extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {
        private static final String TAG = RecordAudioFileLoader.class.getSimpleName();

        private final Context _context;
        private final int _fileLimit;

        public RecordAudioFileLoader(Context context, int fileLimit) {
            super(context);
            _context = context;
            _fileLimit = fileLimit;
        }

        /**
         * Runs off the main thread. Each file's date comes from its name when the name parses,
         * otherwise from its modification time; files whose duration is zero whole seconds are
         * deleted, and the rest are sorted newest first and trimmed to _fileLimit.
         */
        @Override public List<RecordAudioFile> loadInBackground() {
            // Choose external or internal storage
            File path;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                path = new File(_context.getExternalFilesDir(null), "RecordAudioFilesExternal");
            } else {
                path = new File(_context.getFilesDir(), "RecordAudioFilesInternal");
            }
            // listFiles returns null when the directory doesn't exist yet, as before the first
            // take, so the loop then runs zero times.
            File[] files = path.listFiles();
            if (files == null) {
                files = new File[0];
            }

            Date fileDate;
            String fileName;
            int fileDuration;
            int dotPosition;
            List<RecordAudioFile> retval = new ArrayList<>(files.length);
            for (File file : files) {
                fileDate = null;
                fileName = file.getName();

                // Strip off the extension
                dotPosition = fileName.indexOf(".");
                if (dotPosition >= 0) {
                    fileName = fileName.substring(0, dotPosition);
                }

                // Get File date from name
                try {
                    fileDate = FILE_DATE_FORMAT.parse(fileName);
                } catch (ParseException exception) {
                    Log.w(TAG, "ParseException getting date from file name: " + fileName,
                            exception);
                }

                // Fallback to file modified date
                if (fileDate == null) {
                    fileDate = new Date(file.lastModified());
                }

                // Get File duration
                fileDuration = getAudioFileDuration(file);

                // Durations are whole seconds, so a 900 ms file gives 0 and is deleted along with
                // files MediaPlayer can't open.
                if (fileDuration > 0) {
                    retval.add(new RecordAudioFile(file, fileDuration, fileDate));
                } else {
                    // For some reason we were unable to determine the file duration.
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }

            Collections.sort(retval);

            // Keep only the newest files up to the save limit, deleting the rest.
            while (retval.size() > _fileLimit) {
                // Removing index _fileLimit each time drops the oldest extra entries; with a limit
                // of 5 and 7 files, index 5 is removed twice and the two oldest files are deleted.
                RecordAudioFile file = retval.remove(_fileLimit);
                //noinspection ResultOfMethodCallIgnored
                file.filePath.delete();
            }

            return retval;
        }

        // Duration in seconds, or 0 if the file can't be opened.
        private int getAudioFileDuration(File file) {
            // MediaPlayer.create returns null when the file can't be prepared; otherwise the
            // player is released right after the duration is read.
            MediaPlayer player = MediaPlayer.create(_context, Uri.fromFile(file));
            int retval;
            if (player == null) {
                retval = 0;
            } else {
                // Milliseconds are truncated to whole seconds, so 61500 gives 61.
                retval = player.getDuration() / 1000;
                player.release();
            }

            return retval;
        }
    }

    /**
     * Immutable row data whose natural order puts newer dates first, so Collections.sort yields
     * newest-first lists.
     */
    static class RecordAudioFile implements Comparable<RecordAudioFile> {
        public final File filePath;
        public final int duration;
        public final Date date;

        public RecordAudioFile(File filePath, int duration, Date date) {
            this.filePath = filePath;
            this.duration = duration;
            this.date = date;
        }

        @Override public int compareTo(RecordAudioFile another) {
            // Want reverse ordering
            return -date.compareTo(another.date);
        }
    }

    /**
     * An inner class, so it can call generateListTextColor and generateListBackgroundColors with
     * the fragment's feature; it must be built while the fragment is attached, because its field
     * initialisers use getActivity().
     */
    private class RecordAudioFileAdapter extends ArrayAdapter<RecordAudioFile> {
        private final LayoutInflater _layoutInflater =
            (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * Built once per adapter and handed to each new SimpleHolder.
         */
        private final ColorStateList _textColor = generateListTextColor();
        private final SimpleDateFormat _dateFormat;
        private final String _nameFormat;
        private final String _durationFormat;

        public RecordAudioFileAdapter() {
            super(RecordAudioFragment.this.getActivity(), 0);

            // getDateFormatOrder gives the locale's order of day, month and year as pattern
            // letters, so the pattern becomes, for example, d-M-y or M-d-y.
            char[] dateFormatOrder = DateFormat.getDateFormatOrder(RecordAudioFragment.this.getActivity());
            _dateFormat = new SimpleDateFormat(
                    dateFormatOrder[0] + "-" + dateFormatOrder[1] + "-" + dateFormatOrder[2],
                    Locale.getDefault());
            _nameFormat = RecordAudioFragment.this.getString(R.string.feature_record_audio_item_name_format);
            _durationFormat = RecordAudioFragment.this.getString(R.string.feature_record_audio_item_duration_format);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<RecordAudioFile> data) {
            // Clears first so a reload replaces the rows instead of appending to them; null data
            // leaves the list empty.
            clear();
            if (data != null) {
                // ArrayAdapter.addAll exists only from Honeycomb on; earlier versions add one item
                // at a time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //noinspection unchecked
                    addAll(data);
                } else {
                    for (RecordAudioFile item : data) {
                        add(item);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the holder cached in the row's tag avoids repeated
            // view lookups.
            if (convertView == null) {
                convertView = _layoutInflater
                    .inflate(R.layout.record_audio_list_item, parent, false);
            }

            // Reapplied on every call, because a recycled row may have been at a position of the
            // other parity.
            StateListDrawable[] backgrounds = generateListBackgroundColors();
            RecordAudioFragment.setBackground(convertView,
                backgrounds[position % backgrounds.length]);

            SimpleHolder holder = SimpleHolder.get(convertView, _textColor);
            RecordAudioFile file = getItem(position);

            // Rows are numbered from 1 by position, so the numbers follow the newest-first order
            // instead of staying with a file.
            holder.name.setText(
                String.format(Locale.getDefault(), _nameFormat, position + 1));
            // file.duration is in whole seconds.
            holder.duration.setText(
                String.format(Locale.getDefault(), _durationFormat, file.duration));
            holder.date.setText(_dateFormat.format(file.date));

            return convertView;
        }
    }

    /**
     * Caches the three text views of a row in that row's tag.
     */
    static class SimpleHolder {
        public TextView date;
        public TextView duration;
        public TextView name;

        /**
         * Reuses the holder stored in the view's tag; otherwise it builds a new one, which sets
         * the tag.
         */
        public static SimpleHolder get(View v, ColorStateList textColor) {
            return (v.getTag() instanceof SimpleHolder)
                ? (SimpleHolder) v.getTag() : new SimpleHolder(v, textColor);
        }

        /**
         * Text colours are set only here, once per row view, using the state list passed in by the
         * adapter.
         */
        private SimpleHolder(View v, ColorStateList textColor) {
            inject(this, v);

            name.setTextColor(textColor);
            duration.setTextColor(textColor);
            date.setTextColor(textColor);

            v.setTag(this);
        }

        public static void inject(SimpleHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.date = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDate,
                "field 'date'");
            target.duration = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDuration,
                "field 'duration'");
            target.name = (TextView) finder.findRequiredView(source, R.id.recordAudioItemName,
                "field 'name'");
        }
    }

}
