package com.company.product.services.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the collectors whose items hang in trees under their discovery items (or groups): collects
 * the subtree of a root item or the whole environment, searches by placing the matching items under
 * their real ancestors, and lists every item of the requested types at the root. A collector that
 * the tenant inventory tree names puts its environment under its infrastructure node there.
 */
public abstract class AbstractTreeInventoryCollector extends AbstractInventoryCollector {

    /**
     * The node of the entity with its subtree.
     */
    protected abstract InventoryNode buildSubtree(Identifiable entity) throws Exception;

    /**
     * The node under which the tenant inventory tree shows this collector's environment; null for a
     * collector that the view does not name.
     */
    protected ApiConstants.VIRTUAL_NODE getInfrastructureNode() {
        return null;
    }

    /**
     * With a root vid, only the children of that entity's subtree are returned, not the entity
     * itself. Without one, the whole environment; in the tenant inventory tree, under the
     * infrastructure node of the collector.
     */
    @Override
    @Transactional(readOnly=true, noRollbackFor=Throwable.class)
    public List<InventoryNode> collect(final CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            final String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                final Identifiable root = (Identifiable)InventoryUtils.get(gr, InventoryTypeService.fromVid(rootVid));
                final InventoryNode rootNode = buildSubtree(root);
                return rootNode.getChildren() != null ?
                        rootNode.getChildren() : Collections.emptyList();
            }
            final ApiConstants.VIRTUAL_NODE infrastructure = getInfrastructureNode();
            if (infrastructure != null && ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE == request.getViewType()) {
                final String type = infrastructure.toString();
                return new ArrayList<>(List.of(new InventoryNodeImpl().setType(type).setVid(type)
                        .setName(Lang.get("services.inventory.node." + type.toLowerCase())).setChildren(collectEnvironment())));
            }
            return collectEnvironment();
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Every discovery item with its subtree, by name.
     */
    protected List<InventoryNode> collectEnvironment() throws Exception {
        final List<InventoryNode> result = new ArrayList<>();
        for (final Object di : this.gr.getAllSortedByName(getDiscoveryItemClass())) {
            result.add(buildSubtree((Identifiable)di));
        }
        return result;
    }

    /**
     * A blank filter behaves like an unrooted collect. Otherwise each item of the classes whose
     * name holds the filter is placed under its real ancestors; ancestors shared by several matches
     * appear once.
     */
    protected List<InventoryNode> searchUnderAncestors(final String filter, final Class<?>... classes) throws Exception {
        if (filter == null || filter.trim().isEmpty()) {
            return collectEnvironment();
        }
        final InventoryNode root = new InventoryNodeImpl()
                .setChildren(new ArrayList<>(5));
        final Map<String, InventoryNode> index = new HashMap<>();
        for (final Class<?> clazz : classes) {
            for (final Object item : gr.searchByPartialName(clazz, filter)) {
                getOrCreateNode((Identifiable)item, root, index);
            }
        }
        sortContainerNodes(root.getChildren());
        return root.getChildren() != null ?
                root.getChildren() : Collections.emptyList();
    }

    /**
     * The parent under which a found item is placed.
     */
    protected Identifiable parentOf(final Identifiable item) {
        return (Identifiable)((Hierarchical)item).getParent();
    }

    /**
     * A node whose children are all items of each included type that the collector's type enum
     * holds and that has a model class.
     */
    protected <E extends Enum<E>> InventoryNode listAll(final Set<String> includeTypes, final Class<E> types)
            throws InventoryNodeFactoryException {
        final InventoryNode rootNode = new InventoryNodeImpl()
            .setChildren(new ArrayList<>(5));
        if (includeTypes != null) {
            for (final String requestedType : includeTypes) {
                if (parse(types, requestedType) == null) {
                    continue;
                }
                final TypeInfo typeInfo = InventoryTypeService
                    .getTypeInfoFromTypeName(requestedType);
                if (typeInfo == null || typeInfo.getClazz() == null) {
                    continue;
                }
                appendTo(rootNode, (Collection)this.gr
                    .getAllSortedByName(typeInfo.getClazz()));
            }
        }
        return rootNode;
    }

    /**
     * Overridden only to run the inherited logic inside a read-only transaction.
     */
    @Override
    @Transactional(readOnly=true)
    public void getInventoryDetails(final InventoryDiscoveryItemDto dto) throws InventoryCollectorException {
        super.getInventoryDetails(dto);
    }

    private static <E extends Enum<E>> E parse(final Class<E> types, final String typeName) {
        try {
            return typeName == null ? null : Enum.valueOf(types, typeName);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }
}
