package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the internal database bears more load than it serves well, so that an external one is advised.
 */
@EventObject(uuid = "D0464C7EC44F427F9EA5D43775EFADB0",
        id = "edb4",
        isTransient = false, unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class DatabaseLoadOverLimitEvent extends AbstractEvent {
	public DatabaseLoadOverLimitEvent() {
		super();
		setL7Title("event.externaldatabase.database.load.over.limit.title");
		setL7Description("event.externaldatabase.database.load.over.limit.text");
	}
}
