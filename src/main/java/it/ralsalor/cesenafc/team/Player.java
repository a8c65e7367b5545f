/*
 * Holds one player's id, names, nickname, birth date in two forms, subrole and picture URL, filled
 * by the constructor and read through getters, with no setters.
 */
package it.ralsalor.cesenafc.team;

public class Player {

    private String playerID;
    private String firstname;
    private String lastname;
    private String nickname;
    /**
     * birthDate and birthDateString are passed in separately; nothing here derives one from the
     * other.
     */
    private String birthDate;
    private String birthDateString;
    private String subrole;
    private String playerImageUrl;

    /**
     * All eight parameters are Strings, so two swapped arguments, say firstname and lastname,
     * still compile; the order above must be followed.
     */
    public Player(String playerID, String firstname, String lastname, String nickname, String birthDate, String birthDateString, String subrole, String playerImageUrl) {
        this.playerID = playerID;
        this.firstname = firstname;
        this.lastname = lastname;
        this.nickname = nickname;
        this.birthDate = birthDate;
        this.birthDateString = birthDateString;
        this.subrole = subrole;
        this.playerImageUrl = playerImageUrl;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getNickname() {
        return nickname;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getBirthDateString() {
        return birthDateString;
    }

    public String getSubrole() {
        return subrole;
    }

    public String getPlayerImageUrl() {
        return playerImageUrl;
    }
}
