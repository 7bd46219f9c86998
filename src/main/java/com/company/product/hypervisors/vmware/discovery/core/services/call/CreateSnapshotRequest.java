package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to take a named snapshot of a VM on a host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateSnapshotRequest {
    private VmwareHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;
}
