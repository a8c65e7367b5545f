/*
 * Holds the summary fields of a news item, every one a string read through getters; NewsDetail
 * builds on it.
 */
package it.ralsalor.cesenafc.news;

/**
 * Gson model of a news item.
 */
public class News {

    private String newsID;
    private String imageUrl;
    private String title;
    /**
     * Kept as received; no date parsing happens here.
     */
    private String publishDateString;
    private String tag;

    public String getNewsID() {
        return newsID;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getPublishDateString() {
        return publishDateString;
    }

    public String getTag() {
        return tag;
    }
}
