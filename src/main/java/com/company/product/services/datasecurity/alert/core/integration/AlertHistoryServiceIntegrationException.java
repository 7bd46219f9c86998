/*
 * A GenericServiceException subtype with no fields, thrown by AlertHistoryServiceIntegration
 * methods; each constructor hands its message and cause unchanged to the superclass.
 */
package com.company.product.services.datasecurity.alert.core.integration;

import com.company.product.services.core.service.GenericServiceException;

public class AlertHistoryServiceIntegrationException extends GenericServiceException {

  public AlertHistoryServiceIntegrationException() {
    super();
  }

  public AlertHistoryServiceIntegrationException(String message) {
    super(message);
  }

  public AlertHistoryServiceIntegrationException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertHistoryServiceIntegrationException(Throwable cause) {
    super(cause);
  }
}
