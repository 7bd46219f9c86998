/*
 * Routes inventory requests to pluggable collectors and node factories found through the
 * integration locator. init fills three lookup maps: node factories keyed by the entity class they
 * manage, collectors grouped by the view types they support, and collectors keyed by the type
 * names they can list. collect, search and getPaths choose collectors by view type and either
 * delegate to one or merge or split the work across several; list, listPage, listVirtualMachine
 * and detectSourceAccount choose a collector by type name. The get and create methods turn
 * entities into InventoryNode objects through the factory registered for the entity's resolved
 * class. init has to run before those lookups, since until then the maps are empty.
 */
package com.company.product.services.inventory.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.JobObjectNodeDto;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InventoryNodeService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Keyed by exact Class objects; each single put or get is synchronized by the wrapper.
     */
    private final Map<Class, InventoryNodeFactory> factoryMap
            = Collections.synchronizedMap(new HashMap<>());

    /**
     * Per view type, the collectors in the order the integration holder yielded them; the inner
     * lists are plain ArrayLists built in init.
     */
    private final Map<ApiConstants.INVENTORY_VIEW_TYPE, List<InventoryCollector>> collectorToViewTypeMap
        = Collections.synchronizedMap(new HashMap<>());

    /**
     * One collector per type name, covering both listable and artificial types; when two
     * collectors claim the same name, the one registered later wins.
     */
    private final Map<String, InventoryCollector> collectorToListMap
        = Collections.synchronizedMap(new HashMap<>());

    /**
     * Factories are registered first, then collectors; the two loops do not depend on each other.
     */
    @PostInitialize
    public void init() {
        final IntegrationHolder<InventoryNodeFactory> factoryIntegrationHolder
                = integrationLocatorService.getIntegrations(InventoryNodeFactory.class);
        for (InventoryNodeFactory factory : factoryIntegrationHolder.getIntegrations()) {
            final Collection<Class> managedClasses = factory.getManagedClasses();
            for (Class clazz : managedClasses) {
                // If two factories list the same class, the factory iterated later replaces the
                // earlier one.
                factoryMap.put(clazz, factory);
            }
        }

        final IntegrationHolder<InventoryCollector> collectorIntegrationHolder
            = integrationLocatorService.getIntegrations(InventoryCollector.class);
        for (InventoryCollector collector : collectorIntegrationHolder.getIntegrations()) {
            for (ApiConstants.INVENTORY_VIEW_TYPE viewType : collector.getSupportedViews()) {
                List<InventoryCollector> list = collectorToViewTypeMap.get(viewType);
                // The list is created on first use; the assignment inside put both stores the new
                // list and keeps it in the local variable for the add below.
                if (list == null) {
                    collectorToViewTypeMap.put(viewType, list = new ArrayList<>(3));
                }
                list.add(collector);
            }
            for (HasTypeId type : collector.getListableTypes()) {
                collectorToListMap.put(type.getTypeName(), collector);
            }
            for (HasTypeId type : collector.getListArtificialTypes()) {
                collectorToListMap.put(type.getTypeName(), collector);
            }
        }
    }

    /**
     * With one collector its result is returned as is; with several, results are appended in
     * collector order, and only then is the tenant tree view sorted, so a single collector's
     * tenant tree result is never re-sorted here.
     */
    public List<InventoryNode> collect(
        final CollectInventoryRequest request
    ) throws InventoryCollectorException {
        // A view type that no collector declared yields FeatureNotSupportedException rather than
        // an empty list.
        final List<InventoryCollector> collectors = collectorToViewTypeMap.get(request.getViewType());
        if (collectors == null || collectors.isEmpty()) {
            throw new FeatureNotSupportedException(
                Lang.get("services.inventorycollector.no.type.collector", request.getViewType()));
        }
        if (collectors.size() == 1) {
            return collectors.getFirst().collect(request);
        }
        final List<InventoryNode> nodes = new ArrayList<>(3);
        for (final InventoryCollector collector : collectors) {
            final Collection<InventoryNode> result = collector.collect(request);
            nodes.addAll(result);
        }
        if (request.getViewType().equals(ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE)) {
            sortTenantInventoryTreeView(nodes);
        }
        return nodes;
    }

    /**
     * The result array is parallel to vidList: slot i holds the node for vidList[i]. Factory
     * failures are rethrown as InventoryCollectorException, and noRollbackFor on Throwable keeps
     * an exception from marking this read-only transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public InventoryNode[] get(boolean fillInExtendedInfo, String... vidList) throws InventoryCollectorException {
        try {
            final InventoryNode[] resultingNodes = new InventoryNode[vidList.length];
            for (int i = 0; i < vidList.length; i++) {
                final String vid = vidList[i];
                final Identifiable item = (Identifiable) InventoryUtils.getExisting(gr, vid);
                resultingNodes[i] = fillInExtendedInfo ? createExtended(item) : create(item);
            }
            return resultingNodes;
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }

    /**
     * Unlike get, vids that InventoryUtils.get resolves to null are skipped, so indexes do not
     * line up with the input: for vids a, b, c with b absent the result is the nodes for a and c,
     * length 2.
     */
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public InventoryNode[] getExistingOnly(boolean fillInExtendedInfo, String... vidList) throws InventoryCollectorException {
        try {
            final List<InventoryNode> resultingNodes = new ArrayList<>(vidList.length);
            for (final String vid : vidList) {
                final Identifiable item = (Identifiable) InventoryUtils.get(gr, vid);
                if (item != null) {
                    resultingNodes.add(fillInExtendedInfo ? createExtended(item) : create(item));
                }
            }
            return resultingNodes.toArray(new InventoryNode[0]);
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }

    /**
     * Items are passed to the factory as given, without the gr.reattach step used by the
     * single-item overload; the array keeps the input order.
     */
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public InventoryNode[] get(boolean fillInExtendedInfo, final List<? extends Identifiable> items) throws InventoryCollectorException {
        try {
            final InventoryNode[] resultingNodes = new InventoryNode[items.size()];
            for (int i = 0; i < items.size(); i++) {
                resultingNodes[i]
                    = fillInExtendedInfo ? createExtended(items.get(i)) : create(items.get(i));
            }
            return resultingNodes;
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public InventoryNode get(boolean fillInExtendedInfo, Identifiable item) throws InventoryCollectorException {
        try {
            // The parameter is replaced by what gr.reattach returns, and the factory works on that
            // returned instance.
            item = gr.reattach(item);
            return fillInExtendedInfo ? createExtended(item) : create(item);
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }

    /**
     * For the tenant tree view with several collectors, each vid is assigned to an owning
     * collector, vids are batched per owner, each owner is called once, and its answers are
     * written back to the original positions. Example: vids v0, v1, v2 owned by A, B, A give A the
     * batch v0, v2 and B the batch v1; A's two paths fill slots 0 and 2 and B's path fills slot 1.
     * This relies on each collector returning paths in the same order and count as the vids it
     * receives.
     */
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public NamePathDto[] getPaths(
        final CollectInventoryPathRequest request
    ) throws InventoryCollectorException {
        final List<InventoryCollector> collectors = collectorToViewTypeMap.get(request.getViewType());
        if (collectors == null || collectors.isEmpty()) {
            throw new FeatureNotSupportedException(
                Lang.get("services.inventorycollector.no.type.collector", request.getViewType()));
        }
        if (collectors.size() != 1
            && ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE.equals(request.getViewType())
        ) {
            final String[] vidList = request.getVidList();
            // LinkedHashMap keeps owners in first-seen order, so collectors are called in the
            // order their first vid appears.
            final Map<InventoryCollector, List<Integer>> indexesByOwner
                = new LinkedHashMap<>();
            for (int i = 0; i < vidList.length; i++) {
                indexesByOwner
                    .computeIfAbsent(getPathOwner(collectors, vidList[i]), c -> new ArrayList<>())
                    .add(i);
            }
            final NamePathDto[] paths = new NamePathDto[vidList.length];
            for (final Map.Entry<InventoryCollector, List<Integer>> entry : indexesByOwner.entrySet()) {
                final List<Integer> indexes = entry.getValue();
                final String[] ownerVids = indexes.stream()
                    .map(index -> vidList[index])
                    .toArray(String[]::new);
                final NamePathDto[] ownerPaths = entry.getKey().getPaths(
                    new CollectInventoryPathRequest(request.getViewType(), request.getPathType(), ownerVids, request.isConsiderDiscoverItem())
                );
                for (int i = 0; i < indexes.size(); i++) {
                    paths[indexes.get(i)] = ownerPaths[i];
                }
            }
            return paths;
        }
        // Every other case, including other view types served by several collectors, goes to the
        // first collector alone.
        return collectors.getFirst().getPaths(request);
    }

    /**
     * Walks from the entity up through getParent, looking at each level for the collector
     * registered under that level's type name, and returns the first one that is among the
     * candidates. A missing entity, a non-hierarchical entity with no match, or a chain with no
     * match falls back to the first candidate.
     */
    private InventoryCollector getPathOwner(
        final List<InventoryCollector> collectors,
        final String vid
    ) {
        Object item = InventoryUtils.get(gr, vid);
        while (item != null) {
            // A type name with no registered collector gives null, which contains does not match
            // unless the candidate list holds null, so the walk moves on to the parent.
            final InventoryCollector owner = collectorToListMap
                .get(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName());
            if (collectors.contains(owner)) {
                return owner;
            }
            item = item instanceof Hierarchical
                ? ((Hierarchical) item).getParent()
                : null;
        }
        return collectors.getFirst();
    }

    /**
     * Works in one of two modes. With a node type, the single collector for that type handles the
     * whole request. Without one, the include types are grouped by their collector and each
     * collector is queried once with only its own types. After that come the non-production
     * flagging and, when tape types were requested, the tape ordering.
     */
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        List<InventoryNode> resultingList;
        if (request.getNodeType() != null) {
            final InventoryCollector collector = collectorToListMap.get(request.getNodeType());
            if (collector == null) {
                throw new FeatureNotSupportedException(
                    Lang.get("services.inventorycollector.no.list.collector", request.getNodeType()));
            }
            resultingList = collector.list(request);
        } else {
            resultingList = null;
            Map<InventoryCollector, List<String>> collectorListMap = new LinkedHashMap<>();

            // Any include type without a collector aborts the whole call before any collector is
            // queried.
            for (String includeType : request.getIncludeTypes()) {
                InventoryCollector collector = collectorToListMap.get(includeType);
                if (collector == null) {
                    throw new FeatureNotSupportedException(
                            Lang.get("services.inventorycollector.no.list.collector", includeType));
                }

                // Example: include types X, Y, Z where X and Z map to collector C1 and Y to C2
                // produce C1 with X, Z and C2 with Y, in that order.
                if (!collectorListMap.containsKey(collector)){
                    collectorListMap.put(collector, new ArrayList<>());
                }

                collectorListMap.get(collector).add(includeType);
            }

            for (Map.Entry<InventoryCollector, List<String>> entry : collectorListMap.entrySet()) {
                // The copy keeps the original request's other settings; include types are narrowed
                // to this collector's group, and the additional filters are set again from the
                // original request.
                ListInventoryRequest newRequest = new ListInventoryRequest(request)
                        .setIncludeTypes(entry.getValue())
                        .setAdditionalFilters(request.getAdditionalFilters());

                List<InventoryNode> queryResult = entry.getKey().list(newRequest);

                // The first collector's returned list becomes the accumulator, and later results
                // are appended to it.
                if (resultingList == null) {
                    resultingList = queryResult;
                } else {
                    resultingList.addAll(queryResult);
                }
            }
        }

        // In the grouping mode the node type is null, so this step does nothing there.
        processForNonProductionMode(request, resultingList);

        // Sorting uses a stable ordered stream: standalone drives get key 1, libraries 2 and
        // everything else 3, so items keep their relative order inside each group. Example: types
        // media pool, drive, library give keys 3, 1, 2 and end up as drive, library, media pool.
        if (request.getIncludeTypes() != null && request.getIncludeTypes().stream()
                .anyMatch(t -> t.equals(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.toString()) ||
                        t.equals(ResourceConstants.TYPE.TAPE_LIBRARY.toString()) ||
                        t.equals(ResourceConstants.TYPE.TAPE_MEDIA_POOL.toString()))) {

            resultingList = resultingList.stream()
                    .sorted(Comparator.comparing(items -> items.getType().equals(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.toString())
                            ? 1
                            : items.getType().equals(ResourceConstants.TYPE.TAPE_LIBRARY.toString())
                                ? 2
                                : 3))
                    .collect(Collectors.toList());
        }

        // A null list, for example when the include types were empty in grouping mode, becomes an
        // empty list.
        return resultingList == null ? Collections.emptyList() : resultingList;
    }

    /**
     * Supports only the single node type mode: without a node type it returns null instead of
     * grouping by include types like list does.
     */
    public ListResponse<InventoryNode> listPage(ListInventoryRequest request) throws InventoryCollectorException {
        if (request.getNodeType() == null) {
            return null;
        }
        final InventoryCollector collector = collectorToListMap.get(request.getNodeType());
        if (collector == null) {
            throw new FeatureNotSupportedException(
                    Lang.get("services.inventorycollector.no.list.collector", request.getNodeType()));
        }
        return collector.listPage(request);
    }

    /**
     * Any Throwable, including the FeatureNotSupportedException raised just below for an unknown
     * type, reaches the caller wrapped in InventoryCollectorException; a null answer from the
     * collector becomes an empty list.
     */
    public List<InventoryNode> listVirtualMachine(String nodeType, Long nodeId) throws InventoryCollectorException {
        try {
            final InventoryCollector collector = collectorToListMap.get(nodeType);
            if (collector == null) {
                throw new FeatureNotSupportedException(
                        Lang.get("services.inventorycollector.no.list.collector"));
            }

            final List<InventoryNode> resultingList = collector.getVirtualMachines(nodeId, nodeType);
            return resultingList == null ? Collections.emptyList() : resultingList;
        } catch (Throwable t){
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Works like collect but skips null or empty collector results when merging and does no tenant
     * tree sorting.
     */
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        final List<InventoryCollector> collectors = collectorToViewTypeMap.get(request.getViewType());
        if (collectors == null || collectors.isEmpty()) {
            throw new FeatureNotSupportedException(
                Lang.get("services.inventorycollector.no.type.collector", request.getViewType()));
        }
        if (collectors.size() == 1) {
            return collectors.getFirst().search(request);
        }
        final List<InventoryNode> nodes = new ArrayList<>(3);
        for (final InventoryCollector collector : collectors) {
            final Collection<InventoryNode> result = collector.search(request);
            if (CollectionUtils.isNotNullAndNotEmpty(result)) {
                nodes.addAll(result);
            }
        }
        return nodes;
    }

    /**
     * The create variants all resolve the factory the same way and differ only in which factory
     * method they call: the plain or extended node, with or without the given children.
     */
    public InventoryNode create(final Identifiable source) throws InventoryNodeFactoryException {
        final InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);
        return inventoryNodeFactory.create(source);
    }

    public InventoryNode createExtended(final Identifiable source) throws InventoryNodeFactoryException {
        final InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);
        return inventoryNodeFactory.createExtended(source);
    }

    public InventoryNode createWithChildren(
            final Identifiable source,
            final List<InventoryNode> children
    ) throws InventoryNodeFactoryException {
        final InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);
        return inventoryNodeFactory.createWithChildren(source, children);
    }

    public InventoryNode createExtendedWithChildren(
            final Identifiable source,
            final List<InventoryNode> children
    ) throws InventoryNodeFactoryException {
        final InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);
        return inventoryNodeFactory.createExtendedWithChildren(source, children);
    }

    /**
     * The node type selects the collector through the same type-name map that list uses, and the
     * uuid is handed to it unchanged.
     */
    public String detectSourceAccount(final String nodeType, final String uuid) throws InventoryCollectorException {
        final InventoryCollector collector = collectorToListMap.get(nodeType);
        if (collector == null) {
            throw new FeatureNotSupportedException(
                    Lang.get("services.inventorycollector.no.list.collector"));
        }

        return collector.detectSourceAccount(nodeType, uuid);
    }

    /**
     * Lookup is by exact key, so a class is served only when some factory listed it in
     * getManagedClasses; a factory registered for a superclass does not match.
     */
    private InventoryNodeFactory getInventoryNodeFactory(Identifiable source) {
        final Class clazz = CommonUtils.resolveClass(source);
        final InventoryNodeFactory inventoryNodeFactory = factoryMap.get(clazz);
        if (inventoryNodeFactory == null) {
            throw new FeatureNotSupportedException(
                    Lang.get("services.inventorycollector.no.instantiator", clazz));
        }
        return inventoryNodeFactory;
    }

    /**
     * Runs only outside production mode, with a non-null list and node type, and only for JOB or
     * BACKUP_REPOSITORY; each node is cast to the matching node class and marked accessible, and
     * any other type is left as is.
     */
    private void processForNonProductionMode(final ListInventoryRequest request, final List<InventoryNode> resultingList) {
        if (!VersionService.isProductionMode()
                && (resultingList != null)
                && Objects.nonNull(request.getNodeType())) {
            switch (request.getNodeType()) {
                case "JOB" -> {
                    for (final InventoryNode node: resultingList) {
                        ((JobObjectNodeDto)node).setAccessible(true);
                    }
                }
                case "BACKUP_REPOSITORY" -> {
                    for (final InventoryNode node: resultingList) {
                        ((BackupObjectNode)node).setAccessible(true);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Unlike the other entry points, this one looks the collector up by hypervisor type through
     * the integration locator instead of the maps built in init, then hands the dto to that
     * collector and returns nothing.
     */
    public void getInventoryDetails(final InventoryDiscoveryItemDto dto) throws InventoryCollectorException{
        final InventoryCollector collector = getIntegration(dto.getHvType());
        if (collector == null){
            throw new FeatureNotSupportedException(
                    Lang.get("services.inventorycollector.no.type.collector", dto.getHvType()));
        }

        collector.getInventoryDetails(dto);
    }

    /**
     * The API hypervisor type is converted to the common enum because the integration holder is
     * queried with that type.
     */
    private InventoryCollector getIntegration (final ApiConstants.HvType hvType){
        return integrationLocatorService
                .getIntegrations(InventoryCollector.class)
                .get(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
    }

    /**
     * Nodes are ordered by the index of their upper-cased type in the fixed infrastructure list. A
     * type missing from the list gets index -1 and so sorts before all three; List.sort is stable,
     * so ties keep their merge order. Example: physical, an unlisted type, then VMware give
     * indexes 2, -1, 0 and end up as the unlisted type, VMware, physical.
     */
    private void sortTenantInventoryTreeView(List<InventoryNode> nodes) {
        List<String> ORDER = Arrays.asList(
            ApiConstants.VIRTUAL_NODE.VMWARE_INFRASTRUCTURE.toString(),
            ApiConstants.VIRTUAL_NODE.HYPERV_INFRASTRUCTURE.toString(),
            ApiConstants.VIRTUAL_NODE.PHYSICAL_INFRASTRUCTURE.toString());
        nodes.sort(Comparator.comparingInt(n -> ORDER.indexOf(n.getType().toUpperCase())));
    }
}
