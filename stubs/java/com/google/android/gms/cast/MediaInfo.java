// Stand-in for Google Play services' com.google.android.gms.cast.MediaInfo: the media MediaService
// loads on the receiver. Its URL, metadata and custom data are kept as given, so the receiver can
// hand them back through VideoCastManager.getRemoteMediaInformation; the content and stream types
// are taken and not read back.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String _contentId;
    private MediaMetadata _metadata;
    private JSONObject _customData;

    private MediaInfo(String contentId) {
        _contentId = contentId;
    }

    public String getContentId() {
        return _contentId;
    }

    public MediaMetadata getMetadata() {
        return _metadata;
    }

    public JSONObject getCustomData() {
        return _customData;
    }

    public static class Builder {
        private final MediaInfo _mediaInfo;

        public Builder(String contentId) {
            _mediaInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            _mediaInfo._metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            _mediaInfo._customData = customData;
            return this;
        }

        /**
         * This stub makes no checks. Google's build() throws IllegalArgumentException for a
         * missing content type or an invalid stream type.
         */
        public MediaInfo build() {
            return _mediaInfo;
        }
    }
}
