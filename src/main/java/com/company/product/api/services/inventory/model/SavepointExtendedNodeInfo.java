package com.company.product.api.services.inventory.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointExtendedNodeInfo {

    private Integer cpu;
    private Integer coreCountPerSocket;
    private Long memorySize;
    private Long version;
    private long size;
    private String hwUuid;
    private String generation;
    private SavepointDiskNode[] disks;
    private SavepointNicNode[] nics;
    private String virtualizationType;
    private String instanceType;
    private String vpcId;
    private String vpcCidrBlock;
    private String subnetId;
    private String subnetCidrBlock;
    private String availabilityZoneId;
    private List<String> securityGroupIds;
    private boolean hasRootDisk;
}
