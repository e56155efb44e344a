/*
 * Turns feature settings into a schedule feature and turns its XML feed into dated items. The
 * constructor reads every setting once into fields. createContentFragment then picks the list or
 * current-item screen from the schedule display type, and getFeedRequest builds a fresh request.
 * Each request gets an item handler that collects the values of the configured tags. When the
 * response arrives, createFromXmlHandler turns each item's day, start and stop into dates through
 * resolveDate against a single shared "now", moves overnight stops to the next day, builds an id
 * and sorts the list.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A schedule read from an XML feed: each item has a start time and optionally a stop time and a
 * day. Shown as a list of the schedule, or as the single item airing now.
 */
@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {

    /**
     * Schedule display type that shows only the item airing now. Any other type shows the
     * schedule list, which type 2 scrolls to the item airing now.
     */
    private static final int SCHEDULE_CURRENT_ONLY = 3;

    /**
     * Passed as the address of each GET request that TimeFeedRequest makes.
     */
    private String _feed;
    private DetailDisplayType _contentDisplayType;
    private boolean _hasShare;
    private boolean _hasFavorite;

    private int _imageType;
    private boolean _isImageSquare;
    private boolean _isImageScaleFill;
    private String _defaultImage;

    private int _scheduleDisplayType;
    /**
     * A daily feed gives times of day only, placed on today; a weekly feed gives a day of the week
     * and a time, placed in the current week. Otherwise the start (with the day, if given) is a
     * full date.
     */
    private boolean _daily;
    private boolean _weekly;
    private boolean _showDays;

    /**
     * Handed to GenericXmlItemHandler to name the element that holds each item.
     */
    private String _itemTagName;

    /**
     * Each tag setting is null when its settings object is absent; createXmlItemHandler then
     * leaves it out, and value() reads null for it.
     */
    private XmlTagSettings _idTag;
    private XmlTagSettings _titleTag;
    private XmlTagSettings _subtitleTag;
    private XmlTagSettings _imageTag;
    private XmlTagSettings _linkTag;
    private XmlTagSettings _dayTag;
    private XmlTagSettings _startTag;
    private XmlTagSettings _stopTag;

    public TimeFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
                    int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.TIME_FEED, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");

        _imageType = getSettingInt("image_type");
        // Without an "image_options" object both image flags keep their default of false; any
        // ratio other than "square" or scale other than "fill" also leaves them false.
        JsonObject temp = getSettingObject("image_options");
        if (temp != null) {
            _isImageSquare = "square".equals(getSettingString("ratio", temp));
            _isImageScaleFill = "fill".equals(getSettingString("scale", temp));
        }
        _defaultImage = getSettingString("default_image");

        _scheduleDisplayType = getSettingInt("schedule_display_type");
        _daily = getSettingBoolean("daily");
        _weekly = getSettingBoolean("weekly");
        _showDays = getSettingBoolean("show_days");

        _itemTagName = getSettingString("item_name");

        temp = getSettingObject("id");
        _idTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("title");
        _titleTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("subtitle");
        _subtitleTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("image");
        _imageTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("link");
        _linkTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("day");
        _dayTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("start");
        _startTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("stop");
        _stopTag = temp != null ? new XmlTagSettings(temp) : null;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // Any detail display type but EXTERNAL shows the content fragment; EXTERNAL only logs an
        // error and shows nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e(TimeFeed.class.getSimpleName(), "Time Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        // Makes the same list-or-current choice as onSelected, passing isInScroller through.
        return createContentFragment(isInScroller);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public int getImageType() {
        return _imageType;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public int getScheduleDisplayType() {
        return _scheduleDisplayType;
    }

    public boolean isDaily() {
        return _daily;
    }

    public boolean isWeekly() {
        return _weekly;
    }

    public boolean showDays() {
        return _showDays;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public XmlTagSettings getDayTag() {
        return _dayTag;
    }

    public XmlTagSettings getStartTag() {
        return _startTag;
    }

    public XmlTagSettings getStopTag() {
        return _stopTag;
    }

    /**
     * Each call builds a new request, with its own item handler, so every refresh parses into
     * fresh state.
     */
    public Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
        return new TimeFeedRequest(listener, errorListener);
    }

    private Fragment createContentFragment(boolean isInScroller) {
        // For example, schedule_display_type 3 gives the current-item fragment, while 0, 1 or 2
        // give the list fragment.
        return _scheduleDisplayType == SCHEDULE_CURRENT_ONLY ?
                TimeFeedCurrentFragment.newInstance(this, isInScroller) :
                TimeFeedListFragment.newInstance(this, isInScroller);
    }

    private XmlItemHandler createXmlItemHandler() {
        // Only configured tags are expected; the identifiers follow the array order, and there are
        // at most eight.
        List<ValueIdentifier> expectedValues = new ArrayList<>(8);
        for (XmlTagSettings tag : new XmlTagSettings[]{_idTag, _titleTag, _subtitleTag, _imageTag,
                _linkTag, _dayTag, _startTag, _stopTag}) {
            if (tag != null) {
                expectedValues.add(tag.identifier);
            }
        }
        return new GenericXmlItemHandler(_itemTagName, expectedValues);
    }

    /**
     * Resolves a start or stop value, with the item's day value, to a date. Returns null when the
     * time does not parse.
     */
    Date resolveDate(String rawDay, String rawTime, SimpleDateFormat dayFormat, SimpleDateFormat timeFormat, Calendar now) {
        // The time is parsed first: without a readable time the result is null even when the day
        // value parses.
        Date time = parse(timeFormat, rawTime);
        if (time == null) {
            return null;
        }
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(time);
        Date day = parse(dayFormat, rawDay);

        // Works on a clone so the "now" that all items of one response share is never changed.
        Calendar result = (Calendar) now.clone();
        if (_daily || _weekly) {
            if (_weekly) {
                // The day of the week comes from the day value, or else from the time value itself
                // (e.g. "EEEE HH:mm"); the date is moved to that day within the current week.
                Calendar dayCalendar = timeCalendar;
                if (day != null) {
                    dayCalendar = Calendar.getInstance();
                    dayCalendar.setTime(day);
                }
                int first = result.getFirstDayOfWeek();
                // Both days become offsets from the first day of the week. For example, with
                // Sunday first (1), a Wednesday target gives (4-1+7)%7=3 and a Friday today gives
                // (6-1+7)%7=5, so the date moves back 2 days to this week's Wednesday. With Monday
                // first and today a Sunday, current is (1-2+7)%7=6.
                int target = (dayCalendar.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
                int current = (result.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
                result.add(Calendar.DATE, target - current);
            }
        } else if (day != null) {
            // A day with a full date takes that date; the time of day is then copied onto it
            // below.
            result.setTime(day);
        } else {
            // With no day and neither daily nor weekly, the parsed time is returned as it stands,
            // so its input format must carry the date itself.
            return time;
        }
        // Only hour, minute and second come from the time value; milliseconds are zeroed so equal
        // times compare equal.
        result.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, 0);
        return result.getTime();
    }

    private static Date parse(SimpleDateFormat format, String value) {
        // A tag without an input format yields no format, so its values never parse; a start tag
        // without one gives every item the start Date(0).
        if (format == null || TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new SimpleDateFormat in the default locale, so month and day names are read in the device
     * language.
     */
    private static SimpleDateFormat inputFormat(XmlTagSettings tag) {
        return tag != null && !TextUtils.isEmpty(tag.inputFormat) ?
                new SimpleDateFormat(tag.inputFormat, Locale.getDefault()) : null;
    }

    private static String value(XmlItemHandler handler, int index, XmlTagSettings tag) {
        return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
    }

    /**
     * Only spaces are encoded, e.g. "a b.jpg" becomes "a%20b.jpg"; other characters are left
     * unchanged.
     */
    private static String link(String value) {
        return value != null ? value.replace(" ", "%20") : null;
    }

    private class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

        public TimeFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
            // The item handler is built here, once per request, from the tags configured at that
            // moment.
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<TimeItem> createFromXmlHandler(XmlItemHandler handler) {
            // The formats are built once per response and reused for every item.
            SimpleDateFormat dayFormat = inputFormat(_dayTag);
            SimpleDateFormat startFormat = inputFormat(_startTag);
            SimpleDateFormat stopFormat = inputFormat(_stopTag);
            // A single "now" keeps all items of a response on the same day and week, even if
            // parsing runs past midnight.
            Calendar now = Calendar.getInstance();

            int size = handler.size();
            List<TimeItem> items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                String rawDay = value(handler, i, _dayTag);
                String rawStart = value(handler, i, _startTag);
                String title = value(handler, i, _titleTag);

                Date start = resolveDate(rawDay, rawStart, dayFormat, startFormat, now);
                // The stop time is resolved with the same day value as the start.
                Date stop = resolveDate(rawDay, value(handler, i, _stopTag), dayFormat, stopFormat, now);
                if (start == null) {
                    // An unreadable start time sorts first and keeps the feed order (see TimeItem).
                    start = new Date(0);
                } else if (stop != null && stop.before(start)) {
                    // A show running past midnight stops on the next day.
                    Calendar calendar = Calendar.getInstance();
                    // For example, a start of 23:00 and a stop of 01:00 both land on the same
                    // date, so the stop is earlier and moves to 01:00 the next day. When the start
                    // is unreadable, the stop is kept as resolved.
                    calendar.setTime(stop);
                    calendar.add(Calendar.DATE, 1);
                    stop = calendar.getTime();
                }

                // Without an id tag the raw day, start and title name the item, so a favorite
                // keeps matching when a daily or weekly schedule is placed on a new date.
                String id = _idTag != null ? value(handler, i, _idTag) :
                        (rawDay != null ? rawDay + '|' : "") + rawStart + '|' + title;

                items.add(new TimeItem(id, title,
                        value(handler, i, _subtitleTag),
                        null,
                        link(value(handler, i, _imageTag)),
                        link(value(handler, i, _linkTag)),
                        start, stop));
            }
            // The sort is stable, so items with the same unreadable start keep the feed order.
            Collections.sort(items);
            return items;
        }
    }
}
