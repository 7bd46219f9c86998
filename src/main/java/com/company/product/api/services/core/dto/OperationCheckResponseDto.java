package com.company.product.api.services.core.dto;

import com.company.product.api.services.inventory.model.InventoryNode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether an operation may run on an item: the items that block it and the job that owns the
 * item. The operation may run when nothing blocks it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OperationCheckResponseDto {

    private final InventoryNode[] blockingItems;
    private final InventoryNode owningJob;
    private InventoryNode checkedItem;

    public OperationCheckResponseDto(InventoryNode[] blockingItems, InventoryNode owningJob) {
        this.blockingItems = blockingItems;
        this.owningJob = owningJob;
    }
}
