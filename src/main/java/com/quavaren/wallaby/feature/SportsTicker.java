/*
 * Fetches an XML feed of game scores and turns each item into a SportsScore. The constructor reads
 * colors, status strings, a sport-name map and one optional tag description per score field.
 * createXmlItemHandler collects the identifiers of every configured tag for a
 * GenericXmlItemHandler keyed on the item tag name. getFeedRequest builds a GET request whose
 * parse step, createFromXmlHandler, reads those same tags for each item: it upper-cases names and
 * aliases, maps sport names, reformats dates and derives the final and pregame flags. Tags left
 * unconfigured stay null and produce null fields throughout.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.SportsTickerFragment;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Displays sports scores from an XML feed.
 *
 */
@SuppressLint("ParcelCreator")
public class SportsTicker extends Feature {

    /**
     * Supplies the 0 to 9999 number appended to the feed URL when random_number is enabled.
     */
    private Random _random = new Random();

    private String _feed = getSettingString("feed");
    private boolean _useRandomNumber = getSettingBoolean("random_number");

    /**
     * Assigned in the constructor body; both colors fall back to the foreground color from
     * getColors().
     */
    private int _sportColor;
    private int _winnerColor;
    private String _statusFinal;
    private String _statusPregame;
    private JsonObject _sportNameMap;
    private String _itemTagName;
    private XmlTagSettings _sportTag;
    private XmlTagSettings _homeNameTag;
    private XmlTagSettings _homeAliasTag;
    private XmlTagSettings _homeScoreTag;
    private XmlTagSettings _awayNameTag;
    private XmlTagSettings _awayAliasTag;
    private XmlTagSettings _awayScoreTag;
    private XmlTagSettings _statusTag;
    private XmlTagSettings _timeTag;
    private XmlTagSettings _dateTag;

    public SportsTicker(int id, String name, DisplayType displayType, String imageLink, List<String> deepLinks, String userLevel,
                        int displayOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, FeatureType.SPORTS_TICKER, displayType, imageLink, deepLinks, userLevel, displayOrder, detailDisplayType, parentId, settings);

        int defaultColor = getColors().getForeground();
        _sportColor = getSettingColor("sport_color", defaultColor);
        _winnerColor = getSettingColor("winner_color", defaultColor);
        _statusFinal = getSettingString("status_match_final");
        _statusPregame = getSettingString("status_match_pregame");
        _sportNameMap = getSettingObject("sport_name_map");

        _itemTagName = getSettingString("item_name");

