package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when copying the product's data to the external database failed; the product stays on its database.
 */
@EventObject(uuid = "CC1CC5FFD34C44759FA2CAAB652B323E",
        id = "edb6",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class DatabaseMigrateFailedEvent extends AbstractEvent {
	public DatabaseMigrateFailedEvent(String failureReason) {
		super();
		setL7Title("event.externaldatabase.migrate.failed.title");
		setL7Description("event.externaldatabase.migrate.failed.text", failureReason);
	}
}
