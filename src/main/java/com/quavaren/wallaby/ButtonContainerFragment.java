/*
 * Shows the child features of one ButtonContainer as a list, a tile grid, or both, with two
 * buttons that switch between the views. newInstance stores the container and its contents in the
 * fragment arguments. onAttach reads them back, takes the image loader, feature support and event
 * tracker from the host, and converts sizes to pixels. onCreateView then binds the views with
 * inject, styles them from the container's FeatureColors, and gives both adapters the same
 * _contents list. The adapters keep a styled holder in each row's tag. An item click logs an event
 * and either lets the feature handle itself or asks the host to show its content fragment.
 * onAttach must run before onCreateView, because nearly every step reads _feature.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureColors.ImagePosition;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The host Context must implement VolleyProvider, FeatureSupportInterface and
 * EventTrackerInterface, or onAttach throws.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * These view references are set by inject in onCreateView and set back to null by reset in
     * onDestroyView, so they are only usable while the view exists.
     */
    View _titleContainer;
    ColorableImageButton _listButton;
    TextView _title;
    ListView _listView;
    GridView _gridView;
    ColorableImageButton _tileButton;

    private ButtonContainer _feature;
    private List<Feature> _contents;
    /**
     * Used only to post the short delayed visibility changes in the flip animator listeners.
     */
    private final Handler _handler = new Handler();
    private ImageLoader _imageLoader;
    private FeatureSupportInterface _featureSupport;
    /**
     * Pixel sizes, all but _imageSize set in onAttach; _imageSize is set in onCreateView from the
     * container width and is read by GridHolder when it styles a cell.
     */
    private int _imageMargin;
    private int _textMargin;
    private int _rowHeight;
    private int _imageSize;
    private int _gradientPadding;
    private EventTrackerInterface _eventTracker;

    /**
     * These stay null below Honeycomb, where initializeAnimators creates nothing, and toggleViews
     * then swaps visibility directly.
     */
    private Animator _flipRightIn;
    private Animator _flipRightOut;
    private Animator _flipLeftIn;
    private Animator _flipLeftOut;

    /**
     * Keeping the data in the arguments lets the fragment be rebuilt with the same data; the two
     * keys must match the ones read in onAttach.
     */
    public static ButtonContainerFragment newInstance(ButtonContainer feature, ArrayList<Feature> contents) {
        ButtonContainerFragment fragment = new ButtonContainerFragment();
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        arguments.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the data
     * comes from the arguments instead.
     */
    public ButtonContainerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If any of the three casts fails, the error is rethrown with a message that names all
        // three required interfaces.
        try {
            _imageLoader = ((VolleyProvider) context).getImageLoader();
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + FeatureSupportInterface.class.getSimpleName() + ", " + VolleyProvider.class.getSimpleName()
            + ", and " + EventTrackerInterface.class.getSimpleName());
        }

        // Requires arguments set by newInstance; with no arguments, getArguments returns null and
        // the next line throws.
        Bundle arguments = getArguments();
        _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
        _contents = arguments.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        _textMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_item_margin);
        _imageMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_grid_margin);
        // Converts the row height from dp to pixels, rounding to nearest: density 1.5 and height
        // 45 give 67.5 + 0.5 = 68. A height of 0 stays 0, which the holders read as no fixed row
        // height.
        _rowHeight = (int)(getResources().getDisplayMetrics().density * _feature.getRowHeight() + 0.5);
        _gradientPadding = getResources().getDimensionPixelSize(R.dimen.feature_button_container_gradient_padding);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_button_container, container, false);
        // Returning true for every event keeps touches from reaching views behind this fragment;
        // only the release is reported as a click, for accessibility.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Consume every touch, reporting the release as a click
                    v.performClick();
                }
                return true;
            }
        });
        // Must come before any use of the view fields below, since they are null until it runs.
        inject(this, rootView);
        FeatureColors colors = _feature.getColors();
        rootView.setBackgroundColor(colors.getBackground());

        // The switch buttons make sense only when both views exist; otherwise both are hidden.
        if (_feature.hasListView() && _feature.hasTileView()) {
            _listButton.setColors(colors);
            _tileButton.setColors(colors);
        } else {
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        }

        // The title bar is hidden only when there is no title and the switch buttons are gone too;
        // if the buttons show without a title, the bar stays for them.
        if (_feature.showTitle()) {
            _title.setText(_feature.getName());
            _title.setTextColor(colors.getForeground());
        } else if (_listButton.getVisibility() == View.GONE) {
            _titleContainer.setVisibility(View.GONE);
        }

        if (_feature.hasListView()) {
            FeatureListAdapter listAdapter = new FeatureListAdapter();
            listAdapter.setData(_contents);
            _listView.setOnItemClickListener(this);
            _listView.setAdapter(listAdapter);

            ButtonContainer.ListViewSettings listViewSettings = _feature.getListViewSettings();
            // Maps the list image setting to a divider shape: no image gives NONE, LEFT gives
            // LEFT, and RIGHT or any other non-center position gives RIGHT.
            if (listViewSettings.hasImage && listViewSettings.imagePosition == ButtonContainer.Position.CENTER) {
                //No standard divider for centered images
                _listView.setDividerHeight(0);
            } else {
                ImagePosition dividerImagePosition = !listViewSettings.hasImage ? ImagePosition.NONE :
                        listViewSettings.imagePosition == ButtonContainer.Position.LEFT ? ImagePosition.LEFT : ImagePosition.RIGHT;
                Resources resources = getResources();
                Drawable divider = FeatureColors.createDividerDrawable(resources, colors.getForeground(), dividerImagePosition);
                _listView.setDivider(divider);
                _listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
            }
        }
        if (_feature.hasTileView()) {
            FeatureGridAdapter gridAdapter = new FeatureGridAdapter();
            gridAdapter.setData(_contents);
            _gridView.setOnItemClickListener(this);
            _gridView.setAdapter(gridAdapter);
        }

        // Shows the starting view with no animation; the animators do not exist yet at this point
        // anyway.
        toggleViews(_feature.isListViewDefault(), false);

        // Each tile image takes a third of the container width, for example 1080 / 3 = 360 px;
        // with text under the tiles and a 16 px margin it becomes 360 - 32 = 328 px.
        _imageSize = container.getWidth() / 3;

        // Adjust size for text
        if (_feature.hasTileView() && _feature.getTileViewSettings().hasText) {
            _imageSize -= _imageMargin * 2; // Subtract margins
        }

        // Done after inject, because the animators target _gridView and _listView.
        initializeAnimators();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the fragment does not keep a destroyed view hierarchy alive
        // while it is detached or on the back stack.
        reset(this);
    }

    /**
     * Both adapters hold the items of _contents in the same order, so the position from either the
     * list or the grid indexes _contents directly.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Feature feature = _contents.get(position);
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
        // EXTERNAL features act on their own through onSelected; every other display type is
        // handed to the host along with the fragment the feature builds.
        if (feature.getDetailDisplayType() == Feature.DetailDisplayType.EXTERNAL) {
            feature.onSelected(getActivity(), _featureSupport);
        } else {
            _featureSupport.showFeatureContentFragment(_feature, feature.getDetailDisplayType(),
                    feature.fragmentForContainer(getActivity(), _featureSupport, false));
        }
    }

    /**
     * A click on the button already selected does nothing, so the flip is not replayed onto the
     * view that is already showing.
     */
    public void onListButtonClick (View button) {
        if (!button.isSelected()) {
            toggleViews(true, true);
        }
    }

    public void onTileButtonClick (View button) {
        if (!button.isSelected()) {
            toggleViews(false, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void toggleViews(boolean showListView, boolean animate) {
        if (showListView) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);
            // Checking one animator is enough, because initializeAnimators creates all four
            // together or none.
            if (animate && _flipRightOut != null) {
                _flipLeftOut.cancel();
                _flipLeftIn.cancel();
                _flipRightOut.start();
                _flipRightIn.start();
            } else {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            }
        } else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);
            if (animate && _flipRightOut != null) {
                _flipRightOut.cancel();
                _flipRightIn.cancel();
                _flipLeftOut.start();
                _flipLeftIn.start();
            } else {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeAnimators() {
        // Property animators and AnimatorInflater exist only from Honeycomb on; below it the
        // fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
            _flipLeftIn.setTarget(_gridView);
            // Flip to tiles: this incoming half targets the grid; the outgoing half, _flipLeftOut,
            // targets the list.
            _flipLeftIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Show the view shortly after the animation has begun
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _gridView.setVisibility(View.VISIBLE);
                        }
                    }, 10);
                }
                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
            _flipLeftOut.setTarget(_listView);
            // The outgoing list is hidden only when its flip ends; a cancelled flip leaves its
            // visibility as it is.
            _flipLeftOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    _listView.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
            _flipRightIn.setTarget(_listView);
            // Flip back to the list: this incoming half targets the list, and _flipRightOut hides
            // the grid when it ends.
            _flipRightIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _listView.setVisibility(View.VISIBLE);
                        }
                    }, 10);
                }
                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
            _flipRightOut.setTarget(_gridView);
            _flipRightOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    _gridView.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
    }

    /**
     * Each lookup throws if the view id is missing from the layout, and the description string
     * names the field for that error. The two switch buttons also get click listeners that call
     * the handlers above.
     */
    public static void inject(final ButtonContainerFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view = finder.findRequiredView(source, R.id.buttonContainerTitleContainer, "field '_titleContainer'");
        target._titleContainer = view;
        view = finder.findRequiredView(source, R.id.buttonContainerListButton,
                "field '_listButton' and method 'onListButtonClick'");
        target._listButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                target.onListButtonClick(clicked);
            }
        });
        target._title = (TextView) finder.findRequiredView(source, R.id.buttonContainerTitle, "field '_title'");
        target._listView = (ListView) finder.findRequiredView(source, R.id.buttonContainerListView, "field '_listView'");
        target._gridView = (GridView) finder.findRequiredView(source, R.id.buttonContainerGridView, "field '_gridView'");
        view = finder.findRequiredView(source, R.id.buttonContainerTileButton,
                "field '_tileButton' and method 'onTileButtonClick'");
        target._tileButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                target.onTileButtonClick(clicked);
            }
        });
    }

    /**
     * Sets only the view fields to null; the data, colors and animators are kept.
     */
    public static void reset(ButtonContainerFragment target) {
        target._titleContainer = null;
        target._listButton = null;
        target._title = null;
        target._listView = null;
        target._gridView = null;
        target._tileButton = null;
    }

    /**
     * Chooses one row layout per adapter from the list settings, so every row in the list shares
     * the same layout.
     */
    private class FeatureListAdapter extends ArrayAdapter<Feature> {

        private final LayoutInflater _inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final int _layoutResourceId;
        private final boolean _loadImages;

        public FeatureListAdapter() {
            super(getActivity(), 0);
            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            if (settings.hasImage) {
                _loadImages = true;
                // A centered image gets its own layout, RIGHT gets the right layout, and any other
                // position gets the left one. With no image, the left layout is used and the image
                // view is hidden later by ListHolder.
                if (settings.imagePosition == ButtonContainer.Position.CENTER) {
                    _layoutResourceId = R.layout.button_center_list_item;
                } else {
                    _layoutResourceId = settings.imagePosition == ButtonContainer.Position.RIGHT ?
                            R.layout.button_right_list_item : R.layout.button_left_list_item;
                }
            } else {
                _loadImages = false;
                _layoutResourceId = R.layout.button_left_list_item;
            }
        }

        /**
         * Replaces all items: clear runs first, so a null list leaves the adapter empty. addAll is
         * only available from Honeycomb on; the loop below gives the same result on older
         * versions.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<Feature> features) {
            clear();
            if (features != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(features);
                } else {
                    for (Feature feature : features) {
                        add(feature);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = _inflater.inflate(_layoutResourceId, parent, false);
            }
            // A recycled row already carries its holder in its tag, so the styling is done once
            // for each inflated view and only the content changes per position.
            ListHolder holder = ListHolder.get(view, _feature, _loadImages, _textMargin, _rowHeight, _gradientPadding);

            Feature feature = getItem(position);

            // Clearing the drawable when images are off keeps a recycled row from showing an older
            // image.
            if (_loadImages) {
                holder.image.setImageUrl(feature.getImage(), _imageLoader);
            } else {
                holder.image.setImageDrawable(null);
            }
            holder.text.setText(feature.getName());

            return view;
        }
    }

    private class FeatureGridAdapter extends ArrayAdapter<Feature> {

        private final LayoutInflater _inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * Read when the adapter is built in onCreateView, after onAttach has set _feature.
         */
        private final ButtonContainer.TileViewSettings _settings = _feature.getTileViewSettings();

        public FeatureGridAdapter() {
            super(getActivity(), 0);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<Feature> features) {
            clear();
            if (features != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(features);
                } else {
                    for (Feature feature : features) {
                        add(feature);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = _inflater.inflate(R.layout.button_grid_item, parent, false);
            }

            // _imageSize is read only when a cell view is first inflated; recycled cells keep the
            // size they got then.
            GridHolder holder = GridHolder.get(view, _feature, _imageSize);
            Feature feature = getItem(position);

            // With images and text, the name goes under the image. With images and no text, the
            // name shows in the grid text only when the feature has no image URL; otherwise that
            // text is cleared so a recycled cell loses its old name. Without images, the name
            // always goes in the grid text.
            if (_settings.hasImage) {
                if (_settings.hasText) {
                    holder.text.setText(feature.getName());
                } else if (TextUtils.isEmpty(feature.getImage())) {
                    //Fallback to show text if no image is provided
                    holder.gridText.setText(feature.getName());
                } else {
                    holder.gridText.setText(null);
                }
                // An empty image URL clears the image, so a recycled cell does not keep an earlier
                // feature's picture.
                if (TextUtils.isEmpty(feature.getImage())) {
                    holder.image.setImageDrawable(null);
                } else {
                    holder.image.setImageUrl(feature.getImage(), _imageLoader);
                }
            } else {
                holder.gridText.setText(feature.getName());
            }

            return view;
        }
    }

    /**
     * Holds one row's image and text views, styled once from the container settings and stored in
     * the row's tag.
     */
    static class ListHolder {

        NetworkImageView image;
        TextView text;

        public static ListHolder get(View v, ButtonContainer _feature, boolean loadImages, int textMargin,
                                     int rowHeight, int gradientPadding) {
            // getTag is null for a fresh view, so the instanceof test fails and a new holder is
            // built and styled.
            return v.getTag() instanceof ListHolder ? (ListHolder) v.getTag() :
                    new ListHolder(v, _feature, loadImages, textMargin, rowHeight, gradientPadding);
        }

        @SuppressWarnings("deprecation")
        private ListHolder(View v, final ButtonContainer _feature, boolean loadImages, int textMargin,
                           int rowHeight, int gradientPadding) {
            inject(this, v);

            FeatureColors colors = _feature.getColors();
            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();

            if (settings.hasText) {
                // Normal color is passed for the first two states, then pressed and selected,
                // building one color list for the row text.
                ColorStateList colorStateList = FeatureColors.createColorStateList(
                        colors.getButtonNormal(), colors.getButtonNormal(),
                        colors.getButtonPressed(), colors.getButtonSelected());
                text.setTextColor(colorStateList);
                // LEFT keeps the layout's own gravity; CENTER centers horizontally; RIGHT or any
                // other value aligns right, always vertically centered.
                if (settings.textPosition != ButtonContainer.Position.LEFT) {
                    text.setGravity(Gravity.CENTER_VERTICAL |
                            (settings.textPosition == ButtonContainer.Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT));
                }
                if (rowHeight != 0) {
                    text.setMinimumHeight(rowHeight);
                }
            } else {
                text.setVisibility(View.GONE);
            }

            if (loadImages) {
                image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

                // Tinting happens only when the text view has a background. With an overlay
                // gradient, that background is first replaced by the gradient and its top padding
                // set to _gradientPadding; either way it is multiplied by the container background
                // color.
                Drawable background = text.getBackground();
                if (background != null) {
                    if (_feature.isOverlayGradient()) {
                        text.setBackgroundResource(R.drawable.background_overlay_gradient);
                        background = text.getBackground();

                        // Use the gradient padding as the text's top padding
                        text.setPadding(text.getPaddingLeft(), gradientPadding, text.getPaddingRight(), text.getPaddingBottom());
                    }

                    background.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
                }

                // A fixed row height also fixes the image height; the width is matched as well,
                // giving a square image, only when the image sits in a LinearLayout.
                if (rowHeight != 0) {
                    ViewGroup.LayoutParams imageParams = image.getLayoutParams();
                    imageParams.height = rowHeight;
                    if (imageParams instanceof LinearLayout.LayoutParams) {
                        // Match the width too
                        imageParams.width = rowHeight;
                    }
                    image.setLayoutParams(imageParams);
                }
            } else {
                image.setVisibility(View.GONE);

                // Add margin to text
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                params.leftMargin = textMargin;
                text.setLayoutParams(params);
            }

            if (rowHeight != 0) {
                v.setMinimumHeight(rowHeight);
            }

            // Stored last, so get finds a holder only after its styling has finished.
            v.setTag(this);
        }

        public static void inject(ListHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.image = (NetworkImageView) finder.findRequiredView(source, R.id.buttonItemImage, "field 'image'");
            target.text = (TextView) finder.findRequiredView(source, R.id.buttonItemText, "field 'text'");
        }
    }


    /**
     * Holds one grid cell's caption text, central grid text and image, styled once per inflated
     * cell and kept in its tag.
     */
    static class GridHolder {

        TextView text;
        TextView gridText;
        NetworkImageView image;

        public static GridHolder get(View v, ButtonContainer feature, int imageSize) {
            return v.getTag() instanceof GridHolder ? (GridHolder) v.getTag() : new GridHolder(v, feature, imageSize);
        }

        private GridHolder(View v, ButtonContainer feature, int imageSize) {
            inject(this, v);

            FeatureColors colors = feature.getColors();
            ButtonContainer.TileViewSettings settings = feature.getTileViewSettings();
            int foreground = colors.getForeground();
            gridText.setTextColor(foreground);

            // The cast requires the image's parent in the grid item layout to be a RelativeLayout;
            // the image height is set here and applied once at the end.
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
            imageParams.height = imageSize;

            // With images and text, the caption shows under the image. With images but no caption,
            // the grid text is centered and the image margins are cleared so the image fills the
            // cell.
            if (settings.hasImage) {
                if (settings.hasText) {
                    text.setTextColor(foreground);
                    if (settings.textPosition != ButtonContainer.Position.LEFT) {
                        text.setGravity(Gravity.CENTER_VERTICAL |
                                (settings.textPosition == ButtonContainer.Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT));
                    }
                } else {
                    text.setVisibility(View.GONE);
                    gridText.setGravity(Gravity.CENTER);
                    imageParams.setMargins(0, 0, 0, 0);
                }

                // CENTER_CROP fills the square and may cut the edges; FIT_CENTER shows the whole
                // image.
                image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            } else {
                // Without images, every cell shows a plain square tinted with the foreground color
                // behind its grid text, which is aligned by the text position.
                image.setDefaultImageResId(R.drawable.square);
                image.setColorFilter(colors.getForeground(), PorterDuff.Mode.MULTIPLY);
                // Mirror top and bottom margins
                imageParams.bottomMargin = imageParams.topMargin;
                text.setVisibility(View.GONE);
                if (settings.textPosition != ButtonContainer.Position.LEFT) {
                    gridText.setGravity(Gravity.CENTER_VERTICAL |
                            (settings.textPosition == ButtonContainer.Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT));
                }
            }

            // All three branches change imageParams, so the params are set back on the image once
            // at this point.
            image.setLayoutParams(imageParams);
            v.setTag(this);
        }

        public static void inject(GridHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.text = (TextView) finder.findRequiredView(source, R.id.buttonItemText, "field 'text'");
            target.gridText = (TextView) finder.findRequiredView(source, R.id.buttonGridItemText, "field 'gridText'");
            target.image = (NetworkImageView) finder.findRequiredView(source, R.id.buttonItemImage, "field 'image'");
        }
    }
}
