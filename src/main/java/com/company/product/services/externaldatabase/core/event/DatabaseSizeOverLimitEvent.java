package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the internal database grows past the size that it serves well, so that an external one is advised.
 */
@EventObject(uuid = "72B49885B6C94B048308B298EAF16D3E",
        id = "edb3",
        isTransient = false, unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class DatabaseSizeOverLimitEvent extends AbstractEvent {
	public DatabaseSizeOverLimitEvent() {
		super();
		setL7Title("event.externaldatabase.database.size.over.limit.title");
		setL7Description("event.externaldatabase.database.size.over.limit.text");
	}
}
