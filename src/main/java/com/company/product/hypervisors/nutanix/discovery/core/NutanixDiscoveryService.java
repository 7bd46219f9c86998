package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.emulation.plugin.nutanix.discovery.NutanixDiscoveryEmulator;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.api.ClustersApi;
import io.swagger.client.api.HostsApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Discovery of Nutanix clusters: accounting single VMs and refreshing the VMs of a discovery item.
 */
@Service
public class NutanixDiscoveryService {

    private static final LockOwner LOCK_OWNER = LockOwner.create("Nutanix discovery service");

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private StorageContainerService storageContainerService;

    @Autowired
    private NutanixDiscoveryEmulator nutanixDiscoveryEmulator;

    /**
     * Adds the VM to the inventory of the discovery item, or updates it there.
     */
    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }

    /**
     * Refreshes the VMs of the discovery item: the ones on the cluster are discovered again and
     * the ones gone from it are removed. In async mode the refresh runs as a task and reports
     * through the request's callbacks.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("nutanix.services.inventory.task.discovery"), BasicAccountInfo.create(), factory -> {
                    try {
                        doRefresh(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRefresh(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private void doRefresh(RefreshDiscoveryItemRequest request) throws Exception {
        NutanixDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
        LockResult lock = lockService.lock(LockRequest.exclusive(di, LOCK_OWNER, true, LockingConstants.LOCK_REASON.REFRESH));
        try {
            if (lock.notGranted()) {
                if (request.isSkipOnLockFail()) {
                    alerter.l7info(Options.prefixedBy(di), "nutanix.services.refresh.skipped.locked", di.getName());
                    return;
                }
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.refresh.locked", di.getName(),
                        LockUtils.getBlockingActivity(lock, gr)));
            }
            // Outside production mode the inventory comes from the emulator.
            if (!VersionService.isProductionMode()) {
                nutanixDiscoveryEmulator.emulateRefresh(di);
                return;
            }
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.refresh.start", di.getName());
            try (ApiClient2 apiClient = NutanixUtils.createApiClient(di)) {
                RefreshContext context = new RefreshContext(di, apiClient, DatetimeUtils.getCurrentDatetime());
                refreshInfrastructure(di, apiClient, context.getTimestamp());
                GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt vms = new VmsApi(apiClient).getVMs(true, true);
                Set<String> found = new HashSet<>();
                if (vms != null && vms.getEntities() != null) {
                    for (GetDtoUhuraVmConfigDTO nutanixVm : vms.getEntities()) {
                        found.add(nutanixVm.getUuid());
                        try {
                            virtualMachineService.discover(new DiscoverVmRequest()
                                    .setVm(nutanixVm)
                                    .setUseLazyLoad(false)
                                    .setLearnedIpAddresses(new ArrayList<>())
                                    .setRefreshContext(context));
                        } catch (Throwable t) {
                            // One VM that cannot be discovered does not stop the others.
                            alerter.error(t);
                        }
                    }
                }
                removeVanishedVms(di, found);
            }
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.refresh.end", di.getName());
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Stores the cluster, its nodes, networks and storage containers as Prism reports them. Items
     * gone from the cluster are kept, as VMs and jobs may still refer to them, but marked as not
     * found.
     */
    private void refreshInfrastructure(NutanixDiscoveryItem di, ApiClient2 apiClient, DateTime now) throws Exception {
        GetDtoApplianceConfigurationClusterDTO clusterDto = new ClustersApi(apiClient).getCluster();
        GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt hosts = new HostsApi(apiClient).getHosts();
        GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt networks = new NetworksApi(apiClient).getNetworks();
        GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt containers =
                new StorageContainersApi(apiClient).getStorageContainers();
        gr.write(() -> {
            NutanixDiscoveryItem item = gr.reattach(di);
            NutanixCluster cluster = refreshCluster(item, clusterDto, now);

            Set<String> found = new HashSet<>();
            for (GetDtoApplianceConfigurationNodeDTO dto : entities(hosts == null ? null : hosts.getEntities())) {
                found.add(dto.getUuid());
                List<NutanixHost> stored = hostService.getByUuid(item, dto.getUuid());
                NutanixHost host = stored.isEmpty() ? new NutanixHost().setDiscoveryItem(item).setUuid(dto.getUuid()).setAdded(now) : stored.getFirst();
                host.setCluster(cluster)
                        .setName(dto.getName())
                        .setHostname(dto.getManagementServerName() != null ? dto.getManagementServerName() : dto.getName())
                        .setHypervisorType(dto.getHypervisorType())
                        .setMaintenanceMode(dto.getHostInMaintenanceMode())
                        .setCoreCount(toInt(dto.getNumCpuCores()))
                        .setSocketCount(toInt(dto.getNumCpuSockets()))
                        .setMemorySize(dto.getMemoryCapacityInBytes() == null ? 0L : dto.getMemoryCapacityInBytes() / (1024L * 1024L))
                        .setVersion(dto.getHypervisorFullName() != null ? dto.getHypervisorFullName() : NutanixHost.VERSION_UNKNOWN)
                        .setUpdated(now);
                host.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(host);
            }
            for (NutanixHost host : hostService.getByDiscoveryItem(item)) {
                if (!found.contains(host.getUuid())) {
                    host.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                }
            }

            found.clear();
            for (GetDtoAcropolisNetworkConfigDTO dto : entities(networks == null ? null : networks.getEntities())) {
                found.add(dto.getUuid());
                List<Network> stored = networkService.getByUuid(item, dto.getUuid());
                Network network = stored.isEmpty() ? new Network().setDiscoveryItem(item).setUuid(dto.getUuid()).setAdded(now) : stored.getFirst();
                network.setName(dto.getName() != null ? dto.getName() : dto.getUuid())
                        .setVlanId(dto.getVlanId())
                        .setUpdated(now);
                network.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(network);
            }
            for (Network network : networkService.getByDiscoveryItem(item)) {
                if (!found.contains(network.getUuid())) {
                    network.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                }
            }

            found.clear();
            for (GetDtoApplianceConfigurationContainerDTO dto : entities(containers == null ? null : containers.getEntities())) {
                found.add(dto.getStorageContainerUuid());
                List<StorageContainer> stored = storageContainerService.getByUuid(cluster, dto.getStorageContainerUuid());
                StorageContainer container = stored.isEmpty()
                        ? new StorageContainer().setCluster(cluster).setUuid(dto.getStorageContainerUuid()).setAdded(now)
                        : stored.getFirst();
                container.setName(dto.getName())
                        .setCapacity(dto.getMaxCapacity() == null ? 0L : dto.getMaxCapacity())
                        .setCompressed(Boolean.TRUE.equals(dto.getCompressionEnabled()))
                        .setDeduplicated(dto.getOnDiskDedup() == GetDtoApplianceConfigurationContainerDTO.OnDiskDedupEnum.POST_PROCESS)
                        .setNutanixManaged(dto.getIsNutanixManaged())
                        .setUpdated(now);
                container.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(container);
            }
            for (StorageContainer container : storageContainerService.getByCluster(cluster)) {
                if (!found.contains(container.getUuid())) {
                    container.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                }
            }
        });
    }

    /**
     * The cluster of the discovery item; a discovery item has exactly one.
     */
    private NutanixCluster refreshCluster(NutanixDiscoveryItem di, GetDtoApplianceConfigurationClusterDTO dto, DateTime now) throws Exception {
        List<NutanixCluster> stored = clusterService.getByDiscoveryItem(di);
        NutanixCluster cluster = stored.isEmpty() ? new NutanixCluster().setDiscoveryItem(di).setAdded(now) : stored.getFirst();
        cluster.setUuid(dto.getUuid())
                .setName(dto.getName() != null ? dto.getName() : di.getName())
                .setVersion(dto.getVersion() != null ? dto.getVersion() : NutanixHost.VERSION_UNKNOWN)
                .setUpdated(now);
        cluster.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(cluster);
    }

    private static <T> List<T> entities(List<T> entities) {
        return entities == null ? List.of() : entities;
    }

    private static Integer toInt(Long value) {
        return value == null ? 0 : value.intValue();
    }

    private void removeVanishedVms(NutanixDiscoveryItem di, Set<String> found) throws Exception {
        List<VirtualMachine> stored = virtualMachineService.getByDiscoveryItem(di);
        List<VirtualMachine> vanished = new ArrayList<>();
        for (VirtualMachine vm : stored) {
            if (!found.contains(vm.getUuid())) {
                vanished.add(vm);
            }
        }
        if (vanished.isEmpty()) {
            return;
        }
        gr.write(() -> {
            for (VirtualMachine vm : vanished) {
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.vm.removed", vm.getName());
                gr.remove(gr.reattach(vm));
            }
        });
    }
}
