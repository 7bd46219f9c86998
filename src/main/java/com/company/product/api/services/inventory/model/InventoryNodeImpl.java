package com.company.product.api.services.inventory.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Common properties of inventory nodes. A null children list means the children were not
 * collected; an empty list means the node has none.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryNodeImpl implements InventoryNode {

    private Long identifier;
    private String vid;
    private String name;
    private String type;
    private String subType;
    private String hvType;
    private String description;
    private boolean accessible = true;
    private boolean disabled;
    private boolean replicable;
    private Long flags;
    private List<InventoryNode> children;

    public InventoryNodeImpl() {
    }

    protected InventoryNodeImpl(final String type) {
        this.type = type;
    }

    @Override
    public InventoryNodeImpl setChildren(final List<InventoryNode> children) {
        this.children = children;
        return this;
    }

    /**
     * Marks the node as a leaf.
     */
    public InventoryNodeImpl setNoChildren() {
        this.children = Collections.emptyList();
        return this;
    }

    @Override
    public void addChild(final InventoryNode child) {
        if (children == null || children == Collections.<InventoryNode>emptyList()) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    @Override
    public int compareTo(final InventoryNode other) {
        final String otherName = other.getName();
        if (name == null || otherName == null) {
            return name == null ? (otherName == null ? 0 : -1) : 1;
        }
        return name.compareToIgnoreCase(otherName);
    }
}
