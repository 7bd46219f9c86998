package com.company.product.api.services.util.logging;

public class LoggingManagementException extends Exception {

    private static final long serialVersionUID = 1L;
}
