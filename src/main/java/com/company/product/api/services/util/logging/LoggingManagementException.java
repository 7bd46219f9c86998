package com.company.product.api.services.util.logging;

/**
 * Thrown by {@link LoggingManagement} when an operation fails.
 */
public class LoggingManagementException extends Exception {
}
