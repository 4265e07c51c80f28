/*
 * Holds one game as parsed from XML tag values and then derives display data from them: a state
 * code, a 12-hour start time, up to four labelled audio stream lines and a one-line score summary.
 * onValue fills the raw strings, and onElementEnd must run after all of them, since it reads the
 * inning, start time, streams and scores together. The stream lines sit in the parallel arrays
 * labels and urls, which count, getItem and getUrl expose. copyFrom copies this state into another
 * instance, and NetManager reads gameState and inningIndex to build its game query.
 */
package com.brilavex.net;

import com.brilavex.ui.ListModel;
import com.brilavex.utils.StringUtil;
import com.brilavex.xml.XmlException;

/**
 * <p>
 * Represents a game -- possibly still in progress, but possibly over. As a
 * ListModel it lists the available audio streams.
 * </p>
 */
public final class GameInfo extends ListenableNetObject implements ListModel {

    // game details
    public String gameId;
    public String homeTeamId;
    public String homeTeamName;
    public String awayTeamId;
    public String awayTeamName;
    public String homeScore;
    public String awayScore;
    public String inning;
    public String homeStreamEnglish;
    public String homeStreamSpanish;
    public String awayStreamEnglish;
    public String awayStreamSpanish;
    public String homeStation;
    public String awayStation;
    public String homeAltStation;
    public String awayAltStation;
    public String startTime;
    public String homeIcon;
    public String awayIcon;

    // derived data
    public int gameState;
    /**
     * Starts as the raw startTime and is replaced only when that text parses as hours and minutes.
     */
    public String displayTime;
    public int lineCount;
    public String summary;

    /**
     * -1 means no inning is chosen; any other value is appended as "&in=" to the running-game
     * query in NetManager.buildGameQuery.
     */
    public int inningIndex = -1;

    // Set when setStatus changes the game state
    public boolean stateChanged;

    /**
     * Parallel arrays with one slot per stream kind, so four is enough; only the first lineCount
     * slots are rebuilt on each element end, and later slots keep older values.
     */
    private String[] labels = new String[4];
    private String[] urls = new String[4];

    /**
     * Arrays are copied element by element, so the two instances never share label or url storage;
     * stateChanged is not copied.
     */
    public final void copyFrom(GameInfo r) {
        gameId = r.gameId;
        homeTeamId = r.homeTeamId;
        homeTeamName = r.homeTeamName;
        awayTeamId = r.awayTeamId;
        awayTeamName = r.awayTeamName;
        homeScore = r.homeScore;
        awayScore = r.awayScore;
        inning = r.inning;
        homeStreamEnglish = r.homeStreamEnglish;
        awayStreamEnglish = r.awayStreamEnglish;
        homeStreamSpanish = r.homeStreamSpanish;
        awayStreamSpanish = r.awayStreamSpanish;
        homeStation = r.homeStation;
        awayStation = r.awayStation;
        homeAltStation = r.homeAltStation;
        awayAltStation = r.awayAltStation;

        for (int i = 0; i < 4; i++) {
            labels[i] = r.labels[i];
            urls[i] = r.urls[i];
        }

        startTime = r.startTime;
        homeIcon = r.homeIcon;
        awayIcon = r.awayIcon;
        gameState = r.gameState;
        displayTime = r.displayTime;
        lineCount = r.lineCount;
        summary = r.summary;
        // Reset rather than copied, so a copied game starts with no inning chosen.
        inningIndex = -1;
    }

    /**
     * Tags must match exactly in case. Unknown tags are ignored. name must not be null.
     */
    public final void onValue(String name, String text) {

        if (name.equals("GAMEID")) {
            gameId = text;
        } else if (name.equals("HOMETEAM")) {
            homeTeamId = text;
        } else if (name.equals("AWAYTEAM")) {
            awayTeamId = text;
        } else if (name.equals("HOMETEAM_NAME")) {
            homeTeamName = text;
        } else if (name.equals("AWAYTEAM_NAME")) {
            awayTeamName = text;
        } else if (name.equals("HOMESCORE")) {
            homeScore = text;
        } else if (name.equals("AWAYSCORE")) {
            awayScore = text;
        } else if (name.equals("INNING")) {
            inning = text;
        } else if (name.equals("HOMESTREAM_ENGLISH")) {
            homeStreamEnglish = text;
        } else if (name.equals("AWAYSTREAM_ENGLISH")) {
            awayStreamEnglish = text;
        } else if (name.equals("HOMESTREAM_SPANISH")) {
            homeStreamSpanish = text;
        } else if (name.equals("AWAYSTREAM_SPANISH")) {
            awayStreamSpanish = text;
        } else if (name.equals("HOMETEAM_STATION")) {
            homeStation = text;
        } else if (name.equals("AWAYTEAM_STATION")) {
            awayStation = text;
        } else if (name.equals("HOMETEAM_ALTSTATION")) {
            homeAltStation = text;
        } else if (name.equals("AWAYTEAM_ALTSTATION")) {
            awayAltStation = text;
        } else if (name.equals("STARTTIME")) {
            startTime = text;
        } else if (name.equals("HOMETEAM_ICON")) {
            homeIcon = text;
        } else if (name.equals("AWAYTEAM_ICON")) {
            awayIcon = text;
        }
    }

