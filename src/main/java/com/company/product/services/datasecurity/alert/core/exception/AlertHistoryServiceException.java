/*
 * A GenericServiceException subtype with no state of its own; each of its four constructors passes
 * its arguments unchanged to the matching superclass constructor, so callers can catch it by type.
 */
package com.company.product.services.datasecurity.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AlertHistoryServiceException extends GenericServiceException {

  public AlertHistoryServiceException() {
    super();
  }

  public AlertHistoryServiceException(String message) {
    super(message);
  }

  public AlertHistoryServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertHistoryServiceException(Throwable cause) {
    super(cause);
  }
}
