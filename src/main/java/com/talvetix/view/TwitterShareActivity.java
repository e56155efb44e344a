/*
 * Runs a screen that signs the user in to Twitter through twitter4j OAuth and then posts the typed
 * text, with optional media, a sensitivity flag and a reply target. onCreate reads its settings
 * from the launching intent and from a stored token/secret pair. With a pair, it builds an
 * authenticated client and shows the composer at once. Without one, doOauth gets a request token
 * and opens the sign-in page in a WebView. When that page reaches the callback URL, readyToTweet
 * trades the verifier for an access token, readyToPost saves it, and setPostingAsInfo shows the
 * account name, with every outcome returned through _resultIntent and its isLoggedIn extra.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.twittershare.R;
import com.talvetix.util.SharedPreferencesEditorWrapper;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@SuppressLint("DefaultLocale")
public class TwitterShareActivity extends Activity implements View.OnClickListener {

    private static final String TAG = TwitterShareActivity.class.getSimpleName();
    private String _consumerKey, _consumerSecret, _callbackUrl, _message;
    private Twitter _twitter;
    private ProgressBar _webProgress;
    private WebView _authWeb;
    private EditText _msgBody;
    private TextView _postingAs;
    private View _webView;
    /**
     * Copy of the launching intent, so the caller gets its own extras back plus isLoggedIn with
     * every result, cancelled or OK.
     */
    private Intent _resultIntent;
    private SharedPreferences _preferences;
    /**
     * When true the screen only signs in: it finishes with RESULT_OK as soon as a token exists or
     * has just been saved, and never shows the composer.
     */
    private boolean _isLoginOnly;
    private File _mediaFile;
    private boolean _isPossiblySensitive = false;
    /**
     * Zero, the intent default, means the tweet is not a reply; any other value is set on the
     * StatusUpdate.
     */
    private long _inReplyToStatusId;
    private String _inReplyToScreenName;
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_share);
        Intent intent = getIntent();
        _resultIntent = new Intent(intent);
        _consumerKey = intent.getStringExtra("_consumerKey");
        _consumerSecret = intent.getStringExtra("_consumerSecret");
        _callbackUrl = intent.getStringExtra("callbackUrl");
        // The media file is built from the URI's path alone, so only a URI whose path names a
        // local file will attach anything.
        Uri mediaUri = intent.getParcelableExtra("mediaUri");
        if (mediaUri != null) {
			_mediaFile = new File(mediaUri.getPath());
		}
        _isPossiblySensitive = intent.getBooleanExtra("possiblySensitive", false);
        _inReplyToStatusId = intent.getLongExtra("inReplyToStatusId", 0);
        _inReplyToScreenName = intent.getStringExtra("inReplyToScreenName");
        _isLoginOnly = intent.getBooleanExtra("loginOnly", false);
        if (_isLoginOnly) {
            setTitle(R.string.share_twitter_login_title);
        }

        _preferences = getSharedPreferences("twitter_share_settings", MODE_PRIVATE);
        String tempToken = _preferences.getString("token", "");
        String tempTokenSecret = _preferences.getString("secret", "");
        // A stored login counts only when both token and secret are non-empty; one without the
        // other falls to the else branch and starts sign-in again.
        if (tempToken.length() > 0 && tempTokenSecret.length() > 0) {
            _resultIntent.putExtra("isLoggedIn", true);
            if (_isLoginOnly) {
                setResult(RESULT_OK, _resultIntent);
                finish();
                return;
            }
            // Rebuilds the client from the saved pair with no network call, so the composer can be
            // used at once; doOauth later replaces this instance if the user switches account.
            _twitter = new TwitterFactory().getInstance();
            _twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
            _twitter.setOAuthAccessToken(new AccessToken(tempToken, tempTokenSecret));
        } else {
            _resultIntent.putExtra("isLoggedIn", false);
        }
        
        _webView = findViewById(R.id.twitterWebLayout);
        _webView.setVisibility(View.INVISIBLE);
        _authWeb = (WebView) findViewById(R.id.twitterWeb);
        _webProgress = (ProgressBar) findViewById(R.id.tweetProgress);
        _msgBody = (EditText) findViewById(R.id.messageBody);
        _postingAs = (TextView) findViewById(R.id.userTwit);

        _message = intent.getStringExtra("message");
        if (!TextUtils.isEmpty(_message)) {
            _msgBody.setText(_message);
            _msgBody.setSelection(_message.length());
        } else if (!TextUtils.isEmpty(_inReplyToScreenName)) {
			_msgBody.setText("@" + _inReplyToScreenName + " ");
			_msgBody.setSelection(_inReplyToScreenName.length() + 2);
		}
        _authWeb.getSettings().setJavaScriptEnabled(true);
        _authWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().startsWith("market://")) {
                    return false;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                _webProgress.setVisibility(View.VISIBLE);
                Log.i("webview url", url);
                // Catching the callback here, before the page loads, stops the WebView from trying
                // to open the app's own callback address and hands the full URL, with its query
                // parameters, to readyToTweet.
                if( url.startsWith( _callbackUrl )) {
                    view.stopLoading();
                    readyToTweet(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _webProgress.setVisibility(View.INVISIBLE);
            }
        });
        
        // The WebViewClient must be attached before doOauth runs, because the callback detection
        // above is what ends the sign-in flow.
        if (_twitter != null) {
            _webView.setVisibility(View.INVISIBLE);
            setPostingAsInfo();
        } else {
            doOauth();
        }
    }

    /**
     * Always starts from a fresh client holding only the consumer pair, so an old access token is
     * not reused; the request token obtained here stays on this instance and is what
     * getOAuthAccessToken later pairs with the verifier.
     */
    private void doOauth() {
        _twitter = new TwitterFactory().getInstance();
        _twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
        _webView.setVisibility(View.VISIBLE);
        _webProgress.setVisibility(View.VISIBLE);
        // Fetching the request token is a network call, so it runs in doInBackground; the UI
        // changes happen only in onPostExecute on the main thread.
        new AsyncTask<Void, Void, RequestToken>() {
            @Override
            protected RequestToken doInBackground( Void... params ) {
                RequestToken requestToken;
                try {
                    requestToken = _twitter.getOAuthRequestToken(_callbackUrl);
                } catch (TwitterException e) {
                    Log.e(TAG, "Exception while starting authentication: " + e.getMessage());
                    requestToken = null;
                }
                return requestToken;
            }

            @Override
            protected void onPostExecute(RequestToken requestToken) {
                _webProgress.setVisibility(View.INVISIBLE);
                // A null token means the exception path above was taken; the screen cannot
                // continue without a sign-in page, so it reports RESULT_CANCELED and closes.
                if (requestToken == null) {
                    Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED, _resultIntent);
                    finish();
                } else {
                    _authWeb.loadUrl(requestToken.getAuthenticationURL());
                    _authWeb.requestFocus(View.FOCUS_DOWN);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the done and cancel buttons end the screen as cancelled, keeping whatever
        // isLoggedIn value has been set so far.
        if (id == R.id.twitterDone || id == R.id.butCancel) {
            setResult(RESULT_CANCELED, _resultIntent);
            finish();
        } else if (id == R.id.butPost) {
            // A text of exactly 140 characters is posted, while 141 only shows a dialog and leaves
            // the text in place for editing.
            if (_msgBody.getText().length() > 140) {
                new AlertDialog.Builder(this)
                .setMessage(R.string.share_twitter_too_long)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            } else {
                _webProgress.setVisibility(View.VISIBLE);
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            StatusUpdate statusUpdate = new StatusUpdate(_msgBody.getText().toString()).possiblySensitive(_isPossiblySensitive);
                            if (_mediaFile != null) {
								statusUpdate.setMedia(_mediaFile );
							}
                            // Zero is treated as "no reply", so a status id of 0 can never be
                            // targeted.
                            if (_inReplyToStatusId != 0) {
								statusUpdate.setInReplyToStatusId(_inReplyToStatusId);
							}
                            _twitter.updateStatus(statusUpdate);
                        } catch (TwitterException e) {
                            Log.e(TAG, "Twitter Exception while posting: " + e.getMessage());
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        _webProgress.setVisibility(View.INVISIBLE);
                        // On failure the screen stays open so the user can try again; only a
                        // successful post finishes with RESULT_OK.
                        if (!result) {
                            Toast.makeText(TwitterShareActivity.this,R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_sent, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK, _resultIntent);
                            finish();
                        }
                    }

                }.execute();
            }
        } else if (id == R.id.switchUser) {
            // Clears every key in the twitter_share_settings preferences, not just the token pair,
            // then runs the sign-in flow again on a new client.
            new SharedPreferencesEditorWrapper(_preferences.edit())
            .clear()
            .apply();
            _resultIntent.putExtra("isLoggedIn", false);
            doOauth();
        }
    }

    /**
     * Accepts only a URL that still starts with the callback URL after parsing; any other URL, or
     * one without an oauth_verifier parameter, cancels the screen.
     */
    private void readyToTweet(String data) {
        Uri uri = Uri.parse(data);
        if (uri == null || !uri.toString().startsWith(_callbackUrl)) {
            onCancelled();
            return;
        }
        String verifier = uri.getQueryParameter("oauth_verifier");
        if (verifier != null) {
            _webProgress.setVisibility(View.VISIBLE);
            new AsyncTask<String, Void, AccessToken>() {
                @Override
                protected AccessToken doInBackground(String... args) {
                    AccessToken access;
                    try {
                        // The verifier is passed in as the task argument; the request token it is
                        // matched with is the one stored on _twitter by doOauth, so this must run
                        // on that same instance.
                        access = _twitter.getOAuthAccessToken(args[0]);
                    } catch (TwitterException e) {
                        Log.e(TAG, "Exception while getting access token: " + e.getMessage());
                        access = null;
                    }
                    return access;
                }

                @Override
                protected void onPostExecute(AccessToken access) {
                    _webProgress.setVisibility(View.INVISIBLE);
                    if (access == null) {
                        Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED, _resultIntent);
                        finish();
                    } else {
                        readyToPost(access);
                    }
                }
            }.execute(verifier);
        } else {
            onCancelled();
        }
    }

    /**
     * Shared exit for a callback URL that cannot be used: hides the spinner and returns
     * RESULT_CANCELED with the result intent.
     */
    private void onCancelled() {
        _webProgress.setVisibility(View.INVISIBLE);
        setResult(RESULT_CANCELED, _resultIntent);
        finish();
    }

    /**
     * Saves the token and secret under the same keys onCreate reads, so the next launch skips
     * sign-in; apply writes in the background without blocking this step.
     */
    private void readyToPost(AccessToken access) {
        SharedPreferencesEditorWrapper editor = new SharedPreferencesEditorWrapper(_preferences.edit());
        editor.putString("token", access.getToken());
        editor.putString("secret", access.getTokenSecret());
        editor.apply();
        _resultIntent.putExtra("isLoggedIn", true);
        if (_isLoginOnly) {
            setResult(RESULT_OK, _resultIntent);
            finish();
        } else {
            _webView.setVisibility(View.INVISIBLE);
            setPostingAsInfo();
        }
    }
    
    /**
     * Looks up the signed-in account's screen name on a background thread; any failure is logged
     * and hides the label instead of ending the screen, so posting still works without it.
     */
    private void setPostingAsInfo() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String screenName;
                try {
                    screenName = _twitter.getScreenName();
                } catch (Exception e) {
                    Log.e(TAG, "Exception while getting screen name: " + e.getMessage());
                    screenName = null;
                }
                return screenName;
            }

            @Override
            protected void onPostExecute(String screenName) {
                if (screenName == null) {
                    _postingAs.setVisibility(View.INVISIBLE);
                } else {
                    _postingAs.setText(getString(R.string.share_twitter_posting_as) + " " + screenName);
                }
            }
        }.execute();
    }
}
