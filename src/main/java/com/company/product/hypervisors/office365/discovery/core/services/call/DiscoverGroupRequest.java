package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.microsoft.graph.models.Group;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * A Microsoft 365 group, as Graph reports it, to store under a discovery item.
 */
@Data
public class DiscoverGroupRequest {
    private final Group group;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;
}
