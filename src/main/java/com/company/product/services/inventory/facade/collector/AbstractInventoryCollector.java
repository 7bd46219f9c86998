package com.company.product.services.inventory.facade.collector;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.inventory.facade.path.PathConstructorService;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the inventory collectors: lists the children of a node through
 * {@link #listChildren}, builds item paths, and fills in discovery item details through the
 * collector's own discovery item class.
 */
public abstract class AbstractInventoryCollector implements InventoryCollector {

    /**
     * A search stops adding items once this many were found.
     */
    protected static final int SEARCH_LIMIT = 1000;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected InventoryNodeService inventoryNodeService;

    @Autowired
    protected PathConstructorService pathConstructorService;

    @Autowired
    protected ADDomainService adDomainService;

    /**
     * A node whose children are those of the item of the type and id that the filters let through;
     * with no valid id, a node whose children are the top-level items of the included types.
     */
    protected abstract InventoryNode listChildren(Long id,
                                                  String type,
                                                  @N Set<String> includeTypes,
                                                  @N Set<String> excludeTypes,
                                                  @N List<String> selectedItems,
                                                  @N List<DataFilterCriterion> additionalFilters) throws Exception;

    protected abstract Class getDiscoveryItemClass();

    /**
     * Copies the details that only this collector's discovery items have.
     */
    protected abstract void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto);

    @Override
    public Collection<? extends HasTypeId> getListArtificialTypes() {
        return Collections.emptyList();
    }

    @Override
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        try {
            Set<String> includeTypes = request.getIncludeTypes() == null
                    ? null : new LinkedHashSet<>(request.getIncludeTypes());
            InventoryNode node = listChildren(request.getNodeId(), request.getNodeType(), includeTypes, null, null,
                    request.getAdditionalFilters());
            return node.getChildren() == null ? new ArrayList<>() : node.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * One path per vid, of the item's ancestors; names for UI paths, vids otherwise.
     */
    @Override
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        try {
            String[] vidList = request.getVidList();
            PathConstructorService.ATTRIBUTE attribute = request.getPathType() == CollectInventoryPathRequest.PATH_TYPE.UI
                    ? PathConstructorService.ATTRIBUTE.NAME : PathConstructorService.ATTRIBUTE.VID;
            NamePathDto[] paths = new NamePathDto[vidList.length];
            for (int i = 0; i < vidList.length; i++) {
                Hierarchical item = InventoryUtils.getExisting(gr, vidList[i]);
                paths[i] = new NamePathDto(vidList[i], new String[]{pathConstructorService.create(item, false, attribute, null)});
            }
            return paths;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Fills in the details of the discovery item whose id the dto holds.
     */
    @Override
    public void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException {
        DiscoveryItem item = (DiscoveryItem) gr.get(getDiscoveryItemClass(), dto.getRealId());
        if (item == null) {
            throw new InventoryCollectorException("No " + getDiscoveryItemClass().getSimpleName() + " with id " + dto.getRealId());
        }
        DiscoveryItemDto discoveryItem = convertToDIDto(item);
        convertSpecificDetail(discoveryItem, dto);
    }

    /**
     * Copies what every discovery item has.
     */
    protected void convertCommonData(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        dto.setName(discoveryItem.getName());
    }

    protected boolean canInclude(HasTypeId type, @N Set<String> includeTypes, @N Set<String> excludeTypes) {
        return canInclude(type.getTypeName(), includeTypes, excludeTypes);
    }

    /**
     * Whether the type is among the included ones (all when none are given) and not excluded.
     */
    protected boolean canInclude(String typeName, @N Set<String> includeTypes, @N Set<String> excludeTypes) {
        return (includeTypes == null || includeTypes.contains(typeName))
                && (excludeTypes == null || !excludeTypes.contains(typeName));
    }

    protected boolean isInSearchLimit(int itemCount) {
        return itemCount < SEARCH_LIMIT;
    }

    /**
     * Adds the nodes of the items to the parent's children.
     */
    protected void appendTo(InventoryNode parent, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        if (parent.getChildren() == null || parent.getChildren() == Collections.<InventoryNode>emptyList()) {
            parent.setChildren(new ArrayList<>(items.size()));
        }
        for (Identifiable item : items) {
            parent.addChild(inventoryNodeService.create(item));
        }
    }

    /**
     * The node of the item in the index, made with those of its ancestors that are not there yet; an
     * item without a parent goes under the root.
     */
    protected InventoryNode getOrCreateNode(final Identifiable item, final InventoryNode root,
            final Map<String, InventoryNode> index) throws InventoryNodeFactoryException {
        final String key = CommonUtils.resolveClass(item).getName() + ":" + item.getId();
        InventoryNode node = index.get(key);
        if (node != null) {
            return node;
        }
        node = this.inventoryNodeService.create(item);
        index.put(key, node);

        final Identifiable parent = (Identifiable)((Hierarchical)item).getParent();
        if (parent == null) {
            root.addChild(node);
        } else {
            final InventoryNode parentNode = getOrCreateNode(parent, root, index);
            if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
                parentNode.setChildren(new ArrayList<>(5));
            }
            parentNode.addChild(node);
        }
        return node;
    }

    /**
     * Sorts the nodes by name, and the children of each container in turn.
     */
    protected void sortContainerNodes(final List<InventoryNode> children) {
        if (children == null) {
            return;
        }
        children.sort(Comparable::compareTo);
        for (final InventoryNode node : children) {
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                sortContainerNodes(node.getChildren());
            }
        }
    }
}
