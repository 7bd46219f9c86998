/*
 * Checked exception for item recovery that can carry an agent REASON code along with the usual
 * message and cause.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.services.agent.AgentServiceConstants.REASON;

public class RtsItemRecoveryServiceException extends Exception {
  private REASON code = null;

  public RtsItemRecoveryServiceException() {
    super();
  }

  public RtsItemRecoveryServiceException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public RtsItemRecoveryServiceException(final String message) {
    super(message);
  }

  public RtsItemRecoveryServiceException(final String message, final REASON code) {
    super(message);
    this.code = code;
  }

  public RtsItemRecoveryServiceException(Throwable cause) {
    // A null cause gives a null message, and any other cause lends its message.
    super(cause == null ? null : cause.getMessage(), cause);

    // The code is inherited only when the cause is itself this exception type and has a code;
    // otherwise it stays null.
    REASON code = cause instanceof RtsItemRecoveryServiceException
        ? ((RtsItemRecoveryServiceException) cause).getCode()
        : null;

    if (code != null) {
      this.code = code;
    }
  }

  public REASON getCode() {
    return code;
  }
}
