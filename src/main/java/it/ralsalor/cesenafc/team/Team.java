package it.ralsalor.cesenafc.team;

import java.util.ArrayList;

/**
 * Gson model of a team: its roles, each with its players.
 */
public class Team {

    private ArrayList<Role> roles;

    public ArrayList<Role> getRoles() {
        return roles;
    }
}
