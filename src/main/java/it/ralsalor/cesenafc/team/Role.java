/*
 * Groups a list of players under one role, with a singular and a plural label for display.
 */
package it.ralsalor.cesenafc.team;

import java.util.ArrayList;

public class Role {

    private String singularName;
    private String pluralName;
    private ArrayList<Player> players;

    public Role(String singularName, String pluralName, ArrayList<Player> players) {
        this.singularName = singularName;
        this.pluralName = pluralName;
        this.players = players;
    }

    public String getSingularName() {
        return singularName;
    }

    public String getPluralName() {
        return pluralName;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes also change this Role.
     */
    public ArrayList<Player> getPlayers() {
        return players;
    }
}
