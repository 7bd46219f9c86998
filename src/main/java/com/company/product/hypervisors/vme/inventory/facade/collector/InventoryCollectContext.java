package com.company.product.hypervisors.vme.inventory.facade.collector;

import com.company.product.api.hypervisors.vme.inventory.model.VmeVirtualMachineNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context object shared among various recursive 
 * methods for collecting inventory 
 */
public class InventoryCollectContext {
	private final InventoryNode root;
	/**
	 * Nodes already built, keyed first by concrete class and then by id, so an entity reached
	 * twice maps to one node. Only the four classes seeded below are cached.
	 */
	private final Map<Class, Map<Long, InventoryNode>> index;
	private final InventoryNodeService inventoryNodeService;
	
	/**
	 * @param root root node
	 * @param inventoryNodeService inventory node service
	 */
	public InventoryCollectContext(final InventoryNode root, 
			                       final InventoryNodeService inventoryNodeService) {
		this.root = root;
		this.inventoryNodeService = inventoryNodeService;
		this.index = CollectionUtils.map(VmeDiscoveryItem.class, new HashMap<>(5),
			VmeCloud.class, new HashMap<>(5), VmeCluster.class, new HashMap<>(10),
			VmeHost.class, new HashMap<>(10));
	}
	
	/**
	 * For domain model object, return a corresponding node
	 * @param object vme object
	 * @return inventory node
	 * @throws InventoryNodeFactoryException For any factory exception
	 */
	public InventoryNode getOrCreateNode(final Identifiable object) throws InventoryNodeFactoryException {
		final Class clazz = CommonUtils.resolveClass(object);
		final Map<Long, InventoryNode> byId = index.get(clazz);
		// Objects of a class absent from the index are never cached, so each call creates a fresh
		// node for them.
		InventoryNode node = byId != null ? byId.get(object.getId()) : null;
		if (node != null) {
			return node;
		}
		
		node = this.inventoryNodeService.create(object);
		// The node is cached before its parent is resolved, so the parent recursion cannot create
		// it a second time.
		if (byId != null) {
			byId.put(object.getId(), node);
		}
		
		// Add the node to root if no parent, else add it as child to parent node
		final Identifiable parent = (Identifiable)((Hierarchical)object).getParent();
		if (parent == null){
			this.root.addChild(node);
		} else {
			final InventoryNode parentNode = getOrCreateNode(parent);
			// The shared Collections.emptyList() instance cannot be added to, so it is swapped for
			// a mutable list first.
			if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
				parentNode.setChildren(new ArrayList<>(5));
			}
			parentNode.addChild(node);
		}
		return node;
	}
	
	/**
	 * Sort nodes at all levels
	 * @param children list of children nodes
	 */
	public void sortContainerNodes(final List<InventoryNode> children) {
		if (children == null) {
			return;
		}
		
		// Order comes from InventoryNode's own compareTo.
		children.sort(Comparable::compareTo);
		// Child lists are assumed uniform. If the first child is a VM node, the whole list is
		// treated as leaves and not descended into, so VMs keep their insertion order.
		for (final InventoryNode node : children) {
			// for leaf nodes, children will be null, and we dont want an additional exception for null check
			if (node.getChildren() != null && !node.getChildren().isEmpty() &&
					!(node.getChildren().get(0) instanceof VmeVirtualMachineNodeDto)) {
				// not leaf VM nodes
				sortContainerNodes(node.getChildren());
			}
		}
	}
}
