package com.company.product.services.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Sent when a user, rather than the web client, calls the API.
 */
@EventObject(
		uuid = "975A7E1A29694A12A95609FB2B38DBDA",
		id = "api001",
		isTransient = true,
		supportsJobs = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class ApiCalledByUserEvent extends AbstractEvent {

	public ApiCalledByUserEvent() {
		this.setL7Title("notification.api001.title");
		this.setL7Description("notification.api001.text");
	}
}
