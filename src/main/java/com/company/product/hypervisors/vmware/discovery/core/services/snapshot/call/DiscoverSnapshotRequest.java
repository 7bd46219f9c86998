package com.company.product.hypervisors.vmware.discovery.core.services.snapshot.call;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.services.core.annotations.N;
import lombok.Getter;
import org.joda.time.DateTime;

/**
 * Asks to discover the snapshots of a VM, known by its MOR id in a datacenter, that hold the
 * savepoints given; the date is when the savepoints were added, null when not known.
 */
@Getter
public class DiscoverSnapshotRequest {
    private final String morId;
    private final Datacenter datacenter;
    private final String[] savepointUuids;
    private final DateTime savepointAddDate;

    public DiscoverSnapshotRequest(String morId, Datacenter datacenter, String[] savepointUuids,
            @N DateTime savepointAddDate) {
        this.morId = morId;
        this.datacenter = datacenter;
        this.savepointUuids = savepointUuids;
        this.savepointAddDate = savepointAddDate;
    }
}
