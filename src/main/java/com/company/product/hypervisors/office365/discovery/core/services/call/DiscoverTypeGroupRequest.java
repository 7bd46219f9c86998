package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * A type group to store under a discovery item. The type group is a not yet persisted template
 * that names the kind, display name and parent folder.
 */
@Data
public class DiscoverTypeGroupRequest {
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;
}
