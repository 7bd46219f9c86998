package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.Drive;

import java.util.List;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * A drive, as Graph reports it, to store under a type group of a discovery item. The owners listed
 * in ignoreLicenceCountingUsers do not count against the user licences.
 */
@Data
public class DiscoverOneDriveRequest {
    private final Drive drive;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;
    private final List<String> ignoreLicenceCountingUsers;
}
