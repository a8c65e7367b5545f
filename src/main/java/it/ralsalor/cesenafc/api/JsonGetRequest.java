/*
 * Describes a GET call: the URL comes from a Uri.Builder, the content type is JSON, and no body or
 * attachment is ever sent.
 */
package it.ralsalor.cesenafc.api;

import android.net.Uri;

import java.util.Map;

public class JsonGetRequest implements Request {
    Uri.Builder builder;
    Map<String, Object> body;
    Attachment attachment;

    /**
     * The map is stored, but getBody returns null, so query parameters have to be in the builder.
     */
    public JsonGetRequest(Uri.Builder builder, Map<String, Object> body) {
        this.body = body;
        this.builder = builder;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public String getUrl() {
        return builder.build().toString();
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public Attachment getAttachment() {
        return attachment;
    }
}
