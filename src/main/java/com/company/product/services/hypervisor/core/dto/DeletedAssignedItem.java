package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A tenant inventory item to delete because its master item is gone, with the parent being
 * removed with it (null when the item itself is removed) and the tenant it belongs to.
 */
@Getter
@AllArgsConstructor
public class DeletedAssignedItem {
    private final Identifiable deletedItem;
    private final CanAssignToTenant removingParent;
    private final String tenantUuid;
}
