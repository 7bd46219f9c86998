package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Marks the inventory items of a VMware discovery item that the last refresh did not reach as
 * NOT_FOUND and returns them, per type, as the plan for removal.
 */
@Component("VmwareMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * timestamp is the start of the refresh: an item updated before it was not seen by the
     * refresh. A stale VM of a reachable host is looked up on the server first; only a VM the
     * server no longer knows is marked, any other failure spares it. VMs of an inaccessible host
     * are never marked. Any failure is rethrown wrapped.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Map<HasTypeId, Set<Long>> run(ServiceInstance si, VmwareDiscoveryItem di, DateTime timestamp)
            throws VmwareDiscoveryServiceException {
        try {
            VmwareDiscoveryItem localDi = gr.reattach(di);
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>();
            for (VmwareConstants.TYPE type : new VmwareConstants.TYPE[] {
                    VmwareConstants.TYPE.VM, VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, VmwareConstants.TYPE.VMWARE_ESX,
                    VmwareConstants.TYPE.VMWARE_CLUSTER, VmwareConstants.TYPE.VMWARE_NETWORK, VmwareConstants.TYPE.VMWARE_DATASTORE,
                    VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, VmwareConstants.TYPE.VMWARE_FOLDER,
                    VmwareConstants.TYPE.VMWARE_DATACENTER, VmwareConstants.TYPE.VMWARE_TAG }) {
                plannedForRemoval.put(type, new HashSet<>());
            }

            List<Datacenter> datacenters = gr.getMultipleByAttribute(Datacenter.class, null, "discoveryItem", localDi);
            markStale(datacenters, Datacenter::getUpdated, timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER));

            List<Folder> folders = new ArrayList<>(gr.getMultipleByAttribute(Folder.class, null, "datacenter", datacenters));
            for (VirtualCenter vc : gr.getMultipleByAttribute(VirtualCenter.class, null, "discoveryItem", localDi)) {
                folders.addAll(gr.getMultipleByAttribute(Folder.class, null, "virtualCenter", vc, "datacenter", null));
            }
            markStale(folders, Folder::getUpdated, timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER));

            markStale(gr.getMultipleByAttribute(Cluster.class, null, "datacenter", datacenters), Cluster::getUpdated,
                    timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER));
            markStale(gr.getMultipleByAttribute(ResourcePool.class, null, "datacenter", datacenters), ResourcePool::getUpdated,
                    timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL));
            markStale(gr.getMultipleByAttribute(Network.class, null, "datacenter", datacenters), Network::getUpdated,
                    timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK));
            markStale(gr.getMultipleByAttribute(Datastore.class, null, "datacenter", datacenters), Datastore::getUpdated,
                    timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE));
            markStale(gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", datacenters), DatastoreCluster::getUpdated,
                    timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER));
            markStale(gr.getMultipleByAttribute(Tag.class, null, "discoveryItem", localDi), Tag::getUpdated,
                    timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_TAG));

            Set<Long> plannedHosts = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX);
            Set<Long> plannedVms = plannedForRemoval.get(VmwareConstants.TYPE.VM);
            for (EsxHost host : gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", datacenters)) {
                if (isStale(host.getUpdated(), timestamp)) {
                    mark(host, plannedHosts);
                    // everything on a gone host goes with it
                    for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host)) {
                        mark(vm, plannedVms);
                    }
                    continue;
                }
                if (Hierarchical.CONDITION.INACCESSIBLE == host.getCondition()) {
                    // the refresh could not look at this host, so its VMs are undecided
                    continue;
                }
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host)) {
                    if (isStale(vm.getUpdated(), timestamp) && !vmExists(si, localDi, vm)) {
                        mark(vm, plannedVms);
                    }
                }
            }
            return plannedForRemoval;
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private <T extends Hierarchical & Identifiable> void markStale(List<T> items, Function<T, DateTime> updated,
            DateTime timestamp, Set<Long> planned) {
        for (T item : items) {
            if (isStale(updated.apply(item), timestamp)) {
                mark(item, planned);
            }
        }
    }

    private <T extends Hierarchical & Identifiable> void mark(T item, Set<Long> planned) {
        item.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        gr.save(item);
        planned.add(item.getId());
    }

    /**
     * Only a VM that the server reports as gone counts as absent; any failure of the lookup is
     * logged and the VM counts as present.
     */
    private boolean vmExists(ServiceInstance si, VmwareDiscoveryItem di, VirtualMachine vm) {
        try {
            return VmwareUtils.resolveCondition(VmwareUtils.createVm(vm.getMorId(), si)) != Hierarchical.CONDITION.NOT_FOUND;
        } catch (Throwable t) {
            alerter.l7info(Options.prefixedBy(new Identifiable[] { di }), "vmware.services.discovery.ict.exist.check",
                    new Object[] { vm.getName(), Utils.getDescription(t) });
            return true;
        }
    }

    /**
     * A null update time counts as stale; an update time equal to timestamp does not.
     */
    private static boolean isStale(DateTime updated, DateTime timestamp) {
        return updated == null || timestamp.compareTo(updated) > 0;
    }
}
