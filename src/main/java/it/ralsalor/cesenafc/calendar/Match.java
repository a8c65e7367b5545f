/*
 * Carries one match's display data as strings, scores and date included, read through getters,
 * plus one flag that only this app sets.
 */
package it.ralsalor.cesenafc.calendar;

/**
 * Gson model of a match. nextMatch is not in the JSON: CalendarFragment sets it on the
 * calendar's next match.
 */
public class Match {

    private String matchID;
    private String dateString;
    private String homeName;
    private String guestName;
    private String homeImageUrl;
    private String guestImageUrl;
    /**
     * Scores are kept as received, with no numeric parsing, so a match not yet played shows
     * whatever the JSON holds, possibly null.
     */
    private String homeScore;
    private String guestScore;
    private String content;
    private String url;
    /**
     * transient, so Gson neither reads nor writes it: every parsed Match starts with false until
     * setNextMatch is called.
     */
    private transient boolean nextMatch;

    public void setNextMatch(boolean nextMatch) {
        this.nextMatch = nextMatch;
    }

    public String getMatchID() {
        return matchID;
    }

    public String getDateString() {
        return dateString;
    }

    public String getHomeName() {
        return homeName;
    }

    public String getGuestName() {
        return guestName;
    }

    public String getHomeImageUrl() {
        return homeImageUrl;
    }

    public String getGuestImageUrl() {
        return guestImageUrl;
    }

    public String getHomeScore() {
        return homeScore;
    }

    public String getGuestScore() {
        return guestScore;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public boolean isNextMatch() {
        return nextMatch;
    }
}
