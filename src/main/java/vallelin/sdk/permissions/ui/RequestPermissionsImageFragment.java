/*
 * A paged permission prompt shown as a styled dialog fragment, with one image page per revoked
 * permission and an accept and a decline button. The static instance methods pack the permissions
 * and any set Params values into the arguments bundle. onCreate builds the pager adapter and fills
 * it from the inherited getRevokedPermissions only when there is no saved state. onCreateView
 * inflates the layout, keeps the "n of N" counter in step with the pager, and sends both button
 * clicks to the inherited userAccepts or userDeclines. It then applies the argument texts and
 * colors in setupArguments and posts a resize in readjust.
 */
package vallelin.sdk.permissions.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import vallelin.sdk.R;
import vallelin.sdk.rest.models.Creative;
import vallelin.sdk.rest.models.Strategy;

public class RequestPermissionsImageFragment extends BaseDialog {
    /**
     * Bundle keys written by instance and read by setupArguments; each key is present only when
     * the matching Params value was set.
     */
    private static final String PARAM_PRIMARY_COLOR_INT = "acceptColor";
    private static final String PARAM_SECONDARY_COLOR_INT = "secondaryColor";
    private static final String PARAM_ACCEPT_TEXT = "accept";
    private static final String PARAM_DECLINE_TEXT = "decline";
    private static final String PARAM_BACKGROUND_COLOR_INT = "background";

    /**
     * Built in onCreate and handed to the pager in onCreateView, so onCreate must run first.
     */
    private RequestPagerAdapter mRequestAdapter;

