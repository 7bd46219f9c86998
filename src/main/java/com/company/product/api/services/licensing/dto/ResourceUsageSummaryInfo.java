package com.company.product.api.services.licensing.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourceUsageSummaryInfo {

    private Integer vms;
    private Integer sockets;
    private Integer ec2Instances;
    private Integer physicalServers;
    private Integer physicalWorkstations;
    private Integer office365Users;
    private Integer oracleDatabases;
    private Long totalNasSize;
    private Long totalNasSizeSubscription;
    private Long nasSizeSubscriptionLimit;
    private Integer vmsForRtr;
    private Integer socketsForRtr;
}
