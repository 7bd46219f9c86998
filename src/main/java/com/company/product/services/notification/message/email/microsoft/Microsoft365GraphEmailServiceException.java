package com.company.product.services.notification.message.email.microsoft;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Adds the Graph HTTP status and error code to a service failure. Every constructor except the
 * structured one sets status 0 and a null code.
 */
public class Microsoft365GraphEmailServiceException extends GenericServiceException {
  /** No HTTP response reached us (network failure, or a token/auth failure raised before a request is sent). */
  public static final int UNKNOWN_HTTP_STATUS = 0;

  private final int httpStatus;
  private final String errorCode;

  public Microsoft365GraphEmailServiceException() {
    httpStatus = UNKNOWN_HTTP_STATUS;
    errorCode = null;
  }

  public Microsoft365GraphEmailServiceException(String message) {
    super(message);
    httpStatus = UNKNOWN_HTTP_STATUS;
    errorCode = null;
  }

  public Microsoft365GraphEmailServiceException(String message, Throwable cause) {
    super(message, cause);
    httpStatus = UNKNOWN_HTTP_STATUS;
    errorCode = null;
  }

  /**
   * A wrapper made here has status 0 and no code even when the cause is itself this type. The
   * mapper reads the outermost instance, so a wrapper hides the inner details.
   */
  public Microsoft365GraphEmailServiceException(Throwable cause) {
    super(cause);
    httpStatus = UNKNOWN_HTTP_STATUS;
    errorCode = null;
  }

  /** Carries a structured failure: the HTTP status and the error code. */
  public Microsoft365GraphEmailServiceException(String message, int httpStatus, String errorCode) {
    super(message);
    this.httpStatus = httpStatus;
    this.errorCode = errorCode;
  }

  /**
   * The HTTP status of the Graph response, or {@link #UNKNOWN_HTTP_STATUS} when none was received.
   */
  public int getHttpStatus() {
    return httpStatus;
  }

  /**
   * The {@code error.code} parsed from the Graph error payload or a token-failure code, or {@code null} when none is
   * known. Consumed by {@link Microsoft365GraphErrorMapper} to classify the failure.
   */
  public String getErrorCode() {
    return errorCode;
  }
}
