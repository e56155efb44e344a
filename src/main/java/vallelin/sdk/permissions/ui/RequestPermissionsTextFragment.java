/*
 * The plain-text variant of the permission prompt, built as an AlertDialog whose custom view holds
 * a pager of text pages, one per revoked permission. The static instance methods write the
 * permissions and, when Params are given, the texts and a dialog theme into the arguments.
 * onCreateDialog falls back to string resources and the default theme for missing values. It keeps
 * the "n of N" counter in step with the pager. Once the dialog is shown, it replaces the button
 * click handling so that a click calls the inherited userAccepts or userDeclines.
 */
package vallelin.sdk.permissions.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import vallelin.sdk.R;
import vallelin.sdk.rest.models.Creative;
import vallelin.sdk.rest.models.Strategy;

public class RequestPermissionsTextFragment extends BaseDialog {

    private static final String PARAM_STYLE_ID = "styleId";
    private static final String PARAM_ACCEPT_TEXT = "accept";
    private static final String PARAM_DECLINE_TEXT = "decline";

    /**
     * Created again on every onCreate and filled only when there is no saved state.
     */
    private RequestPagerAdapter mAdapter;

    public static RequestPermissionsTextFragment instance(Collection<Permission> permissions) {
        return instance(permissions, null);
    }

    /**
     * With Params, all three keys are written even when unset, so the style key holds -1 and
     * onCreateDialog then uses the default theme.
     */
    public static RequestPermissionsTextFragment instance(Collection<Permission> permissions, Params params) {
        Bundle bundle = new Bundle(4);
        bundle.putParcelableArrayList("permission", permissions == null ? null : new ArrayList<Permission>(permissions));
        if (params != null) {
            bundle.putString(PARAM_ACCEPT_TEXT, params.accept);
            bundle.putString(PARAM_DECLINE_TEXT, params.decline);
            bundle.putInt(PARAM_STYLE_ID, params.dialogStyle);
        }

        final RequestPermissionsTextFragment fragment = new RequestPermissionsTextFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static RequestPermissionsTextFragment instance(Permission permission) {
        // Without Params, none of the text or style keys exist.
        return instance(permission == null ? null : Collections.singleton(permission));
    }

    public static RequestPermissionsTextFragment instance(Permission permission, Params params) {
        return instance(permission == null ? null : Collections.singleton(permission), params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new RequestPagerAdapter(new RequestPagerAdapter.AdapterFactory() {
            @Override
            public RequestPagerAdapter.ViewHolder createHolder(LayoutInflater inflater, ViewGroup container) {
                return new TextViewHolder(inflater, container);
            }
        });

        //  Using a configuration change, use the saved state
        if (savedInstanceState == null) {
            mAdapter.addPermissions(getRevokedPermissions());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bundle.EMPTY lets the lookups below run unchanged when there are no arguments.
        Bundle args = getArguments() == null ? Bundle.EMPTY : getArguments();
        String accept = getString(args, PARAM_ACCEPT_TEXT, getString(R.string.xapp_default_request_perm_accept__));
        String decline = getString(args, PARAM_DECLINE_TEXT, getString(R.string.xapp_default_request_perm_decline__));
        int styleId = args.getInt(PARAM_STYLE_ID, -1);

        final View view = LayoutInflater.from(getContext())
                .inflate(R.layout.xapp_permission_paging_dialog__, new FrameLayout(getContext()), false);

        final TextView countView = (TextView) view.findViewById(R.id.txtCount);
        // Unlike GONE, INVISIBLE keeps the counter's space when there is only one page.
        countView.setVisibility(mAdapter.getCount() > 1 ? View.VISIBLE : View.INVISIBLE);
        countView.setText(getString(R.string.xapp_count__, 1, mAdapter.getCount()));

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(mAdapter);
        //  Set the onChangeListener for the viewPager
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //  Ignored
            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions start at 0 and the display starts at 1; the total is the
                // adapter's page count.
                final String text = getString(R.string.xapp_count__, position + 1, mAdapter.getCount());
                countView.setText(text);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //  Ignored
            }
        });

        final AlertDialog.Builder builder;
        // A negative style id means the theme comes from the context. Any other value is passed as
        // an explicit theme resource.
        if (styleId < 0) {
            builder = new AlertDialog.Builder(getContext());
        }
        else {
            builder = new AlertDialog.Builder(getContext(), styleId);
        }

        // Null listeners still create the two buttons; their real handlers are attached in onShow.
        builder.setView(view)
                .setPositiveButton(accept, null)
                .setNegativeButton(decline, null);

        final AlertDialog dialog = builder.create();

        //  Reusable listener for all the buttons
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // DialogListener has no state, so a new one per click behaves the same as
                        // a shared one.
                        new DialogListener().onClick(dialogInterface, AlertDialog.BUTTON_POSITIVE);
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DialogListener().onClick(dialogInterface, AlertDialog.BUTTON_NEGATIVE);
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Carries only texts and a theme; colors are not supported in this variant.
     */
    public static class Params {
        String accept = null;
        String decline = null;
        int dialogStyle = -1;
        /**
         * These default to 0 here, not -1 as in the image fragment's Params, until creative() sets
         * them.
         */
        int strategyId;
        int creativeId;
        String creativeServer;

        public Params acceptText(String text) {
            this.accept = text;
            return this;
        }

        /**
         * Copies the button texts and the ids from the creative; colors in the creative are not
         * used.
         */
        Params creative(Strategy s, Creative c, String server) {
            declineText(c.deferButtonText());
            acceptText(c.proceedButtonText());
            creativeId = c.id();
            strategyId = s.id();
            creativeServer = server;
            return this;
        }

        public Params declineText(String text) {
            this.decline = text;
            return this;
        }
    }

    private final class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // Any other button value, such as BUTTON_NEUTRAL, does nothing.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    userDeclines();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    userAccepts();
                    break;
            }
        }
    }
}
