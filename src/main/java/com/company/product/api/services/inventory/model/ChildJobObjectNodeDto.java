package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A job object node carries the node of its target item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChildJobObjectNodeDto extends InventoryNodeImpl {

    private InventoryNode targetNode;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private String sourceVid;

    public ChildJobObjectNodeDto(final InventoryNode targetNode, final ApiConstants.TARGET_STORAGE_TYPE targetStorageType) {
        super(ResourceConstants.TYPE.CHILD_JOB_OBJECT.toString());
        this.targetNode = targetNode;
        this.targetStorageType = targetStorageType;
    }
}
