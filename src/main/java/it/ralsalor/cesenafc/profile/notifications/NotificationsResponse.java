package it.ralsalor.cesenafc.profile.notifications;

/**
 * Notification settings as returned by the GET request.
 */
public class NotificationsResponse {

    // Impostazione di ricezione notifiche sulle news
    private Boolean subscribeForNews;

    // Impostazione di ricezione notifiche sulle notifiche associate al premio cashback
    private Boolean subscribeForCashback;

    // Impostazione di ricezione notifiche sulle notifiche ADV
    private Boolean subscribeForAdv;



    // Costruttore
    public NotificationsResponse(Boolean subscribeForNews, Boolean subscribeForCashback, Boolean subscribeForAdv)
    {
        this.subscribeForNews = subscribeForNews;
        this.subscribeForCashback = subscribeForCashback;
        this.subscribeForAdv = subscribeForAdv;
    }


    // Getter

    public Boolean getSubscribeForNews() {
        return subscribeForNews;
    }

    public Boolean getSubscribeForCashback() {
        return subscribeForCashback;
    }

    public Boolean getSubscribeForAdv() {
        return subscribeForAdv;
    }

}
