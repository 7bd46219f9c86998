package com.company.product.services.multitenancy.discovery;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachineTenantRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachinesTenantRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the inventory that the master tenant assigns to the tenants in step with the master's
 * inventory: refreshed master items are mirrored into the tenants that hold them, VMs a tenant
 * creates (replicas, recovered VMs) get a master copy and join the tenant's assignment, and VMs a
 * tenant no longer has leave it. The assignment of a tenant is kept as JSON trees by hypervisor type
 * (nodes of "vid" and "children") in its TenantInventoryReference.
 */
@Service
public class TenantInventoryDiscoverService {

    private static final Type INVENTORY_TYPE = new TypeToken<LinkedHashMap<String, List<Map<String, Object>>>>() {
    }.getType();

    private final Gson gson = new Gson();

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    private Alerter alerter;

    /**
     * Creates in the master tenant the copy of a VM a tenant created. Runs in the master tenant.
     */
    @SuppressWarnings("unchecked")
    public <T extends VirtualMachine> T createVirtualMachineFromLocalToMaster(final CreateVirtualMachineForMasterRequest request) throws Exception {
        final HypervisorTenantDiscoveryIntegration integration = getIntegration(request.getHvType());
        return (T) new RunAsClosure() {
            @Override
            public <R> R execute() throws Exception {
                return (R) integration.createVirtualMachineFromLocalToMaster(request);
            }
        }.runAsMasterSystem();
    }

