/*
 * Immutable holder for one game's score as display strings, set only through its constructor.
 * Scores, time and date are kept exactly as given, with no parsing. The team-name getters prefer a
 * team's alias when it is non-empty and otherwise fall back to the full name.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

public class SportsScore {
    private final String _sportName;
    private final String _homeTeamName;
    private final String _homeTeamAlias;
    private final String _homeTeamScore;
    private final String _awayTeamName;
    private final String _awayTeamAlias;
    private final String _awayTeamScore;
    /**
     * Both flags are stored as passed; the constructor does not check them against each other.
     */
    private final boolean _isFinal;
    private final boolean _isPregame;
    private final String _gameTime;
    private final String _gameDate;

    public SportsScore(String sportName, String homeTeamName, String homeTeamAlias, String homeTeamScore,
                       String awayTeamName, String awayTeamAlias, String awayTeamScore,
                       boolean isFinal, boolean isPregame, String gameTime, String gameDate) {
        _sportName = sportName;
        _homeTeamName = homeTeamName;
        _homeTeamAlias = homeTeamAlias;
        _homeTeamScore = homeTeamScore;
        _awayTeamName = awayTeamName;
        _awayTeamAlias = awayTeamAlias;
        _awayTeamScore = awayTeamScore;
        _isFinal = isFinal;
        _isPregame = isPregame;
        _gameTime = gameTime;
        _gameDate = gameDate;
    }

    public String getSportName() {
        return _sportName;
    }

    public String getHomeTeamName() {
        // TextUtils.isEmpty treats null and "" alike, so either kind of alias falls back to the
        // full name.
        return TextUtils.isEmpty(_homeTeamAlias) ? _homeTeamName : _homeTeamAlias;
    }

    public String getHomeTeamScore() {
        return _homeTeamScore;
    }

    public String getAwayTeamName() {
        return TextUtils.isEmpty(_awayTeamAlias) ? _awayTeamName : _awayTeamAlias;
    }

    public String getAwayTeamScore() {
        return _awayTeamScore;
    }

    public boolean isFinal() {
        return _isFinal;
    }

    public boolean isPregame() {
        return _isPregame;
    }

    public String getGameTime() {
        return _gameTime;
    }

    public String getGameDate() {
        return _gameDate;
    }
}
