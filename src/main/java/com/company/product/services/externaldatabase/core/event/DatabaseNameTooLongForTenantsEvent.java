/*
 * Declares a persistent, unique platform event that can carry info, error or warning severity and
 * whose text concerns a database name too long for tenants.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "3F7C1B2E9A0F4D6E8C5A1B7D4E2F6A93",
        id = "edb7",
        isTransient = false, unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class DatabaseNameTooLongForTenantsEvent extends AbstractEvent {
	public DatabaseNameTooLongForTenantsEvent() {
		super();
		// Every instance gets the same title and description message keys, so creating the event
		// needs no further setup for its text.
		setL7Title("event.externaldatabase.database.name.too.long.title");
		setL7Description("event.externaldatabase.database.name.too.long.text");
	}
}
