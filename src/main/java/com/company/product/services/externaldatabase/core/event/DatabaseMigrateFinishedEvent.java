package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the product's data has been copied to the external database and the product runs on it.
 */
@EventObject(uuid = "8F3E29F12CC643C3AE20E69DBEF50BE9",
        id = "edb5",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class DatabaseMigrateFinishedEvent extends AbstractEvent {
	public DatabaseMigrateFinishedEvent(String tenantName) {
		super();
		setL7Title("event.externaldatabase.migrate.finished.title");
		setL7Description("event.externaldatabase.migrate.finished.text", tenantName);
	}
}
