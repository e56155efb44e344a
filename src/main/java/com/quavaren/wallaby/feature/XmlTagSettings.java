/*
 * Holds how one XML tag is located and shown for the XML feed: display flags, format strings, and
 * a ValueIdentifier chosen from the node, attribute and match settings. The JSON constructor reads
 * those keys and delegates to the full constructor, which selects the identifier. Static helpers
 * decide whether a tag applies to a view and turn HTML values into styled text. The fields are
 * final, so cloneWithNewIdentifier is how to vary only the identifier.
 */
package com.quavaren.wallaby.feature;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

/**
 * Represents settings for XMLFeed Tags.
 */
public class XmlTagSettings {
    /**
     * Null settings never apply; otherwise the list view checks isInList and the content view
     * checks isInContent.
     */
    public static boolean useTag(XmlTagSettings tagSettings, boolean isListView) {
        return (tagSettings != null) &&
                ((isListView && tagSettings.isInList) ||
                        (!isListView && tagSettings.isInContent));
    }

    /**
     * Parses HTML only when settings exist, the tag is marked as HTML and the value is non-empty;
     * otherwise the value is returned as given, null included. API 24 and above use the overload
     * with the legacy mode flag.
     */
    public static CharSequence textValue(XmlTagSettings tagSettings, String value) {
        if (tagSettings != null && !TextUtils.isEmpty(value) && tagSettings.isHtml) {
            if (Build.VERSION.SDK_INT >= 24) {
                return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(value);
            }
        } else {
            return value;
        }
    }
    public final boolean isInList;
    public final boolean isInContent;
    public final boolean isHtml;
    public final String inputFormat;
    public final String outputFormat;

    public final ValueIdentifier identifier;


    public XmlTagSettings(JsonObject jsonObject) {
        this(jsonObject, false);
    }

    /**
     * Maps include_listview, include_content and html to the flags, format_in and format_out to
     * the formats, and node_name, attr_name, match_attr_name and match_attr_value to the
     * identifier parts.
     */
    public XmlTagSettings(JsonObject jsonObject, boolean hasMultiple) {
        this(Feature.getSettingBoolean("include_listview", jsonObject),
             Feature.getSettingBoolean("include_content", jsonObject),
             Feature.getSettingBoolean("html", jsonObject),
             Feature.getSettingString("format_in", jsonObject),
             Feature.getSettingString("format_out", jsonObject),
             Feature.getSettingString("node_name", jsonObject),
             Feature.getSettingString("attr_name", jsonObject),
             Feature.getSettingString("match_attr_name", jsonObject),
             Feature.getSettingString("match_attr_value", jsonObject),
             hasMultiple);
    }

    public XmlTagSettings(boolean isInList, boolean isInContent, boolean isHtml,
                          String inFormat, String outFormat,
                          String nodeName, String attr, String matchAttr, String matchValue, boolean hasMultiple) {
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inFormat;
        this.outputFormat = outFormat;

        // Example: with node_name "#itemnode#" or empty, valueIdentifierForItemAttribute(attr) is
        // used. Node "image" with attr "url" and no matchAttr uses the node-and-attribute
        // constructor. A matchAttr adds the match name and value pair, with attr or null passed as
        // the fourth argument.
        if ("#itemnode#".equals(nodeName) || TextUtils.isEmpty(nodeName)) {
            identifier = ValueIdentifier.valueIdentifierForItemAttribute(attr);
        } else {
            if (TextUtils.isEmpty(matchAttr)) {
                if (TextUtils.isEmpty(attr)) {
                    identifier = new ValueIdentifier(nodeName, hasMultiple);
                } else {
                    identifier = new ValueIdentifier(nodeName, attr, hasMultiple);
                }
            } else {
                if (TextUtils.isEmpty(attr)) {
                    identifier = new ValueIdentifier(nodeName, matchAttr, matchValue, null, false, hasMultiple);
                } else {
                    identifier = new ValueIdentifier(nodeName, matchAttr, matchValue, attr, false, hasMultiple);
                }
            }
        }
    }

    /**
     * Takes a ready identifier and skips the selection logic; only cloneWithNewIdentifier calls
     * it.
     */
    private XmlTagSettings(boolean isInList, boolean isInContent, boolean isHtml,
                          String inFormat, String outFormat, ValueIdentifier identifier) {
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inFormat;
        this.outputFormat = outFormat;

        this.identifier = identifier;
    }

    public XmlTagSettings cloneWithNewIdentifier(ValueIdentifier identifier) {
        return new XmlTagSettings(isInList, isInContent, isHtml, inputFormat, outputFormat, identifier);
    }
}