    /**
     * Applies one color to every view state, as the support tint API on older platforms expects.
     */
    private static ColorStateList buttonList(int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * A null button is ignored. With no background the color is set flat, on API 21+ the existing
     * drawable is tinted, and on older platforms an AppCompatButton gets a support tint while a
     * plain Button gets a flat color.
     */
    private static void changeBackgroundColor(Button button, int color) {
        if (button != null) {
            //  Without a background drawable, set the background color directly; otherwise tint it
            Drawable background = button.getBackground();
            if (null == background) {
                button.setBackgroundColor(color);
            }
            else {
                if (Build.VERSION.SDK_INT >= 21) {
                    background.setTint(color);
                }
                else {
                    if (button instanceof AppCompatButton) {
                        ((AppCompatButton) button).setSupportBackgroundTintList(buttonList(color));
                    }
                    else {
                        button.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    /**
     * Without Params no text or color keys are written, so the layout defaults stay.
     */
    public static RequestPermissionsImageFragment instance(Collection<Permission> permissions) {
        return instance(permissions, null);
    }

    /**
     * Permissions are copied into an ArrayList under "permission", or stored as null. Params keys
     * are written only when params is non-null, and only for texts and colors that were set, so
     * setupArguments keeps the layout defaults for the rest.
     */
    public static RequestPermissionsImageFragment instance(Collection<Permission> permissions, Params params) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("permission", permissions == null ? null : new ArrayList<Permission>(permissions));
        if (params != null) {
            if (params.acceptText != null) {
                bundle.putString(PARAM_ACCEPT_TEXT, params.acceptText);
            }
            if (params.declineText != null) {
                bundle.putString(PARAM_DECLINE_TEXT, params.declineText);
            }
            // 0 doubles as "unset", so a fully transparent color (0x00000000) cannot be passed
            // through and the layout background stays.
            if (params.backgroundColor != 0) {
                bundle.putInt(PARAM_BACKGROUND_COLOR_INT, params.backgroundColor);
            }
            if (params.primaryColor != 0) {
                bundle.putInt(PARAM_PRIMARY_COLOR_INT, params.primaryColor);
            }
            if (params.secondaryColor != 0) {
                bundle.putInt(PARAM_SECONDARY_COLOR_INT, params.secondaryColor);
            }
        }

        final RequestPermissionsImageFragment fragment = new RequestPermissionsImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null permission becomes a null collection rather than an empty one.
     */
    public static RequestPermissionsImageFragment instance(Permission permission) {
        return instance(permission == null ? null : Collections.singleton(permission), null);
    }

    public static RequestPermissionsImageFragment instance(Permission permission, Params params) {
        return instance(permission == null ? null : Collections.singleton(permission), params);
    }

    /**
     * Reads the sizes inside view.post because nothing has been measured yet while onCreateView
     * runs, and getWidth and getHeight would return 0 there.
     */
    private void readjust(@NonNull final View view) {
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        final View buttonpanel = view.findViewById(R.id.buttonPanel);
        final View button1 = view.findViewById(android.R.id.button1);
        final View button2 = view.findViewById(android.R.id.button2);

        view.post(new Runnable() {
            public void run() {
                int panelWidth = buttonpanel.getWidth();
                int panelHeight = buttonpanel.getHeight();
                int pagerWidth = pager.getWidth();
                int pagerHeight = pager.getHeight();
                boolean isPortrait;

                final int height;

                // A wider pager counts as landscape and keeps its height. Otherwise the height
                // becomes the width, which makes the pager square.
                if (pagerWidth > pagerHeight) {
                    isPortrait = false;
                    height = pagerHeight;
                }
                else {
                    isPortrait = true;
                    height = pagerWidth;
                }

                int adjustedPanelHeight = panelHeight;
                // The pager is never narrower than the button panel. For example, a landscape
                // pager of 1500x800 with a 1500-wide panel gives height 800 and width max(800,
                // 1500) = 1500.
                int adjustedPagerWidth = height < panelWidth ? panelWidth : height;
                int adjustedButtonWidth;
                if (isPortrait) {

                    //  Match the same ratio as the image
                    adjustedPanelHeight = (int) (((float) pagerWidth) * 0.437f);
                    adjustedButtonWidth = (int) (panelWidth * 0.68f);
                }
                else {
                    //  Keep the same width
                    adjustedButtonWidth = button1.getWidth();
                }

                // Each LayoutParams object is changed in place and then set again, so the view
                // requests a new layout with the new size.
                ViewGroup.LayoutParams params = pager.getLayoutParams();
                params.width = adjustedPagerWidth;
                params.height = height;
                pager.setLayoutParams(params);

                params = buttonpanel.getLayoutParams();
                params.width = panelWidth;
                params.height = adjustedPanelHeight;
                buttonpanel.setLayoutParams(params);

                params = button1.getLayoutParams();
                params.width = adjustedButtonWidth;
                // The buttons are pinned to their current measured height so that only their width
                // changes.
                params.height = button1.getHeight();
                button1.setLayoutParams(params);

                params = button2.getLayoutParams();
                params.width = adjustedButtonWidth;
                params.height = button2.getHeight();
                button2.setLayoutParams(params);

                // The root fills its parent's width and is exactly panel plus pager tall, for
                // example 471 + 1080 = 1551 in the portrait case above.
                params = view.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = adjustedPanelHeight + height;
                view.setLayoutParams(params);
            }
        });
    }

    /**
     * Only keys that are present override the layout. The order matters because the background
     * step colors the counter and the secondary step, when present, overwrites that color.
     */
    private void setupArguments(@NonNull View view) {
        if (getArguments() != null) {
            //  Retrieve the accept and decline texts from the arguments and use those instead.
            Bundle arguments = getArguments();
            Button accept = (Button) view.findViewById(android.R.id.button1);
            Button decline = (Button) view.findViewById(android.R.id.button2);
            TextView countView = (TextView) view.findViewById(R.id.txtCount);
            if (arguments.containsKey(PARAM_ACCEPT_TEXT)) {
                accept.setText(arguments.getString(PARAM_ACCEPT_TEXT));
            }
            if (arguments.containsKey(PARAM_DECLINE_TEXT)) {
                decline.setText(arguments.getString(PARAM_DECLINE_TEXT));
            }

            //  Set backgroundColor
            if (arguments.containsKey(PARAM_BACKGROUND_COLOR_INT)) {
                int backgroundColor = arguments.getInt(PARAM_BACKGROUND_COLOR_INT);
                view.setBackgroundColor(backgroundColor);
                // The accept label takes the background color itself.
                accept.setTextColor(backgroundColor);

                //  Invert the text color
                countView.setTextColor(backgroundColor ^ 0xFFFFFF);
            }

            //  Set buttonBackground
            if (arguments.containsKey(PARAM_PRIMARY_COLOR_INT)) {
                int acceptColor = arguments.getInt(PARAM_PRIMARY_COLOR_INT);
                changeBackgroundColor(accept, acceptColor);
            }

            //  Set secondary color
            if (arguments.containsKey(PARAM_SECONDARY_COLOR_INT)) {
                countView.setTextColor(arguments.getInt(PARAM_SECONDARY_COLOR_INT));

                //  Then decline button...
                decline.setTextColor(arguments.getInt(PARAM_SECONDARY_COLOR_INT));
            }
        }
    }

    /**
     * setStyle has to be called before the dialog is created, so it is done on attach. Style 0 is
     * the normal DialogFragment style, with the SDK dialog theme.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //  Set the dialog style
        setStyle(0, R.style.Xapp_Theme_Dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard keeps an existing adapter, so a second onCreate on the same instance does not
        // replace it.
        if (null == mRequestAdapter) {
            mRequestAdapter = new RequestPagerAdapter(new RequestPagerAdapter.AdapterFactory() {
                @Override
                public RequestPagerAdapter.ViewHolder createHolder(LayoutInflater inflater, ViewGroup container) {
                    return new ImageViewHolder(inflater, container);
                }
            });
        }

        //  Using a configuration change, use the saved state
        if (savedInstanceState == null) {
            mRequestAdapter.addPermissions(getRevokedPermissions());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The FrameLayout stands in for a missing container so that inflate gives the root view
        // LayoutParams, which readjust later changes. With attachToRoot false the view is still
        // not added to it.
        ViewGroup root = container == null ? new FrameLayout(getContext()) : container;
        View view = inflater.inflate(R.layout.xapp_permission_soft_ask, root, false);
        final TextView countView = (TextView) view.findViewById(R.id.txtCount);
        // The counter starts on page 1 of the total number of revoked permissions.
        countView.setText(getString(R.string.xapp_count__, 1, getRevokedPermissions().size()));

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(mRequestAdapter);
        //  Set the onChangeListener for the viewPager
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //  Ignored
            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions start at 0 and the display starts at 1, so position 2 of 5 pages
                // reads as 3 of 5.
                final String text = getString(R.string.xapp_count__, position + 1, getRevokedPermissions().size());
                countView.setText(text);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //  Ignored
            }
        });

        final View accept = view.findViewById(android.R.id.button1);
        final View decline = view.findViewById(android.R.id.button2);

        // One listener serves both buttons and tells them apart by view id.
        final InternalButtonClickListener listener = new InternalButtonClickListener();
        accept.setOnClickListener(listener);
        decline.setOnClickListener(listener);

        // Custom texts are applied before the posted readjust measures the buttons.
        setupArguments(view);
        readjust(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView countView = (TextView) view.findViewById(R.id.txtCount);
        // With zero or one permission the counter is GONE and takes no space.
        countView.setVisibility(getRevokedPermissions().size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Always throws, so this method cannot be used to change cancelability.
        throw new UnsupportedOperationException("Permissions fragments are not cancelable.  The user must choose an option.");
    }

    /**
     * The 0 color defaults and null texts mark unset values and are not written into the
     * arguments. Parsed colors are opaque, so never 0; -1 would be opaque white.
     */
    public static class Params {
        int backgroundColor = 0;
        int primaryColor = 0;
        int secondaryColor = 0;
        String acceptText = null;
        String declineText = null;
        /**
         * -1 stays until creative() records the ids.
         */
        int strategyId = -1;
        int creativeId = -1;
        String creativeServer = null;

        public Params acceptText(String text) {
            this.acceptText = text;
            return this;
        }

        public Params backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Takes the texts and colors from the creative, using 0 (unset) as the fallback color, and
         * records the ids and server.
         */
        Params creative(Strategy s, Creative c, String server) {
            declineText(c.deferButtonText());
            acceptText(c.proceedButtonText());
            // A creative without a color falls back to 0, so that color is left out of the
            // arguments.
            backgroundColor(c.backgroundColor(0));
            primaryColor(c.primaryColor(0));
            secondaryColor(c.secondaryColor(0));
            creativeId = c.id();
            strategyId = s.id();
            creativeServer = server;
            return this;
        }

        public Params declineText(String text) {
            this.declineText = text;
            return this;
        }

        public Params primaryColor(int primaryColor) {
            this.primaryColor = primaryColor;
            return this;
        }

        public Params secondaryColor(int secondaryColor) {
            this.secondaryColor = secondaryColor;
            return this;
        }
    }

    /**
     * Ids other than the two buttons are ignored.
     */
    private class InternalButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(@NonNull View view) {
            int id = view.getId();
            if (id == android.R.id.button1) {
                userAccepts();
            }
            else if (id == android.R.id.button2) {
                userDeclines();
            }
        }
    }
}
