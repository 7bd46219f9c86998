/*
 * Reconciles the stored Proxmox inventory of one discovery item with the live API. An item whose
 * updated time is at or after datetime counts as refreshed in this pass; any other item is probed
 * through the ProxmoxService. run walks the cluster first. It then walks each of the cluster's
 * hosts, or the discovery item's own hosts when no cluster is stored, with each host's VMs,
 * networks and storages, and finally the discovery item's pools. An item the probe cannot confirm
 * gets a condition, is saved through the resolver, and in most cases has its id collected per type
 * in the returned map. Vnets and networks whose access is forbidden are only marked inaccessible
 * and are never collected.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetNetworkRequest;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetStorageRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mark Inventory items after discovery:
 * items that were not updated and no longer exist are marked and planned for removal,
 * items of a host that was not found are planned for removal,
 * duplicate VM entries are marked as not found.
 */
@Component("ProxmoxMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    /**
     * Resolver through which every condition change is saved; entities are changed in place first
     * and then passed to save.
     */
    @Autowired
    private GenericResolver gr;
    
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;
    
    @Autowired
    private PoolService poolService;

    @Autowired
    private NetworkService networkService;
    

    @Autowired
    private StorageService storageService;

    @Autowired
    private VirtualDiskService virtualDiskService;

    /**
     * Receives the per-item info and warning messages, each prefixed with the discovery item and
     * selected by a message code.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    
    /**
     * Searches proxmox inventory objects that were not updated during discovery.
     * @return A map indexed by planned for removal object type ({@link HasTypeId}).
     * @throws ProxmoxDiscoveryServiceException
     */
    @Transactional(readOnly = false)
    public Map<HasTypeId, Set<Long>> run(ProxmoxDiscoveryItem di, ProxmoxService service, DateTime datetime) throws ProxmoxDiscoveryServiceException {
        // Exceptions that the per-item catches do not handle end the whole pass and reach the
        // caller wrapped by the outer catch.
        try {
            // All six type keys are put in up front, so the later get(...).add calls never meet
            // null and a caller gets an empty set for a type with nothing to remove; the
            // capacities are only sizing hints.
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(2);
            plannedForRemoval.put(ProxmoxConstants.TYPE.PROXMOX_CLUSTER , new HashSet<>(1));
            plannedForRemoval.put(ProxmoxConstants.TYPE.PROXMOX_HOST    , new HashSet<>(5));
            plannedForRemoval.put(ProxmoxConstants.TYPE.PROXMOX_STORAGE , new HashSet<>(5));
            plannedForRemoval.put(ProxmoxConstants.TYPE.PROXMOX_POOL    , new HashSet<>(5));
            plannedForRemoval.put(ProxmoxConstants.TYPE.PROXMOX_VM      , new HashSet<>(5));
            plannedForRemoval.put(ProxmoxConstants.TYPE.PROXMOX_NETWORK , new HashSet<>(5));
            ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
            List<ProxmoxHost> hostList;
            if (cluster != null) {
                hostList = hostService.getByCluster(cluster);
                // The cluster is marked only when both tests hold: it was not refreshed in this
                // pass (updated is missing or before datetime), and the API reports either no
                // cluster or one whose UUID differs from the stored one. Example: updated is an
                // hour before datetime but the API's cluster UUID still matches, so the cluster is
                // left untouched.
                if ((cluster.getUpdated() == null || datetime.compareTo(cluster.getUpdated()) > 0)
                        && (!ProxmoxUtils.hasClusterInfo(service) || !ProxmoxUtils.getClusterUuid(ProxmoxUtils.getCluster(service).getCluster()).equals(cluster.getUuid()))
                ) {
                    cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(cluster);
                    plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_CLUSTER).add(cluster.getId());
                }
            }
            else {
                // Without a stored cluster the hosts hang directly off the discovery item.
                hostList = hostService.getByDiscoveryItemDirectly(di);
            }
            for (ProxmoxHost host : hostList) {
                Hierarchical.CONDITION hostCondition = host.getCondition();
                // A host refreshed in this pass is not probed again, and if its stored condition
                // is INACCESSIBLE its VMs, networks and storages are skipped as well. A host that
                // was not refreshed is probed with getNode.
                if(host.getUpdated() != null && (datetime.compareTo(host.getUpdated()) <= 0)){
                    if(hostCondition == Hierarchical.CONDITION.INACCESSIBLE){
                        continue;
                    }
                }else{
                    try {
                        service.getNode(new GetNodeRequest(host.getApiHostId()));
                    }
                    catch (ProxmoxException | ProxmoxNotFoundException e) {
                        alerter.l7info(CustomOptions.prefixedBy(di), "proxmox.services.discovery.ict.exist.check", new Object[] {host.getName(), Utils.getDescription(e)});
                        // The condition comes from the exception, and the host id is collected
                        // whatever condition is resolved; only a NOT_FOUND result also collects
                        // the host's children below.
                        hostCondition = ProxmoxUtils.resolveCondition(e);
                        host.setCondition(hostCondition);
                        gr.save(host);
                        plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_HOST).add(host.getId());
                    }
                }
                List<VirtualMachine> vmList = virtualMachineService.getByHost(host);
                List<Network> networkList = networkService.getByHost(host);
                List<ProxmoxStorage> storageList = storageService.getByHost(host);
                // hostCondition is the stored condition for a host that was refreshed or that
                // answered the probe, and the resolved one after a failed probe, so a stored
                // NOT_FOUND also takes this path. The children are collected here without being
                // probed and without any change to their condition, and the per-item checks below
                // are skipped.
                if(hostCondition == Hierarchical.CONDITION.NOT_FOUND){
                    plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_VM).addAll(vmList.stream().map(VirtualMachine::getId).collect(Collectors.toList()));
                    plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_NETWORK).addAll(networkList.stream().map(Network::getId).collect(Collectors.toList()));
                    if (cluster == null) {
                        // Without a cluster the storages go with the host
                        plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_STORAGE).addAll(storageList.stream().map(ProxmoxStorage::getId).collect(Collectors.toList()));
                    }
                    continue;
                }

                for (VirtualMachine vm : vmList) {
                    // Only VMs not refreshed in this pass are checked: first as duplicates, then
                    // against the API.
                    if(vm.getUpdated() != null && (datetime.compareTo(vm.getUpdated()) <= 0)) { 
                        continue;
                    }
                    boolean hasDuplicatedVmInHost=false;
                    for (VirtualMachine vm1 : vmList) {
                        if(vm.getId().equals(vm1.getId())){
                            continue;
                        }
                        // The stale row is a duplicate when another row (different id) has the
                        // same UUID and was updated exactly at datetime, not merely after it.
                        // Example: rows 7 and 9 share a UUID, row 9 was updated at datetime and
                        // row 7 an hour earlier, so row 7 is marked NOT_FOUND and collected, while
                        // row 9 was already skipped by the check above.
                        if(vm.getUuid().equals(vm1.getUuid()) && (vm1.getUpdated()!=null && datetime.compareTo(vm1.getUpdated())==0)){
                            hasDuplicatedVmInHost=true;
                        }
                    }
                    if (hasDuplicatedVmInHost) {
                        // Duplicate entry for VM
                        vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(vm);
                        plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_VM).add(vm.getId());
                        continue;
                    }

                    // The lookup uses the host's API id together with the stored VM id, so a
                    // reused id still answers successfully and only the UUID comparison below can
                    // tell the VMs apart.
                    try {
                        // check that VM still exists on host
                        GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(
                                new GetVirtualMachineConfigRequest(vm.getHost().getApiHostId(), vm.getVmId()));
                        if(!vm.getUuid().equals(response.getVmConfig().getUuid())){
                            // VM id now belongs to a different VM
                            vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                            gr.save(vm);
                            plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_VM).add(vm.getId());
                        }
                    }
                    catch (ProxmoxException | ProxmoxNotFoundException e) {
                        alerter.l7info(CustomOptions.prefixedBy(di), "proxmox.services.discovery.ict.exist.check", new Object[] {vm.getName(), Utils.getDescription(e)});
                        // The VM is collected for removal whatever condition the exception
                        // resolves to.
                        vm.setCondition(ProxmoxUtils.resolveCondition(e));
                        gr.save(vm);
                        plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_VM).add(vm.getId());
                    }
                }

                for (Network network : networkList) {
                    // Only networks not refreshed in this pass are checked.
                    if(network.getUpdated() != null && (datetime.compareTo(network.getUpdated()) <= 0)){
                        continue;
                    }
                    // Vnets are matched against the host's bridge list instead of being looked up
                    // directly, and they are never collected for removal.
                    if(network.isVnet()){
                        markMissingVnet(di, service, network);
                        continue;
                    }
                    try {
                        // check that network still exists on host
                        service.getNetwork(new GetNetworkRequest(network.getHost().getApiHostId(), network.getUuid()));
                    }
                    catch (ProxmoxException | ProxmoxNotFoundException e) {
                        alerter.l7info(CustomOptions.prefixedBy(di), "proxmox.services.discovery.ict.exist.check", new Object[] {network.getName(), Utils.getDescription(e)});
                        // Only these two Proxmox exceptions lead to collection; an
                        // AccessForbiddenException is handled separately below and keeps the id
                        // out of the map.
                        network.setCondition(ProxmoxUtils.resolveCondition(e));
                        gr.save(network);
                        plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_NETWORK).add(network.getId());
                    }
                    catch (AccessForbiddenException e) {
                        // availability unknown - mark network as inaccessible, don't plan removal
                        alerter.l7warn(CustomOptions.prefixedBy(di), "proxmox.services.network.availability.unknown", new Object[] {network.getName(), Utils.getDescription(e)});
                        network.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                        gr.save(network);
                    }
                }
                for (ProxmoxStorage storage : storageList) {
                    // Only storages not refreshed in this pass are checked.
                    if(storage.getUpdated() != null && (datetime.compareTo(storage.getUpdated()) <= 0)){
                        continue;
                    }
                    try {
                        // check that storage still exists on host
                        Storage topLevelStorage = service.getStorageConfig(storage.getName());
                        // A missing cluster-level config is turned into ProxmoxNotFoundException
                        // so that it follows the same marking path as a failed API call.
                        if (topLevelStorage == null) {
                            throw new ProxmoxNotFoundException("Storage not found or not enabled: " + storage.getName());
                        }
                        // The per-host entry is read by UUID. A disabled or system-type entry is
                        // only reported: the storage keeps its condition and is not collected, and
                        // a null entry causes no action at all.
                        Storage proxmoxStorage = service.getStorage(
                                new GetStorageRequest(host.getApiHostId(), storage.getUuid())
                        ).getStorage();
                        if (proxmoxStorage != null
                            && (!proxmoxStorage.isEnabled() || ProxmoxUtils.isSystemStorage(proxmoxStorage.getType()))
                        ) {
                            alerter.l7info(CustomOptions.prefixedBy(di), "proxmox.services.storage.host.shared.disabled",
                                    new Object[] {proxmoxStorage.getStorage(), host.getName()});
                        }
                    } catch(ProxmoxException | ProxmoxNotFoundException e) {
                        alerter.l7info(CustomOptions.prefixedBy(di), "proxmox.services.discovery.ict.exist.check", new Object[] {storage.getName(), Utils.getDescription(e)});
                        // The new condition is saved even when collection is held back below.
                        storage.setCondition(ProxmoxUtils.resolveCondition(e));
                        gr.save(storage);
                        List<VirtualDisk> disksOnStorage = virtualDiskService.getDisksOnStorage(storage);
                        // A null disk list counts as empty, so the storage is then collected.
                        if (disksOnStorage != null && disksOnStorage.size() > 0) {
                            // Don't plan removal of a storage that still has disks.
                        } else {
                            plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_STORAGE).add(storage.getId());
                        }
                    }
                }
            }
            // Pools belong to the discovery item rather than to a host, so they are checked once
            // after the host loop, whatever any host's condition is.
            List<ProxmoxPool> poolList = poolService.getByDiscoveryItem(di);
            for (ProxmoxPool pool : poolList) {
                // Only pools not refreshed in this pass are looked up by UUID.
                if(pool.getUpdated() != null && (datetime.compareTo(pool.getUpdated()) <= 0)){
                    continue;
                }
                try {
                    // check that pool still exists
                    service.getPool(new GetPoolRequest(pool.getUuid()));
                }
                catch (ProxmoxException | ProxmoxNotFoundException e) {
                    alerter.l7info(CustomOptions.prefixedBy(di), "proxmox.services.discovery.ict.exist.check", new Object[] {pool.getName(), Utils.getDescription(e)});
                    pool.setCondition(ProxmoxUtils.resolveCondition(e));
                    gr.save(pool);
                    plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_POOL).add(pool.getId());
                }
            }

            return plannedForRemoval;
        }
        catch (Throwable t) {
            // The partly filled map is not returned when the pass fails.
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /** Marks a vnet inaccessible when the host's bridge list no longer contains it or cannot be read. */
    private void markMissingVnet(ProxmoxDiscoveryItem di, ProxmoxService service, Network network) {
        try {
            // The host's full bridge list is fetched, and each entry's interface name is compared
            // with the network's stored UUID; a null list counts as the vnet not being listed.
            List<NetWork> current = service.getNetworksAnyBridge(new GetNetworksRequest(network.getHost().getApiHostId()))
                    .getNetWorks();
            boolean stillListed = current != null && current.stream()
                    .anyMatch(candidate -> network.getUuid().equals(candidate.getIFace()));
            if (stillListed) {
                return;
            }
            // An absent vnet is reported with the localized absence text as its reason, under the
            // same message code that is used when the list cannot be read.
            alerter.l7warn(CustomOptions.prefixedBy(di), "proxmox.services.network.availability.unknown",
                    new Object[]{network.getName(),
                            Lang.get("proxmox.services.network.vnet.absent", new Object[0])});
            network.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            gr.save(network);
        } catch (Throwable t) {
            // Any failure here, runtime errors included, is caught in this method and also leaves
            // the vnet INACCESSIBLE instead of propagating to run.
            alerter.l7warn(CustomOptions.prefixedBy(di), "proxmox.services.network.availability.unknown",
                    new Object[]{network.getName(), Utils.getDescription(t)});
            network.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            gr.save(network);
        }
    }

}