        // Each tag setting is optional. A missing JSON object leaves its field null, which keeps
        // it out of the handler and yields null for that score field.
        JsonObject value = getSettingObject("sport");
        _sportTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("home_name");
        _homeNameTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("home_alias");
        _homeAliasTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("home_score");
        _homeScoreTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("away_name");
        _awayNameTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("away_alias");
        _awayAliasTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("away_score");
        _awayScoreTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("game_status");
        _statusTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("game_time");
        _timeTag = value != null ? new XmlTagSettings(value) : null;
        value = getSettingObject("game_date");
        _dateTag = value != null ? new XmlTagSettings(value) : null;
    }

    @Override
    public void onSelected(Context c, FeatureSupportInterface support) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, SportsTickerFragment.newInstance(this));
        } else {
            Log.e(SportsTicker.class.getSimpleName(), "Sports Ticker Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context c, FeatureSupportInterface support, boolean isInScroller) {
        return SportsTickerFragment.newInstance(this);
    }

    public int getSportColor() {
        return _sportColor;
    }

    public int getWinnerColor() {
        return _winnerColor;
    }

    public Request<?> getFeedRequest(Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
        // With random_number set, a feed value of scores.xml becomes, for example,
        // scores.xml?4821, so consecutive requests use different URLs.
        return _useRandomNumber ?
                new SportsTickerRequest(_feed + "?" + _random.nextInt(10000), listener, errorListener) :
                new SportsTickerRequest(_feed, listener, errorListener);
    }

    /**
     * An inner class, so it can read the outer feature's tag settings while parsing.
     */
    private class SportsTickerRequest extends XmlRequest<List<SportsScore>> {

        public SportsTickerRequest(String url, Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
            // createXmlItemHandler runs on the outer instance before the superclass receives the
            // handler, so the handler reflects the tags configured at construction.
            super(Request.Method.GET, url, createXmlItemHandler(), listener, errorListener);
            // Every request uses QuavaRenRetryPolicy rather than Volley's default.
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        /**
         * Tags that are not configured yield null values for their fields.
         */
        @Override
        protected List<SportsScore> createFromXmlHandler(XmlItemHandler handler) {
            // Both formats exist only when a date tag is configured. That is also the only case in
            // which rawDate can be non-null, because valueFor returns null without a date tag.
            SimpleDateFormat inputDateFormat = _dateTag != null ? new SimpleDateFormat(_dateTag.inputFormat, Locale.getDefault()) : null;
            SimpleDateFormat outputDateFormat = _dateTag != null ? new SimpleDateFormat(_dateTag.outputFormat, Locale.getDefault()) : null;

            int size = handler.size();
            List<SportsScore> scores = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                String rawDate = valueFor(handler, i, _dateTag);
                // Final matching is a prefix test, so a status_match_final of FINAL also matches
                // FINAL OT; pregame needs an exact match. Either flag is false when its setting or
                // the status value is absent.
                String rawStatus = valueFor(handler, i, _statusTag);
                String date;
                try {
                    // A date that fails to parse is kept as the raw text rather than dropped.
                    date = rawDate != null ? outputDateFormat.format(inputDateFormat.parse(rawDate)) : null;
                } catch (ParseException e) {
                    date = rawDate;
                }

                // Scores keep their raw text, while names and aliases are upper-cased.
                SportsScore score = new SportsScore(
                        mapSportName(upperCase(valueFor(handler, i, _sportTag))),
                        upperCase(valueFor(handler, i, _homeNameTag)),
                        upperCase(valueFor(handler, i, _homeAliasTag)),
                        valueFor(handler, i, _homeScoreTag),
                        upperCase(valueFor(handler, i, _awayNameTag)),
                        upperCase(valueFor(handler, i, _awayAliasTag)),
                        valueFor(handler, i, _awayScoreTag),
                        _statusFinal != null && rawStatus != null && rawStatus.startsWith(_statusFinal),
                        _statusPregame != null && _statusPregame.equals(rawStatus),
                        valueFor(handler, i, _timeTag),
                        date);
                scores.add(score);
            }
            return scores;
        }

    }

    /**
     * Looks up the upper-cased sport value as a key in sport_name_map. For example, with a map
     * from NBA to BASKETBALL, the input NBA returns BASKETBALL, while unmapped or null input comes
     * back unchanged. Map keys must therefore be upper case to match.
     */
    private String mapSportName(String input) {
        if (input != null && _sportNameMap != null && _sportNameMap.has(input)) {
            return _sportNameMap.get(input).getAsString();
        } else {
            return input;
        }
    }

    /**
     * Adds the identifier of each configured tag in a fixed order, at most ten, which matches the
     * list's initial capacity. The same identifiers are later passed to getValueForIndex.
     */
    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> values = new ArrayList<>(10);
        if (_sportTag != null) {
            values.add(_sportTag.identifier);
        }
        if (_homeNameTag != null) {
            values.add(_homeNameTag.identifier);
        }
        if (_homeAliasTag != null) {
            values.add(_homeAliasTag.identifier);
        }
        if (_homeScoreTag != null) {
            values.add(_homeScoreTag.identifier);
        }
        if (_awayNameTag != null) {
            values.add(_awayNameTag.identifier);
        }
        if (_awayAliasTag != null) {
            values.add(_awayAliasTag.identifier);
        }
        if (_awayScoreTag != null) {
            values.add(_awayScoreTag.identifier);
        }
        if (_statusTag != null) {
            values.add(_statusTag.identifier);
        }
        if (_timeTag != null) {
            values.add(_timeTag.identifier);
        }
        if (_dateTag != null) {
            values.add(_dateTag.identifier);
        }
        return new GenericXmlItemHandler(_itemTagName, values);
    }

    /**
     * An unconfigured tag gives null without touching the handler.
     */
    private static String valueFor(XmlItemHandler handler, int index, XmlTagSettings tag) {
        return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
    }

    private static String upperCase(String value) {
        if (value != null) {
            // Locale.US keeps upper-casing independent of the device language, which matters for
            // letters such as the Turkish dotless i.
            return value.toUpperCase(Locale.US);
        } else {
            return null;
        }
    }

}
