/*
 * Holds one team of a squad as read by Gson. RankingFragment puts teamId into the ranking request
 * path and shows championshipName as the heading.
 */
package it.ralsalor.cesenafc.squads;

import com.google.gson.annotations.SerializedName;

public class TeamSquad {

    /**
     * Gson uses the JSON key teamID for this field.
     */
    @SerializedName("teamID")
    private String teamId;

    private String name;
    private String logoUrl;
    private String championshipName;

    public TeamSquad(String teamId, String name, String logoUrl, String championshipName){
        this.teamId = teamId;
        this.name = name;
        this.logoUrl = logoUrl;
        this.championshipName = championshipName;
    }

    public String getTeamId(){
        return this.teamId;
    }
    public String getName(){
        return this.name;
    }
    public String getLogoUrl(){
        return this.logoUrl;
    }
    public String getChampionshipName(){return this.championshipName;}
}
