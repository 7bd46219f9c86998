package com.company.product.services.licensing.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourceUsageSummaryResponse {
    private int ec2Instances;
    private Long nasSizeSubscriptionLimit;
    private Integer office365Users;
    private int oracleDatabases;
    private int physicalServers;
    private int physicalWorkstations;
    private Integer sockets;
    private Integer socketsForRtr;
    private Long totalNasSize;
    private Long totalNasSizeSubscription;
    private int totalUsedWorkloads;
    private int vms;
    private Integer vmsForRtr;
}
