package com.company.product.services.rts.rts.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The sessions a disk mount (for recovery or for a malware scan) works with: the recovery agent
 * session on the machine the disks are mounted to, and the disk mount session of the savepoint.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScanServerSessionContext {

    private AgentSessionContext agentSessionContext;
    private DiskMountSessionContext diskMountSessionContext;
}
