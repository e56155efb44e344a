/*
 * Sends app usage events to up to three analytics services (Localytics, Quantcast and Google
 * Analytics) and starts a Splunk Mint session, using only the services whose API entry the
 * AppConfig contains. setAppConfig starts Quantcast tracking, creates a Google Analytics tracker
 * and starts Mint. initialize, which onResume also runs, sets up Localytics and its push handling
 * and opens a session; onStop ends the Quantcast activity and closes the Localytics session.
 * logEvent passes one event type and its string parameters to each enabled service, and each
 * service has its own switch that turns the event into resource strings. Every Quantcast call gets
 * its labels from buildQuantcastLabels.
 */
package com.quavaren.wallaby.util;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Quantcast;
import com.quavaren.wallaby.api.SplunkMint;
import com.quavaren.wallaby.data.AppConfig;
import com.localytics.android.MessagingListenerAdapter;
import com.localytics.android.PushCampaign;
import com.quantcast.measurement.service.QuantcastClient;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.List;

public class AnalyticsUtil {

	/**
	 * Null when the object is built from a Service, and every Localytics call that needs an
	 * activity checks it first.
	 */
	private final FragmentActivity _activity;
	/**
	 * The activity or the service, used for string resources and for starting each analytics SDK.
	 */
	private final Context _context;
	private AppConfig _appConfig;
	/**
	 * Non-null only while the config has a Quantcast entry. It gates every Quantcast call, and
	 * buildQuantcastLabels dereferences it, so that method must not run while it is null.
	 */
	private Quantcast _quantcast;
	/**
	 * Tracker built from the configured Google Analytics id; while it is null, logEvent skips
	 * Google Analytics.
	 */
	private Tracker _googleAnalytics;
	/**
	 * True once Localytics is in use, either because its API is configured or because push is set
	 * up. Once it is true, later initialize calls skip the setup block but still repeat the
	 * session steps.
	 */
	private boolean _localytics = false;
	/**
	 * True only when the Localytics API itself is configured. When push alone is set up this stays
	 * false, so logEvent tags no Localytics events even though sessions and push still run.
	 */
	private boolean _logToLocalytics = false;
	/**
	 * Set by initialize when the push project-number resource exists; nothing resets it to false.
	 */
	private boolean _hasLocalyticsPush = false;

	/**
	 * Both fields are assigned before setAppConfig because setAppConfig reads _context; a null
	 * config leaves every service off.
	 */
	public AnalyticsUtil(final FragmentActivity activity, final AppConfig appConfig,
						 final boolean playing) {
		_activity = activity;
		_context = activity;

		setAppConfig(appConfig, playing);
	}

	/**
	 * Passes a null config with playing false, so no service starts until setAppConfig is called.
	 */
	public AnalyticsUtil(final FragmentActivity activity) {
		this(activity, null, false);
	}

	/**
	 * With _activity null, initialize skips Localytics integration, push registration and in-app
	 * message setup, and onStop skips the in-app cleanup. No config is set here, so every service
	 * stays off until setAppConfig.
	 */
	public AnalyticsUtil(final Service service) {
		_activity = null;
		_context = service;
	}

