/*
 * Holds one club subscription. The constructor sets all seven values once, and they are read back
 * only through getters, with no checks, so any of them may be null. createdDate and
 * createdDateForHuman are separate strings with no conversion between them. main and joined are
 * nullable Boolean flags, so callers unboxing them must handle null.
 */
package it.ralsalor.cesenafc.profile;

public class Subscription {

    private Integer subscriptionID;
    private String clubNumber;
    private String clubName;
    private String createdDate;
    private String createdDateForHuman;
    private Boolean main;
    private Boolean joined;

    public Subscription(Integer subscriptionID, String clubNumber, String clubName, String createdDate, String createdDateForHuman, Boolean main, Boolean joined) {
        this.subscriptionID = subscriptionID;
        this.clubNumber = clubNumber;
        this.clubName = clubName;
        this.createdDate = createdDate;
        this.createdDateForHuman = createdDateForHuman;
        this.main = main;
        this.joined = joined;
    }

    public Integer getSubscriptionID() {
        return subscriptionID;
    }

    public String getClubNumber() {
        return clubNumber;
    }

    public String getClubName() {
        return clubName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getCreatedDateForHuman() {
        return createdDateForHuman;
    }

    public Boolean getMain() {
        return main;
    }

    public Boolean getJoined() {
        return joined;
    }
}