    /**
     * Derives the state, display time, stream lines and summary once the
     * element has been parsed.
     */
    public final void onElementEnd() throws XmlException {
        super.onElementEnd();

        // Runs first so gameState matches the freshly parsed inning text before anything else
        // reads it.
        setStatus(inning);

        displayTime = startTime;

        int k;

        if (!StringUtil.isEmpty(startTime)) {

            // The colon splits the text; everything after it must parse as the minutes, so
            // "19:05:00" fails and keeps the raw text.
            k = startTime.indexOf(':');

            if (k == -1) {
                // format error, keep the raw start time
            } else {
                try {
                    // "19:05" becomes "7:05PM", "9:30" becomes "9:30AM", "12:00" becomes "12:00PM"
                    // and "0:15" becomes "12:15AM". Minutes are padded, so "7:5" becomes "7:05AM".
                    // Non-numeric parts keep the raw text.
                    int hours = Integer.parseInt(startTime.substring(0, k));
                    int min = Integer.parseInt(startTime.substring(k + 1));

                    StringBuffer sb = new StringBuffer();

                    if (hours < 12) {
                        // Convert to HH:MM AM; the midnight hour shows as 12

                        sb.append(hours == 0 ? 12 : hours);
                        sb.append(":");

                        if (min < 10)
                            sb.append("0");

                        sb.append(min);
                        sb.append("AM");

                    } else {

                        // Noon stays 12, so "12:30" gives "12:30PM" rather than "0:30PM".
                        if (hours > 12) {
                            sb.append(hours - 12);
                        } else {
                            sb.append(hours);
                        }

                        // Convert to HH:MM PM
                        sb.append(":");

                        if (min < 10)
                            sb.append("0");

                        sb.append(min);
                        sb.append("PM");
                    }

                    // Assigned only after both numbers parse; if parsing throws, displayTime keeps
                    // the raw start time set above.
                    displayTime = sb.toString();
                } catch (NumberFormatException e) {
                    // Nothing to do -- the format was bad
                }
            }
        }

        // Each stream that has text takes the next free slot, in the order home English, away
        // English, home Spanish, away Spanish. For example, with only away English and home
        // Spanish present, slot 0 is "Away: ..." and slot 1 is "Local: ...", and lineCount ends at
        // 2.
        lineCount = 0;

        if (StringUtil.hasText(homeStreamEnglish)) {
            labels[lineCount] = "Home: " + homeStation;
            urls[lineCount] = homeStreamEnglish;
            ++lineCount;
        }

        if (StringUtil.hasText(awayStreamEnglish)) {
            labels[lineCount] = "Away: " + awayStation;
            urls[lineCount] = awayStreamEnglish;
            ++lineCount;
        }

        if (StringUtil.hasText(homeStreamSpanish)) {
            labels[lineCount] = "Local: " + homeAltStation;
            urls[lineCount] = homeStreamSpanish;
            ++lineCount;
        }

        if (StringUtil.hasText(awayStreamSpanish)) {
            labels[lineCount] = "Visitante: " + awayAltStation;
            urls[lineCount] = awayStreamSpanish;
            ++lineCount;
        }

        // Set the summary
        StringBuffer sb = new StringBuffer();
        // Builds "away awayScore home homeScore", then two spaces and the inning. For example, NYY
        // 3 and BOS 5 in inning T7 give "NYY 3 BOS 5  T7".
        sb.append(awayTeamId);
        sb.append(" ");
        sb.append(awayScore);
        sb.append(" ");
        sb.append(homeTeamId);
        sb.append(" ");
        sb.append(homeScore);

        // Before the game starts the inning is left off, so the summary shows only the teams and
        // scores.
        if (!"BEFORE".equals(inning)) {
            sb.append("  ");
            sb.append(inning);
        }

        summary = sb.toString();
    }

    /**
     * Maps the status text to a state code: empty or BEFORE (any case) gives 0, FINAL (any case)
     * gives 2, the exact codes FFT, CANCL, CAN, SUSP or PPD give 3, and anything else counts as
     * running (1). stateChanged is set only when the new code differs from the old one.
     */
    public final void setStatus(String status) {
        int s = gameState;

        if (StringUtil.isEmpty(status) || status.equalsIgnoreCase("BEFORE")) {
            gameState = 0;
        } else {
            if (status.equalsIgnoreCase("FINAL")) {
                gameState = 2;
            } else {
                if (status.equals("FFT") || status.equals("CANCL") || status.equals("CAN") || status.equals("SUSP")
                        || status.equals("PPD")) {
                    gameState = 3;
                } else {
                    // Default: running, we guess
                    gameState = 1;
                }
            }
        }

        if (gameState != s) {
            stateChanged = true;
        }

    }

    /**
     * Copies the other object's setting.
     */
    protected final void copyValues(ListenableNetObject r) {
        // Any object that is not a GameInfo throws ClassCastException here.
        copyFrom((GameInfo) r);
    }

    public final int count() {
        return lineCount;
    }

    /**
     * index must be below count(); slots past it may hold stale labels from an earlier parse or
     * copy.
     */
    public final Object getItem(int index) {
        return labels[index];
    }

    public final String getUrl(int index) {
        return urls[index];
    }
}
