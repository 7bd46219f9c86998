package com.company.product.api.services.job.management.dto;

import com.company.product.api.services.inventory.model.InventoryNode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to get dependent jobs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetDependentJobsResponseDto {

    private InventoryNode[] blockingItems;
    private boolean allAreBlocking;
}
