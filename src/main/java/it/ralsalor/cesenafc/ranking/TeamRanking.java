/*
 * Holds one row of the ranking table, its numbers all kept as strings, plus one flag for the UI.
 */
package it.ralsalor.cesenafc.ranking;

/**
 * Gson model of a ranking row. hide is not in the JSON: it keeps the row's expanded state.
 */
public class TeamRanking {

    private String teamName;
    /**
     * Strings as received, so sorting by them would be textual, with "10" coming before "9".
     */
    private String ranking;
    private String points;
    private String played;
    private String won;
    private String drawn;
    private String lost;
    private String logoUrl;
    /**
     * transient, so Gson skips it: every parsed row starts with false until setHide is called.
     */
    private transient boolean hide;

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getRanking() {
        return ranking;
    }

    public String getPoints() {
        return points;
    }

    public String getPlayed() {
        return played;
    }

    public String getWon() {
        return won;
    }

    public String getDrawn() {
        return drawn;
    }

    public String getLost() {
        return lost;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isHide() {
        return hide;
    }
}
