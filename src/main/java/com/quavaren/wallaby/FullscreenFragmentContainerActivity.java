/*
 * Places one fragment, named by an intent extra, straight into the window's content view, with no
 * toolbar, config or analytics. It also exposes the application's Volley queue and image loader to
 * that fragment. The fragment is created only on first creation; on re-creation the fragment
 * manager restores it.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;

public class FullscreenFragmentContainerActivity extends FragmentActivity implements VolleyProvider {

    /**
     * Pass in the Fragment class name as extra string "com.quavaren.wallaby.fragmentClass"
     * and arguments as extra bundle "com.quavaren.wallaby.fragmentArgs"
     */
    public static Intent createIntent(Context context, String fragmentClassName,
                                      Bundle fragmentArgs) {
        Intent intent = new Intent(context, FullscreenFragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClassName);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", fragmentArgs);
        return intent;
    }

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeVolley();

        if (savedInstanceState == null) {
            Intent startingIntent = getIntent();

            // A missing name, an unknown class, a class that is not a Fragment, or one without a
            // public no-argument constructor all throw and end the activity.
            if (!startingIntent.hasExtra("com.quavaren.wallaby.fragmentClass")) {
                throw new RuntimeException("Missing fragment class name.");
            }
        
            try {
                Class<? extends Fragment> fragmentClass = Class.forName(startingIntent.getStringExtra("com.quavaren.wallaby.fragmentClass")).asSubclass(Fragment.class);
                Fragment fragment = fragmentClass.newInstance();
                // Arguments are attached only when a non-null bundle was passed. Calling
                // createIntent with null args leaves the fragment with no arguments and no
                // in-container flag, which differs from FragmentContainerActivity.
                if (startingIntent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs") != null) {
                    Bundle arguments = startingIntent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    arguments.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(arguments);
                }
                // android.R.id.content is the window's root content container, so this activity
                // needs no layout of its own.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: " + startingIntent.getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
            }
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    /**
     * Both objects come from the application, which must implement VolleyProvider. The getters
     * call this again so that they work even before onCreate has run.
     */
    private void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        }
        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider)getApplication()).getImageLoader();
        }
    }

}
