/*
 * Runs an in-app browser screen whose whole layout is built in code: a toolbar, a shadow strip, a
 * WebView and a progress bar overlaid on the page's top edge. onCreate takes the URL from saved
 * state or the launch extras and loads it. PageClient records the finished URL and then injects a
 * JavaScript "ready" event carrying the visibility, platform and version. onPause and onResume
 * inject background and foreground events through the same xapp.event.receive entry point. A
 * toolbar action reopens the current page externally, and links carrying the xappjs prefix are
 * passed to an external viewer instead of being loaded here.
 */
package vallelin.sdk.inappbrowser;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import vallelin.sdk.R;
import vallelin.sdk.util.Logger2;
import vallelin.sdk.model.SdkException;

public class WebViewActivity extends AppCompatActivity
{
    /**
     * View ids that let the RelativeLayout rules in getCustomActionBar refer to the toolbar and
     * the web view.
     */
    static final int TOOL_BAR_ID = 1000;
    static final int SHADOW_ID = 1001;
    static final int WEB_VIEW_ID = 1002;
    static final int PROGRESS_BAR_ID = 1003;
    public static final String URL_KEY = "NAVIGATION_URL";
    static final int EXTERNAL_BROWSER_MENU_ID = R.id.xapp_menu_external_browser__;
    private static final String ARGUMENTS_KEY = "ARGUMENTS_KEY";
    private static final String EVENT_KEY = "EVENT_KEY";
    private static final String VALUE_KEY = "VALUE_KEY";
    private static final String SEPARATOR = ",";

    /**
     * Prefix marking a link that must leave the WebView; shouldOverrideUrlLoading strips it and
     * opens the remainder externally.
     */
    private static final String XAPP_JS_STRING = "xappjs://sdk.example/query?";
    /**
     * Template with two placeholders, EVENT_KEY and ARGUMENTS_KEY, filled in by String.replace in
     * callXappReady.
     */
    private static final String JAVASCRIPT_READY_EVENT = "javascript:" + "xapp.event.receive(" + EVENT_KEY + ",{"
            + ARGUMENTS_KEY + "});";
    private static final String EVENT_RECEIVE = "javascript:" + "xapp.event.receive(";
    private static final String ENTERED_BACKGROUND = EVENT_RECEIVE + "\"xapp.event.background\");";
    private static final String ENTERED_FOREGROUND = EVENT_RECEIVE + "\"xapp.event.foreground\");";
    private static final String EVENT_READY = "\"xapp.event.ready\"";
    private static final String YES = "\"YES\"";
    private static final String NO = "\"NO\"";
    private static final String EVENT_BACKGROUND = "\"xapp.event.background\"";
    private static final String EVENT_FOREGROUND = "\"xapp.event.foreground\"";

    /**
     * Each entry is "name:VALUE_KEY", and VALUE_KEY is swapped for an already-quoted JavaScript
     * literal.
     */
    private static final String IN_BACKGROUND = "inBackground" + ":" + VALUE_KEY;
    private static final String PLATFORM = "platform" + ":" + VALUE_KEY;
    private static final String SDK_VERSION = "sdkVersion" + ":" + VALUE_KEY;

    private static final String ANDROID_PLATFORM = "\"" + "android" + "\"";
    private static final String VERSION = "\"" + "4.0.0" + "\"";
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;
    private WebView mWebView;

    /**
     * url is the address the activity was launched with and is the one saved across recreation.
     * currentUrl is the last page that finished loading and stays null until the first load
     * completes.
     */
    private String url;
    private String currentUrl;
    /**
     * isVisible is true between onResume and onPause. loadingFinished is false from onPageStarted
     * until onPageFinished; onResume reads it before injecting the foreground event.
     */
    private boolean isVisible;
    private boolean loadingFinished = false;

    private int mGoToPageItemId;


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because window features cannot be requested once content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Builds the views and assigns mWebView, which must exist before loadUrl below.
        final View view = getCustomActionBar();

        final Intent startIntent = getIntent();
        // getExtras() can return null, in which case an empty bundle is used instead.
        final Bundle intentExtras = startIntent == null || startIntent.getExtras() == null ? Bundle.EMPTY
                : startIntent.getExtras();
        // Saved state takes precedence over the launch extras, so a recreated activity reloads the
        // saved url.
        final Bundle bundle = savedInstanceState == null ? intentExtras : savedInstanceState;

