/*
 * Holds one squad as read by Gson, both from the API and from preference JSON: its id, name,
 * colour value and teams.
 */
package it.ralsalor.cesenafc.squads;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Squad {

    /**
     * Gson uses the JSON key squadID for this field; the other fields use their own names.
     */
    @SerializedName("squadID")
    private String squadId;

    private String name;
    private String color;
    private ArrayList<TeamSquad> teams;

    public Squad(String squadId, String name, String color, ArrayList<TeamSquad> teams){
        this.squadId = squadId;
        this.name = name;
        this.color = color;
        this.teams = teams;
    }

    public String getSquadId(){
        return this.squadId;
    }
    public String getName(){
        return this.name;
    }
    public String getColor(){
        return this.color;
    }
    public ArrayList<TeamSquad> getTeams(){
        return this.teams;
    }

}
