/*
 * Unlike the other exceptions in this package group it extends Exception directly rather than
 * GenericServiceException, so it is checked and is not caught by handlers for that type.
 */
package com.company.product.services.datasecurity.alert.core.integration;

public class AlertTemplateServiceIntegrationException extends Exception {

  public AlertTemplateServiceIntegrationException() {
    super();
  }

  public AlertTemplateServiceIntegrationException(String message) {
    super(message);
  }

  public AlertTemplateServiceIntegrationException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertTemplateServiceIntegrationException(Throwable cause) {
    super(cause);
  }

  /**
   * Forwards to Throwable's four-argument constructor: enableSuppression false stops suppressed
   * exceptions being recorded, and writableStackTrace false skips capturing the stack trace.
   */
  public AlertTemplateServiceIntegrationException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
