/*
 * Thin subclass of GenericServiceException whose constructors pass message and cause to the
 * matching superclass constructor, with the no-argument form using the superclass default.
 */
package com.company.product.services.msp.httpproxy.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception type for the HTTP proxy services
 *
 */
public class HttpProxyServiceException extends GenericServiceException {

  public HttpProxyServiceException() {

  }

  public HttpProxyServiceException(String message) {
    super(message);
  }

  public HttpProxyServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public HttpProxyServiceException(Throwable cause) {
    super(cause);
  }

}
