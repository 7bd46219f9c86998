/*
 * A GenericServiceException subtype with no fields; every constructor forwards message and cause
 * unchanged to the superclass, giving alert template code an exception type of its own to throw
 * and catch.
 */
package com.company.product.services.datasecurity.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AlertTemplateServiceException extends GenericServiceException {

  public AlertTemplateServiceException() {
    super();
  }

  public AlertTemplateServiceException(String message) {
    super(message);
  }

  public AlertTemplateServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertTemplateServiceException(Throwable cause) {
    super(cause);
  }
}
