package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.ReconciliableProxyDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the hypervisor tenant discovery integrations. Each local (tenant) row mirrors a master
 * row and points back to it through its masterTenantVid. This base finds, saves and removes local
 * rows, builds the assignment trees (maps with a vid and children) and keeps the proxy transporters
 * of mirrored discovery items pointing at the tenant's copies of the master's transporters; the
 * hypervisor specific parts are the abstract hooks.
 */
public abstract class AbstractHypervisorTenantDiscoveryIntegration implements HypervisorTenantDiscoveryIntegration {

    /**
     * The property that holds the vid of a discovery item's proxy transporter.
     */
    private static final String PROXY_TRANSPORTER_PROPERTY = "proxyTransporterVid";

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    protected Alerter alerter;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected JobService jobService;

    /**
     * Mirrors one assigned tree node (cluster, host, VM, pool...) into the tenant.
     */
    protected abstract void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception;

    protected abstract Class getDiscoverItemClass();

    protected abstract Class getVirtualMachineClass();

    protected abstract CommonConstants.HvType getHvType();

    /**
     * Removes the local row mirroring the master vid, with what hangs under it.
     */
    protected abstract void deleteNode(String masterVid, String tenantUuid) throws Exception;

    /**
     * Master vids of items that something else in the tenant still uses, so they must not be
     * removed.
     */
    protected abstract List<String> getVmVidInUsedInOtherPlaces();

    /**
     * The event telling that the local discovery item is being updated (no seconds spent) or was
     * updated (with the seconds spent).
     */
    protected abstract AbstractEvent createEvent(DiscoveryItem localDi, Integer secondsSpent);

    protected abstract VirtualMachine updateVm(VirtualMachine vmItem, String tenantUuid) throws Exception;

    protected abstract void scanForVm(VirtualMachine vmItem, String tenantUuid) throws Exception;

    protected abstract void deleteVmMaster(VirtualMachine vm);

    protected abstract ApiConstants.INVENTORY_VIEW_TYPE getViewType();

    /**
     * Adds the assignment node of the master item to the children list.
     */
    protected abstract void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * Brings the children of an existing assignment node in line with the master item.
     */
    protected abstract void calculateUpdatingNode(Object object, Map node, Set<String> ancestorExcludeVids)
            throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * Removes the local rows whose master is no longer in the assigned trees.
     */
    protected abstract void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception;