        setContentView(view);
        // Get the url from the saved state or the intent extras.
        url = bundle.getString(URL_KEY);
        if (url != null)
        {
            mWebView.loadUrl(url);
        }
        else
        {
            SdkException.report("Failed to load url as the provided url was null");
            // With no URL there is nothing to show, so the screen closes right after reporting the
            // error.
            finish();
        }
        this.setTitle(url);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The item uses the fixed EXTERNAL_BROWSER_MENU_ID, which onOptionsItemSelected matches to
        // launch the external browser.
        final MenuItem menuItem = menu.add(Menu.NONE, EXTERNAL_BROWSER_MENU_ID, Menu.NONE, R.string.go_to_page)
                .setIcon(new ExternalBrowserIcon(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Always show the item on the action bar.
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = true;
        final int id = item.getItemId();
        // Both handled branches end the activity. The home branch answers the up arrow enabled in
        // getAddressBar. Returning false for any other item leaves it to default handling.
        if (id == EXTERNAL_BROWSER_MENU_ID)
        {
            startActivity(getIntentForExternalBrowser());
            finish();
        }
        else if (id == android.R.id.home)
        {
            finish();
        }
        else
        {
            result = false;
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        // isVisible is cleared before the event is injected, so a page that finishes loading while
        // the screen is paused reports inBackground "YES".
        isVisible = false;
        callEnteredBackground();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        isVisible = true;

        // The foreground event is only sent once the page has finished loading. Before that,
        // callXappReady reports the visibility state instead.
        if (loadingFinished)
        {
            callEnteredForeground();
        }
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // save url.
        outState.putString(URL_KEY, url);


    }

    /**
     * Loading a javascript: URL runs the script in the current page without navigating away from
     * it.
     */
    private void callEnteredBackground()
    {
        mWebView.loadUrl(ENTERED_BACKGROUND);
    }

    private void callEnteredForeground()
    {
        mWebView.loadUrl(ENTERED_FOREGROUND);
    }

    // Called when the page load has completed.
    private void callXappReady()
    {
        final boolean background = !isVisible;
        // Example result for a visible screen:
        // javascript:xapp.event.receive("xapp.event.ready",{inBackground:"NO",platform:"android",sdkVersion:"4.0.0"});
        // EVENT_KEY is replaced first, then ARGUMENTS_KEY is replaced with the joined arguments.
        final String readyEvent = JAVASCRIPT_READY_EVENT.replace(EVENT_KEY, EVENT_READY);
        String arguments = IN_BACKGROUND.replace(VALUE_KEY, background ? YES : NO)
                + SEPARATOR
                + PLATFORM.replace(VALUE_KEY, ANDROID_PLATFORM)
                + SEPARATOR
                + SDK_VERSION.replace(VALUE_KEY, VERSION);
        arguments = readyEvent.replace(ARGUMENTS_KEY, arguments);
        mWebView.loadUrl(arguments);
    }

    private static int getActionBarHeight(final Context context)
    {
        final int result;

        // From Honeycomb on, the theme's actionBarSize is read; the TypedArray is recycled after
        // use. Older versions fall back to 48dp, for example 96 pixels at density 2.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            final TypedArray tv = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            result = (int) tv.getDimension(0, 0);
            tv.recycle();
        }
        else
        {
            result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
        }
        return result;
    }

    private Toolbar getAddressBar()
    {
        final Toolbar toolbar = new Toolbar(this);
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getActionBarHeight(this));
        toolbar.setLayoutParams(lp);

        toolbar.setOnLongClickListener(new ToolbarCallback());

        // Registering the toolbar as the support action bar makes the options menu and the up
        // arrow appear on it.
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        return toolbar;
    }

