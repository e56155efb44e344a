package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.DownloadManager.Download;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class AudioRssFeedFragment extends RssFeedFragment implements
		DownloadService.DownloadServiceListener {

	private static final String TAG = AudioRssFeedFragment.class.getSimpleName();

	/**
	 * Set of *positions* of feed items that represent active downloads
	 */
	private TreeSet<Integer> _activeDownloads = new TreeSet<>();

	/**
	 * Positions of all feed items that have been downloaded or are in
	 * progress, indexed by filename.
	 */
	private HashMap<String, Integer> _positionsByFilename = new HashMap<>();

	/**
	 * Set of progress-ring controllers that are attached to adapter items,
	 * indexed by filename
	 */
	private HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();

	private HashMap<Integer, Download> _downloadsByPosition = new HashMap<>();

	private AudioRssFeed _podcast;

	private DownloadManager _downloadManager;
	private DownloadService _downloadService;

	private AudioFeedPlayerFragment _playerFragment;
	private EventTrackerInterface _eventTracker;

	public static AudioRssFeedFragment newInstance(AudioRssFeed feature, boolean isInScroller) {
		AudioRssFeedFragment newFragment = new AudioRssFeedFragment();
		Bundle params = new Bundle(2);
		params.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		params.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		newFragment.setArguments(params);
		return newFragment;
	}

	public static Bundle makeFragmentArguments(AudioRssFeed feature, int selectedIndex) {
		Bundle result = new Bundle(3);
		result.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		// Arguments built here always mark the fragment as not in a scroller and carry a one-time
		// selected index.
		result.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
		result.putInt("com.quavaren.wallaby.SELECTED_INDEX", selectedIndex);
		return result;
	}

	public AudioRssFeedFragment() {
	}

	// Activity lifecycle callbacks
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The hosting context must implement EventTrackerInterface. Otherwise, attaching fails
			// with a ClassCastException that names the context.
			_eventTracker = (EventTrackerInterface) context;

		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement "
					 + EventTrackerInterface.class.getSimpleName());
		}

		_downloadManager = DownloadManager.getInstance(context);
		_podcast = (AudioRssFeed) getFeature();
	}

	@Override
	@TargetApi(16)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		// A FULLSCREEN player opens in its own activity, so no mini-player container is needed
		// here.
		if (view != null && _podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN) {
			// Add a FrameLayout in which to put the mini player
			FrameLayout fl = new FrameLayout(getActivity());
			fl.setId(R.id.audioFeedPlayerContainer);

			ViewGroup content = null;
			// Inside a SwipeRefreshLayout, the player container goes into the first child that is
			// a ViewGroup. Otherwise, it goes into the root view.
			if (view instanceof SwipeRefreshLayout) {
				// Use the first ViewGroup child of the SwipeRefreshLayout as the parent
				for (int i = 0; i < view.getChildCount(); i++) {
					View v = view.getChildAt(i);
					if (v instanceof ViewGroup) {
						content = (ViewGroup) v;
						break;
					}
				}
			}

			if (content == null) {
				content = view;
			}

			// A bottom player goes last, any other just before the last child
			int index = _podcast.getPlayerType() == AudioRssFeed.PlayerType.BOTTOM ?
					content.getChildCount() : content.getChildCount() - 1;
			content.addView(fl, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		return view;
	}

	/**
	 * If the podcast has downloads, binds the download service and registers
	 * for download-deleted broadcasts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Podcasts without downloads never bind the service. In that case _downloadService stays
		// null, and every use of it is guarded.
		if (_podcast.hasDownload()) {
			Context context = getActivity();
			Intent bindServiceIntent = new Intent(context, DownloadService.class);
			context.bindService(bindServiceIntent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
			LocalBroadcastManager.getInstance(context).registerReceiver(_downloadDeletedReceiver,
					new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		Context context = getActivity();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(_downloadDeletedReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		_downloadManager.close();

		// The service is unbound only if onServiceConnected actually ran.
		if (_downloadService != null) {
			_downloadService.removeDownloadServiceListener(this);
			getActivity().unbindService(_downloadServiceConnection);
			_downloadService = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (_isSingleViewMode) {
			super.onListItemClick(l, v, position, id);

		} else {
			selectItem(position);
		}
	}

	// Clicking a progress ring asks to cancel the download at its position
	@Override
	public void onClick(ProgressRingController controller) {
		// The tag of each progress ring is expected to be the Integer position of its item.
		cancelDownload((Integer) controller.getTag());
	}

	@Override
	public void onResponse(List<FeedItem> response) {
		// Record the position and Download object of every item that
		// has a download
		_positionsByFilename.clear();
		_downloadsByPosition.clear();
		for (int i = 0; i < response.size(); i++) {
			FeedItem item = response.get(i);
			Download download = _downloadManager.getDownload(item);
			if (download != null) {
				_positionsByFilename.put(download.fileName, i);
				_downloadsByPosition.put(i, download);
			}
		}

		List<Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
		// Remove all downloads for this podcast that are already in the feed
		Iterator<Download> it = downloads.iterator();
		while (it.hasNext()) {
			Download download = it.next();
			if (_positionsByFilename.containsKey(download.fileName)) {
				it.remove();
			}
		}

		// Add the previously downloaded ones to the end of the list to keep the indices right
		int count = response.size();
		// Downloads of this podcast that are not in the fetched feed are appended after the feed
		// items, so every feed item keeps its original position. For example, with 10 feed items
		// and 2 extra downloads, the extras get positions 10 and 11.
		for (Download download : downloads) {
			response.add(download.episode);
			_positionsByFilename.put(download.fileName, count);
			_downloadsByPosition.put(count++, download);
		}

		// The base class is given the extended list, so adapter positions match the positions
		// recorded above.
		super.onResponse(response);
		initializeDownloadLists();

		Bundle args = getArguments();
		// The selected index is consumed once and then removed, so a later refresh of the feed
		// does not reopen the player on that item.
		if (args.containsKey("com.quavaren.wallaby.SELECTED_INDEX")) {
			selectItem(args.getInt("com.quavaren.wallaby.SELECTED_INDEX"));
			args.remove("com.quavaren.wallaby.SELECTED_INDEX");
		}
	}

	@Override
	public void onFileProgressUpdate(String filename, int progress) {
		Log.d(TAG, "onFileProgressUpdate: " + filename + " " + progress + "%");
		Integer position = _positionsByFilename.get(filename);
		if (position != null) {
			// Each position in _positionsByFilename also has an entry in _downloadsByPosition. The
			// percentage is stored on the Download so that a rebound view can restore it.
			_downloadsByPosition.get(position).percent = progress;

			ProgressRingController progressController = _activeDownloadViews.get(filename);
			if (progressController != null) {
				progressController.setProgress(progress);
			}
		}
	}

	@Override
	public void onFileDownloadStarted(String filename) {
		Log.d(TAG, "onFileDownloadStarted: " + filename);
		// A filename with no known position is matched only against items that do not have a
		// download yet. The first item whose download has that filename wins.
		if (!_positionsByFilename.containsKey(filename)) {
			// This should only occur when loading app data while a download is
			// in progress. Add the appropriate download to _positionsByFilename
			// and _downloadsByPosition.
			List<FeedItem> items = getItems();
			for (int i = 0; i < items.size(); i++) {
				if (!_downloadsByPosition.containsKey(i)) {
					FeedItem item = items.get(i);
					Download download = _downloadManager.getDownload(item);
					if (download != null && download.fileName.equals(filename)) {
						_downloadsByPosition.put(i, download);
						_positionsByFilename.put(filename, i);
						break;
					}
				}
			}
		}

		initializeDownloadLists();
	}

	@Override
	public void onFileDownloadComplete(String filename) {
		Log.d(TAG, "onFileDownloadComplete: " + filename);
		Integer position = _positionsByFilename.get(filename);
		if (position != null) {
			// The download is no longer active
			_activeDownloads.remove(position);
			_activeDownloadViews.remove(filename);

			// Notify the adapter to refresh the item at that position
			FeedAdapter adapter = getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onFileDownloadCanceled(String filename) {
		Log.d(TAG, "onFileDownloadCanceled: " + filename);
		// On cancel, the filename mapping, the position mapping, the active state and the stored
		// file are all dropped.
		Integer position = _positionsByFilename.remove(filename);
		if (position != null) {
			_downloadsByPosition.remove(position);
			_activeDownloads.remove(position);
			_activeDownloadViews.remove(filename);
			_downloadManager.deleteDownload(filename);
			initializeDownloadLists();
		}
	}

	/**
	 * Shows the progress ring instead of the download button while the item at
	 * the specified position is downloading, and the download button otherwise.
	 */
	@Override
	protected void updateAdapterViewForDownload(int position, Holder holder) {
		Download download = _downloadsByPosition.get(position);
		// Set "selected" flag whether item has a download
		holder.downloadButton.setSelected(download != null);

		if (_activeDownloads.contains(position) && download != null) {
			holder.downloadButton.setVisibility(View.INVISIBLE);
			if (holder.downloadProgressController != null) {
				holder.downloadProgressController.show();
				holder.downloadProgressController
						.setProgress(download.percent > 0 ? download.percent : 0);
			}
			// The ring is registered by filename so that onFileProgressUpdate can update it
			// directly, without rebinding the list.
			_activeDownloadViews.put(download.fileName, holder.downloadProgressController);

		} else {
			holder.downloadButton.setVisibility(View.VISIBLE);
			if (holder.downloadProgressController != null) {
				holder.downloadProgressController.hide();
			}
		}
	}

	@Override
	protected void onDownloadClick(int position, boolean selected) {
		if (selected) {
			deleteDownload(position);
		} else {
			downloadFeedItem(position);
		}
	}

	@Override
	protected List<FeedItem> getDownloads() {
		List<Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
		List<FeedItem> items = new ArrayList<>(downloads.size());
		for (Download download : downloads) {
			items.add(download.episode);
		}
		return items;
	}

	@Override
	protected FeedAdapter createAdapter() {
		return new AudioFeedAdapter();
	}

	/**
	 * Rebuilds _activeDownloads and the download percentages from the active
	 * downloads in the download service, then refreshes the adapter.
	 */
	private void initializeDownloadLists() {
		FeedAdapter adapter = getAdapter();
		// This returns without changes until both the adapter and the bound service exist.
		// onServiceConnected calls this method again, so an early return here is not lost.
		if (adapter == null || _downloadService == null) {
			return;
		}

		// Active positions are rebuilt from the service every time, so a position never stays
		// active after the service stops reporting its file.
		_activeDownloads.clear();
		if (_downloadService != null) {
			List<String> activeFiles = _downloadService.getActiveDownloads();
			for (String filename : activeFiles) {
				Integer position = _positionsByFilename.get(filename);
				if (position != null) {
					_activeDownloads.add(position);
					Download download = _downloadsByPosition.get(position);
					if (download != null) {
						download.percent = _downloadService.getPercentForDownload(filename);
					}
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Starts downloading the item at the specified position, or shows an alert
	 * if there is no network, no storage or the download could not be started.
	 */
	private void downloadFeedItem(Integer position) {
		AlertDialogFragment dialog = null;
		boolean startDownload = true;
		if (!_downloadManager.isNetworkConnected()) {
			dialog = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
			startDownload = false;

		} else if (!_downloadManager.isStorageAvailable()) {
			dialog = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
			startDownload = false;
		}

		if (startDownload) {
			// This is reached only when the network is connected and storage is available.
			FeedItem item = getAdapter().getItem(position);
			final Download download = _downloadManager.newDownload(_podcast, item, _eventTracker);
			if (download == null) {
				dialog = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
			} else {
				// The mappings are recorded as soon as the download is created, so later service
				// callbacks for this filename find its position.
				_positionsByFilename.put(download.fileName, position);
				_downloadsByPosition.put(position, download);
			}
		}

		if (dialog != null) {
			dialog.show(getChildFragmentManager(), "alert");
		}
	}

	/**
	 * Deletes the downloaded file for the specified position after confirmation.
	 */
	private void deleteDownload(Integer position) {
		final Download download = _downloadsByPosition.get(position);
		if (download != null) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(
					download.episodeName, getString(R.string.audio_download_delete_confirmation), true);
			// The position is captured when the dialog is created, and the positive button removes
			// that same position.
			final Integer storedPosition = position;
			dialog.setAlertDialogFragmentListener(
					new AlertDialogFragment.AlertDialogFragmentListener() {

				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
					_downloadManager.deleteDownload(download.fileName);
					_positionsByFilename.remove(download.fileName);
					_downloadsByPosition.remove(storedPosition);
					initializeDownloadLists();
				}

				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
				}
			});
			dialog.show(getChildFragmentManager(), "alert");
		}

	}

	/**
	 * Cancels an active download of an item at the specified position, after
	 * confirmation.
	 */
	private void cancelDownload(Integer position) {
		final Download download = _downloadsByPosition.get(position);
		if (download != null) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(
					download.episodeName,
					getString(R.string.audio_download_cancel_confirmation),
					true);
			final Integer storedPosition = position;
			dialog.setAlertDialogFragmentListener(
					new AlertDialogFragment.AlertDialogFragmentListener() {

				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
					// The service may not be bound
					if (_downloadService != null) {
						_downloadService.cancelDownload(download.fileName);
					}

					_downloadManager.deleteDownload(download.fileName);
					_positionsByFilename.remove(download.fileName);
					_downloadsByPosition.remove(storedPosition);
					initializeDownloadLists();
				}

				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
				}
			});
			dialog.show(getChildFragmentManager(), "alert");
		}
	}

	/**
	 * Selects feed item at <code>position</code> for playback. If the podcast
	 * is set to play a fullscreen player or the fragment is in a scroller,
	 * opens the {@link AudioFeedActivity}. Otherwise, if the player fragment
	 * is not yet open, starts it; if it is, moves it to the selected item.
	 */
	private void selectItem(int position) {
		// A fullscreen player, or a fragment inside a scroller, opens AudioFeedActivity instead of
		// the embedded player.
		if (_podcast.getPlayerType() == AudioRssFeed.PlayerType.FULLSCREEN || isInScroller()) {
			Intent intent = AudioFeedActivity.createIntent(getActivity(), _podcast, getItems(), position);
			startActivity(intent);

		} else {
			// The embedded player is created once and then reused. Later selections only move it
			// to the new item.
			if (_playerFragment == null) {
				_playerFragment = AudioFeedPlayerFragment.newInstance(_podcast, getItems(), position);
				getChildFragmentManager().beginTransaction()
						.add(R.id.audioFeedPlayerContainer, _playerFragment).commit();

			} else {
				_playerFragment.setItems(getItems(), position);
			}
		}
	}

	/**
	 * Extends the base {@link com.quavaren.wallaby.RssFeedFragment.FeedAdapter}
	 * class to clear _activeDownloadViews when the data changes.
	 */
	protected class AudioFeedAdapter extends FeedAdapter {

		protected AudioFeedAdapter() {
			super();
		}

		@Override
		public void setData(List<FeedItem> data) {
			// Rebinding reassigns holders, so progress rings registered for the old data are
			// cleared. updateAdapterViewForDownload registers them again.
			_activeDownloadViews.clear();
			super.setData(data);
		}
	}

	private ServiceConnection _downloadServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			_downloadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The download lists are initialized before the listener is registered, so active
			// positions and percentages are in place before progress callbacks start arriving.
			_downloadService = ((DownloadService.LocalBinder) binder).getService();
			initializeDownloadLists();
			_downloadService.addDownloadServiceListener(AudioRssFeedFragment.this);
		}
	};

	private BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")) {
				String filename = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
				// A deletion broadcast for a filename without a known position is ignored.
				Integer position = _positionsByFilename.remove(filename);
				if (position != null) {
					_downloadsByPosition.remove(position);
					initializeDownloadLists();
				}
			}
		}
	};

}
