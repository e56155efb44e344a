package android.support.v4.media;

import java.util.List;

/**
 * The car's side of one browse request (what MediaBrowserServiceCompat answers a connected
 * MediaBrowserCompat with): keeps the children the service sends, now or after it detached.
 */
public class CarBrowseResult extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {
    public List<MediaBrowserCompat.MediaItem> items;

    public CarBrowseResult() {
        super("car");
    }

    @Override
    void onResultSent(List<MediaBrowserCompat.MediaItem> result, int flags) {
        // Replaces any earlier list. items stays null until a result is sent.
        items = result;
    }
}
