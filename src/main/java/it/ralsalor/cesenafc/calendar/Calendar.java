/*
 * Holds one calendar response: a separate next match and the list of the other matches. The
 * constructor and setters keep the given list itself rather than a copy.
 */
package it.ralsalor.cesenafc.calendar;

import java.util.ArrayList;

public class Calendar {
    private Match nextMatch;
    private ArrayList<Match> matches;

    public Calendar(Match nextMatch, ArrayList<Match> matches) {
        this.nextMatch = nextMatch;
        this.matches = matches;
    }

    public Match getNextMatch() {
        return nextMatch;
    }

    public void setNextMatch(Match nextMatch) {
        this.nextMatch = nextMatch;
    }

    public ArrayList<Match> getMatches() {
        return matches;
    }

    public void setMatches(ArrayList<Match> matches) {
        this.matches = matches;
    }
}
