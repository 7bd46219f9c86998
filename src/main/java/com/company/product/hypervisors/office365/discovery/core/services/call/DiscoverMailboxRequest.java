package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.User;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * A user's mailbox, as Graph reports the user, to store under a type group of a discovery item.
 * The mailbox type is the one Exchange reported for the user, or null when it is unknown.
 */
@Data
public class DiscoverMailboxRequest {
    private final User physicalMailbox;
    private final ExchangeMailbox.MAILBOX_TYPE mailboxType;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;
}
