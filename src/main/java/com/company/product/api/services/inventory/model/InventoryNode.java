package com.company.product.api.services.inventory.model;

public interface InventoryNode {
}
