/*
 * Keeps the stored inventory of Nutanix virtual machines in step with the cluster, and drives VM
 * operations through the Nutanix VmsApi client. The query and count methods look VMs up by
 * cluster, host, discovery item or uuid. discover merges one VM reported by the API into its
 * stored entity under an exclusive lock, then collects disks and NICs, saves everything in one
 * write block, updates snapshots and raises an update event. createVm, destroyVm, setPowerState,
 * refreshPowerState, isRunning and exists call the API directly. The alerter's log prefix is set
 * at the start of discover and reset in its finally block. Public methods other than
 * collectChildVirtualMachines wrap any Throwable in NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.emulation.plugin.nutanix.discovery.NutanixDiscoveryEmulator;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectDisksResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectNicsResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nutanix.v2.ApiClient2;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean is registered under an explicit name, and with no scope annotation it is a Spring
 * singleton, so every caller shares this instance and the log prefix that discover sets on the
 * alerter.
 */
@Service("NutanixVirtualMachineService")
public class VirtualMachineService {

    /**
     * discover replaces this alerter's log prefix per VM and resets it in finally, so log lines
     * written in between carry the discovery item, cluster and VM.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private HostService hostService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private LockService lockService;

    @Autowired
    private VirtualNicService virtualNicService;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Used only by discover when VersionService reports non-production mode; it then supplies the
     * result in place of the Nutanix API.
     */
    @Autowired
    private NutanixDiscoveryEmulator nutanixDiscoveryEmulator;

