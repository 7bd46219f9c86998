package com.company.product.libs.office365.services.sharepointOnline.exception;

/**
 * A failed call to the SharePoint Online REST service. Each constructor passes its message and/or
 * cause straight to Exception.
 */
public class SharePointOnlineServiceException extends Exception {

    /** The HTTP status SharePoint Online answered with; 0 when the call got no answer. */
    private final int statusCode;

    public SharePointOnlineServiceException(String message) {
        super(message);
        this.statusCode = 0;
    }

    public SharePointOnlineServiceException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public SharePointOnlineServiceException(Throwable cause) {
        super(cause);
        this.statusCode = 0;
    }

    public SharePointOnlineServiceException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
