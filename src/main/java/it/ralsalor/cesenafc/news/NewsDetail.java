/*
 * Adds the full article to the News fields: body, web URL, an external link with its title, an
 * optional match and related summaries, so one parse yields both summary and detail.
 */
package it.ralsalor.cesenafc.news;

import it.ralsalor.cesenafc.calendar.Match;

import java.util.ArrayList;

/**
 * Gson model of a news detail: the News fields plus the detail ones.
 */
public class NewsDetail extends News {

    /**
     * Null when the JSON carries no match, because Gson leaves absent fields null.
     */
    private Match match;
    /**
     * Each related item holds only the summary fields of News.
     */
    private ArrayList<News> relatedNews;
    private String externalLink;
    private String externalLinkTitle;
    private String content;
    private String url;

    public Match getMatch() {
        return match;
    }

    public ArrayList<News> getRelatedNews() {
        return relatedNews;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public String getExternalLinkTitle() {
        return externalLinkTitle;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
