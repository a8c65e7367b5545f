/*
 * Envelope that Gson fills from a server reply: "error", "item", "items" and "paging" map to the
 * annotated fields, with T the type the caller passes. After parsing, the real HTTP status is
 * stored on it. The refresh path can also attach an AuthError to it.
 */
package it.ralsalor.cesenafc.api;

import com.google.gson.annotations.SerializedName;

import it.ralsalor.cesenafc.auth.AuthError;

import java.util.ArrayList;

public class Response<T> {
    @SerializedName("error") private ResponseError responseError;
    @SerializedName("item") private T responseItem;
    @SerializedName("items") private ArrayList<T> responseItems;
    @SerializedName("paging") private ResponsePaging responsePaging;
    private AuthError authError;
    /**
     * Set from the real status after parsing, so any value from the JSON is overwritten.
     */
    private int httpStatus;
    private String id;

    public Response(ResponseError responseError, T responseItem, ArrayList<T> responseItems, ResponsePaging responsePaging, String id) {
        this.id = id;
        this.responseError = responseError;
        this.responseItem = responseItem;
        this.responseItems = responseItems;
        this.responsePaging = responsePaging;
    }

    /**
     * Used for replies with no parsed body: only the status is set, and every other field stays
     * null.
     */
    public Response(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public ResponseError getResponseError() {
        return this.responseError;
    }

    public T getResponseItem() {
        return this.responseItem;
    }

    public ArrayList<T> getResponseItems() {
        return this.responseItems;
    }

    public ResponsePaging getResponsePaging() {
        return responsePaging;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getId() {
        return id;
    }

    public AuthError getAuthError() {
        return authError;
    }

    public void setAuthError(AuthError authError) {
        this.authError = authError;
    }
}