	/**
	 * Each call reassigns _quantcast, but _googleAnalytics only when Google Analytics is
	 * configured, so an earlier tracker stays in place if the new config has none. A null config
	 * leaves both fields and any running sessions unchanged. Calling this twice with Quantcast
	 * configured calls activityStart twice.
	 */
	public void setAppConfig(final AppConfig appConfig, final boolean playing) {
		_appConfig = appConfig;
		if (_appConfig != null) {
			_quantcast = (Quantcast) _appConfig.getApiOfType(Api.ApiType.QUANTCAST);
			if (_quantcast != null) {
				// _quantcast has just been assigned, so buildQuantcastLabels can read its labels
				// here; the playing flag picks the streaming label.
				QuantcastClient.activityStart(_context, _quantcast.getKey(), null,
						buildQuantcastLabels(null, playing));
			}
			final GoogleAnalytics googleAnalytics =
					(GoogleAnalytics) _appConfig.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS);
			if (googleAnalytics != null) {
				_googleAnalytics =
						com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context)
																		.newTracker(googleAnalytics.getId());
			}
			final SplunkMint splunkMint = (SplunkMint) _appConfig.getApiOfType(Api.ApiType.SPLUNK_MINT);
			if (splunkMint != null) {
				// Network monitoring is turned off before initAndStartSession starts the Mint
				// session.
				Mint.disableNetworkMonitoring();
				Mint.initAndStartSession(_context, splunkMint.getId());
			}
		}
	}

	public void initialize(final SharedPreferences mainPrefs, final boolean inActivity) {
		// getIdentifier returns 0 when no string resource has this name, so a build can leave out
		// the push project number without failing.
		final int googleProjectNumberId = _context.getResources()
												  .getIdentifier("settings_google_project_number",
														  "string", _context.getPackageName());
		if (googleProjectNumberId > 0) {
			_hasLocalyticsPush = true;
		}

		// Initialize Localytics to record usage when the API is configured or when push has been configured.
		if (!_localytics && _appConfig != null) {
			// Configuring the Localytics API both enables sessions and turns on event tagging
			// through _logToLocalytics.
			final Localytics localytics = (Localytics) _appConfig.getApiOfType(Api.ApiType.LOCALYTICS);
			if (localytics != null) {
				_localytics = true;
				// Integration uses the activity's application context, so an instance built from a
				// Service never calls integrate here.
				if (_activity != null) {
					com.localytics.android.Localytics
							.integrate(_activity.getApplicationContext(), localytics.getKey());
				}

				// Only one option is set: session_timeout, taken from the config's Localytics
				// entry.
				final HashMap<String,Object> settings = new HashMap<String,Object>(1);
				settings.put("session_timeout", localytics.getTimeout());
				com.localytics.android.Localytics.setOptions(settings);
				_logToLocalytics = true;
			} else if (_hasLocalyticsPush) { // for push, we don't need the Localytics API
				_localytics = true;
			}
		}
		// This part runs on every call, including each onResume, even when setup was done earlier.
		if (_localytics) {
			// Push registration needs both the project-number resource and an activity. It runs on
			// each call, so a change to the stored push preference takes effect at the next resume
			// through setNotificationsDisabled.
			if (_hasLocalyticsPush && _activity != null) {
				com.localytics.android.Localytics
						.registerPush(_context.getString(googleProjectNumberId));
				com.localytics.android.Localytics
						.setNotificationsDisabled(
								!Localytics.isLocalyticsPushEnabled(mainPrefs));

				// Every Localytics push notification is given the launcher icon as its small icon
				// before it is shown, and the same builder is returned.
				com.localytics.android.Localytics
						.setMessagingListener(new MessagingListenerAdapter() {
							@Override
							public NotificationCompat.Builder localyticsWillShowPushNotification(
									final NotificationCompat.Builder builder, final PushCampaign campaign) {
								builder.setSmallIcon(R.drawable.ic_launcher);

								return builder;
							}
						});
			}

			// A session is opened on each call, and onStop closes it, so each onResume and onStop
			// pair marks the start and end of one session.
			com.localytics.android.Localytics.openSession();
			// In-app messages attach only when the caller says it runs inside an activity;
			// onResume always passes true.
			if (inActivity && _activity != null) {
				com.localytics.android.Localytics.setInAppMessageDisplayActivity(_activity);
			}
			// The activity's launch intent is checked both for an opened push notification and for
			// Localytics test mode.
			if (_hasLocalyticsPush && _activity != null) {
				com.localytics.android.Localytics.handlePushNotificationOpened(_activity.getIntent());
				com.localytics.android.Localytics.handleTestMode(_activity.getIntent());
			}
			com.localytics.android.Localytics.upload();
		}
	}

	/**
	 * After the first call _localytics is already true, so a resume repeats only the push
	 * settings, the session opening and the upload, not the integration.
	 */
	public void onResume(final SharedPreferences mainPrefs) {
		initialize(mainPrefs, true /* in activity */);
	}

	/**
	 * Quantcast gets the current playing state so the stop call has the right streaming label. For
	 * Localytics, the in-app message is dismissed and the display activity cleared before the
	 * session is closed and the data uploaded.
	 */
	public void onStop(final boolean playing) {
		if (_quantcast != null) {
			QuantcastClient.activityStop(buildQuantcastLabels(null, playing));
		}

		if (_localytics) {
			if (_activity != null) {
				com.localytics.android.Localytics.dismissCurrentInAppMessage();
				com.localytics.android.Localytics.clearInAppMessageDisplayActivity();
			}
			com.localytics.android.Localytics.closeSession();
			com.localytics.android.Localytics.upload();
		}
	}

	public boolean isAppConfigSet() {
		return (_appConfig != null);
	}

	public boolean hasLocalyticsPush() {
		return _hasLocalyticsPush;
	}

	/**
	 * True only when the push resource exists, Localytics is active and the stored preference has
	 * push enabled.
	 */
	public boolean isLocalyticsPushEnabled(final SharedPreferences mainPrefs) {
		return _hasLocalyticsPush && _localytics && Localytics
				.isLocalyticsPushEnabled(mainPrefs);
	}

	/**
	 * Each service is checked on its own, so one event can reach zero to three services. What the
	 * parameters mean depends on the event type. Click events need params[0]; PANEL_CLICK and the
	 * three stream events also need params[1]; registration and Android Auto events read none. A
	 * missing parameter throws ArrayIndexOutOfBoundsException from the first service that reads
	 * it. For example, logEvent(PANEL_CLICK, false, "news", "2") uses "news" as the name part and
	 * "2" as the panel index.
	 */
	public void logEvent(final EventTrackerInterface.EventType eventType, final boolean playing, final String... params) {
		if (_logToLocalytics && _localytics) {
			logToLocalytics(eventType, params);
		}
		if (_quantcast != null) {
			logToQuantcast(eventType, playing, params);
		}
		if (_googleAnalytics != null) {
			logToGoogleAnalytics(eventType, params);
		}

	}

	/**
	 * For ad, button, menu, image and panel clicks, params[0] is added to the end of the event
	 * name, so each distinct value becomes its own event. Alarm, download and stream events carry
	 * their values as attributes instead. The switch has no default, so an unlisted event type
	 * tags nothing.
	 */
	private void logToLocalytics(final EventTrackerInterface.EventType eventType, final String... params) {
		switch (eventType) {
			case AD_CLICK: {
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_ad_click_event) + params[0]);
				break;
			}
			case ALARM_SET: {
				// The map is sized for its one attribute; the time-of-day value is stored as
				// given, with no parsing.
				final HashMap<String,String> attributes = new HashMap<String,String>(1);
				attributes.put(_context.getString(R.string.localytics_alarm_set_attribute_time_of_day),
						params[0]);

				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_alarm_set_event), attributes);
				break;
			}
			case BUTTON_CLICK: {
				com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_button_click_event) + params[0]);
				break;
			}
			case DOWNLOAD_CLICK: {
				final HashMap<String,String> attributes = new HashMap<String,String>(1);
				attributes.put(
						_context.getString(R.string.localytics_download_click_attribute_number_of_downloads),
						params[0]);

				com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_download_click_event), attributes);
				break;
			}
			case MENU_CLICK: {
				com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_menu_click_event) + params[0]);
				break;
			}
			case PANEL_CLICK: {
				// The panel name goes into the event name and params[1] becomes the index
				// attribute.
				final HashMap<String,String> attributes = new HashMap<String,String>(1);
				attributes
						.put(_context.getString(R.string.localytics_panel_click_attribute_index), params[1]);

				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_panel_click_event) + params[0],
								attributes);
				break;
			}
			case IMAGE_CLICK: {
				com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_image_click_event) + params[0]);
				break;
			}
			case STREAM_RESTART: {
				// The three stream cases use the same name and connection attribute keys and
				// differ only in the event name resource.
				final HashMap<String,String> attributes = new HashMap<String,String>(2);
				attributes
						.put(_context.getString(R.string.localytics_stream_attribute_name), params[0]);
				attributes.put(_context.getString(R.string.localytics_stream_attribute_connection),
						params[1]);

				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_stream_restart_event), attributes);
				break;
			}
			case STREAM_START: {
				final HashMap<String,String> attributes = new HashMap<String,String>(2);
				attributes
						.put(_context.getString(R.string.localytics_stream_attribute_name), params[0]);
				attributes.put(_context.getString(R.string.localytics_stream_attribute_connection),
						params[1]);

				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_stream_start_event), attributes);
				break;
			}
			case STREAM_STOP: {
				final HashMap<String,String> attributes = new HashMap<String,String>(2);
				attributes
						.put(_context.getString(R.string.localytics_stream_attribute_name), params[0]);
				attributes.put(_context.getString(R.string.localytics_stream_attribute_connection),
						params[1]);

				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_stream_stop_event), attributes);
				break;
			}
			// Registration and Android Auto events use a fixed event name and read no parameters.
			case REGISTRATION_LOG_IN_EMAIL:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_registration_log_in_email));
				break;
			case REGISTRATION_LOG_IN_FACEBOOK:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_registration_log_in_facebook));
				break;
			case REGISTRATION_LOG_IN_TWITTER:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_registration_log_in_twitter));
				break;
			case REGISTRATION_LOG_IN_GOOGLE:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_registration_log_in_google));
				break;
			case REGISTRATION_REMIND:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_registration_remind));
				break;
			case REGISTRATION_SKIP:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_registration_skip));
				break;
			case PLAYER_INFO_BUTTON:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_player_tune_genie));
				break;
			case ANDROID_AUTO_PLAY_STREAM:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_android_auto_play_stream));
				break;
			case ANDROID_AUTO_PLAY_AUDIO:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_android_auto_play_audio));
				break;
			case ANDROID_AUTO_CONNECTED:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_android_auto_connected));
				break;
			case ANDROID_AUTO_DISCONNECTED:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_android_auto_disconnected));
				break;
			case ANDROID_AUTO_CREATED:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_android_auto_started));
				break;
			case ANDROID_AUTO_DESTROYED:
				com.localytics.android.Localytics
						.tagEvent(_context.getString(R.string.localytics_android_auto_stopped));
				break;

		}
	}

	/**
	 * Quantcast events carry no attribute maps here, so each value is turned into a label made of
	 * a resource prefix plus the value. That label goes after the configured static labels and the
	 * streaming label. For example, ALARM_SET with "07:30" sends the alarm event with labels
	 * [static labels..., streaming label, alarm time-of-day prefix + "07:30"].
	 */
	private void logToQuantcast(final EventTrackerInterface.EventType eventType, final boolean playing,
								final String... params) {
		switch (eventType) {
			case AD_CLICK: {
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_ad_click_event) + params[0],
						buildQuantcastLabels(null, playing));
				break;
			}
			case ALARM_SET: {
				// The time of day is passed as an extra label, while the event name stays fixed so
				// that all alarm settings fall under one event.
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_alarm_set_event),
						buildQuantcastLabels(new String[] {_context.getString(
								R.string.quantcast_alarm_set_label_time_of_day) + params[0]}, playing));
				break;
			}
			case BUTTON_CLICK:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_button_click_event) + params[0],
						buildQuantcastLabels(null, playing));
				break;
			case DOWNLOAD_CLICK:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_download_click_event),
						buildQuantcastLabels(new String[] {_context.getString(
								R.string.quantcast_download_click_label_number_of_downloads) + params[0]}, playing));
				break;
			case MENU_CLICK: {
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_menu_click_event) + params[0],
						buildQuantcastLabels(null, playing));
				break;
			}
			case PANEL_CLICK: {
				// As in Localytics, the panel name becomes part of the event name and params[1]
				// becomes a label.
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_panel_click_event) + params[0],
						buildQuantcastLabels(new String[] {
								_context.getString(R.string.quantcast_panel_click_label_index) + params[1]},
								playing));
				break;
			}
			case IMAGE_CLICK: {
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_image_click_event) + params[0],
						buildQuantcastLabels(null, playing));
				break;
			}
			case STREAM_RESTART: {
				// Name and connection become two separate labels, added in that order after the
				// common labels.
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_stream_restart_event),
						buildQuantcastLabels(new String[] {
								_context.getString(R.string.quantcast_stream_attribute_name) + params[0],
								_context.getString(R.string.quantcast_stream_attribute_connection) + params[1]},
								playing));
				break;
			}
			case STREAM_START: {
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_stream_start_event),
						buildQuantcastLabels(new String[] {
								_context.getString(R.string.quantcast_stream_attribute_name) + params[0],
								_context.getString(R.string.quantcast_stream_attribute_connection) + params[1]},
								playing));
				break;
			}
			case STREAM_STOP: {
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_stream_stop_event),
						buildQuantcastLabels(new String[] {
								_context.getString(R.string.quantcast_stream_attribute_name) + params[0],
								_context.getString(R.string.quantcast_stream_attribute_connection) + params[1]},
								playing));
				break;
			}
			case REGISTRATION_LOG_IN_EMAIL:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_email),
						buildQuantcastLabels(null, playing));
				break;
			case REGISTRATION_LOG_IN_FACEBOOK:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_facebook),
						buildQuantcastLabels(null, playing));
				break;
			case REGISTRATION_LOG_IN_TWITTER:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_twitter),
						buildQuantcastLabels(null, playing));
				break;
			case REGISTRATION_LOG_IN_GOOGLE:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_google),
						buildQuantcastLabels(null, playing));
				break;
			case REGISTRATION_REMIND:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_remind),
						buildQuantcastLabels(null, playing));
				break;
			case REGISTRATION_SKIP:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_skip),
						buildQuantcastLabels(null, playing));
				break;
			case PLAYER_INFO_BUTTON:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_player_tune_genie),
						buildQuantcastLabels(null, playing));
				break;
			case ANDROID_AUTO_PLAY_STREAM:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_play_stream),
						buildQuantcastLabels(null, playing));
				break;
			case ANDROID_AUTO_PLAY_AUDIO:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_play_audio),
						buildQuantcastLabels(null, playing));
				break;
			case ANDROID_AUTO_CONNECTED:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_connected),
						buildQuantcastLabels(null, playing));
				break;
			case ANDROID_AUTO_DISCONNECTED:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_disconnected),
						buildQuantcastLabels(null, playing));
				break;
			case ANDROID_AUTO_CREATED:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_started),
						buildQuantcastLabels(null, playing));
				break;
			case ANDROID_AUTO_DESTROYED:
				QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_stopped),
						buildQuantcastLabels(null, playing));
				break;
		}
	}

	/**
	 * Each case fills category and action, and some also fill a label; the hit is sent after the
	 * switch. Events keyed by a free value use params[0] as the action itself, while fixed events
	 * use resource strings for the action.
	 */
	private void logToGoogleAnalytics(final EventTrackerInterface.EventType eventType, final String ... params) {
		final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		switch(eventType) {
			case AD_CLICK: {
				builder.setCategory(_context.getString(R.string.ga_category_ad));
				builder.setAction(params[0]);
				break;
			}
			case ALARM_SET: {
				builder.setCategory(_context.getString(R.string.ga_category_other));
				builder.setAction(_context.getString(R.string.ga_action_set_alarm));
				// The label is the prefix resource followed directly by the value, with no
				// separator added.
				builder.setLabel(_context.getString(R.string.ga_label_alarm_time_of_day) + params[0]);
				break;
			}
			case BUTTON_CLICK: {
				builder.setCategory(_context.getString(R.string.ga_category_button));
				builder.setAction(params[0]);
				break;
			}
			case DOWNLOAD_CLICK: {
				builder.setCategory(_context.getString(R.string.ga_category_other));
				builder.setAction(_context.getString(R.string.ga_action_download_content));
				builder.setLabel(_context.getString(R.string.ga_label_download_number_of_downloads) + params[0]);
				break;
			}
			case MENU_CLICK: {
				builder.setCategory(_context.getString(R.string.ga_category_menu));
				builder.setAction(params[0]);
				break;
			}
			case PANEL_CLICK: {
				builder.setCategory(_context.getString(R.string.ga_category_panel));
				builder.setAction(params[0]);
				builder.setLabel(_context.getString(R.string.ga_label_panel_index) + params[1]);
				break;
			}
			case IMAGE_CLICK: {
				builder.setCategory(_context.getString(R.string.ga_category_image));
				builder.setAction(params[0]);
				break;
			}
			case STREAM_RESTART: {
				builder.setCategory(_context.getString(R.string.ga_category_stream));
				builder.setAction(_context.getString(R.string.ga_action_stream_restart));
				// Name and connection are joined into one label with ", ". For example, "S1" and
				// "wifi" give name prefix + "S1, " + connection prefix + "wifi".
				builder.setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " +
						_context.getString(R.string.ga_label_stream_connection) + params[1]);
				break;
			}
			case STREAM_START: {
				builder.setCategory(_context.getString(R.string.ga_category_stream));
				builder.setAction(_context.getString(R.string.ga_action_stream_play));
				builder.setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " +
						_context.getString(R.string.ga_label_stream_connection) + params[1]);
				break;
			}
			case STREAM_STOP: {
				builder.setCategory(_context.getString(R.string.ga_category_stream));
				builder.setAction(_context.getString(R.string.ga_action_stream_stop));
				builder.setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " +
						_context.getString(R.string.ga_label_stream_connection) + params[1]);
				break;
			}
			case REGISTRATION_LOG_IN_EMAIL: {
				builder.setCategory(_context.getString(R.string.ga_category_registration));
				builder.setAction(_context.getString(R.string.ga_action_registration_log_in_email));
				break;
			}
			case REGISTRATION_LOG_IN_FACEBOOK: {
				builder.setCategory(_context.getString(R.string.ga_category_registration));
				builder.setAction(_context.getString(R.string.ga_action_registration_log_in_facebook));
				break;
			}
			case REGISTRATION_LOG_IN_TWITTER: {
				builder.setCategory(_context.getString(R.string.ga_category_registration));
				builder.setAction(_context.getString(R.string.ga_action_registration_log_in_twitter));
				break;
			}
			case REGISTRATION_LOG_IN_GOOGLE: {
				builder.setCategory(_context.getString(R.string.ga_category_registration));
				builder.setAction(_context.getString(R.string.ga_action_registration_log_in_google));
				break;
			}
			case REGISTRATION_REMIND: {
				builder.setCategory(_context.getString(R.string.ga_category_registration));
				builder.setAction(_context.getString(R.string.ga_action_registration_remind));
				break;
			}
			case REGISTRATION_SKIP: {
				builder.setCategory(_context.getString(R.string.ga_category_registration));
				builder.setAction(_context.getString(R.string.ga_action_registration_skip));
				break;
			}
			case PLAYER_INFO_BUTTON: {
				builder.setCategory(_context.getString(R.string.ga_category_player));
				builder.setAction(_context.getString(R.string.ga_action_player_tune_genie));
				break;
			}
			case ANDROID_AUTO_PLAY_STREAM: {
				builder.setCategory(_context.getString(R.string.ga_category_android_auto));
				builder.setAction(_context.getString(R.string.ga_action_android_auto_play_stream));
				break;
			}
			case ANDROID_AUTO_PLAY_AUDIO: {
				builder.setCategory(_context.getString(R.string.ga_category_android_auto));
				builder.setAction(_context.getString(R.string.ga_action_android_auto_play_audio));
				break;
			}
			case ANDROID_AUTO_CONNECTED: {
				builder.setCategory(_context.getString(R.string.ga_category_android_auto));
				builder.setAction(_context.getString(R.string.ga_action_android_auto_connected));
				break;
			}
			case ANDROID_AUTO_DISCONNECTED: {
				builder.setCategory(_context.getString(R.string.ga_category_android_auto));
				builder.setAction(_context.getString(R.string.ga_action_android_auto_disconnected));
				break;
			}
			case ANDROID_AUTO_CREATED: {
				builder.setCategory(_context.getString(R.string.ga_category_android_auto));
				builder.setAction(_context.getString(R.string.ga_action_android_auto_started));
				break;
			}
			case ANDROID_AUTO_DESTROYED: {
				builder.setCategory(_context.getString(R.string.ga_category_android_auto));
				builder.setAction(_context.getString(R.string.ga_action_android_auto_stopped));
				break;
			}
		}
		// The switch has no default, so an unlisted event type still sends a hit whose builder
		// sets no category or action.
		_googleAnalytics.send(builder.build());
	}

	/**
	 * Builds a label array sized exactly to its contents, in this order: static labels, then the
	 * streaming label if enabled, then the per-event labels. For example, two static labels, the
	 * streaming label on and one extra label give length 2 + 1 + 1 = 4, filled as [s1, s2,
	 * streaming or not streaming, extra]. It requires _quantcast to be non-null, and it reads
	 * getStaticLabels without a null check.
	 */
	private String[] buildQuantcastLabels(final String[] other, final boolean playing) {
		final boolean label = _quantcast.isStreamingLabelEnabled();
		final List<String> list = _quantcast.getStaticLabels();
		// A null other adds 0 to the length, so the array holds only the common labels.
		final String[] labels =
				new String[list.size() + (label ? 1 : 0) + (other != null ? other.length : 0)];
		int i = 0;
		for (final String s : list) {
			labels[i++] = s;
		}
		if (label) {
			// The playing flag picks between the two resource labels.
			labels[i++] = _context.getString(playing ? R.string.quantcast_label_streaming
					: R.string.quantcast_label_not_streaming);
		}
		if (other != null) {
			for (final String s : other) {
				labels[i++] = s;
			}
		}
		return labels;
	}
}
