package com.company.product.services.inventory.facade.integration;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.Collection;
import java.util.List;

/**
 * Builds the inventory nodes of the model classes it manages; obtained through the integration
 * locator.
 */
public interface InventoryNodeFactory {

    Collection<Class> getManagedClasses();

    InventoryNode create(Identifiable source) throws InventoryNodeFactoryException;

    /**
     * The node with the information that takes longer to collect filled in.
     */
    InventoryNode createExtended(Identifiable source) throws InventoryNodeFactoryException;

    InventoryNode createWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException;

    InventoryNode createExtendedWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException;
}
