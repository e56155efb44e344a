package com.quavaren.media;

import android.util.Log;

import com.android.volley.Response;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Holds Live365 now playing metadata.
 */
public class Live365Metadata {
    private static final ValueIdentifier XML_REFRESH = new ValueIdentifier("Refresh");
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("Title");
    private static final ValueIdentifier XML_ARTIST = new ValueIdentifier("Artist");
    private static final ValueIdentifier XML_ALBUM_ART = new ValueIdentifier("visualURL");

    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_REFRESH, XML_TITLE, XML_ARTIST, XML_ALBUM_ART);

    private final int _refresh;
    private final String _title;
    private final String _artist;
    private final String _albumArtLink;

    private Live365Metadata(int refresh, String title, String artist, String albumArtLink) {
        _refresh = refresh;
        _title = title;
        _artist = artist;
        _albumArtLink = albumArtLink;
    }

    /**
     * @return The time to wait before refreshing the metadata.
     */
    public int getRefresh() {
        return _refresh;
    }

    /**
     * @return The title of the current song.
     */
    public String getTitle() {
        return _title;
    }

    /**
     * @return The artist of the current song.
     */
    public String getArtist() {
        return _artist;
    }

    /**
     * @return The album art link of the current song.
     */
    public String getAlbumArtLink() {
        return _albumArtLink;
    }

    /**
     * A request for Live365 metadata.
     */
    public static class Live365MetadataRequest extends XmlRequest<Live365Metadata> {
        /**
         * Creates a new request.
         *
         * @param url Full URL of the metadata.
         * @param listener Listener to handle a successful response.
         * @param errorListener Listener to handle an error response.
         */
        public Live365MetadataRequest(String url, Response.Listener<Live365Metadata> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, new GenericXmlItemHandler("Playlist", EXPECTED_TAGS), listener, errorListener);
        }

        @Override
        protected Live365Metadata createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // A response with no Playlist item yields null rather than metadata.
            if (xmlItemHandler.size() > 0) {
                // Default refresh of 30, used when the Refresh value is not a parseable integer.
                int refresh = 30;

                try {
                    // Only the first item is read; any further items are ignored.
                    refresh = Integer.parseInt(xmlItemHandler.getValueForIndex(0, XML_REFRESH));
                } catch (NumberFormatException e) {
                    Log.w(Live365MetadataRequest.class.getSimpleName(), "NumberFormatException in data for refresh time: "+xmlItemHandler.getValueForIndex(0, XML_REFRESH), e);
                }

                String albumArtLink = xmlItemHandler.getValueForIndex(0, XML_ALBUM_ART);

                if (albumArtLink != null) {
                    // Keeps only the text after "img=". For "a?img=b" this gives "b". Zero or
                    // several occurrences, or nothing after it, give null.
                    String[] albumArtParts = albumArtLink.split("img=");

                    if (albumArtParts.length == 2) {
                        albumArtLink = albumArtParts[1];
                    } else {
                        albumArtLink = null;
                    }
                }

                return new Live365Metadata(refresh, xmlItemHandler.getValueForIndex(0, XML_TITLE), xmlItemHandler.getValueForIndex(0, XML_ARTIST), albumArtLink);
            } else {
                return null;
            }
        }
    }
}
