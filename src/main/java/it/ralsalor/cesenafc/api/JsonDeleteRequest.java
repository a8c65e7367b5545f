/*
 * Describes a DELETE call: the URL comes from a Uri.Builder, and the body map is sent as JSON or
 * as URL-encoded form pairs depending on the content type. An optional attachment makes
 * doHttpUrlConnection send the call as multipart.
 */
package it.ralsalor.cesenafc.api;

import android.net.Uri;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.Map;

public class JsonDeleteRequest implements Request{
    Uri.Builder builder;
    Map<String, Object> body;
    String contentType;
    Attachment attachment;

    /**
     * Defaults to JSON. The builder is kept rather than built, so later changes to it still reach
     * getUrl.
     */
    public JsonDeleteRequest(Uri.Builder builder, Map<String, Object> body) {
        this.body = body;
        this.builder = builder;
        this.contentType = "application/json";
    }

    /**
     * Any other content type selects the form-encoded branch of getBody.
     */
    public JsonDeleteRequest(Uri.Builder builder, Map<String, Object> body, String contentType) {
        this.builder = builder;
        this.body = body;
        this.contentType = contentType;
    }

    /**
     * The body stays JSON; doHttpUrlConnection writes the attachment as a multipart part and this
     * JSON after it.
     */
    public JsonDeleteRequest(Uri.Builder builder, Map<String, Object> body, Attachment attachment) {
        this.body = body;
        this.builder = builder;
        this.contentType = "application/json";
        this.attachment = attachment;
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }

    @Override
    public String getBody() {
        // The constructors that default contentType take this branch; Gson renders a null map as
        // the text null.
        if (contentType == "application/json")
            return new Gson().toJson(body);
        else {
            StringBuilder result = new StringBuilder();

            try {
                // Example: {a=1, b="x y"} becomes "a=1&b=x+y". Pair order follows the map's
                // iteration. A null value is left out, as in JSON; a null map makes this return null.
                for (Map.Entry<String, Object> entry : body.entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    if (result.length() > 0) {
                        result.append('&');
                    }
                    String encodedKey = URLEncoder.encode(entry.getKey(), "UTF-8");
                    result.append(encodedKey);
                    result.append('=');
                    String encodedValue = URLEncoder.encode(entry.getValue().toString(), "UTF-8");
                    result.append(encodedValue);
                }
            } catch (Exception e) {
                return null;
            }

            return result.toString();
        }
    }

    @Override
    public String getUrl() {
        // Built on each call from the builder's current state.
        return builder.build().toString();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Attachment getAttachment() {
        return attachment;
    }
}
