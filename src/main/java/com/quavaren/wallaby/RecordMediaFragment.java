/*
 * Shows a screen where the user adds photos or videos from the gallery or the camera, lists the
 * saved ones, previews or sends the latest one, and deletes checked rows in a selection mode. The
 * RecordMedia argument supplies colors, texts, examples, which media kinds are allowed and the
 * count limits, and _isPhotoMode picks which kind the list, the record button and the result
 * handlers work on. A pick or capture comes back through onActivityResult to a handle method,
 * which builds a RecordMediaItem, stores it with AddItemTask in the SQLite helper and restarts
 * loader 0. The loader reads rows of the current kind, newest first, into the adapter, and the
 * helper trims rows beyond the limit after each insert. Views are bound in onCreateView before the
 * helper, adapter and loader are made in onActivityCreated, and they are cleared in onDestroyView,
 * so late callbacks check for them first.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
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
import com.quavaren.wallaby.feature.RecordMedia;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own loader callback, selection-mode listener and source-list listener, so the
 * loader, the MultiSelectionUtil controller and the source dialog all report back into this one
 * instance.
 */
public class RecordMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>>, MultiSelectionUtil.MultiChoiceModeListener, ListDialogFragment.ListDialogFragmentListener {
    private static final String TAG = RecordMediaFragment.class.getSimpleName();

    /**
     * Shared by every instance and used only in startCapture to name temp files; the pattern gives
     * a 15-character prefix, which also meets createTempFile's minimum prefix length of three.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Public Pictures folder on external storage, where camera photos are written; writing there
     * is why startCapture asks for WRITE_EXTERNAL_STORAGE in photo mode.
     */
    private static final File FILE_PATH = new File(Environment.getExternalStorageDirectory(), "Pictures");

    /**
     * Request code for any gallery pick, photo or video alike; onActivityResult then branches on
     * _isPhotoMode.
     */
    private static final int IMAGE_PICK = 1943;
    /**
     * Request code for both photo and video capture; the handler is chosen by _isPhotoMode at the
     * time the result arrives.
     */
    private static final int IMAGE_CAPTURE = 1984;
    /**
     * Matched in onRequestPermissionsResult; only the storage permission is requested with it.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 246;

    /**
     * Stores the feature under the key that onCreateView reads back; a fragment made without this
     * factory throws there.
     */
    public static RecordMediaFragment newInstance(RecordMedia recordMedia) {
        RecordMediaFragment fragment = new RecordMediaFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", recordMedia);
        fragment.setArguments(args);
        return fragment;
    }

    private RecordMedia _feature;
    /**
     * True while the screen works on photos, false for videos; set from the feature in
     * onCreateView and changed after that only through toggleMode.
     */
    private boolean _isPhotoMode;

    private MultiSelectionUtil.Controller _multiSelectionController;
    /**
     * Number of rows checked in the current selection mode, kept by onItemCheckedStateChanged and
     * shown in the mode title.
     */
    private int _checkedFiles = 0;

    /**
     * Set when the permission is denied and consumed in onResume, which shows the settings
     * snackbar once.
     */
    private boolean _wasPermissionDenied = false;

    //Camera requires a FileProvider
    private String _contentAuthority;
    /**
     * Temp file the camera writes into; kept across recreation through instance state and deleted
     * again whenever the capture is cancelled or fails.
     */
    private File _cameraFile;

    /**
     * One helper per fragment, shared by the loader and the add and delete tasks; its database
     * methods are synchronized, so their work runs one call at a time.
     */
    private RecordMediaSqlHelper _sqlHelper;

    private RecordMediaItemAdapter _listAdapter;

