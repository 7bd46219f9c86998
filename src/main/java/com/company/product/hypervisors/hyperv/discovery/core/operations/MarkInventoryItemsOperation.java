package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.services.HypervService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Marks the inventory items of a Hyper-V discovery item that the last refresh did not reach as
 * NOT_FOUND and returns them, per type, as the plan for removal.
 */
@Component("HypervMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private PathService pathService;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * timestamp is the start of the refresh: an item updated before it was not seen by the refresh.
     * A stale host is gone with its VMs, networks and paths. A stale VM of a reachable host is
     * looked up on the hypervisor first; only a VM the lookup cannot find is marked, any other
     * failure spares it. VMs of an inaccessible host are never marked. Any failure is rethrown
     * wrapped.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Map<HasTypeId, Set<Long>> run(HypervDiscoveryItem di, HypervService hypervService, DateTime timestamp)
            throws HypervDiscoveryServiceException {
        try {
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(5);
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_CLUSTER, new HashSet<Long>(1));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_HOST, new HashSet<Long>(5));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_VM, new HashSet<Long>(5));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_NETWORK, new HashSet<Long>(5));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_PATH, new HashSet<Long>(5));

            final Set<Long> plannedHosts = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST);
            final Set<Long> plannedVms = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM);

            if (HypervDiscoveryItem.TYPE.CLUSTER == di.getType()) {
                HypervCluster cluster = clusterService.getByDiscoveryItem(di);
                if (cluster != null && isStale(cluster.getUpdated(), timestamp)) {
                    cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(cluster);
                    plannedForRemoval.get(HypervConstants.TYPE.HYPERV_CLUSTER).add(cluster.getId());
                }
            }

            for (HypervHost host : hostService.getByDiscoveryItem(di)) {
                if (isStale(host.getUpdated(), timestamp)) {
                    host.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(host);
                    plannedHosts.add(host.getId());

                    // everything below a gone host goes with it
                    for (VirtualMachine vm : virtualMachineService.getByHost(host)) {
                        vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(vm);
                        plannedVms.add(vm.getId());
                    }
                    for (Network network : networkService.getByHost(host)) {
                        plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).add(network.getId());
                    }
                    for (Path path : pathService.getByHost(host)) {
                        path.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(path);
                        plannedForRemoval.get(HypervConstants.TYPE.HYPERV_PATH).add(path.getId());
                    }
                    continue;
                }

                if (Hierarchical.CONDITION.INACCESSIBLE == host.getCondition()) {
                    // the refresh could not look at this host, so its contents are undecided
                    continue;
                }

                for (Network network : networkService.getByHost(host)) {
                    if (isStale(network.getUpdated(), timestamp)) {
                        plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).add(network.getId());
                    }
                }

                for (VirtualMachine vm : virtualMachineService.getByHost(host)) {
                    if (!isStale(vm.getUpdated(), timestamp)) {
                        continue;
                    }
                    if (!vmExists(di, hypervService, vm)) {
                        vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(vm);
                        plannedVms.add(vm.getId());
                    }
                }
            }

            return plannedForRemoval;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * A host item is asked through the refresh connection; a cluster VM may live on any node, so it
     * is asked through a connection to its own host. Only a failed lookup counts as absent; any
     * other failure is logged and the VM counts as present.
     */
    private boolean vmExists(HypervDiscoveryItem di, HypervService hypervService, VirtualMachine vm) {
        try {
            if (HypervDiscoveryItem.TYPE.HOST == di.getType() && hypervService != null) {
                try {
                    HypervUtils.createVm(vm, hypervService);
                    return true;
                } catch (HypervException e) {
                    return false;
                }
            }
            return virtualMachineService.exists(vm);
        } catch (Throwable t) {
            alerter.l7info(
                    Options.prefixedBy(new Identifiable[] { di }),
                    "hyperv.services.discovery.ict.exist.check",
                    new Object[] { vm.getName(), Utils.getDescription(t) });
            return true;
        }
    }

    /**
     * A null update time counts as stale; an update time equal to timestamp does not.
     */
    private boolean isStale(DateTime updated, DateTime timestamp) {
        return updated == null || timestamp.compareTo(updated) > 0;
    }
}
