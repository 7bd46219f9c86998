package com.company.product.api.services.inventory.model;

import java.util.List;

/**
 * A node of an inventory tree as the web UI shows it. Nodes sort by name.
 */
public interface InventoryNode extends Comparable<InventoryNode> {

    Long getIdentifier();

    String getName();

    String getType();

    List<InventoryNode> getChildren();

    InventoryNode setChildren(List<InventoryNode> children);

    void addChild(InventoryNode child);
}