    /**
     * One owner for every lock this service takes, in discover and discoverSavepoints alike, so
     * both paths request the same exclusive VM lock under the same owner name.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Nutanix VirtualMachine service");

    //  -----------------------------------------------

    public List<VirtualMachine> getByUuid(NutanixCluster cluster, String uuid) throws NutanixDiscoveryServiceException {
        // Both cluster and uuid must match, so more than one result means duplicate rows for one
        // uuid in one cluster, which discover rejects as an error.
        try {
            return this.gr.getMultipleByAttribute(VirtualMachine.class, null, "cluster", cluster, "uuid", uuid);
        }
        catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    //  -----------------------------------------------

    public List<VirtualMachine> getByUuid(String uuid) throws NutanixDiscoveryServiceException {
        // Matches on uuid alone across all clusters, so a uuid known under several discovery items
        // returns several VMs.
        try {
            return this.gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", uuid);
        }
        catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    //  -----------------------------------------------

    public List<VirtualMachine> getByDiscoveryItem(NutanixDiscoveryItem di, String uuid) throws NutanixDiscoveryServiceException {
        // Two queries: first the clusters owned by the discovery item, then the VMs with that
        // uuid, with the whole cluster list passed as the cluster value.
        try {
            List<NutanixCluster> clustersInDi = this.gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", di);
            return this.gr.getMultipleByAttribute(VirtualMachine.class, null, "cluster", clustersInDi, "uuid", uuid);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public List<VirtualMachine> getByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        // Same two-step lookup as the overload above, without the uuid filter.
        try {
            List<NutanixCluster> clustersInDi = this.gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", di);
            return this.gr.getMultipleByAttribute(VirtualMachine.class, null, "cluster", clustersInDi);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public int getCountByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        // Counts the VMs instead of loading them, using the same cluster list taken from the
        // discovery item.
        try {
            List<NutanixCluster> clustersInDi = this.gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", discoveryItem);
            return this.gr.getInstanceCount(VirtualMachine.class, null, "cluster", clustersInDi);
        }
        catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    //  -----------------------------------------------

    public List<VirtualMachine> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        // The only query here with an ordering, case-insensitive by name;
        // collectChildVirtualMachines returns this list unchanged.
        try {
            return this.gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public List<VirtualMachine> getByHost(NutanixHost host) throws NutanixDiscoveryServiceException {
        try {
            return this.gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public void removeByCluster(List<NutanixCluster> clusters) throws NutanixDiscoveryServiceException {
        // Takes the whole cluster list in one call rather than looping over the clusters.
        try {
            this.gr.removeByAttribute(VirtualMachine.class, null, "cluster", clusters);
        }
        catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    //  -----------------------------------------------

    public int countByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return this.gr.getInstanceCount(VirtualMachine.class, null, "cluster", cluster);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public int countByHost(NutanixHost host) throws NutanixDiscoveryServiceException {
        // A VM whose host was left null during discover is not counted for any host.
        try {
            return this.gr.getInstanceCount(VirtualMachine.class, null, "host", host);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public VirtualMachine discover(DiscoverVmRequest request) throws NutanixDiscoveryServiceException {

        // Outside production mode the emulator answers before any logging, locking or lookup; this
        // return comes before the try, so the finally block does not run for it.
        if (!VersionService.isProductionMode()) {
            String vmUuid = request.getVm().getUuid();
            return this.nutanixDiscoveryEmulator.accountEmulated(vmUuid, request.getRefreshContext().getDiscoveryItem());
        }

        // Declared before the try so the finally block can release whatever lock was taken.
        LockResult lock = null;
        try {
            GetDtoUhuraVmConfigDTO nutanixVm = request.getVm();
            RefreshContext context = request.getRefreshContext();
            NutanixDiscoveryItem di = context.getDiscoveryItem();

            // The patched name is used both in the log lines and as the stored VM name set below.
            String name = Utils.patchNameOfVm(nutanixVm.getName());
            this.alerter.setLogPrefix(Options.prefixedBy(di));
            this.alerter.l7info("nutanix.services.vm.start", name, nutanixVm.toString());

            // With lazy load the VM passed in is used only for its uuid; its full configuration is
            // fetched again through the context's API client and replaces it for every step below.
            if (request.isUseLazyLoad()) {
                ApiClient2 apiClient = request.getRefreshContext().getApiClient();

                VmsApi vmsApi = new VmsApi(apiClient);

                nutanixVm = vmsApi.getVM(nutanixVm.getUuid(), true, true);
            }

            // getParentCluster throws unless the discovery item has exactly one cluster, so
            // discovery stops here on zero or several clusters.
            NutanixCluster cluster = getParentCluster(context.getDiscoveryItem());
            String uuid = nutanixVm.getUuid();

            // Three cases: no stored VM creates a new entity stamped with the refresh timestamp as
            // its added time and with its replication fields cleared; exactly one is reused; more
            // than one throws a duplicate-uuid error, which the outer catch wraps again.
            List<VirtualMachine> vmList = getByUuid(cluster, uuid);
            VirtualMachine vm;
            if (vmList.isEmpty()) {
                vm = new VirtualMachine()
                        .setUuid(uuid)
                        .setSavepoints(new ArrayList<>())
                        .setAdded(context.getTimestamp());
                vm.setReplicationState(null);
                vm.setIsReplica(false);
                vm.setOriginalInfo(null);
            }
            else if (vmList.size() != 1) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.duplicate.uuid", uuid));
            }
            else {
                vm = vmList.get(0);
            }

            // The name is refreshed on new and reused VMs alike, before the lock is taken.
            vm.setName(name);

            // Now that cluster and VM are known the prefix names them too; the finally block
            // resets it.
            this.alerter.replaceLogPrefix(Options.prefixedBy(di, cluster, vm));

            // A stored VM is locked as an entity; a new one has no id yet, so its lock uses a text
            // key built from uuid and cluster id instead.
            if (vm.getId() != null) {
                lock = this.lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            }
            else {
                String lockUuid = createLockUuid(uuid, cluster);
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);

                lock = this.lockService.lock(lockRequest);
            }
            // If another activity holds the lock, the VM is returned without being saved or
            // updated; for a new VM that instance has no id. The finally block still calls unlock.
            if (lock.notGranted()) {
                this.alerter.l7warn("nutanix.services.vm.cannot.lock", name, LockUtils.getBlockingActivity(lock, this.gr));
                return vm;
            }

            // Another discovery may have stored the VM between the lookup and the lock.
            if (vm.getId() == null) {
                // The copy stored by the other discovery is returned as it is, without this
                // refresh's values.
                List<VirtualMachine> storedList = getByUuid(cluster, uuid);
                if (!storedList.isEmpty()) {
                    return storedList.get(0);
                }
            }

            // Host is null when the API reports no host uuid or an empty one, and also when
            // getParentHost does not find exactly one host with that uuid in this discovery item.
            NutanixHost host = nutanixVm.getHostUuid() != null ? (nutanixVm.getHostUuid().isEmpty() ? null : getParentHost(nutanixVm.getHostUuid(), di)) : null;
            // Besides returning the VM's addresses, this adds NIC and resolved addresses into the
            // request's learned list, which is changed in place.
            List<String> ipAddresses = collectIpAddresses(nutanixVm, vm, request.getLearnedIpAddresses());

            // Core count is cores per vCPU times vCPUs, e.g. 2 cores per vCPU and 4 vCPUs give 8.
            // Every discovery that gets this far sets the condition back to NORMAL.
            vm.setCluster(cluster)
                    .setHost(host)
                    .setCoreCount(nutanixVm.getNumCoresPerVcpu().intValue() * nutanixVm.getNumVcpus().intValue())
                    .setMemorySize(nutanixVm.getMemoryMb())
                    .setPowerState(NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState()))
                    .setIpAddresses(ipAddresses)
                    .setUpdated(context.getTimestamp())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            //  Collect disk devices of this VM
            CollectDisksResponse collectDisksResponse = this.virtualDiskService.collect(nutanixVm, di);
            alerter.l7info("nutanix.services.vm.disk.collected", collectDisksResponse.toString());

            //  Collect NIC devices of this VM
            CollectNicsResponse collectNicsResponse = this.virtualNicService.collect(nutanixVm, di);
            alerter.l7info("nutanix.services.vm.nic.collected", collectNicsResponse.toString());

            // A VM counts as supported only when at least one disk was collected and the disk
            // response marks its disks supported, so a VM with no disks is unsupported.
            vm.setSupported(!collectDisksResponse.getDiskList().isEmpty() && collectDisksResponse.isVmDisksSupported());
            alerter.l7info("nutanix.services.vm.supported", vm.getSupported());

            //  Vm-disk relation
            this.gr.write(() -> {
                // The VM is saved first in the same write block as the disk and NIC updates, which
                // then receive this vm together with the refresh timestamp.
                this.gr.save(vm);

                this.virtualDiskService.update(vm, collectDisksResponse.getDiskList(), context.getTimestamp());

                //  Vm-nic relation
                this.virtualNicService.update(vm, collectNicsResponse.getNicList(), context.getTimestamp());

                this.alerter.l7info("nutanix.services.vm.end", new Object[]{name, vm.toString()});
            });

            // Snapshots are updated after the write block has finished, through the context's API
            // client, while the VM lock is still held.
            this.snapshotService.update(vm, context.getApiClient());

            // The event is raised only if the VM has an id after saving; it carries the inventory
            // vid, the name and the addresses gathered above.
            if (vm.getId() != null) {
                this.alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                        new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(vm), vm.getName(), vm.getIpAddresses()));
            }

            return vm;
        }
        catch (Throwable t) {
            // Every failure, including the duplicate-uuid and cluster errors thrown above, leaves
            // as a NutanixDiscoveryServiceException that wraps the original.
            throw new NutanixDiscoveryServiceException(t);
        }
        finally {
            // Runs on every exit from the try, including the early returns for a refused lock and
            // for a VM stored by another discovery.
            this.lockService.unlock(lock);
            this.alerter.resetLogPrefix();
        }
    }

    //  -----------------------------------------------

    public void discoverSavepoints(VirtualMachine vm, ApiClient2 apiClient) throws NutanixDiscoveryServiceException {
        // Takes the same exclusive discovery lock that discover takes for a stored VM, then
        // delegates snapshot discovery; a null vm or a refused lock returns without discovering
        // anything.
        LockResult lock = null;
        try {
            if (vm == null) {
                return;
            }

            lock = this.lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            if (lock.notGranted()) {
                this.alerter.l7warn("nutanix.services.vm.cannot.lock", vm.getName(), LockUtils.getBlockingActivity(lock, this.gr));
                return;
            }

            this.snapshotService.discoverSnapshots(vm, apiClient);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
        finally {
            this.lockService.unlock(lock);
        }
    }

    //  -----------------------------------------------

    public boolean isRunning(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            // Reads the live state from Nutanix rather than the stored powerState; only ON counts
            // as running, so every other mapped state gives false.
            GetDtoUhuraVmConfigDTO nutanixVm = NutanixUtils.getVm(this.gr, vm);

            VmSummaryProvider.POWER_STATE powerState = NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState());

            return VmSummaryProvider.POWER_STATE.ON.equals(powerState);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public boolean exists(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            // Any failure fetching the VM is taken to mean it no longer exists, except when the
            // root cause is an IOException, which is rethrown so a connection failure is not read
            // as a deleted VM. Other failures are logged as errors before false is returned.
            boolean exists = true;
            try {
                NutanixUtils.getVm(this.gr, vm);
            }
            catch (Exception e) {
                Throwable cause = Utils.getRootCause(e);
                if (cause instanceof IOException) {
                    throw new NutanixDiscoveryServiceException(e);
                }
                this.alerter.error(e);
                exists = false;
            }
            return exists;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws NutanixDiscoveryServiceException {
        try {
            // Works on the instance that reattach returns, not on the argument; the save runs in
            // this method's transaction, which rolls back on any Throwable.
            vm = this.gr.reattach(vm);

            vm.setCondition(condition);
            // A null datetime falls back to the current time.
            vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);

            this.gr.save(vm);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public CreateVirtualMachineResponse createVm(CreateVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            this.alerter.l7info("nutanix.services.vm.create", request);

            CreateVirtualMachineResponse response = new CreateVirtualMachineResponse();

            // The discovery item is reattached before its settings are used to build the API
            // client.
            NutanixDiscoveryItem discoveryItem = this.gr.reattach(request.getDiscoveryItem());
            ApiClient2 apiClient = NutanixUtils.createApiClient(discoveryItem);

            VmsApi vmsApi = new VmsApi(apiClient);

            //  Create virtual machine
            CreateDtoUhuraVmConfigDTO vmConfigDTO = new CreateDtoUhuraVmConfigDTO();
            // Every field comes straight from the request; nothing is defaulted or checked here.
            vmConfigDTO
                    .name(request.getName())
                    .description(request.getDescription())
                    .memoryMb(request.getMemoryInMb())
                    .numCoresPerVcpu(request.getNumCoresPerVirtualCpu())
                    .numVcpus(request.getNumVirtualCpu())
                    .storageContainerUuid(request.getStorageContainerUuid())
                    .vmNics(request.getNics())
                    .vmDisks(request.getDisks());

            CreateDtoAcropolisReturnValueDTOTaskIdDTO apiResponse = vmsApi.createVM(vmConfigDTO);
            // Without a task uuid there is nothing to wait for, so this fails at once with
            // create.fail1.
            if (apiResponse.getTaskUuid() == null || apiResponse.getTaskUuid().isEmpty()) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.create.fail1"));
            }

            // Blocks until the task ends, with no progress listener. The task must have SUCCEEDED
            // and name at least one entity with a non-empty id, or the task is logged and
            // create.fail2 thrown; the first entity id is taken as the new VM's uuid.
            GetDtoErgonTaskDTO taskDTO = NutanixUtils.waitForTask(apiResponse.getTaskUuid(), null, apiClient);
            if (taskDTO.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED
                    || taskDTO.getEntityList().size() <= 0 || StringUtils.isEmpty(taskDTO.getEntityList().get(0).getEntityId())) {

                this.alerter.error("nutanix.services.vm.create.error", taskDTO.toString());

                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.create.fail2", taskDTO.toString()));
            }
            String vmUuid = taskDTO.getEntityList().get(0).getEntityId();
            // The new VM is read back and returned in the response; no VirtualMachine entity is
            // stored by this method.
            GetDtoUhuraVmConfigDTO vm = vmsApi.getVM(vmUuid, false, false);

            this.alerter.l7info(Lang.get("nutanix.services.vm.create.success", vmUuid));

            response.setVm(vm);

            return response;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public void destroyVm(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            // A VM for which exists reports false is skipped silently; exists rethrows I/O
            // failures, so those still fail here. Only the presence of a task uuid is checked
            // afterwards: the method returns without waiting for the delete task.
            if (!exists(vm)) {
                return;
            }

            ApiClient2 apiClient = NutanixUtils.createApiClient(this.gr, vm);

            VmsApi vmsApi = new VmsApi(apiClient);

            DeleteDtoAcropolisReturnValueDTOTaskIdDTO response = vmsApi.deleteVM(vm.getUuid(), true, null);
            if (response.getTaskUuid() == null || response.getTaskUuid().isEmpty()) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.delete.fail"));
            }
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public void remove(VirtualMachine vm, boolean now) throws NutanixDiscoveryServiceException {
        try {
            // now chooses removeAndFlush over remove; both receive the same vm.
            if (now) {
                this.gr.removeAndFlush(vm);
            }
            else {
                this.gr.remove(vm);
            }
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public void refreshPowerState(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            // The remote state is read before reattaching, and only powerState is changed on the
            // reattached instance before it is saved.
            ApiClient2 apiClient = NutanixUtils.createApiClient(this.gr, vm);

            VmsApi vmsApi = new VmsApi(apiClient);

            GetDtoUhuraVmConfigDTO nutanixVm = vmsApi.getVM(vm.getUuid(), false, false);

            VmSummaryProvider.POWER_STATE currentPowerState = NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState());

            vm = this.gr.reattach(vm);

            //  Change power state and save it on db
            vm.setPowerState(currentPowerState);

            this.gr.save(vm);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    public void setPowerState(VirtualMachine vm, VmSummaryProvider.POWER_STATE powerState, boolean initiateOnly, @N ProgressListener progressListener) throws NutanixDiscoveryServiceException {
        try {
            this.alerter.l7info("nutanix.services.vm.power.state.start", vm.getName(), powerState);

            ApiClient2 apiClient = NutanixUtils.createApiClient(this.gr, vm);

            VmsApi vmsApi = new VmsApi(apiClient);

            GetDtoUhuraVmConfigDTO nutanixVm = vmsApi.getVM(vm.getUuid(), false, false);

            VmSummaryProvider.POWER_STATE currentPowerState = NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState());

            // Already in the target state: logs and returns without calling the power API.
            if (currentPowerState == powerState) {
                this.alerter.l7info("nutanix.services.vm.power.state.finish2", vm.getName(), powerState);
                return;
            }

            // The request is built inside readAndReturn on a reattached copy so its current host
            // can be read; with no current host the host uuid is left null. The anonymous class
            // captures vm and powerState, so both must stay effectively final in this method.
            CreateDtoUhuraVMPowerStateDTO setPowerRequest = (CreateDtoUhuraVMPowerStateDTO)this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine localVm = gr.reattach(vm);
                    NutanixHost host = localVm.getCurrentHost();

                    CreateDtoUhuraVMPowerStateDTO request = new CreateDtoUhuraVMPowerStateDTO();
                    request.setUuid(localVm.getUuid());
                    request.setHostUuid(host != null ? host.getUuid() : null);
                    request.setTransition(NutanixUtils.toNutanixPowerState(powerState));

                    return (T) request;
                }
            });

            CreateDtoAcropolisReturnValueDTOTaskIdDTO setPowerResponse = vmsApi.setPowerState(vm.getUuid(), setPowerRequest);
            // With initiateOnly the method returns once the request is sent, without looking at
            // the task; otherwise waitForTask reports progress to the listener, and any status
            // other than SUCCEEDED is logged and thrown with the task's fail reason.
            if (initiateOnly) {
                this.alerter.l7info("nutanix.services.vm.power.state.finish3", vm.getName(), powerState);
            }
            else {
                GetDtoErgonTaskDTO waitResponse = NutanixUtils.waitForTask(setPowerResponse.getTaskUuid(), progressListener, apiClient);
                if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                    String taskFailReason = NutanixUtils.getTaskFailReason(waitResponse);
                    this.alerter.l7error("nutanix.services.vm.power.state.finish4", vm.getName(), powerState, taskFailReason);

                    throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.power.state.fail", vm.getName(), powerState, taskFailReason));
                }

                this.alerter.l7info("nutanix.services.vm.power.state.finish", vm.getName(), powerState);
            }
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        try {
            // The walk starts from the VM's parent, so the VM's own vid is not in the set; it then
            // continues to the top of the hierarchy.
            Set<String> parents = new HashSet<>();
            collectParentsTo(this.gr.reattach(virtualMachine).getParent(), parents);
            return parents;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public NutanixMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws NutanixDiscoveryServiceException {
        // Copies job, expiry, retention and encryption fields from the request; only the protected
        // policy is converted, into PluginConstants.SAVEPOINT_PROTECTED_POLICY. No stored VM is
        // read here.
        try {
            //  Creating metadata
            NutanixMetadata metadata = new NutanixMetadata();
            metadata
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()))
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());

            return metadata;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    //  -----------------------------------------------

    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        // Adds the vid of item and of each ancestor until getParent returns null; each node must
        // be Identifiable for the cast, and the set drops repeated vids, so a chain of three nodes
        // adds at most three entries.
        if (item == null) {
            return;
        }

        do {
            parents.add(InventoryTypeService.toVid((Identifiable) item));
        } while ((item = item.getParent()) != null);
    }

    //  -----------------------------------------------

    private List<String> collectIpAddresses(GetDtoUhuraVmConfigDTO nutanixVm, VirtualMachine vm, List<String> candidates) {
        // The result holds each NIC's primary address exactly as reported; null and empty ones are
        // skipped, and repeats are kept.
        List<GetDtoAcropolisVMNicSpecDTO> nics = nutanixVm.getVmNics();
        List<String> result = new ArrayList<>(nics.size());

        try {
            for (GetDtoAcropolisVMNicSpecDTO nic : nics) {
                if (nic.getIpAddress() != null && !nic.getIpAddress().isEmpty()) {
                    result.add(nic.getIpAddress());
                }
            }

            // When a candidates list is given it gains every NIC's primary and learned addresses,
            // trimmed and without repeats, and it is changed in place.
            if (candidates != null) {
                for (GetDtoAcropolisVMNicSpecDTO nic : nics) {
                    addIpCandidate(candidates, nic.getIpAddress());

                    if (nic.getIpAddresses() != null) {
                        for (String learnedIpAddress : nic.getIpAddresses()) {
                            addIpCandidate(candidates, learnedIpAddress);
                        }
                    }
                }
            }

            //  No address reported by the NICs, fall back to resolving the VM name
            if (CollectionUtils.isNullOrEmpty(result)) {
                // Reached only when no NIC reported an address: the VM name is resolved by DNS,
                // and each non-loopback address goes into both lists.
                InetAddress[] inetAddresses = InetAddress.getAllByName(vm.getName());
                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) {
                        result.add(inetAddress.getHostAddress());
                        addIpCandidate(candidates, inetAddress.getHostAddress());
                    }
                }
            }
        }
        catch (Throwable t) {
            // No error leaves this method: an unresolvable name logs a warning, anything else logs
            // an error, and whatever was gathered so far is returned.
            if (t instanceof UnknownHostException) {
                this.alerter.l7warn("nutanix.services.vm.cannot.get.ip", Utils.getDescription(t));
            }
            else {
                this.alerter.error(t);
            }
        }

        return result;
    }

    //  -----------------------------------------------

    private static void addIpCandidate(List<String> candidates, String ipAddress) {
        if (candidates == null || ipAddress == null || ipAddress.trim().isEmpty()) {
            return;
        }

        String value = ipAddress.trim();
        if (!candidates.contains(value)) {
            candidates.add(value);
        }
    }

    //  -----------------------------------------------

    private NutanixHost getParentHost(String hostUuid, NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        // Zero or several hosts with that uuid give null rather than an error, so the VM is then
        // stored without a host.
        List<NutanixHost> hostList = this.hostService.getByUuid(discoveryItem, hostUuid);
        return hostList.size() == 1 ? hostList.get(0) : null;
    }

    //  -----------------------------------------------

    private NutanixCluster getParentCluster(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        // Exactly one cluster per discovery item is required; none and several raise different
        // messages.
        List<NutanixCluster> clusterList = this.clusterService.getByDiscoveryItem(discoveryItem);
        if (clusterList.isEmpty()) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.unknown.cluster"));
        }
        else if (clusterList.size() != 1) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.duplicate.cluster"));
        }

        return clusterList.get(0);
    }

    //  -----------------------------------------------

    private String createLockUuid(String uuid, NutanixCluster cluster) {
        // Used only for a VM that has no id yet; e.g. uuid abc in the cluster with id 7 gives
        // abc_7, so the key is unique per cluster.
        return uuid + "_" + cluster.getId();
    }

    //  --------------------------------------------------------------------------------------------------

    public List<VirtualMachine> collectChildVirtualMachines(Identifiable parent) throws NutanixDiscoveryServiceException {
        // Only a cluster parent is supported; any other parent, including null, throws
        // FeatureNotSupportedException directly instead of the wrapped exception used elsewhere.
        if (parent instanceof NutanixCluster) {
            return getByCluster((NutanixCluster) parent);
        }
        throw new FeatureNotSupportedException();
    }
}
