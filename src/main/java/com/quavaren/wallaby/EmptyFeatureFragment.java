/*
 * Shows a placeholder screen for the Feature stored in the fragment arguments, using the feature's
 * colors, and passes taps on its name to the feature. newInstance stores the feature under the key
 * that onCreateView and onButtonClick read back. onAttach requires the host to implement
 * FeatureSupportInterface and EventTrackerInterface. The click handler uses these to log the tap
 * before calling the feature's onSelected.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

public class EmptyFeatureFragment extends Fragment {

    @InjectView(R.id.emptyFeatureName) TextView _name;

    private FeatureSupportInterface _featureSupport;
    private EventTrackerInterface _eventTracker;

    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            // Rethrown with a message that names both interfaces the host must implement.
            throw new ClassCastException(context.toString()
                    + " must implement " + FeatureSupportInterface.class.getSimpleName()
                    + " and " + EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_empty_feature, container, false);

        // Prevent touch passthrough
        //noinspection AndroidLintClickableViewAccessibility
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Returning true consumes every touch so views below this fragment never receive
                // it. performClick on ACTION_UP keeps click handling and accessibility working.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        ButterKnife.inject(this, view);

        Feature feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        if (feature == null) {
            // Throws when the arguments hold no feature, so the lookups below never see null.
            throw new RuntimeException("Missing data");
        }

        FeatureColors colors = feature.getColors();

        // White and black are passed as the fallback colors for background and text.
        view.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));

        _name.setText(feature.getName());
        _name.setTextColor(FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected _name reference, since the view it belongs to is destroyed.
        ButterKnife.reset(this);
    }

    @OnClick(R.id.emptyFeatureName)
    public void onButtonClick() {
        // Reads the feature from the arguments on every click instead of keeping it in a field.
        Feature feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        if (feature != null) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
            feature.onSelected(getActivity(), _featureSupport);
        }
    }
}
