/*
 * Wraps an agent-service failure together with an optional REASON and, from one constructor only,
 * the username that REASON.getDescription can take.
 */
package com.company.product.services.agent;

import com.company.product.services.core.service.GenericServiceException;

import lombok.Getter;

public class AgentServiceException extends GenericServiceException {

    private final AgentServiceConstants.REASON reason;
    @Getter
    private final String                       username;

    public AgentServiceException(final Throwable cause) {
        this(cause, null);
    }

    /**
     * The reason's name becomes the message; a null reason gives the message "null" through
     * String.valueOf.
     */
    public AgentServiceException(final AgentServiceConstants.REASON reason) {
        super(String.valueOf(reason));
        this.reason = reason;
        username = null;
    }

    public AgentServiceException(final Throwable cause, final AgentServiceConstants.REASON reason) {
        this(cause, reason, null);
    }

    /**
     * This is the only constructor that records a username, and all the others leave it null. The
     * cause-only and cause-plus-reason forms delegate here.
     */
    public AgentServiceException(final Throwable cause, final AgentServiceConstants.REASON reason, final String username) {
        super(cause);
        this.reason = reason;
        this.username = username;
    }

    public AgentServiceException(String message, AgentServiceConstants.REASON reason) {
        super(message);
        this.reason = reason;
        username = null;
    }

    public AgentServiceException(String message, Throwable cause, AgentServiceConstants.REASON reason) {
        super(message, cause);
        this.reason = reason;
        username = null;
    }

    public AgentServiceConstants.REASON getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Puts the reason first and then the parent's text, so a null reason prints as
        // reason=null.
        return "AgentServiceException{" + "\nreason=" + reason + "} " + super.toString();
    }
}
