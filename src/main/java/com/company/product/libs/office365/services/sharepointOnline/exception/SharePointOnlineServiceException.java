package com.company.product.libs.office365.services.sharepointOnline.exception;

/**
 * A failed call to the SharePoint Online REST service. Each constructor passes its message and/or
 * cause straight to Exception.
 */
public class SharePointOnlineServiceException extends Exception {

    public SharePointOnlineServiceException(String message) {
        super(message);
    }

    public SharePointOnlineServiceException(Throwable cause) {
        super(cause);
    }

    public SharePointOnlineServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
