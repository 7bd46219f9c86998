package com.company.product.services.deploy.smb.services;

public class WindowsServiceControlException extends Exception {

    public WindowsServiceControlException() {
    }

    public WindowsServiceControlException(String message) {
        super(message);
    }

    public WindowsServiceControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public WindowsServiceControlException(Throwable cause) {
        super(cause);
    }
}
