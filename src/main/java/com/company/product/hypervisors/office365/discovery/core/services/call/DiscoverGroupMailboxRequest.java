package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.Group;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * A group's mailbox, as Graph reports the group, to store under a type group of a discovery item.
 */
@Data
public class DiscoverGroupMailboxRequest {
    private final Group physicalMailbox;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;
}
