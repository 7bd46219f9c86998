package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to revert a VM on a host to its snapshot of the name given.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RevertFromSnapshotRequest {
    private VmwareHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;
}