    /**
     * Newest item of each kind added during this fragment instance; set only by the pick and
     * capture handlers and never read back from the database, so preview and send stay disabled
     * until something is added.
     */
    private RecordMediaItem _lastPhoto;
    private RecordMediaItem _lastVideo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built from the package name, so it must match the authority of a FileProvider the app
        // declares; otherwise getUriForFile throws IllegalArgumentException, which startCapture
        // and handleImageCapture catch.
        _contentAuthority = context.getPackageName() + ".fileprovider";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_media, container, false);

        //Eat touch events that aren't on the list
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root, so nothing behind this fragment
                // receives it; performClick is called because the listener handles the event
                // itself.
                v.performClick();
                return true;
            }
        });

        // Views must be bound here before any field below, such as _contextOverlay or _buttons, is
        // used.
        inject(this, view);

        // The overlay is shown during selection mode; consuming its touches blocks the controls
        // under it while rows are being checked.
        _contextOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        if (_feature == null) {
            // Fails fast when the fragment was not created through newInstance.
            throw new RuntimeException("Missing data");
        }

        // A feature that saves both kinds starts in photo mode, one that saves only videos starts
        // in video mode; the mode is not put in instance state, so recreation starts from this
        // value again.
        _isPhotoMode = _feature.savePhotos();

        int fontColor = _feature.getForegroundColor();

        view.setBackgroundColor(_feature.getBackgroundColor());
        _divider.setBackgroundColor(_feature.getHeaderColor());

        _title.setText(_feature.getName());
        _title.setTextColor(fontColor);

        // Empty directions or disclaimer leave those views as the layout defines them.
        if (!TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(fontColor);
        }

        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(fontColor);
        }

        _playExample.setTextColor(fontColor);

        // Styles the record, preview and send buttons alike and enables only index 0, the record
        // button; toggleMode then decides preview and send.
        ButterKnife.apply(_buttons, BUTTON_SETTER, _feature);

        // The mode toggle is shown only when both kinds are allowed; otherwise the mode stays
        // fixed at its starting value.
        if (_feature.savePhotos() && _feature.saveVideos()) {
            _togglePhotoButton.setTextColor(_feature.getInverseColorStateList());
            _togglePhotoButton.getBackground().setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);

            _toggleVideoButton.setTextColor(_feature.getInverseColorStateList());
            _toggleVideoButton.getBackground().setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        } else {
            _toggleContainer.setVisibility(View.GONE);
        }

        // The argument equals _isPhotoMode here, so modeChanged is false and no loader restart
        // happens before the loader exists; the call only sets the buttons and the example link.
        toggleMode(_isPhotoMode);

        // Attached after the list is bound, and restored from saved state before the user can act
        // on it.
        _multiSelectionController = MultiSelectionUtil.attachMultiSelectionController(_listView, (AppCompatActivity) getActivity(), this);
        _multiSelectionController.tryRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Key matches onSaveInstanceState; without it a capture result arriving after
            // recreation would have no file to scan.
            _cameraFile = (File) savedInstanceState.getSerializable("com.quavaren.wallaby.cameraFile");
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The feature's photo and video counts become the helper's trim limits, applied after each
        // insert.
        _sqlHelper = new RecordMediaSqlHelper(getContext(), _feature.getPhotoCount(), _feature.getVideoCount());
        _listAdapter = new RecordMediaItemAdapter();
        // The adapter reads colors and strings from the fragment as it is built, so it is created
        // only once the fragment is attached and the feature is known.
        _listView.setAdapter(_listAdapter);

        // Id 0 is the only loader; every restartLoader in this class reuses it to reload the list
        // for the current mode.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the snackbar is shown, so it appears once per denial.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            showPermissionInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        _multiSelectionController.saveInstanceState(outState);
        // Saved even when null; onCreateView reads it back under the same key.
        outState.putSerializable("com.quavaren.wallaby.cameraFile", _cameraFile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_sqlHelper != null) {
            // Closed here rather than in onDestroyView, so the helper stays open while only the
            // view is recreated.
            _sqlHelper.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (_multiSelectionController != null) {
            // Ends any open selection mode before the views are released.
            _multiSelectionController.finish();
            _multiSelectionController = null;
        }

        // Nulls every bound view; async callbacks that may arrive later test _listView for null
        // before touching the UI.
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Example: in photo mode the user picks a file whose type is video/mp4; if the feature
        // saves videos, toggleMode(false) switches modes and the video handler runs, otherwise an
        // alert is shown and the result is dropped.
        if (requestCode == IMAGE_PICK) {
            String type = null;
            //First make sure a selected type matches
            if (data != null && data.getData() != null) {
                // The resolver may return a null type, which counts as matching neither kind.
                type = getContext().getContentResolver().getType(data.getData());
                if (_isPhotoMode && (type == null || !type.startsWith("image/"))) {
                    if (type != null && type.startsWith("video/") && _feature.saveVideos()) {
                        toggleMode(false);
                    } else {
                        AlertDialogFragment.newInstance(R.string.feature_record_media_photo_not_chosen, false).show(getChildFragmentManager(), "alert");
                        return;
                    }
                } else if (!_isPhotoMode && (type == null || !type.startsWith("video/"))) {
                    if (type != null && type.startsWith("image/") && _feature.savePhotos()) {
                        toggleMode(true);
                    } else {
                        AlertDialogFragment.newInstance(R.string.feature_record_media_video_not_chosen, false).show(getChildFragmentManager(), "alert");
                        return;
                    }
                }
            }

            // This runs with a null type when data or its uri is null, for example after a cancel.
            // The handle methods then treat that case as cancelled or as an error.
            if (_isPhotoMode) {
                handleImagePick(resultCode, data, type);
            } else {
                handleVideoPick(resultCode, data, type);
            }

        } else if (requestCode == IMAGE_CAPTURE) {
            if (_isPhotoMode) {
                // Only the result code is used; the photo is read from _cameraFile, where the
                // camera was told to write.
                handleImageCapture(resultCode);
            } else {
                // Video capture takes the recorded item's uri from the returned data.
                handleVideoCapture(resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first result is checked because one permission is requested; on grant the
            // capture that was waiting is started again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                // The snackbar is deferred to onResume.
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args) {
        // The loader keeps the mode it was created with, so toggleMode must restart it to read the
        // other kind.
        return new RecordMediaItemLoader(getContext(), _sqlHelper, _isPhotoMode);
    }

    @Override
    public void onLoadFinished(Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> data) {
        _listAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordMediaItem>> loader) {
        // Empties the adapter so it holds no rows from a loader that is being reset.
        _listAdapter.clear();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_record_audio_context_delete) {
            // getCheckedFiles runs here, as the task is constructed, before mode.finish() below.
            new DeleteItemTask(_sqlHelper, getCheckedFiles(), new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    // The task may finish after the fragment is detached; the activity check keeps
                    // getLoaderManager from running then.
                    if (getActivity() != null) {
                        getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                    }
                }
            }).execute();

            mode.finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Starts each selection at zero; onItemCheckedStateChanged adds or subtracts one per
        // change.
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
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Example: checking three rows and then unchecking one gives 1+1+1-1, a title count of 2.
        _checkedFiles += checked ? 1 : -1;

        mode.setTitle(getString(R.string.feature_record_audio_selected_count_format, _checkedFiles));
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialogFragment, int which) {
        dialogFragment.dismiss();

        // The code treats index 0 as gallery and any other index as camera, so the source string
        // arrays must list the gallery entry first.
        if (which == 0) {
            //gallery
            startGalleryPick();
        } else {
            //camera
            startCapture();
        }
    }

    public void toggleMode(Button button) {
        // Click handler of both toggle buttons; any button other than the photo one selects video
        // mode.
        toggleMode(button == _togglePhotoButton);
    }

    public void playExample() {
        // toggleMode makes the example link invisible when the current mode has no example, so a
        // click reaches here only with a non-empty string.
        if (_isPhotoMode) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), Uri.parse(_feature.getPhotoExample())));
        } else {
            Intent viewIntent = new Intent(getContext(), VideoPlayerActivity.class);
            viewIntent.setData(Uri.parse(_feature.getVideoExample()));
            startActivity(viewIntent);
        }
    }

    public void onItemClick(int position) {
        RecordMediaItem item = _listAdapter.getItem(position);
        // Photos open in the fullscreen image viewer and videos in the video player, both with the
        // uri stored for that row.
        if (item.isPhoto) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), item.uri));
        } else {
            Intent viewIntent = new Intent(getContext(), VideoPlayerActivity.class);
            viewIntent.setData(item.uri);
            startActivity(viewIntent);
        }
    }

    public void chooseItem() {
        PackageManager pm = getContext().getPackageManager();

        boolean hasCamera;

        // FEATURE_CAMERA_ANY exists from API 17; older devices are checked for a back or front
        // camera instead.
        if (Build.VERSION.SDK_INT >= 17) {
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } else {
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }

        if (hasCamera) {
            // The dialog lists the sources for the current mode; the choice returns through
            // onListItemSelected.
            ListDialogFragment dialogFragment = ListDialogFragment.newInstance(0, getResources().getStringArray(_isPhotoMode ? R.array.feature_record_media_photo_sources : R.array.feature_record_media_video_sources), true);
            dialogFragment.setListDialogFragmentListener(this);

            dialogFragment.show(getChildFragmentManager(), "dialog");

        } else {
            // Without any camera there is nothing to choose, so the gallery opens directly.
            startGalleryPick();
        }
    }

    public void previewItem() {
        // Does nothing when no item of the current mode was added yet; toggleMode keeps this
        // button disabled in that case.
        if (_isPhotoMode && _lastPhoto != null) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), _lastPhoto.uri));
        } else if (!_isPhotoMode && _lastVideo != null) {
            Intent viewIntent = new Intent(getContext(), VideoPlayerActivity.class);
            viewIntent.setData(_lastVideo.uri);
            startActivity(viewIntent);
        }
    }

    public void sendItem() {
        RecordMediaItem item = _isPhotoMode ? _lastPhoto : _lastVideo;

        if (item != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The item's stored mime type sets the share type; a captured photo without a scanned
            // uri carries the guessed image/jpeg.
            intent.setType(item.type);
            if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
                intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
            }

            if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
                intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
            }

            if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
                // A comma-separated list becomes the recipient array; spaces after commas are
                // kept, so "a, b" gives "a" and " b".
                String[] addresses = _feature.getEmailAddress().split(",");
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            }

            // The item uri is attached as the stream; for a captured photo it is the scanned media
            // uri or the FileProvider fallback.
            intent.putExtra(Intent.EXTRA_STREAM, item.uri);

            startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
        }
    }

    private void toggleMode(boolean isPhotoMode) {
        // Computed before _isPhotoMode is overwritten below; that order is what tells this method
        // whether a reload is needed.
        boolean modeChanged = _isPhotoMode != isPhotoMode;

        if (isPhotoMode) {
            _togglePhotoButton.setSelected(true);
            _toggleVideoButton.setSelected(false);

            // _buttons index 0 is record, 1 preview and 2 send, the order inject builds the list
            // in.
            _buttons.get(0).setText(R.string.feature_record_media_record_photo);
            _playExample.setVisibility(TextUtils.isEmpty(_feature.getPhotoExample()) ? View.INVISIBLE : View.VISIBLE);

            // if we don't have viewable photos then disable the preview and send buttons
            if (_lastPhoto == null) {
                // Preview and send need an item of this kind added in this fragment instance;
                // switching kinds re-enables or disables them from that kind's last item.
                _buttons.get(1).setEnabled(false);
                _buttons.get(2).setEnabled(false);
            }
            else {
                _buttons.get(1).setEnabled(true);
                _buttons.get(2).setEnabled(true);
            }
        } else {
            _togglePhotoButton.setSelected(false);
            _toggleVideoButton.setSelected(true);

            _buttons.get(0).setText(R.string.feature_record_media_record_video);
            _playExample.setVisibility(TextUtils.isEmpty(_feature.getVideoExample()) ? View.INVISIBLE : View.VISIBLE);

            // if we don't have viewable videos then disable the preview and send buttons
            if (_lastVideo == null) {
                _buttons.get(1).setEnabled(false);
                _buttons.get(2).setEnabled(false);
            }
            else {
                _buttons.get(1).setEnabled(true);
                _buttons.get(2).setEnabled(true);
            }
        }

        _isPhotoMode = isPhotoMode;

        if (modeChanged) {
            // Reloads the list only on an actual change; calling with the same value just
            // refreshes the buttons.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void startGalleryPick() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The mime filter limits the picker to the current kind, though onActivityResult still
        // checks the returned type.
        intent.setType(_isPhotoMode ? "image/*" : "video/*");

        // resolveActivity returns null when no app can handle the pick, so an alert is shown
        // instead of starting an intent nothing answers.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, IMAGE_PICK);

        } else {
            AlertDialogFragment.newInstance(_isPhotoMode ? R.string.feature_record_media_photo_gallery_unavailable : R.string.feature_record_media_video_gallery_unavailable, false).show(getChildFragmentManager(), "alert");
        }
    }

    private void startCapture() {
        Intent intent;

        if (_isPhotoMode) {
            // Photo capture writes to public storage and needs this permission; video capture
            // skips the check.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale should be shown, the request waits for the dialog's positive
                // button; a negative answer leaves the capture unstarted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialogFragment alert = AlertDialogFragment.newInstance(getString(R.string.feature_record_media_no_permission, getString(R.string.app_name)), true);
                    alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                        @Override
                        public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE);
                        }

                        @Override
                        public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
                            //Do nothing
                        }
                    });

                    alert.show(getChildFragmentManager(), "rationale dialog");
                } else {
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE);
                }

                // Capture is retried from onRequestPermissionsResult when the permission is
                // granted.
                return;
            }

            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The mkdirs result is ignored; if the folder cannot be made, createTempFile throws
            // IOException and the catch below handles it.
            FILE_PATH.mkdirs();
            File file;
            try {
                // createTempFile adds random characters between prefix and suffix, so two captures
                // in the same second still get distinct names.
                file = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ".jpg", FILE_PATH);
                _cameraFile = file;
                // The camera app gets a content uri from the FileProvider rather than a file path;
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths.
                Uri photoURI = FileProvider.getUriForFile(getContext(), _contentAuthority, file);
                Log.d(TAG, "cameraFileUri = " + photoURI.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Error creating temp file for camera photo: " + e.getMessage(), e);
                // Removes the file if it was created before getUriForFile failed, so no empty file
                // is left behind.
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }

                AlertDialogFragment.newInstance(R.string.feature_record_media_photo_file_error, false).show(getChildFragmentManager(), "alert");
                return;
            }

        } else {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The feature's duration is passed as the capture length limit, which this MediaStore
            // extra defines in seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature.getDuration());
        }

        // Same resolve check as the gallery pick; if no camera app answers, the prepared photo
        // file is deleted before the alert.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, IMAGE_CAPTURE);
        } else {
            if (_cameraFile != null) {
                _cameraFile.delete();
                _cameraFile = null;
            }

            AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false).show(getChildFragmentManager(), "alert");
        }
    }

    private void handleImagePick(int resultCode, final Intent data, String origType) {
        // A cancel shows nothing; any result other than OK or CANCELED, or OK without a uri, shows
        // the pick error unless it is CANCELED.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            _lastPhoto = new RecordMediaItem(data.getData(), origType, new Date());
            // Already in photo mode here, so this only enables preview and send for the new item.
            toggleMode(true);

            // The list reloads only after the insert and trim finish on the background thread, so
            // the new row and any trimmed rows show together.
            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    if (getActivity() != null) {
                        getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                    }
                }
            }).execute(_lastPhoto);

        } else if (resultCode != Activity.RESULT_CANCELED) {
            AlertDialogFragment.newInstance(R.string.feature_record_media_photo_pick_error, false).show(getChildFragmentManager(), "alert");
        }
    }

    private void handleVideoPick(int resultCode, Intent data, String origType) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Opens the video once to read its length in seconds; this runs on the main thread
            // before the insert task starts.
            _lastVideo = RecordMediaItem.newVideoInstance(getContext(), data.getData(), origType, new Date());
            toggleMode(false);

            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    if (getActivity() != null) {
                        getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                    }
                }
            }).execute(_lastVideo);

        } else if (resultCode != Activity.RESULT_CANCELED) {
            AlertDialogFragment.newInstance(R.string.feature_record_media_video_pick_error, false).show(getChildFragmentManager(), "alert");
        }
    }

    private void handleImageCapture(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // _cameraFile was set by startCapture before the camera opened, and instance state
            // keeps it if this fragment was recreated while the camera was in front.
            MediaScannerConnection.scanFile(getContext(), new String[] {_cameraFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d(TAG, "scanFile: " + path + " = " + (uri == null ? "null" : uri.toString()));

                    String type;

                    if (uri == null) {
                        type = "image/jpeg"; //probably wrong... but a reasonable guess to avoid null.

                        try {
                            // Falls back to a content uri for the same file from the FileProvider.
                            uri = FileProvider.getUriForFile(getContext(), _contentAuthority, _cameraFile);

                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, "Unable to get camera file URI: " + e.getMessage(), e);
                            if (_cameraFile != null) {
                                _cameraFile.delete();
                                _cameraFile = null;
                            }

                            if (_listView != null) {
                                // UI work from this callback is posted through the list view so it
                                // runs on the main thread; the null check skips it once the view
                                // was destroyed.
                                _listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialogFragment.newInstance(R.string.feature_record_media_photo_capture_error, false).show(getChildFragmentManager(), "alert");
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        type = getContext().getContentResolver().getType(uri);
                    }

                    // Unlike the pick handlers, this assignment and the insert happen inside the
                    // scan callback, so toggleMode is posted afterwards to enable preview and
                    // send.
                    _lastPhoto = new RecordMediaItem(uri, type, new Date());

                    new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                        @Override
                        public void onTaskComplete(boolean wasSuccessful) {
                            if (getActivity() != null) {
                                getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                            }
                        }
                    }).execute(_lastPhoto);

                    if (_listView != null) {
                        _listView.post(new Runnable() {
                            @Override
                            public void run() {
                                toggleMode(true);
                            }
                        });
                    }
                }
            });

        } else {
            // A cancelled or failed capture leaves the temp file unused, so it is deleted and the
            // reference cleared.
            if (_cameraFile != null) {
                _cameraFile.delete();
                _cameraFile = null;
            }

            if (resultCode != Activity.RESULT_CANCELED) {
                AlertDialogFragment.newInstance(R.string.feature_record_media_photo_capture_error, false).show(getChildFragmentManager(), "alert");
            }
        }
    }

    private void handleVideoCapture(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The type comes from the content resolver for the returned uri, since capture has no
            // earlier type check.
            _lastVideo = RecordMediaItem.newVideoInstance(getContext(), data.getData(), getContext().getContentResolver().getType(data.getData()), new Date());
            toggleMode(false);

            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    if (getActivity() != null) {
                        getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                    }
                }
            }).execute(_lastVideo);

        } else if (resultCode != Activity.RESULT_CANCELED) {
            AlertDialogFragment.newInstance(R.string.feature_record_media_video_capture_error, false).show(getChildFragmentManager(), "alert");
        }
    }

    private void showPermissionInfo() {
        // Opens this app's details page in system settings, where the user can grant the
        // permission by hand; the flags keep that screen out of recents and history.
        final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // If no settings screen resolves, nothing is shown.
        if (settingsIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Anchored to the record button, index 0 of _buttons.
            Snackbar.make(_buttons.get(0), getString(R.string.feature_record_media_no_permission, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
                    .setAction(R.string.feature_record_audio_permission_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(settingsIntent);
                        }
                    }).show();
        }
    }

    private List<RecordMediaItem> getCheckedFiles() {
        // Capacity is the full row count, an upper bound on checked rows.
        int count = _listAdapter.getCount();
        List<RecordMediaItem> files = new ArrayList<>(count);
        SparseBooleanArray checkedPositions = _listView.getCheckedItemPositions();

        for (int i = 0; i < checkedPositions.size(); i++) {
            // The array can keep positions mapped to false after they were unchecked; example:
            // {2:true, 5:false} yields only the item at position 2.
            if (checkedPositions.valueAt(i)) {
                files.add(_listAdapter.getItem(checkedPositions.keyAt(i)));
            }
        }

        return files;
    }

    private ColorStateList generateListTextColor() {
        // Order matters: ColorStateList takes the first state set that matches, and the empty set
        // matches every state, so it must come last.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[0]
        };

        // Selected rows use the button text color, all others the feature's foreground color.
        int activatedColor = _feature.getButtonTextColor().getDefaultColor();
        int defaultColor = _feature.getForegroundColor();

        int[] colors = new int[] {
                activatedColor,
                defaultColor
        };

        return new ColorStateList(states, colors);
    }

    private StateListDrawable[] generateListBackgroundColors() {
        // Index 0 is the dark background and index 1 the light one, each switching to the default
        // button background color when selected; getView alternates them by row.
        StateListDrawable[] retval = new StateListDrawable[2];

        StateListDrawable drawable = new StateListDrawable();
        Context context = getContext();
        drawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        // WILD_CARD is added after the selected state, so it applies only when the row is not
        // selected.
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_dark)));
        retval[0] = drawable;

        drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_light)));
        retval[1] = drawable;

        return retval;
    }

    @TargetApi(16)
    private static void setBackground(View view, Drawable drawable) {
        // setBackground exists only from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    //region Butterknife
    static final ButterKnife.Setter<Button, RecordMedia> BUTTON_SETTER = new ButterKnife.Setter<Button, RecordMedia>() {
        // index is the position in _buttons, so only the record button starts enabled.
        @Override public void set(Button view, RecordMedia feature, int index) {
            view.setTextColor(feature.getButtonTextColor());
            RecordMediaFragment.setBackground(view, feature.getButtonBackgroundDrawable());
            view.setEnabled(index == 0);
        }
    };

    /**
     * Filled by inject and cleared by reset, so these are null between onDestroyView and the next
     * onCreateView.
     */
    ListView _listView;
    Button _togglePhotoButton;
    TextView _playExample;
    TextView _directions;
    View _toggleContainer;
    View _contextOverlay;
    TextView _disclaimer;
    View _divider;
    Button _toggleVideoButton;
    TextView _title;

    /**
     * Always record, preview, send in that order; code elsewhere addresses them by index.
     */
    List<Button> _buttons;

    /**
     * Binds the views and click listeners of the source view into the target fragment.
     */
    public static void inject(final RecordMediaFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view;
        // Each lookup pairs a layout id with a description naming the field or method it feeds;
        // list rows call onItemClick with their position.
        view = finder.findRequiredView(source, R.id.recordMediaList, "field '_listView' and method 'onItemClick'");
        target._listView = (ListView) view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                target.onItemClick(position);
            }
        });
        view = finder.findRequiredView(source, R.id.recordMediaTogglePhotoButton, "field '_togglePhotoButton' and method 'toggleMode'");
        target._togglePhotoButton = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.toggleMode((Button) v);
            }
        });
        view = finder.findRequiredView(source, R.id.recordMediaPlayExampleButton, "field '_playExample' and method 'playExample'");
        target._playExample = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.playExample();
            }
        });
        target._directions = (TextView) finder.findRequiredView(source, R.id.recordMediaDirections, "field '_directions'");
        target._toggleContainer = finder.findRequiredView(source, R.id.recordMediaToggleContainer, "field '_toggleContainer'");
        target._contextOverlay = finder.findRequiredView(source, R.id.recordMediaContextOverlay, "field '_contextOverlay'");
        target._disclaimer = (TextView) finder.findRequiredView(source, R.id.recordMediaDisclaimer, "field '_disclaimer'");
        target._divider = finder.findRequiredView(source, R.id.recordMediaDivider, "field '_divider'");
        view = finder.findRequiredView(source, R.id.recordMediaToggleVideoButton, "field '_toggleVideoButton' and method 'toggleMode'");
        target._toggleVideoButton = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.toggleMode((Button) v);
            }
        });
        target._title = (TextView) finder.findRequiredView(source, R.id.recordMediaTitle, "field '_title'");
        // Send, preview and record get click listeners here; their fields exist only through
        // _buttons below.
        view = finder.findRequiredView(source, R.id.recordMediaSendButton, "method 'sendItem'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.sendItem();
            }
        });
        view = finder.findRequiredView(source, R.id.recordMediaPreviewButton, "method 'previewItem'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.previewItem();
            }
        });
        view = finder.findRequiredView(source, R.id.recordMediaRecordButton, "method 'chooseItem'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.chooseItem();
            }
        });
        // Gathers the same three views bound for clicks above; changing this order changes which
        // button toggleMode and BUTTON_SETTER treat as record, preview and send.
        target._buttons = ButterKnife.Finder.listOf(
                (Button) finder.findRequiredView(source, R.id.recordMediaRecordButton, "_buttons"),
                (Button) finder.findRequiredView(source, R.id.recordMediaPreviewButton, "_buttons"),
                (Button) finder.findRequiredView(source, R.id.recordMediaSendButton, "_buttons"));
    }

    /**
     * Clears all views bound with {@link #inject(RecordMediaFragment, Object)}.
     */
    public static void reset(RecordMediaFragment target) {
        target._listView = null;
        target._togglePhotoButton = null;
        target._playExample = null;
        target._directions = null;
        target._toggleContainer = null;
        target._contextOverlay = null;
        target._disclaimer = null;
        target._divider = null;
        target._toggleVideoButton = null;
        target._title = null;
        target._buttons = null;
    }
    //endregion Butterknife

    //region Data
    public static class RecordMediaItem implements Comparable<RecordMediaItem> {
        /**
         * Zero until addItem stores the row id from insert; deleteItem matches rows by this id,
         * and items read back by getItems carry their stored id.
         */
        public long id;
        public final Uri uri;
        public final String type;
        /**
         * Length in whole seconds for videos; photos are built with 0.
         */
        public final int duration;
        public final Date date;
        public final boolean isPhoto;

        /**
         * Used by getItems to rebuild a stored row with its id and kind.
         */
        public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto) {
            this.id = id;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = isPhoto;
        }

        /**
         * Video constructor: id 0 and isPhoto false.
         */
        public RecordMediaItem(Uri uri, String type, int duration, Date date) {
            id = 0;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;

            isPhoto = false;
        }

        /**
         * Photo constructor: id 0, duration 0 and isPhoto true.
         */
        public RecordMediaItem(Uri uri, String type, Date date) {
            id = 0;
            this.uri = uri;
            this.type = type;
            duration = 0;
            this.date = date;

            isPhoto = true;
        }

        public static RecordMediaItem newVideoInstance(Context context, Uri uri, String type, Date date) {
            int duration = 0;

            MediaPlayer player = MediaPlayer.create(context, uri);
            if (player != null) {
                // getDuration is in milliseconds and integer division truncates, so 65400 ms gives
                // 65; if the player cannot be created, duration stays 0.
                duration = player.getDuration() / 1000;
                player.release();
            }

            return new RecordMediaItem(uri, type, duration, date);
        }

        /**
         * With a newer than b, date.compareTo gives a positive value and the negation makes it
         * negative, so a sorts ahead of b.
         */
        @Override
        public int compareTo(RecordMediaItem that) {
            // Newest first
            return -date.compareTo(that.date);
        }
    }
    //endregion Data

    //region DataAdapter
    static class SimpleHolder {
        //region Butterknife
        public TextView name;
        public TextView date;
        public TextView duration;

        /**
         * Reuses the holder stored in a recycled row's tag; otherwise a new holder binds the row
         * and stores itself in the tag.
         */
        public static SimpleHolder get(View view, ColorStateList colors) {
            return (view.getTag() instanceof SimpleHolder ) ? (SimpleHolder) view.getTag() : new SimpleHolder(view, colors);
        }

        /**
         * Text colors are applied only when a holder is created, as they do not change per row.
         */
        private SimpleHolder(View view, ColorStateList colors) {
            inject(this, view);

            name.setTextColor(colors);
            duration.setTextColor(colors);
            date.setTextColor(colors);

            view.setTag(this);
        }

        /**
         * Binds the item views of the source view into the target holder.
         */
        public static void inject(final SimpleHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            View view;
            view = finder.findRequiredView(source, R.id.recordAudioItemName, "field 'name'");
            target.name = (TextView) view;
            view = finder.findRequiredView(source, R.id.recordAudioItemDate, "field 'date'");
            target.date = (TextView) view;
            view = finder.findRequiredView(source, R.id.recordAudioItemDuration, "field 'duration'");
            target.duration = (TextView) view;
        }
        //endregion Butterknife
    }

    private class RecordMediaItemAdapter extends ArrayAdapter<RecordMediaItem> {
        /**
         * These initializers call the fragment's getContext and getString, so the adapter must be
         * built while the fragment is attached, as onActivityCreated does.
         */
        private final LayoutInflater _layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final ColorStateList _textColor = generateListTextColor();

        private final SimpleDateFormat _dateFormat;
        private final String _photoNameFormat = getString(R.string.feature_record_media_photo_name_format);
        private final String _videoNameFormat = getString(R.string.feature_record_media_video_name_format);
        private final String _durationFormat = getString(R.string.feature_record_audio_item_duration_format);

        public RecordMediaItemAdapter() {
            super(RecordMediaFragment.this.getContext(), 0);

            // getDateFormatOrder gives the locale's order of day, month and year as pattern
            // letters, so the pattern follows that order with single letters and dashes between.
            char[] order = DateFormat.getDateFormatOrder(getContext());

            _dateFormat = new SimpleDateFormat(order[0] + "-" + order[1] + "-" + order[2], Locale.getDefault());
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<RecordMediaItem> data) {
            // Clears first so a reload replaces rows instead of adding to them; null data leaves
            // the list empty.
            clear();

            if (data != null) {
                // addAll exists from API 11; older versions add items one by one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (RecordMediaItem item : data) {
                        add(item);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _layoutInflater.inflate(R.layout.record_audio_list_item, parent, false);
            }

            // Built anew on every call; position % 2 picks dark for even rows and light for odd
            // ones, so row 3 gets the light one.
            StateListDrawable[] list = generateListBackgroundColors();
            setBackground(convertView, list[position % list.length]);

            SimpleHolder holder = SimpleHolder.get(convertView, _textColor);

            RecordMediaItem item = getItem(position);
            if (item.isPhoto) {
                // Rows are numbered from 1 by position, so numbers shift when rows above are
                // deleted or trimmed.
                holder.name.setText(String.format(Locale.getDefault(), _photoNameFormat, position + 1));
                // For photos the duration view shows the date and the date view is blanked; videos
                // show the length in seconds and the date in their own views.
                holder.duration.setText(_dateFormat.format(item.date));
                holder.date.setText("");

            } else {
                holder.name.setText(String.format(Locale.getDefault(), _videoNameFormat, position + 1));
                holder.duration.setText(String.format(Locale.getDefault(), _durationFormat, item.duration));
                holder.date.setText(_dateFormat.format(item.date));
            }

            return convertView;
        }
    }

    /**
     * Static and holding its own helper and mode, so it keeps no reference to the fragment.
     */
    private static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaItem>> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final boolean _isPhotoMode;

        public RecordMediaItemLoader(Context context, RecordMediaSqlHelper sqlHelper, boolean isPhotoMode) {
            super(context);

            _sqlHelper = sqlHelper;
            _isPhotoMode = isPhotoMode;
        }

        @Override
        public List<RecordMediaItem> loadInBackground() {
            // Runs off the main thread; rows come back newest first from the query.
            return _isPhotoMode ? _sqlHelper.getPhotos() : _sqlHelper.getVideos();
        }
    }

    private static class AddItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;

        public AddItemTask(RecordMediaSqlHelper sqlHelper, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
        }

        @Override
        protected Boolean doInBackground(RecordMediaItem... params) {
            // Only the first argument is stored; every execute in this class passes exactly one
            // item.
            return _sqlHelper.addItem(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean wasSuccessful) {
            // Runs on the main thread after the insert and any trimming.
            if (_listener != null) {
                _listener.onTaskComplete(wasSuccessful);
            }
        }
    }

    private static class DeleteItemTask extends AsyncTask<Void, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;
        private final List<RecordMediaItem> _items;

        public DeleteItemTask(RecordMediaSqlHelper sqlHelper, List<RecordMediaItem> items, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
            _items = items;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts true; once one delete returns false, && skips the remaining deleteItem calls
            // and the result stays false.
            boolean wasSuccess = true;

            for (RecordMediaItem item : _items) {
                wasSuccess = wasSuccess && _sqlHelper.deleteItem(item);
            }

            return wasSuccess;
        }

        @Override
        protected void onPostExecute(Boolean wasSuccessful) {
            if (_listener != null) {
                _listener.onTaskComplete(wasSuccessful);
            }
        }
    }

    /**
     * Called on the main thread when a task ends, which may be after the user has left the
     * screen, so a listener checks that the fragment still has its activity.
     */
    private interface TaskCompleteListener {
        void onTaskComplete(boolean wasSuccessful);
    }
    //endregion DataAdapter

    //region SQLite
    private static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns {
        private static final String TAG = RecordMediaSqlHelper.class.getName();

        private static final String DATABASE_NAME = "RecordMediaDatabase";
        /**
         * Any raise of this number runs onUpgrade, which drops the table, so every stored item is
         * lost.
         */
        private static final int DATABASE_VERSION = 2;

        private static final String TABLE_ITEMS = "items";

        //Columns in item table
        private static final String ITEM_URI = "uri";
        private static final String ITEM_TYPE = "type";
        private static final String ITEM_DURATION = "duration";
        private static final String ITEM_DATE = "date";
        /**
         * Stored as 1 for photos and 0 for videos, matching the WHERE clause in getItems.
         */
        private static final String ITEM_IS_PHOTO = "photo";

        /**
         * Kept per kind; after each insert, rows of that kind beyond this count are deleted,
         * oldest first.
         */
        private final int _maxPhotos;
        private final int _maxVideos;

        public RecordMediaSqlHelper(Context context, int maxPhotos, int maxVideos) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            _maxPhotos = maxPhotos;
            _maxVideos = maxVideos;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // getItems reads SELECT * results by index 0 to 5, so it relies on this column order.
            String sql = "CREATE TABLE " + TABLE_ITEMS + "(" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ITEM_URI + " TEXT," +
                    ITEM_TYPE + " TEXT," +
                    ITEM_DURATION + " INTEGER," +
                    ITEM_DATE + " INTEGER," +
                    ITEM_IS_PHOTO + " INTEGER" +
                    ")";

            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);

            // Create tables again
            onCreate(db);
        }

        /**
         * Synchronized so an insert and its trim do not interleave with loader reads or deletes on
         * this helper.
         */
        public synchronized boolean addItem(RecordMediaItem item) {
            boolean wasAdded = false;

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues(5);

                values.put(ITEM_URI, item.uri.toString());
                values.put(ITEM_TYPE, item.type);
                values.put(ITEM_DURATION, item.duration);
                values.put(ITEM_DATE, item.date.getTime());
                values.put(ITEM_IS_PHOTO, item.isPhoto ? 1 : 0);

                // The new row id is written back into the item, the same object held in _lastPhoto
                // or _lastVideo.
                item.id = db.insert(TABLE_ITEMS, null, values);
                // Each call closes the database after use; the next getWritableDatabase or
                // getReadableDatabase call reopens it.
                db.close();

                wasAdded = true;

            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception adding item: " + e.getMessage(), e);
                // On failure nothing was inserted, so trimming is skipped and false is returned.
                return wasAdded;
            }

            // Reached only after a successful insert; trimming reopens the database through
            // getItems and deleteItem.
            trimItems(item.isPhoto, item.isPhoto ? _maxPhotos : _maxVideos);

            return wasAdded;
        }

        public synchronized boolean deleteItem(RecordMediaItem item) {
            boolean wasRemoved = false;

            try {
                SQLiteDatabase db = getWritableDatabase();

                // Matches the single row whose _ID equals the item id; a missing row deletes
                // nothing and still returns true.
                db.delete(TABLE_ITEMS, _ID + " = " + item.id, null);
                db.close();

                wasRemoved = true;

            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception deleting item: " + e.getMessage(), e);
            }

            return wasRemoved;
        }

        public List<RecordMediaItem> getPhotos() {
            return getItems(true);
        }

        public List<RecordMediaItem> getVideos() {
            return getItems(false);
        }

        private synchronized List<RecordMediaItem> getItems(boolean isPhotos) {
            List<RecordMediaItem> result = new ArrayList<>();

            try {
                // Date descending puts the newest first, the order both trimItems and the list
                // expect.
                String sql = "SELECT * FROM " + TABLE_ITEMS + " WHERE " + ITEM_IS_PHOTO + " = " + (isPhotos ? "1" : "0") + " ORDER BY " + ITEM_DATE + " DESC";
                SQLiteDatabase db = getReadableDatabase();

                Cursor cursor = db.rawQuery(sql, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        RecordMediaItem itemData = new RecordMediaItem(
                                cursor.getLong(0), // _ID
                                Uri.parse(cursor.getString(1)), // ITEM_URI
                                cursor.getString(2), // ITEM_TYPE
                                cursor.getInt(3), // ITEM_DURATION
                                new Date(cursor.getLong(4)), // ITEM_DATE
                                cursor.getInt(5) == 1 // ITEM_IS_PHOTO
                        );

                        result.add(itemData);

                    } while (cursor.moveToNext());
                }

                cursor.close();
                db.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception getting items: " + e.getMessage(), e);
            }

            // Always a list, empty on error, so callers never receive null.
            return result;
        }

        /**
         * Called only from addItem, which already holds the lock that getItems and deleteItem take
         * again.
         */
        private void trimItems(boolean photos, int maxItems) {
            List<RecordMediaItem> items = getItems(photos);

            // Example: with a limit of 5 and 7 photos sorted newest first, indices 5 and 6, the
            // two oldest, are deleted; with a limit of 0 every row of that kind is deleted right
            // after its insert.
            if (items.size() > maxItems) {
                for (int i = maxItems; i < items.size(); i++) {
                    deleteItem(items.get(i));
                }
            }
        }
    }
    //endregion SQLite
}