    /**
     * Adds the item to the tenant's assignment, under its parent when the parent is assigned, at
     * the top of its hypervisor type otherwise. An item already assigned is left where it is.
     */
    public void updateAssignedVid(final UpdateAssignedVidRequest request) throws Exception {
        if (request.getMasterVid() == null) {
            return;
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.write(() -> {
                    Tenant tenant = tenantService.getTenantByUuid(request.getTenantUuid());
                    if (tenant == null) {
                        return;
                    }
                    Map<String, List<Map<String, Object>>> inventories = readInventories(tenant);
                    if (containsVid(inventories, request.getMasterVid())) {
                        return;
                    }
                    Map<String, Object> node = new LinkedHashMap<>();
                    node.put(NodeUtils.VID, request.getMasterVid());
                    Map<String, Object> parent = request.getParentMasterVid() == null ? null : findNode(inventories, request.getParentMasterVid());
                    if (parent != null) {
                        childrenOf(parent).add(node);
                    } else {
                        inventories.computeIfAbsent(request.getHvType().name(), k -> new ArrayList<>()).add(node);
                    }
                    writeInventories(tenant, inventories);
                    alerter.l7info(Options.prefixedBy(tenant), "services.mt.assigned.vid.added", request.getMasterVid(), tenant.getName());
                });
                return null;
            }
        }.runAsMasterSystem();
    }

    /**
     * A tenant no longer has the VM: it leaves the tenant's assignment, and the master copy made
     * for the tenant is marked as not found.
     */
    public void removeVirtualMachineInMaster(final RemoveVirtualMachineInMasterRequest request) throws Exception {
        gr.write(() -> {
            Tenant tenant = tenantService.getTenantByUuid(request.getTenantUuid());
            if (tenant != null) {
                Map<String, List<Map<String, Object>>> inventories = readInventories(tenant);
                if (removeNode(inventories, request.getMasterVid())) {
                    writeInventories(tenant, inventories);
                }
            }
            Identifiable vm = InventoryUtils.get(gr, request.getMasterVid());
            if (vm instanceof Hierarchical) {
                ((Hierarchical) vm).setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(vm);
            }
            alerter.l7info("services.mt.assigned.vm.removed.in.tenant", request.getMasterVid(), request.getTenantUuid());
        });
    }

    /**
     * The tenants whose assignment holds an item of the discovery item.
     */
    public List<Tenant> listTenantUsedDi(DiscoveryItem di) throws Exception {
        List<Tenant> result = new ArrayList<>();
        String diVid = InventoryTypeService.toVid((Identifiable) di);
        for (Tenant tenant : tenantService.getAllTenant()) {
            for (String vid : collectVids(readInventories(tenant))) {
                if (vid.equals(diVid) || belongsTo(vid, di)) {
                    result.add(tenant);
                    break;
                }
            }
        }
        return result;
    }

    public void refreshVm(RefreshVirtualMachineTenantRequest request) throws Exception {
        refreshTenant(request.getTenantUuid(), request.getHvType());
    }

    public void refreshVms(RefreshVirtualMachinesTenantRequest request) throws Exception {
        if (request.getMasterVidVms() == null || request.getMasterVidVms().isEmpty()) {
            return;
        }
        refreshTenant(request.getTenantUuid(), request.getHvType());
    }

    /**
     * Mirrors the master inventory of the discovery item into the tenant of the request, or into
     * every tenant that holds items of it; queued as a task when asked to.
     */
    public void refreshTenantInventory(final RefreshInventoryTenantsRequest request) throws Exception {
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.mt.refresh.tenant.inventory.task"), BasicAccountInfo.createMasterSystem(),
                    factory -> {
                        try {
                            doRefreshTenantInventory(request);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    });
        } else {
            doRefreshTenantInventory(request);
        }
    }

    /**
     * The master vids of the VMs assigned to the tenant that its jobs use.
     */
    public Set<String> getAssignedVmInUsed(Long tenantId) throws Exception {
        final Tenant tenant = gr.get(Tenant.class, tenantId);
        if (tenant == null) {
            return Collections.emptySet();
        }
        return new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Set<String> result = new LinkedHashSet<>();
                for (JobObject object : gr.getAll(JobObject.class)) {
                    Identifiable item = InventoryUtils.get(gr, object.getSourceVid());
                    if (item instanceof VirtualMachine && item instanceof CanAssignToTenant
                            && ((CanAssignToTenant) item).getMasterTenantVid() != null) {
                        result.add(((CanAssignToTenant) item).getMasterTenantVid());
                    }
                }
                return (T) result;
            }
        }.runAsSystem(tenant.getUuid());
    }

    /**
     * The assigned items other than VMs that the tenant's jobs use as targets, as pairs of the
     * master vid of the assigned container they lie in and their own master vid.
     */
    public List<Pair<String, String>> getAssignedInventoryInUsedExcludeVm(Long tenantId) throws Exception {
        final Tenant tenant = gr.get(Tenant.class, tenantId);
        if (tenant == null) {
            return Collections.emptyList();
        }
        return new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<Pair<String, String>> result = new ArrayList<>();
                Set<String> seen = new LinkedHashSet<>();
                for (JobObject object : gr.getAll(JobObject.class)) {
                    for (String vid : new String[]{object.getTargetVid(), object.getTargetStorageVid()}) {
                        Identifiable item = InventoryUtils.get(gr, vid);
                        if (item == null || item instanceof VirtualMachine || !(item instanceof CanAssignToTenant)) {
                            continue;
                        }
                        String masterVid = ((CanAssignToTenant) item).getMasterTenantVid();
                        if (masterVid == null || !seen.add(masterVid)) {
                            continue;
                        }
                        result.add(new ImmutablePair<>(containerMasterVid(item, masterVid), masterVid));
                    }
                }
                return (T) result;
            }
        }.runAsSystem(tenant.getUuid());
    }

    private void doRefreshTenantInventory(RefreshInventoryTenantsRequest request) throws Exception {
        if (request.getTenantUuid() != null) {
            TypeInfo typeInfo = request.getDiscoverItemVid() == null ? null : InventoryTypeService.getTypeInfoFromVid(request.getDiscoverItemVid());
            refreshTenant(request.getTenantUuid(), typeInfo == null ? null : typeInfo.getHvType());
            return;
        }
        Identifiable di = InventoryUtils.get(gr, request.getDiscoverItemVid());
        if (!(di instanceof DiscoveryItem)) {
            return;
        }
        CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(request.getDiscoverItemVid()).getHvType();
        for (Tenant tenant : listTenantUsedDi((DiscoveryItem) di)) {
            try {
                refreshTenant(tenant.getUuid(), hvType);
            } catch (Throwable t) {
                alerter.l7error(Options.prefixedBy(tenant), "services.mt.refresh.tenant.inventory.failed", tenant.getName());
                alerter.error(t);
            }
        }
    }

    /**
     * Mirrors the assigned inventory of the hypervisor type (of every type when null) into the
     * tenant.
     */
    private void refreshTenant(String tenantUuid, CommonConstants.HvType hvType) throws Exception {
        Tenant tenant = tenantService.getTenantByUuid(tenantUuid);
        if (tenant == null) {
            return;
        }
        if (hvType != null) {
            getIntegration(hvType).updateInventories(tenant);
            return;
        }
        for (String type : readInventories(tenant).keySet()) {
            HypervisorTenantDiscoveryIntegration integration = integrationLocatorService
                    .getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(CommonConstants.HvType.valueOf(type));
            if (integration != null) {
                integration.updateInventories(tenant);
            }
        }
    }

    private HypervisorTenantDiscoveryIntegration getIntegration(CommonConstants.HvType hvType) throws TenantDiscoveryServiceException {
        HypervisorTenantDiscoveryIntegration integration = integrationLocatorService
                .getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(hvType);
        if (integration == null) {
            throw new TenantDiscoveryServiceException(Lang.get("services.mt.tenant.discovery.not.supported", hvType));
        }
        return integration;
    }

    private boolean belongsTo(String vid, DiscoveryItem di) {
        Identifiable item = InventoryUtils.get(gr, vid);
        return item instanceof DiscoveryItemAware && di.equals(((DiscoveryItemAware<?>) item).getDiscoveryItem());
    }

    private String containerMasterVid(Identifiable item, String ownMasterVid) {
        if (item instanceof Hierarchical) {
            Hierarchical parent = ((Hierarchical) item).getParent();
            if (parent instanceof CanAssignToTenant && ((CanAssignToTenant) parent).getMasterTenantVid() != null) {
                return ((CanAssignToTenant) parent).getMasterTenantVid();
            }
        }
        return ownMasterVid;
    }

    private Map<String, List<Map<String, Object>>> readInventories(Tenant tenant) {
        TenantInventoryReference reference = tenant.getTenantInventoryReference();
        if (reference == null || reference.getJsonInventories() == null || reference.getJsonInventories().isEmpty()) {
            return new LinkedHashMap<>();
        }
        Map<String, List<Map<String, Object>>> inventories = gson.fromJson(reference.getJsonInventories(), INVENTORY_TYPE);
        return inventories == null ? new LinkedHashMap<>() : inventories;
    }

    private void writeInventories(Tenant tenant, Map<String, List<Map<String, Object>>> inventories) {
        TenantInventoryReference reference = tenant.getTenantInventoryReference();
        if (reference == null) {
            reference = new TenantInventoryReference().setAdded(DatetimeUtils.getCurrentDatetime());
            tenant.setTenantInventoryReference(reference);
        }
        reference.setJsonInventories(gson.toJson(inventories)).setUpdated(DatetimeUtils.getCurrentDatetime());
        gr.save(reference);
        gr.save(tenant);
    }

    private static Set<String> collectVids(Map<String, List<Map<String, Object>>> inventories) {
        Set<String> vids = new LinkedHashSet<>();
        for (List<Map<String, Object>> trees : inventories.values()) {
            for (Map<String, Object> tree : trees) {
                vids.addAll(NodeUtils.collectAllVids(tree));
            }
        }
        return vids;
    }

    private static boolean containsVid(Map<String, List<Map<String, Object>>> inventories, String vid) {
        return collectVids(inventories).contains(vid);
    }

    private static Map<String, Object> findNode(Map<String, List<Map<String, Object>>> inventories, String vid) {
        for (List<Map<String, Object>> trees : inventories.values()) {
            for (Map<String, Object> tree : trees) {
                Map<String, Object> found = findInTree(tree, vid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findInTree(Map<String, Object> node, String vid) {
        if (vid.equals(NodeUtils.getVid(node))) {
            return node;
        }
        for (Map child : NodeUtils.getChildren(node)) {
            Map<String, Object> found = findInTree((Map<String, Object>) child, vid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> childrenOf(Map<String, Object> node) {
        Object children = node.get(NodeUtils.CHILDREN);
        if (!(children instanceof List)) {
            children = new ArrayList<Map<String, Object>>();
            node.put(NodeUtils.CHILDREN, children);
        }
        return (List<Map<String, Object>>) children;
    }

    /**
     * Removes the node of the vid (with its subtree) wherever it is; whether one was removed.
     */
    private static boolean removeNode(Map<String, List<Map<String, Object>>> inventories, String vid) {
        boolean removed = false;
        for (List<Map<String, Object>> trees : inventories.values()) {
            removed |= trees.removeIf(tree -> vid.equals(NodeUtils.getVid(tree)));
            for (Map<String, Object> tree : trees) {
                removed |= removeChild(tree, vid);
            }
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    private static boolean removeChild(Map<String, Object> node, String vid) {
        Object children = node.get(NodeUtils.CHILDREN);
        if (!(children instanceof List)) {
            return false;
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) children;
        boolean removed = list.removeIf(child -> vid.equals(NodeUtils.getVid(child)));
        for (Map<String, Object> child : list) {
            removed |= removeChild(child, vid);
        }
        return removed;
    }
}
