package com.quavaren.wallaby;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SPORTS_TICKER job: Scores shows the stand-in feed's games on one ticker line, with the
 * config's sport names and the scores' rules: a status starting with the final value ends a game,
 * whose higher score (as a number) is drawn in the winner colour; a pregame game shows its date
 * and time; an alias stands for the team's name unless it is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsTickerTest {

    @Test
    public void scoresShowTheGamesWithTheirWinnersAndStatus() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView ticker = (TextView) TimeFeedTest.open(activity, "Scores", R.id.sportsTickerText);
        String text = ticker.getText().toString();
        // A finished game: the higher score, 24, is the winner.
        assertTrue(text, text.startsWith("Football  SHE 17  SPR 24  FINAL"));
        // This team's alias is empty, so its full name stands in its place.
        assertTrue(text, text.contains("Basketball  OGD 108  CAPITAL CITY COMETS 99  FINAL"));
        // A game in progress shows its status and no winner colour.
        assertTrue(text, text.contains("Baseball  BRK 2  NHM 3  Top 7th"));
        // A pregame game shows its date and time in place of scores.
        assertTrue(text, text.endsWith("NHL  WHW @ CCS  Sep 9 7:00 PM"));

        Spanned spans = (Spanned) ticker.getText();
        // The sport's name has its own colour, apart from the winner's green.
        assertEquals(Color.parseColor("#C62828"), color(spans, text.indexOf("Football")));
        assertEquals(Color.parseColor("#2E7D32"), color(spans, text.indexOf("SPR 24")));
        assertEquals(Color.parseColor("#2E7D32"), color(spans, text.indexOf("OGD 108")));
        // 0 means no colour span: the loser's text is left plain.
        assertEquals(0, color(spans, text.indexOf("CAPITAL")));
        assertEquals(0, color(spans, text.indexOf("NHM 3")));
    }

    private static int color(Spanned text, int at) {
        // The spans covering the one character at that index; 0 when none does.
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }
}
