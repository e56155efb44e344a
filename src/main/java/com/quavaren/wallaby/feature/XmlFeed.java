/*
 * Fetches an XML document from the configured feed URL and turns each repeated item element into a
 * FeedPanel for XmlFeedFragment. All layout and tag settings are read once in the constructor, and
 * the inner XmlFeedRequest then reads those fields from the enclosing instance. The request builds
 * a GenericXmlItemHandler from the content, link and redirect tag identifiers. After parsing, it
 * maps each item index to a panel holding either HTML content or a content URL with an optional
 * link, plus a redirect flag.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.XmlFeedFragment;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {
    /**
     * Maps the integer "dots_location" setting to a position; getForValue looks the code up in a
     * reverse map built from convert(), so 3 gives BOTTOM.
     */
    public enum DotLocation implements EnumConverter<DotLocation,Integer> {
        HIDDEN(0),    //Not displayed
        ABOVE(1),
        TOP(2),
        BOTTOM(3),
        BELOW(4);

        private static ReverseEnumMap<DotLocation, Integer> REVERSEMAP = new ReverseEnumMap<>(DotLocation.class);
        private final int _value;

        public static DotLocation getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        DotLocation(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    // Constant Settings
    private String _feed;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private boolean _isScaleFill;
    private int _size;
    private DotLocation _dotLocation;
    private long _switchDuration;
    private boolean _shouldApplyStyle;
    private String _itemTagName;

    private XmlTagSettings _contentTag;
    private XmlTagSettings _linkTag;
    private XmlTagSettings _redirectTag;
    private String _redirectYesValue;

    public XmlFeed(int id, String title, DisplayType displayType, String icon, List<String> deepLinks, String requiredLevel,
                      int sortValue, DetailDisplayType detailDisplayType, int buttonBarLocation, JsonObject rawSettings) {
        super(id, title, FeatureType.XML_FEED, displayType, icon, deepLinks, requiredLevel, sortValue, detailDisplayType, buttonBarLocation, rawSettings);

        _feed = getSettingString("feed");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        // Only the exact string "fill" turns on fill scaling; any other value, or none, leaves it
        // off.
        _isScaleFill = "fill".equals(getSettingString("scale"));
        _size = getSettingInt("size");
        _dotLocation = DotLocation.getForValue(getSettingInt("dots_location"));
        // The setting is in seconds; multiplying by 1000L does the arithmetic in long and yields
        // milliseconds, so 5 becomes 5000.
        _switchDuration = getSettingInt("switch_duration") * 1000L;
        _shouldApplyStyle = getSettingBoolean("apply_style");
        _itemTagName = getSettingString("item_name");

        // Each tag section is optional, and a missing section leaves its field null, which keeps
        // that tag out of the item handler.
        JsonObject settings = getSettingObject("content");
        _contentTag = settings != null ? new XmlTagSettings(settings) : null;
        settings = getSettingObject("link");
        _linkTag = settings != null ? new XmlTagSettings(settings) : null;
        settings = getSettingObject("redirect");
        _redirectTag = settings != null ? new XmlTagSettings(settings) : null;

        _redirectYesValue = getSettingString("redirect_yes_value");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // Works only for embedded display; with EXTERNAL the selection just logs an error and
        // nothing is shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, XmlFeedFragment.newInstance(this, featureSupportInterface.getContentAreaHeight()));
        } else {
            Log.e(XmlFeed.class.getSimpleName(), "Xml Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean isInScroller) {
        return XmlFeedFragment.newInstance(this, featureSupportInterface.getContentAreaHeight());
    }

    public int getLimit() {
        return _limit;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() {
        return _size;
    }

    public DotLocation getDotLocation() {
        return _dotLocation;
    }

    public long getSwitchDuration() {
        return _switchDuration;
    }

    /**
     * @param listener The listener to receive the response.
     * @param errorListener The listener to receive any error for the request.
     * @return A Request to retrieve the feed content.
     */
    public Request<?> getFeedRequest(
            Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
        return new XmlFeedRequest(listener, errorListener);
    }

    /**
     * When styling is on, wraps the fragment in a full HTML page: link and visited-link colours
     * come from the button normal and disabled colours, and the text colour comes from the
     * foreground colour, over a transparent background at 12px. Otherwise the HTML is returned
     * unchanged.
     */
    private String styleHtml(String html) {
        if (_shouldApplyStyle) {
            return String.format(Locale.US,"<html><head><style type=\"text/css\">A:link {color:%1$s} A:visited {color:%2$s}</style></head>"+
                            "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0\" />" +
                            "<body style=\"background-color:transparent;font-family:Avenir;color:%3$s;font-size:12px;margin:0px;\"><p>%4$s</p></body></html>",
                    colorToHex(_colors.getButtonNormal()), colorToHex(_colors.getButtonDisabled()), colorToHex(_colors.getForeground()), html);
        } else {
            return html;
        }
    }

    /**
     * Identifiers are added in the order content, link, redirect, skipping absent tags, so the
     * list holds zero to three entries for the handler's item tag.
     */
    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> valueIdentifiers = new ArrayList<>(3);

        if (_contentTag != null) {
            valueIdentifiers.add(_contentTag.identifier);
        }
        if (_linkTag != null) {
            valueIdentifiers.add(_linkTag.identifier);
        }
        if (_redirectTag != null) {
            valueIdentifiers.add(_redirectTag.identifier);
        }

        return new GenericXmlItemHandler(_itemTagName, valueIdentifiers);
    }

    /**
     * Drops the alpha byte and prints six uppercase hex digits, so 0xFF336699 becomes "#336699".
     */
    private static String colorToHex(int color) {
        return String.format(Locale.US, "#%06X", (0xFFFFFF & color));
    }

    private class XmlFeedRequest extends XmlRequest<List<FeedPanel>> {

        public XmlFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
            super(Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            // Retry behaviour comes from QuavaRenRetryPolicy rather than Volley's default.
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<FeedPanel> createFromXmlHandler(XmlItemHandler handler) {
            List<FeedPanel> retval = new ArrayList<>(handler.size());

            // This is null unless a redirect tag exists, so the redirectYesValue != null check
            // also guards the later lookups through _redirectTag.identifier.
            String redirectYesValue = _redirectTag != null ? _redirectYesValue : null;

            // HTML content yields panels with styled HTML and no link. Otherwise content and link
            // are used as URLs with spaces encoded as %20, and the index i is passed as each
            // panel's last argument.
            if (_contentTag != null && _contentTag.isHtml) {
                for (int i = 0; i < handler.size(); i++) {
                    // A panel is flagged for redirect only when the item's redirect value equals
                    // redirect_yes_value exactly.
                    retval.add(new FeedPanel(XmlFeed.this, styleHtml(handler.getValueForIndex(i, _contentTag.identifier)),
                            redirectYesValue != null && redirectYesValue.equals(handler.getValueForIndex(i, _redirectTag.identifier)), i));
                }
            } else {
                for (int i = 0; i < handler.size(); i++) {
                    retval.add(new FeedPanel(XmlFeed.this, handler.getValueForIndex(i, _contentTag.identifier).replace(" ","%20"),
                            _linkTag != null ? handler.getValueForIndex(i, _linkTag.identifier).replace(" ","%20") : null,
                            redirectYesValue != null && redirectYesValue.equals(handler.getValueForIndex(i, _redirectTag.identifier)), i));
                }
            }

            return retval;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> retval = super.getHeaders();
            // Copies the inherited headers into a new map sized for one more entry, so the
            // superclass map is never modified; a null result gives an empty map with room for one
            // entry.
            ArrayMap<String, String> map = new ArrayMap<>(retval == null ? 1 : retval.size() + 1);

            if (retval != null) {
                map.putAll(retval);
            }

            // Replaces any Accept header taken from the superclass, since put overwrites an
            // existing key.
            map.put("Accept", "*/*");

            return map;
        }
    }
}
