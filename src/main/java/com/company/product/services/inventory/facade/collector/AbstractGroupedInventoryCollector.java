package com.company.product.services.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the collectors whose items hang under a group when they have one, else under their
 * discovery item. There is no tree view for them, so the collector serves no view; it lists the
 * items and builds the discovery item details.
 *
 * @param <E> the type enum of the hypervisor
 * @param <D> the discovery item type
 * @param <G> the group type
 * @param <L> the type of the items in the groups
 */
public abstract class AbstractGroupedInventoryCollector<E extends Enum<E> & HasTypeId, D extends Identifiable,
        G extends Identifiable, L extends Identifiable> extends AbstractTreeInventoryCollector {

    private final Class<E> types;
    private final E discoveryItemType;
    private final Class<D> discoveryItemClass;
    private final E groupType;
    private final Class<G> groupClass;
    private final E itemType;
    private final Class<L> itemClass;
    private final String groupAttribute;

    /**
     * @param groupAttribute the attribute of an item that points to its group
     */
    protected AbstractGroupedInventoryCollector(Class<E> types, E discoveryItemType, Class<D> discoveryItemClass,
            E groupType, Class<G> groupClass, E itemType, Class<L> itemClass, String groupAttribute) {
        this.types = types;
        this.discoveryItemType = discoveryItemType;
        this.discoveryItemClass = discoveryItemClass;
        this.groupType = groupType;
        this.groupClass = groupClass;
        this.itemType = itemType;
        this.itemClass = itemClass;
        this.groupAttribute = groupAttribute;
    }

    /**
     * The group of the item, or null.
     */
    protected abstract G groupOf(L item);

    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(discoveryItemType, groupType, itemType);
    }

    /**
     * The discovery items and groups that hold items whose name contains the filter, each
     * with those items only; a blank filter gives everything.
     */
    @Override
    @Transactional(readOnly=true, noRollbackFor=Throwable.class)
    public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            final String filter = request.getFilter();
            return collectEnvironment(filter == null || filter.trim().isEmpty() ? null : filter.trim().toLowerCase());
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The items are no virtual machines.
     */
    @Override
    public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
        return Collections.emptyList();
    }

    @Override
    protected InventoryNode listChildren(final Long id,
            final String type,
            final Set<String> includeTypes,
            final Set<String> excludeTypes,
            final List<String> selectedItems,
            final List<DataFilterCriterion> additionalFilters)
        throws Exception {

        if (!ValidationUtils.isValidId(id)) {
            return listAll(includeTypes, types);
        }

        final E sourceType = Enum.valueOf(types, type);
        final InventoryNode rootNode;
        if (sourceType == discoveryItemType) {
            final D di = this.gr.get(discoveryItemClass, id);
            rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
            if (canInclude(itemType, includeTypes, excludeTypes)) {
                appendTo(rootNode, itemsOfDiscoveryItem(di));
            }
        } else if (sourceType == groupType) {
            final G group = this.gr.get(groupClass, id);
            rootNode = this.inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
            if (canInclude(itemType, includeTypes, excludeTypes)) {
                appendTo(rootNode, itemsOfGroup(group));
            }
        } else if (sourceType == itemType) {
            rootNode = this.inventoryNodeService.createWithChildren(
                    this.gr.get(itemClass, id), new ArrayList<>(0));
        } else {
            throw new FeatureNotSupportedException();
        }
        return rootNode;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return discoveryItemClass;
    }

    @Override
    protected List<InventoryNode> collectEnvironment() throws Exception {
        return collectEnvironment(null);
    }

    @Override
    protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
        return buildSubtree(entity, null);
    }

    /**
     * The discovery items, then the groups, each with its items; with a filter (lower case), only
     * the items whose name contains it, and only the containers that keep some.
     */
    private List<InventoryNode> collectEnvironment(final String filter) throws Exception {
        final List<InventoryNode> result = new ArrayList<>();
        final List<Identifiable> containers = new ArrayList<>(this.gr.getAllSortedByName(discoveryItemClass));
        containers.addAll(this.gr.getAllSortedByName(groupClass));
        for (final Identifiable container : containers) {
            final InventoryNode node = buildSubtree(container, filter);
            if (filter == null || !node.getChildren().isEmpty()) {
                result.add(node);
            }
        }
        return result;
    }

    private InventoryNode buildSubtree(final Identifiable entity, final String filter) throws Exception {
        final InventoryNode node = this.inventoryNodeService.createWithChildren(entity, new ArrayList<>(5));
        final List<L> items = discoveryItemClass.isInstance(entity) ? itemsOfDiscoveryItem(discoveryItemClass.cast(entity))
                : groupClass.isInstance(entity) ? itemsOfGroup(groupClass.cast(entity)) : Collections.emptyList();
        for (final L item : items) {
            if (filter == null || (item.getName() != null && item.getName().toLowerCase().contains(filter))) {
                node.addChild(this.inventoryNodeService.create(item));
            }
        }
        return node;
    }

    /**
     * The items of the discovery item that are in no group.
     */
    private List<L> itemsOfDiscoveryItem(final D di) {
        final List<L> result = new ArrayList<>();
        for (final L item : this.gr.<L>getMultipleByAttribute(itemClass, Restriction.NAME_ASC_CI, "discoveryItem", di)) {
            if (groupOf(item) == null) {
                result.add(item);
            }
        }
        return result;
    }

    private List<L> itemsOfGroup(final G group) {
        return this.gr.getMultipleByAttribute(itemClass, Restriction.NAME_ASC_CI, groupAttribute, group);
    }
}
