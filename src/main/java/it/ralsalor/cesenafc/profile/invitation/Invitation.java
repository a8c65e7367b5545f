/*
 * Holds one profile invitation as Gson reads it from JSON: the requested club number and holder
 * name, a status, the creation date both raw and preformatted, and the sender's first and last
 * name. Every field is set through the constructor and read back through getters, since no setters
 * exist. getSenderCompleteName builds the sender name that the invitations list shows.
 */
package it.ralsalor.cesenafc.profile.invitation;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Invitation {

    /**
     * Gson reads the JSON key with uppercase "ID" into this field; the other fields are matched by
     * their own names.
     */
    @SerializedName("profileInviteID")
    private Integer profileInviteId;

    // Codice tessera richiesto
    private String clubNumber;

    // Intestazione richiesta
    private String clubName;

    // Stato della richiesta (Requested, Accepted o Denied)
    private ProfileInviteStatus status;

    // Data di richiesta
    private String createdDate;

    // Data di richiesta formattata per la visualizzazione
    private String createdDateForHuman;

    // Nome del mittente
    private String senderFirstName;

    // Cognome del mittente
    private String senderLastName;



    // Costruttore
    public Invitation(Integer profileInviteId, String clubNumber, String clubName,
                       ProfileInviteStatus status, String createdDate, String createdDateForHuman,
                       String senderFirstName, String senderLastName)
    {
        this.profileInviteId = profileInviteId;
        this.clubNumber = clubNumber;
        this.clubName = clubName;
        this.status = status;
        this.createdDate = createdDate;
        this.createdDateForHuman = createdDateForHuman;
        this.senderFirstName = senderFirstName;
        this.senderLastName = senderLastName;
    }



    // Enum
    public enum ProfileInviteStatus {
        Requested,
        Accepted,
        Denied
    }


    // Getter

    public Integer getProfileInviteId() {
        return profileInviteId;
    }

    public String getClubNumber() {
        return clubNumber;
    }

    public String getClubName() {
        return clubName;
    }

    public ProfileInviteStatus getStatus() {
        return status;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getCreatedDateForHuman() {
        return createdDateForHuman;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    /**
     * Joins the non-empty parts, putting a space only when both are present. For example, first
     * "Al" and last "Bo" give "Al Bo", and a null or empty first name with last "Bo" gives "Bo"
     * with no leading space. If both are null or empty, the result is "".
     */
    public String getSenderCompleteName() {
        String completeName = "";
        if (!TextUtils.isEmpty(this.senderFirstName)) {
            completeName += this.senderFirstName;
        }
        if (!TextUtils.isEmpty(this.senderLastName)) {
            completeName += (!TextUtils.isEmpty(completeName) ? " " + this.senderLastName : this.senderLastName);
        }
        return completeName;
    }

}
