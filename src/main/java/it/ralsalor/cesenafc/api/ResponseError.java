/*
 * Holds an error code and message, both exposed only through getters.
 */
package it.ralsalor.cesenafc.api;

public class ResponseError {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
