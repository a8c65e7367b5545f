/*
 * What the connection code reads to send a call: method, URL, content type, body and attachment.
 */
package it.ralsalor.cesenafc.api;

public interface Request {
    public String getMethod();

    public String getBody();

    public String getUrl();

    public String getContentType();

    public Attachment getAttachment();
}
