/*
 * Paging data from a reply's "paging" object: the next and previous page links and the total
 * count. Gson fills it by field name.
 */
package it.ralsalor.cesenafc.api;

public class ResponsePaging {
    private String nextPageUrl;
    private String previousPageUrl;
    private int totalCount;

    public ResponsePaging(String nextPageUrl, String previousPageUrl, int totalCount) {
        this.nextPageUrl = nextPageUrl;
        this.previousPageUrl = previousPageUrl;
        this.totalCount = totalCount;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public String getPreviousPageUrl() {
        return previousPageUrl;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
