package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.SportsTicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the scores of a sports feed as one line of text scrolling right to left (a marquee). The
 * feed is loaded again every minute while the screen is shown.
 */
public class SportsTickerFragment extends Fragment implements Response.ErrorListener,
        Response.Listener<List<SportsScore>> {

    private static final String TAG = SportsTickerFragment.class.getSimpleName();
    /**
     * Gap between games. append() checks for it so no two-space gap is added right after it.
     */
    private static final String SEPARATOR = "     ";
    /**
     * 60 * 1000 ms, one minute.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000L;

    /**
     * Bound to the looper of the thread that creates the fragment, so refreshes run there.
     */
    private final Handler _handler = new Handler();
    private SportsTicker _feature;
    private VolleyProvider _volleyProvider;
    private TextView _text;
    private Request<?> _feedRequest;

    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public static SportsTickerFragment newInstance(SportsTicker feature) {
        SportsTickerFragment fragment = new SportsTickerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + VolleyProvider.class.getSimpleName());
        }
        // Needs the arguments set by newInstance; a fragment created any other way has none.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _text = (TextView) inflater.inflate(R.layout.fragment_sports_ticker, container, false);
        FeatureColors colors = _feature.getColors();
        _text.setBackgroundColor(colors.getBackground());
        _text.setTextColor(colors.getForeground());
        // The marquee runs only while the view is selected.
        _text.setSelected(true);
        return _text;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This starts the refresh cycle; each response then schedules the next request.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the scheduled refresh stops here. A request already sent is cancelled in onStop.
        _handler.removeCallbacks(_refreshRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A pending request is cancelled so no response arrives after the fragment has stopped.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared so that the next update() sends a new request.
        _feedRequest = null;
        // Cached scores, when there are any, are shown in place of the error.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cacheError = (VolleyErrorWithCachedResponse) error;
            try {
                @SuppressWarnings("unchecked")
                List<SportsScore> scores = (List<SportsScore>) cacheError.response;
                onResponse(scores);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage());
                // Logs the underlying error rather than the wrapper.
                error = (VolleyError) cacheError.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // An empty list clears the ticker and still schedules the next refresh.
        onResponse(new ArrayList<SportsScore>(0));
    }

    @Override
    public void onResponse(List<SportsScore> scores) {
        // Removed first so at most one refresh is ever pending.
        _handler.removeCallbacks(_refreshRunnable);
        // A response after onPause does not restart the cycle.
        if (isResumed()) {
            _handler.postDelayed(_refreshRunnable, REFRESH_INTERVAL);
        }
        // A response can arrive before onCreateView has set the view.
        if (_text != null) {
            _text.setText(formatScores(scores, _feature.getSportColor(), _feature.getWinnerColor(),
                    getString(R.string.feature_sports_ticker_final)));
        }
    }

    /**
     * Requests the feed unless a request is still waiting for its response.
     */
    private void update() {
        // onResponse never clears _feedRequest, so a delivered success is recognized here. A
        // request still in flight is not sent twice.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    /**
     * One entry per game: the sport in the sport color, then away and home team with their scores
     * and the game's status. A pregame entry shows the date and time instead of scores. In a final
     * game the team with the higher score is drawn in the winner color.
     */
    static CharSequence formatScores(List<SportsScore> scores, int sportColor, int winnerColor, String finalLabel) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (SportsScore score : scores) {
            if (text.length() > 0) {
                text.append(SEPARATOR);
            }
            append(text, score.getSportName(), sportColor);
            // Only final games get a winner. A value of 0 leaves both teams uncolored.
            int winner = score.isFinal() ? compareScores(score.getAwayTeamScore(), score.getHomeTeamScore()) : 0;
            if (score.isPregame()) {
                append(text, score.getAwayTeamName() + " @ " + score.getHomeTeamName(), null);
                append(text, join(score.getGameDate(), score.getGameTime()), null);
            } else {
                // A positive result means the away score is higher, so the away team takes the
                // color.
                append(text, score.getAwayTeamName() + " " + score.getAwayTeamScore(), winner > 0 ? winnerColor : null);
                append(text, score.getHomeTeamName() + " " + score.getHomeTeamScore(), winner < 0 ? winnerColor : null);
                // Games in progress show their time instead of the final label.
                append(text, score.isFinal() ? finalLabel : score.getGameTime(), null);
            }
        }
        return text;
    }

    /**
     * Compares two scores as whole numbers: positive when the first is higher, negative when the
     * second is, 0 when they are equal or either is not a number.
     */
    static int compareScores(String first, String second) {
        try {
            // Trimmed so " 7" parses. For example, "21" against "14" is positive.
            return Integer.compare(Integer.parseInt(first.trim()), Integer.parseInt(second.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static String join(String first, String second) {
        // Either part may be empty. If both are, the result is empty and append() skips it.
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + " " + second;
    }

    private static void append(SpannableStringBuilder text, String value, Integer color) {
        // Empty values add neither text nor spacing.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Parts of one entry are split by two spaces. Nothing is added at the start or after
        // SEPARATOR.
        if (text.length() > 0 && !text.toString().endsWith(SEPARATOR)) {
            text.append("  ");
        }
        int start = text.length();
        text.append(value);
        if (color != null) {
            // Exclusive at both ends, so text appended later does not take this color.
            text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
