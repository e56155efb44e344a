/*
 * Shows one image from a URI: web URIs go straight to the Volley-backed NetworkImageView, while
 * content and file URIs are decoded off the main thread by a loader sized to the local ImageView.
 * A global layout listener records the view's measured size in _width and _height and restarts
 * loader 0 each time that size changes. DrawableLoader reads the image's rotation from EXIF or
 * MediaStore and decodes a downsampled bitmap bounded by that size, capped at 1024 per side. It
 * then rotates the bitmap upright. A null result after measurement either closes the container
 * activity or hides the progress view, then shows an error toast.
 */
package com.quavaren.wallaby;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.volley.VolleyProvider;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Drawable> {
    /**
     * Argument key for the image Uri; createFullscreenIntent writes it and onCreateView reads it.
     */
    private static final String ARG_IMAGE_URI = "com.quavaren.wallaby.imageUri";

    /**
     * Last measured size of the local image view. Both stay 0 until the first layout, and the
     * loader returns null while either is 0.
     */
    private int _width = 0;
    private int _height = 0;

    private Uri _uri;
    private ImageView _imageView;
    private View _progress;

    /**
     * Packs the Uri into a one-entry bundle and hands it to the fullscreen container, which hosts
     * this fragment by class name.
     */
    public static Intent createFullscreenIntent(Context context, Uri uri) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_IMAGE_URI, uri);

        return FullscreenFragmentContainerActivity.createIntent(context, ImageViewerFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.imageViewerImage);
        Uri uri = getArguments().getParcelable(ARG_IMAGE_URI);

        if (uri == null) {
            throw new RuntimeException("Missing data");
        } else if (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme())) {
            // This is a web url - use Volley
            imageView.setImageUrl(uri.toString(), ((VolleyProvider) getActivity()).getImageLoader());
        } else {
            // This is a local file - we'll use a loader to display it based on view size
            _uri = uri;
            // These fields are set only for local URIs, so their null checks in onActivityCreated
            // skip the loader for web images.
            _imageView = (ImageView) view.findViewById(R.id.imageViewerLocalImage);
            _progress = view.findViewById(R.id.imageViewerProgress);
            _imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes fire often; comparing against the last size restarts the
                    // loader only when the view really changes size.
                    if (_imageView.getWidth() != _width || _imageView.getHeight() != _height) {
                        _width = _imageView.getWidth();
                        _height = _imageView.getHeight();
                        // restartLoader drops the running loader so onCreateLoader builds a new
                        // one with the fresh dimensions.
                        getLoaderManager().restartLoader(0, null, ImageViewerFragment.this);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (_uri != null && _imageView != null) {
            // If this runs before layout, the loader gets 0x0, returns null, and onLoadFinished
            // ignores that null because the size is still 0.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Drawable> onCreateLoader(int id, Bundle args) {
        // The loader copies the current size; later size changes need a restartLoader to take
        // effect.
        return new DrawableLoader(getActivity(), _uri, _width, _height);
    }

    @Override
    public void onLoadFinished(Loader<Drawable> loader, Drawable data) {
        if (data != null) {
            _imageView.setImageDrawable(data);
        } else if (_width !=0 && _height != 0) {
            // Only show an error once the view has been measured
            if (getArguments().getBoolean("com.quavaren.wallaby.fragmentInContainer", false)) {
                // Running in its own container activity, so close it
                getActivity().finish();
            } else {
                // Embedded mode keeps the activity open and only hides the spinner.
                _progress.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(getActivity(), R.string.image_viewer_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Drawable> loader) {
        // Nothing to do here
    }

    /**
     * Decodes a local image into a Drawable no larger than the view needs, already rotated to its
     * display orientation.
     */
    private static class DrawableLoader extends CompleteAsyncTaskLoader<Drawable> {
        private static final String TAG = DrawableLoader.class.getSimpleName();
        /**
         * Single-column projection; getRotation reads it as column 0.
         */
        private static final String[] ORIENTATION_PROJECTION = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };

        private final Uri _uri;
        private final int _maxWidth;
        private final int _maxHeight;

        public DrawableLoader(Context context, Uri uri, int width, int height) {
            super(context);
            _uri = uri;
            _maxWidth = width;
            _maxHeight = height;
        }

        @Override
        public Drawable loadInBackground() {
            if (_maxWidth != 0 && _maxHeight != 0) {
                try {
                    int rotation = getRotation();

                    Bitmap bitmap;
                    // Bounds are applied before rotation, so a 90 or 270 degree image is stored
                    // sideways. Example: a 1080x1920 view and rotation 90 decode against 1920 wide
                    // by 1080 high.
                    if (rotation == 90 || rotation == 270) {
                        // Swap width and height for orientation change
                        bitmap = decodeSampledBitmapFromFile(getContext().getContentResolver(), _uri, _maxHeight, _maxWidth);
                    } else {
                        // No change in orientation
                        bitmap = decodeSampledBitmapFromFile(getContext().getContentResolver(), _uri, _maxWidth, _maxHeight);
                    }

                    if (bitmap != null) {
                        if (rotation == 0) {
                            // No need to rotate
                            return new BitmapDrawable(getContext().getResources(), bitmap);
                        } else {
                            // Rotate image
                            Matrix matrix = new Matrix();
                            // createBitmap with filter true smooths the rotated pixels; the result
                            // has width and height swapped for 90 and 270.
                            matrix.postRotate(rotation);

                            return new BitmapDrawable(getContext().getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException loading image: " + e.getMessage(), e);
                }
            }

            return null;
        }

        private int getRotation() {
            // File URIs have a filesystem path for ExifInterface; any other scheme is asked for
            // the MediaStore orientation column instead.
            if ("file".equals(_uri.getScheme())) {
                try {
                    ExifInterface exif = new ExifInterface(_uri.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Values other than the three rotations, such as normal, undefined or the flip
                    // orientations, fall through to 0.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException reading EXIF data for image: " + e.getMessage(), e);
                }
            } else {
                // A null cursor, or one with no rows, yields 0 degrees.
                Cursor cursor = getContext().getContentResolver().query(_uri, ORIENTATION_PROJECTION, null, null, null);
                if (cursor != null) {
                    int rotation = 0;
                    if (cursor.moveToFirst()) {
                        rotation = cursor.getInt(0);
                    }
                    cursor.close();
                    return rotation;
                }
            }

            return 0;
        }

        private static Bitmap decodeSampledBitmapFromFile(ContentResolver contentResolver, Uri uri, int reqWidth, int reqHeight) throws IOException {
            InputStream stream = null;
            try {
                // First decode with inJustDecodeBounds = true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are
                // filled in.
                options.inJustDecodeBounds = true;

                stream = contentResolver.openInputStream(uri);
                BitmapFactory.decodeStream(stream, null, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;

                if (stream != null) {
                    // The first decode consumed the stream, so it is closed and the Uri reopened
                    // for the real decode.
                    stream.close();
                }

                stream = contentResolver.openInputStream(uri);

                // decodeStream returns null for undecodable data; the finally block closes this
                // second stream either way.
                return BitmapFactory.decodeStream(stream, null, options);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }

        private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // Each limit is the requested size capped at 1024. Example: a 4000x3000 image with
            // request 1080x1920 gives limits 1024 by 1024.
            final int maxHeight = Math.min(reqHeight, 1024);
            final int maxWidth = Math.min(reqWidth, 1024);

            // Images already within both limits keep sample size 1.
            if (height > maxHeight || width > maxWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width
                while (((halfHeight / inSampleSize) > maxHeight) && ((halfWidth / inSampleSize) > maxWidth)) {
                    // With the example, half sizes 2000 and 1500 both exceed 1024, so this becomes
                    // 2. At 2, 1500/2=750 fails, so the loop stops and the decode is 2000x1500.
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
    }
}