    @SuppressWarnings("deprecation")
    private int getColorCompat(final int resId)
    {
        final int color;
        // Context.getColor exists only from API 23; older versions use the Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            color = getColor(resId);
        }
        else
        {
            color = getResources().getColor(resId);
        }
        return color;
    }

    private View getCustomActionBar()
    {
        final RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Ids are assigned before any rule references them, because addRule takes the id at call
        // time.
        mWebView = getWebView();
        //noinspection ResourceType
        mWebView.setId(WEB_VIEW_ID);
        mToolbar = getAddressBar();
        //noinspection ResourceType
        mToolbar.setId(TOOL_BAR_ID);
        final View shadow = getShadowView();
        //noinspection ResourceType
        shadow.setId(SHADOW_ID);
        mProgressBar = getDeterminateProgressBar();
        //noinspection ResourceType
        mProgressBar.setId(PROGRESS_BAR_ID);

        final RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The web view and the shadow are both placed directly below the toolbar, so they start at
        // the same height.
        webViewParams.addRule(RelativeLayout.BELOW, mToolbar.getId());
        mWebView.setLayoutParams(webViewParams);

        final RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(shadow.getLayoutParams());
        shadowParams.addRule(RelativeLayout.BELOW, mToolbar.getId());
        shadow.setLayoutParams(shadowParams);

        final RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligning the progress bar to the top of the web view lays it over the page's first
        // pixels rather than taking its own row.
        progressBarParams.addRule(RelativeLayout.ALIGN_TOP, mWebView.getId());
        mProgressBar.setLayoutParams(progressBarParams);

        // Views are added in this order, so the progress bar, added last, is drawn above the web
        // view.
        container.addView(mToolbar);
        container.addView(shadow);
        container.addView(mWebView);
        container.addView(mProgressBar);
        return container;
    }

    private ProgressBar getDeterminateProgressBar()
    {
        final int progressBarResource;
        // A horizontal style is chosen per API level, with the device-default light theme
        // preferred where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            progressBarResource = android.R.style.Widget_DeviceDefault_Light_ProgressBar_Horizontal;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            progressBarResource = android.R.style.Widget_Holo_Light_ProgressBar_Horizontal;
        }
        else
        {
            progressBarResource = android.R.style.Widget_ProgressBar_Horizontal;
        }

        final ProgressBar progressBar = new ProgressBar(this, null, progressBarResource);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getDrawableCompat(R.drawable.progress_horizontal_holo_light));
        // A maximum of 100 matches the 0–100 progress that WebChromeClient reports.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        return progressBar;
    }

    @SuppressWarnings("deprecation")
    private Drawable getDrawableCompat(final int resourceId)
    {
        final Drawable result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            result = getDrawable(resourceId);
        }
        else
        {
            result = getResources().getDrawable(resourceId);
        }
        return result;
    }

    // Used to open the current url in an external browser
    private Intent getIntentForExternalBrowser()
    {
        final Intent intent;
        // currentUrl is set only in onPageFinished, so before the first load completes the launch
        // URL is used.
        if (currentUrl != null)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        return intent;
    }

    private View getShadowView()
    {
        final View shadow = new View(this);
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                this.getResources().getDimensionPixelSize(R.dimen.xapp_shadow_length__));
        shadow.setLayoutParams(lp);
        shadow.setBackgroundResource(R.drawable.xapp_shadow);

        return shadow;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView getWebView()
    {
        final WebView webView = new WebView(this);
        final WebSettings webSettings = webView.getSettings();
        // Scripts must run for the injected xapp.event calls to reach the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        // These LinearLayout params are a placeholder; getCustomActionBar replaces them with
        // RelativeLayout params.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f));
        return webView;
    }

    private void setProgressCompat(final int value)
    {
        // Example: progress 40 shows the bar at 40/100, while 100 or more hides it until the next
        // change below 100.
        final int visibility = value >= 100 ? View.GONE : View.VISIBLE;
        mProgressBar.setVisibility(visibility);
        mProgressBar.setProgress(value);
    }

    private void viewUrlExternal(final String url)
    {
        try
        {
            // Create and start an intent for viewing the url outside of this activity.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // BROWSABLE restricts handlers to those that accept links, and a null component leaves
            // the choice of handler to the system.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            this.startActivity(intent);

            // finish is reached only when startActivity succeeded. If no handler exists, the catch
            // logs the error and the page stays open.
            this.finish();
        }
        catch (final ActivityNotFoundException e)
        {
            Logger2.logError("ExampleCo", "No Activity found for url: " + url + " in webview activity ViewExternalUrl "
                    + Log.getStackTraceString(e));
        }
    }

    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(final WebView view, final int progress)
        {
            setProgressCompat(progress);
        }
    }

    private final class PageClient extends WebViewClient
    {

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
            // The finished URL may differ from the launch URL after redirects or link clicks. The
            // title and the external-browser intent follow it.
            loadingFinished = true;
            currentUrl = url;
            setTitle(currentUrl);
            callXappReady();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            // A new load resets the flag, so onResume will not send a foreground event until this
            // page has finished.
            loadingFinished = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            boolean result;
            // Custom intercept xapp js url.
            if (url.contains(XAPP_JS_STRING))
            {
                final String realUrl = url.replace(XAPP_JS_STRING, "");
                viewUrlExternal(realUrl);
                result = true;
            }
            else
            {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }
    }

    private final class ToolbarCallback implements ActionMode.Callback, View.OnLongClickListener
    {
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item)
        {
            return false;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu)
        {
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode)
        {
            mToolbar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onLongClick(final View v)
        {
            // Consuming the long press stops any further default long-click handling on the
            // toolbar.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu)
        {
            final TypedValue value = new TypedValue();
            // With resolveRefs true, resourceId holds the color resource behind the theme's text
            // highlight attribute, which is then turned into a color value.
            getTheme().resolveAttribute(android.R.attr.textColorHighlight, value, true);
            final int resId = getColorCompat(value.resourceId);

            // Same fallback as getIntentForExternalBrowser: the current page if one has finished
            // loading, otherwise the launch URL.
            final String text = currentUrl != null ? currentUrl : url;
            final Spannable mutableSpan = Spannable.Factory.getInstance().newSpannable(text);
            mutableSpan.setSpan(new BackgroundColorSpan(resId), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mode.setTitle(mutableSpan);
            return true;
        }
    }
}
