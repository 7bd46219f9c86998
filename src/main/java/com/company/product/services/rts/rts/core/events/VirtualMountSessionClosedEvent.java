/*
 * Transient event raised when a virtual mount session closes; it keeps the user session id and the
 * session id, and its localized title is built from the session id alone.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Marked transient, unlike the other events here, and it accepts the INFO, WARNING and ERROR
 * severities.
 */
@EventObject(
        uuid = "0ADCFF9444504646B5451BA3107A6DA8",
        id = "virtual.mount.session.closed",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class VirtualMountSessionClosedEvent extends AbstractEvent {

	private String userSessionId;
	private String sessionId;

	public VirtualMountSessionClosedEvent(String userSessionId, String sessionId) {
		this.userSessionId = userSessionId;
		this.sessionId = sessionId;

		// Only a title is set, with sessionId as its one argument; no description is built for
		// this event.
		this.setL7Title("services.rts.virtual.mount.event.closed", sessionId);
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
