package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointDiskNode extends InventoryNodeImpl {

    private String diskIdentifier;
    private Boolean isRoot;
    private String controllerType;
    private Boolean isBoot;
    private String storageVid;
    private String storagePath;
    private boolean canBeProcessed;
    private Long capacity;
    private Long allocated;

    public SavepointDiskNode() {
        super(ResourceConstants.TYPE.SAVEPOINT_DISK.toString());
    }
}
