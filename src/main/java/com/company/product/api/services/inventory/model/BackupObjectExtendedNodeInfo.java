package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectExtendedNodeInfo {

    private String storageVid;
    private String uuid;
    private String hwUuid;
    private String latestSavepointVid;
    private SavepointExtendedNodeInfo latestSavepointInfo;
    private String latestSavepointHasRootDiskVid;
    private SavepointExtendedNodeInfo latestSavepointHasRootDiskInfo;
}
