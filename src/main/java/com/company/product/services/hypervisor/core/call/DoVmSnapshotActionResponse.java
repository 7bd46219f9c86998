package com.company.product.services.hypervisor.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of a snapshot action: the snapshot id it applied to, and whether it failed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DoVmSnapshotActionResponse {
    private String snapshotId;
    private boolean failed;
}
