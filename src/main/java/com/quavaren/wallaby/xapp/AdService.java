/*
 * Bound service that loads and plays ads through an XappAdController, then starts a queued play
 * intent. Clients bind and call getService with settings, which preloads an ad, and later call
 * playAd. When the ad finishes, or fails while a start is pending, the play intent is started and
 * a local broadcast is sent. The service then either stops or preloads the next ad. _startOnLoad,
 * _bound and the controller's playing state decide whether the controller is kept, released or
 * started.
 */
package com.quavaren.wallaby.xapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavaren.wallaby.data.XappSettings;

import vallelin.sdk.LoadCallback;
import vallelin.sdk.PlayListener;
import vallelin.sdk.Xapp;
import vallelin.sdk.XappAdController;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;

@SuppressWarnings("JavaDoc")
public class AdService extends Service implements LoadCallback<Advertisement>, PlayListener {
	private static final String TAG = AdService.class.getSimpleName();
	private static final Intent AD_FINISHED_INTENT = new Intent("com.quavaren.wallaby.AD_FINISHED");

	/**
	 * Class used for the client Binder; hands out the service instance directly.
	 */
	public class XappBinder extends Binder {
		/**
		 * Loads an ad unless a controller exists that is waiting to start or playing, so rebinding
		 * does not disturb a pending or running ad.
		 */
		public AdService getService(XappSettings config) {
			_xappSettings = config;
			_bound = true;
			if (_xappAdController == null || (!_startOnLoad && !_xappAdController.isPlaying())) {
				loadAd();
			}
			return AdService.this;
		}
	}

	private final XappBinder _binder = new XappBinder();
	private XappSettings _xappSettings;
	private boolean _bound;
	private Intent _playIntent;
	private boolean _startOnLoad;
	private XappAdController _xappAdController;

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		_bound = false;
		stopIfReady();
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	@Override
	public void onTrimMemory(int level) {
		cleanup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanup();
	}

	@Override
	public void onLoad(Advertisement advertisement) {
		Log.d(TAG, "Xapp onLoad: " + advertisement.adTitle());
		if (_xappAdController != null) {
			_xappAdController.setPlayListener(this);
			if (_startOnLoad) {
				_xappAdController.start();
			}
		}
		_startOnLoad = false;
	}

	@Override
	public void onError(Throwable throwable) {
		Log.d(TAG, "Xapp onError: " + throwable.getMessage(), throwable);
		// On a load error the controller is dropped; if a start was pending, finishing is
		// simulated so the queued play intent still runs.
		final boolean startOnLoad = _startOnLoad;
		_startOnLoad = false;
		_xappAdController = null;
		if (startOnLoad) {
			onAdFinished();
		}
	}

	@Override
	public void onStart(Advertisement advertisement) {
		Log.d(TAG, "Xapp onStart: " + advertisement.adTitle());
	}

	@Override
	public void onPause(Advertisement advertisement) {
		Log.d(TAG, "Xapp onPause: " + advertisement.adTitle());
	}

	@Override
	public void onStop(Advertisement advertisement) {
		Log.d(TAG, "Xapp onStop: " + advertisement.adTitle());
	}

	@Override
	public void onFinish(Advertisement advertisement, AdResult result) {
		Log.d(TAG, "Xapp onFinish: " + (advertisement == null ? "no ad" : advertisement.adTitle()));
		onAdFinished();
	}

	/**
	 * Three cases: with no controller one is loaded and started on load, a controller still
	 * loading is flagged to start on load, and a loaded one starts now.
	 */
	public void playAd(Intent playIntent) {
		_playIntent = playIntent;
		if (_xappAdController == null) {
			_startOnLoad = true;
			loadAd();
		} else if (!_xappAdController.isLoaded()) {
			_startOnLoad = true;
		} else {
			_xappAdController.start();
		}
	}

	private void loadAd() {
		cleanup();
		// Relies on _xappSettings having been set through getService. The DFP unit is used only
		// when both DFP fields are non-empty; otherwise the default ad request is made.
		if (TextUtils.isEmpty(_xappSettings.dfpAdUnit) || TextUtils.isEmpty(_xappSettings.dfpNetwork)) {
			_xappAdController =
					Xapp.from(this, _xappSettings.getConfig())
							.xappAds().newRequest().loadAd(this, this);
		} else {
			_xappAdController = Xapp.from(this, _xappSettings.getConfig())
					.xappAds().newRequest()
					.setAsDfpUnit(_xappSettings.dfpAdUnit, _xappSettings.dfpNetwork)
					.loadAd(this, this);

		}
	}

	private void onAdFinished() {
		if (_playIntent != null) {
			startService(_playIntent);
			_playIntent = null;
		}
		LocalBroadcastManager.getInstance(AdService.this).sendBroadcast(AD_FINISHED_INTENT);

		// If still bound or playing, another ad is preloaded for the next playAd.
		if (!stopIfReady()) {
			loadAd();
		}
	}

	private boolean stopIfReady() {
		Log.d(TAG, "stopIfReady: Bound = " + _bound + ", Xapp = " + (_xappAdController == null ? "null" : (_xappAdController.isPlaying() ? "playing" : "not playing")));
		final boolean retval;
		if (!_bound && (_xappAdController == null || !_xappAdController.isPlaying())) {
			stopSelf();
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}

	private void cleanup() {
		// A controller waiting to start or still playing is left alone; only an idle one is
		// detached and released.
		if (_xappAdController != null && !_startOnLoad && !_xappAdController.isPlaying()) {
			_xappAdController.setPlayListener(null);
			_xappAdController.release();
			_xappAdController = null;
		}
	}
}