    /**
     * An assigned item fails when its discovery item reaches the hypervisor through a proxy
     * transporter that is not among the transporters being assigned to the tenant. Returns the
     * vids of the failing nodes.
     */
    @Override
    public List<String> validateInventoryWithDirectConnect(List<Map<String, Object>> nodes, List<TransporterHostDto> transporters) throws Exception {
        final List<String> failed = new ArrayList<>();
        if (nodes == null || nodes.isEmpty()) {
            return failed;
        }
        final Set<String> assignedTransporterVids = new java.util.HashSet<>();
        if (transporters != null) {
            for (TransporterHostDto transporter : transporters) {
                if (transporter != null && transporter.getVid() != null) {
                    assignedTransporterVids.add(transporter.getVid());
                }
            }
        }
        for (Map<String, Object> node : nodes) {
            final String vid = NodeUtils.getVid(node);
            if (vid == null) {
                continue;
            }
            final String proxyVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    final Object item = InventoryUtils.get(gr, vid);
                    final Object di = item instanceof DiscoveryItemAware ? ((DiscoveryItemAware) item).getDiscoveryItem() : item;
                    if (!(di instanceof ReconciliableProxyDiscoveryItem) || !((ReconciliableProxyDiscoveryItem) di).hasProxyTransporter()) {
                        return null;
                    }
                    return (T) getProxyTransporterVid(gr.reattach(di));
                }
            });
            if (proxyVid != null && !assignedTransporterVids.contains(proxyVid)) {
                failed.add(vid);
            }
        }
        return failed;
    }

    /**
     * Points the proxy transporter of each mirrored discovery item of the tenant at the tenant's
     * copy of the master item's proxy transporter, or at none when the tenant has no copy of it.
     * Items with pending changes are left alone: their proxy is settled once the changes are
     * applied.
     */
    protected void reconcileProxyTransporters(Tenant tenant) throws Exception {
        final String tenantUuid = tenant.getUuid();
        // master discovery item vid -> vid of its proxy transporter, read in the master context
        final Map<String, String> masterProxyVids = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                final Map<String, String> result = new HashMap<>();
                for (Object di : gr.getAll(getDiscoverItemClass())) {
                    if (di instanceof ReconciliableProxyDiscoveryItem && ((ReconciliableProxyDiscoveryItem) di).hasProxyTransporter()) {
                        result.put(InventoryTypeService.toVid((Identifiable) di), getProxyTransporterVid(di));
                    }
                }
                return (T) result;
            }
        });
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.write(() -> {
                    for (Object di : gr.getAll(getDiscoverItemClass())) {
                        if (!(di instanceof ReconciliableProxyDiscoveryItem) || !(di instanceof CanAssignToTenant)) {
                            continue;
                        }
                        final String masterVid = ((CanAssignToTenant) di).getMasterTenantVid();
                        final ReconciliableProxyDiscoveryItem local = (ReconciliableProxyDiscoveryItem) di;
                        if (masterVid == null || local.hasPendingChanges() || !local.isProxyTransporterSettled()) {
                            continue;
                        }
                        final String masterProxyVid = masterProxyVids.get(masterVid);
                        String localProxyVid = null;
                        if (masterProxyVid != null) {
                            final TransporterHost localProxy = gr.getSingleByAttribute(TransporterHost.class, null,
                                    "masterTenantVid", masterProxyVid);
                            if (localProxy != null) {
                                localProxyVid = InventoryTypeService.toVid(localProxy);
                            } else {
                                alerter.l7warn("services.mt.no.data.error", TransporterHost.class.getSimpleName(), masterProxyVid, masterVid);
                            }
                        }
                        if (!Objects.equals(localProxyVid, getProxyTransporterVid(di))) {
                            local.setProxyTransporterVid(localProxyVid).setProxyTransporterVidPrevious(localProxyVid);
                            gr.save(di);
                            alerter.l7info(Options.prefixedBy(tenant), "services.mt.proxy.transporter.reconciled",
                                    ((Identifiable) di).getName(), String.valueOf(localProxyVid));
                        }
                    }
                });
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * The local row of the tenant that mirrors the master vid, or null.
     */
    protected <T> T getItem(String masterVid, Class<T> clazz, String tenantUuid) throws Exception {
        return new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                return (R) gr.getSingleByAttribute(clazz, null, "masterTenantVid", masterVid);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Removes the local row mirroring the master vid through the delete function; a vid with no
     * local row is skipped.
     */
    protected <T extends Identifiable> void deleteItem(String masterVid, String tenantUuid, Class<T> clazz,
            Function<DeletedAssignedItem, Identifiable> deleteFunction) throws Exception {
        final T item = getItem(masterVid, clazz, tenantUuid);
        if (item == null) {
            return;
        }
        final Identifiable notDeleted = deleteFunction.apply(new DeletedAssignedItem(item, null, tenantUuid));
        if (notDeleted != null) {
            alerter.l7warn("services.mt.item.delete.failed", item.getName(), masterVid, tenantUuid);
        }
    }

    /**
     * Runs the delete function on each item with the parent being removed, and returns the items
     * that could not be removed.
     */
    protected List<Identifiable> deleteList(List<? extends Identifiable> items, CanAssignToTenant removingParent, String tenantUuid,
            Function<DeletedAssignedItem, Identifiable> deleteFunction) {
        final List<Identifiable> notDeleted = new ArrayList<>();
        if (items == null) {
            return notDeleted;
        }
        for (Identifiable item : items) {
            final Identifiable result = deleteFunction.apply(new DeletedAssignedItem(item, removingParent, tenantUuid));
            if (result != null) {
                notDeleted.add(result);
            }
        }
        return notDeleted;
    }

    /**
     * Removes the local row. Returns null once it is removed, or the row itself when the removal
     * failed, so callers can count what is left.
     */
    @SuppressWarnings("unchecked")
    protected <T> T removeLocalItem(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        try {
            gr.remove(item);
            alerter.l7info("services.mt.item.deleted", item.getName(), InventoryTypeService.toVid(item), tenantUuid,
                    removingParent == null ? "" : removingParent.getMasterTenantVid());
            return null;
        } catch (Throwable t) {
            alerter.error(t);
            return (T) item;
        }
    }

    /**
     * An item may go when no job of the tenant depends on it and nothing else uses its master.
     */
    protected boolean isVidReadyForDeleting(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) throws Exception {
        final String masterVid = item instanceof CanAssignToTenant ? ((CanAssignToTenant) item).getMasterTenantVid() : null;
        if (masterVid != null && getVmVidInUsedInOtherPlaces().contains(masterVid)) {
            return false;
        }
        return hasNoDependentJobs(item, tenantUuid);
    }

    /**
     * A network may go when no job of the tenant maps anything onto it.
     */
    protected boolean isNetworkReadyForDeleting(Identifiable network, CanAssignToTenant removingParent, String tenantUuid) throws Exception {
        return hasNoDependentJobs(network, tenantUuid);
    }

    protected void logChildItemDeletedFailed(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        alerter.l7warn("services.mt.child.item.deleted.failed", item.getName(), InventoryTypeService.toVid(item),
                removingParent == null ? "" : removingParent.getMasterTenantVid(), tenantUuid);
    }

    /**
     * Removes, in the tenant, the rows of the class whose attribute points at the parent.
     */
    protected void removeByParentObject(Class<?> clazz, String tenantUuid, String attribute, Object parent) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.write(() -> gr.removeByAttribute(clazz, null, attribute, parent));
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * The local row among olds that mirrors the master vid.
     */
    protected <T extends CanAssignToTenant> Optional<T> findOldOne(List<T> olds, String masterVid) {
        if (olds == null) {
            return Optional.empty();
        }
        return olds.stream().filter(old -> masterVid.equals(old.getMasterTenantVid())).findFirst();
    }

    /**
     * The local rows among olds whose master vid is not in vids any more.
     */
    protected <T extends CanAssignToTenant> List<T> findRemoves(List<T> olds, List<String> vids) {
        final List<T> removes = new ArrayList<>();
        if (olds == null) {
            return removes;
        }
        for (T old : olds) {
            if (!vids.contains(old.getMasterTenantVid())) {
                removes.add(old);
            }
        }
        return removes;
    }

    /**
     * Overwrites the local row from its master and saves it in the tenant.
     */
    @SuppressWarnings("unchecked")
    protected <T extends CanAssignToTenant> T saveItem(T item, T master, String tenantUuid) throws Exception {
        final T updated = (T) item.updateItem((Identifiable) master);
        return new RunAsClosure() {
            @Override
            public <R> R execute() {
                return (R) gr.save(updated);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Marks the local VM mirroring the master vid inaccessible, after a failure to mirror it.
     */
    protected void setVmInAccessible(String masterVid, String tenantUuid, String messageKey) {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    gr.write(() -> {
                        final Object vm = gr.getSingleByAttribute(getVirtualMachineClass(), null, "masterTenantVid", masterVid);
                        if (vm instanceof Hierarchical) {
                            ((Hierarchical) vm).setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                            gr.save(vm);
                        }
                    });
                    return null;
                }
            }.runAsSystem(tenantUuid);
            alerter.l7warn(messageKey, masterVid, tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    protected void throwClassTypeNotSupported(Object object, String messageKey) throws HypervisorTenantDiscoveryIntegrationException {
        final String type = object == null ? "null" : object.getClass().getSimpleName();
        alerter.l7error(messageKey, type);
        throw new HypervisorTenantDiscoveryIntegrationException(Lang.get(messageKey, type));
    }

    /**
     * An assignment node: the vid and, unless children is null (a leaf), the nodes of the
     * children.
     */
    protected Map createNode(String vid, List<?> children) throws HypervisorTenantDiscoveryIntegrationException {
        final Map<String, Object> node = new LinkedHashMap<>();
        node.put(NodeUtils.VID, vid);
        if (children != null) {
            final List<Object> childNodes = new ArrayList<>();
            for (Object child : children) {
                addNodeTo((Identifiable) child, childNodes);
            }
            node.put(NodeUtils.CHILDREN, childNodes);
        }
        return node;
    }

    /**
     * Brings the children of an assignment node in line with the master's children: children that
     * are gone are dropped, new ones added, existing ones refreshed. Vids excluded by an ancestor
     * are left out.
     */
    @SuppressWarnings("unchecked")
    protected void processRefreshing(List<Identifiable> children, Map node, Set<String> ancestorExcludeVids)
            throws HypervisorTenantDiscoveryIntegrationException {
        final Object current = node.get(NodeUtils.CHILDREN);
        final List<Object> childNodes = current instanceof List ? (List<Object>) current : new ArrayList<>();
        final Map<String, Map> existing = new HashMap<>();
        for (Object childNode : childNodes) {
            if (childNode instanceof Map) {
                existing.put(NodeUtils.getVid((Map) childNode), (Map) childNode);
            }
        }
        final List<Object> refreshed = new ArrayList<>();
        for (Identifiable child : children) {
            final String vid = InventoryTypeService.toVid(child);
            if (ancestorExcludeVids != null && ancestorExcludeVids.contains(vid)) {
                continue;
            }
            final Map childNode = existing.get(vid);
            if (childNode == null) {
                addNodeTo(child, refreshed);
            } else {
                if (childNode.get(NodeUtils.CHILDREN) != null) {
                    calculateUpdatingNode(child, childNode, ancestorExcludeVids);
                }
                refreshed.add(childNode);
            }
        }
        node.put(NodeUtils.CHILDREN, refreshed);
    }

    /**
     * Whether the vid is the vid of the tree's root or of any node below it.
     */
    protected boolean isExistNode(TreeNodeDto tree, String vid) {
        if (tree == null || vid == null) {
            return false;
        }
        if (vid.equals(tree.getVid())) {
            return true;
        }
        if (tree.getChildren() != null) {
            for (TreeNodeDto child : tree.getChildren()) {
                if (isExistNode(child, vid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasNoDependentJobs(Identifiable item, String tenantUuid) throws Exception {
        return new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                return (T) Boolean.valueOf(jobService.getDependentJobs(GetDependentJobsRequest.create(item, Job.FILTER_TYPE.ALL))
                        .getBlockingJobs().isEmpty());
            }
        }.<Boolean>runAsSystem(tenantUuid);
    }

    private static String getProxyTransporterVid(Object discoveryItem) {
        final BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(discoveryItem);
        return wrapper.isReadableProperty(PROXY_TRANSPORTER_PROPERTY)
                ? (String) wrapper.getPropertyValue(PROXY_TRANSPORTER_PROPERTY) : null;
    }
}
