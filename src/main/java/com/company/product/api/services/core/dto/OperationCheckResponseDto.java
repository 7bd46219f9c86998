package com.company.product.api.services.core.dto;

import com.company.product.api.services.inventory.model.InventoryNode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether an operation may run on an item: the items that block it (or only warn about it, when it
 * can proceed) and the job that owns the item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OperationCheckResponseDto {

    private final InventoryNode[] blockingItems;
    private final InventoryNode owningJob;
    private InventoryNode checkedItem;
    private boolean canProceed;

    public OperationCheckResponseDto(InventoryNode[] blockingItems, InventoryNode owningJob) {
        this.blockingItems = blockingItems;
        this.owningJob = owningJob;
        this.canProceed = blockingItems == null || blockingItems.length == 0;
    }
}
