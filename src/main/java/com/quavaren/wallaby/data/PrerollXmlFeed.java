/*
 * Reads a JSON settings object describing an XML feed of preroll items, then builds GET requests
 * that fetch the feed and turn each parsed XML item into a Preroll. The constructor reads the feed
 * location, the item element name and six optional tag settings; a tag whose settings object is
 * absent stays null and is then neither parsed nor read. Requests come from getRequest, and all of
 * them share one XML handler that the outer instance builds on first use. Each parsed item takes
 * its id, Wi-Fi flag and limit from the parent Preroll passed in.
 */
package com.quavaren.wallaby.data;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

public class PrerollXmlFeed {
    private final String _feed;
    private final String _itemName;
    private final XmlTagSettings _webLinkTag;
    private final XmlTagSettings _webLinkTextTag;
    private final XmlTagSettings _audioLinkTag;
    private final XmlTagSettings _imageLinkTag;
    private final XmlTagSettings _videoLinkTag;
    private final XmlTagSettings _redirectTag;
    /**
     * The exact text, compared with equals, that the redirect tag must hold for an item to be
     * marked as a redirect.
     */
    private final String _redirectYesValue;

    /**
     * Built by getXmlItemHandler the first time a request is constructed, then handed to every
     * later request from this feed.
     */
    private GenericXmlItemHandler _xmlItemHandler;

    /**
     * Package-private, so feeds are only built from settings by code in this package.
     */
    PrerollXmlFeed(JsonObject settings) {
        _feed = Feature.getSettingString("feed_url", settings);
        _itemName = Feature.getSettingString("item_name", settings);

        JsonObject tagObject = Feature.getSettingsObject("web_link", settings);
        _webLinkTag = tagObject != null ? new XmlTagSettings(tagObject) : null;

        tagObject = Feature.getSettingsObject("web_text", settings);
        _webLinkTextTag = tagObject != null ? new XmlTagSettings(tagObject) : null;

        tagObject = Feature.getSettingsObject("audio_link", settings);
        _audioLinkTag = tagObject != null ? new XmlTagSettings(tagObject) : null;

        tagObject = Feature.getSettingsObject("image_link", settings);
        _imageLinkTag = tagObject != null ? new XmlTagSettings(tagObject) : null;

        tagObject = Feature.getSettingsObject("video_link", settings);
        _videoLinkTag = tagObject != null ? new XmlTagSettings(tagObject) : null;

        // A redirect needs both a tag to read and redirect_yes to compare against; if either is
        // missing, createFromXmlHandler marks no item as a redirect.
        tagObject = Feature.getSettingsObject("redirect", settings);
        _redirectTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
        _redirectYesValue = Feature.getSettingString("redirect_yes", settings);
    }

    /**
     * Each call builds a new request object; it does nothing until the caller adds it to a request
     * queue.
     */
    public PrerollXmlFeedRequest getRequest(Preroll parentPreroll,
                                            Response.Listener<List<Preroll>> listener,
                                            Response.ErrorListener errorListener) {
        return new PrerollXmlFeedRequest(parentPreroll, listener, errorListener);
    }


    /**
     * Only enabled tags become expected values, in the fixed order web link, web text, audio,
     * image, video, redirect. For example, settings with only audio_link and redirect give a list
     * of two identifiers, and with no tags the handler gets an empty list.
     */
    private XmlItemHandler getXmlItemHandler() {
        if (_xmlItemHandler == null) {
            // Create list of enabled XML value identifiers
            List<ValueIdentifier> expectedValues = new ArrayList<ValueIdentifier>(6);
            if (_webLinkTag != null) expectedValues.add(_webLinkTag.identifier);
            if (_webLinkTextTag != null) expectedValues.add(_webLinkTextTag.identifier);
            if (_audioLinkTag != null) expectedValues.add(_audioLinkTag.identifier);
            if (_imageLinkTag != null) expectedValues.add(_imageLinkTag.identifier);
            if (_videoLinkTag != null) expectedValues.add(_videoLinkTag.identifier);
            if (_redirectTag != null) expectedValues.add(_redirectTag.identifier);

            // Create XML parser for expected data
            _xmlItemHandler = new GenericXmlItemHandler(_itemName, expectedValues);
        }
        return _xmlItemHandler;
    }

    /**
     * Not static, so each request can read the outer feed's URL and tag settings while parsing.
     */
    public class PrerollXmlFeedRequest extends XmlRequest<List<Preroll>> {
        private final Preroll _parentPreroll;

        private PrerollXmlFeedRequest(Preroll parentPreroll,
                                      Response.Listener<List<Preroll>> listener,
                                      Response.ErrorListener errorListener) {
            // Calling getXmlItemHandler here means the first request constructed is the one that
            // creates the shared handler.
            super(Method.GET, _feed, getXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _parentPreroll = parentPreroll;
        }

        @Override
        protected List<Preroll> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Null here whenever the redirect tag is off, so the equals check below never reads an
            // unconfigured tag.
            String redirectYesValue = _redirectTag != null ? _redirectYesValue : null;
            int count = xmlItemHandler.size();
            List<Preroll> items = new ArrayList<Preroll>(count);
            // One Preroll per parsed item, in the handler's index order; an empty feed yields an
            // empty list rather than an error. A disabled tag passes null for its field without
            // asking the handler.
            for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                // The Preroll argument order differs from the handler's tag order: audio, video,
                // web link, web text, redirect flag, then image.
                items.add(new Preroll(_parentPreroll.getId(),
                        _parentPreroll.isWifiOnly(),
                        _parentPreroll.getLimit(),
                        _audioLinkTag != null ?
                                xmlItemHandler.getValueForIndex(itemIndex, _audioLinkTag.identifier) : null,
                        _videoLinkTag != null ?
                                xmlItemHandler.getValueForIndex(itemIndex, _videoLinkTag.identifier) : null,
                        _webLinkTag != null ?
                                xmlItemHandler.getValueForIndex(itemIndex, _webLinkTag.identifier) : null,
                        _webLinkTextTag != null ?
                                xmlItemHandler.getValueForIndex(itemIndex, _webLinkTextTag.identifier) : null,
                        redirectYesValue != null &&
                                redirectYesValue.equals(xmlItemHandler.getValueForIndex(itemIndex,
                                        _redirectTag.identifier)),
                        _imageLinkTag != null ?
                                xmlItemHandler.getValueForIndex(itemIndex, _imageLinkTag.identifier) : null
                ));
            }
            return items;
        }

    }
}
