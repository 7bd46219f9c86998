/*
 * Discovers Hyper-V virtual machines into the inventory database and runs operations on live VMs:
 * power changes, snapshots, destruction, owner-node refresh and removal. A discovery call builds
 * identity data from the Hyper-V computer system and classifies the VM as clustered, not clustered
 * or unknown. It then locks a name built from the VM uuid and scope, plus the stored row when one
 * exists, and runs the real update in a new write transaction. That update either refreshes only
 * power state and size when the configuration time has not moved, or rebuilds the whole record
 * with disks, NICs, networks, IP addresses and snapshots. The discovery alerter's log prefix is
 * state shared across calls: it is set at the start of discovery, replaced once the VM is known
 * and reset when discovery exits.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.hyperv.discovery.HypervDiscoveryEmulator;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.hyperv.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.string.ToStringRecursiveStyle;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.GetSummaryInformationResponse;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SummaryInformation;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean registered under an explicit name, so injection points that ask for it by
 * name resolve to this class.
 */
@Service("HypervVirtualMachineService")
public class VirtualMachineService {
    /**
     * Discovery alerter whose log prefix is set, replaced and reset by the discovery methods
     * below; all logging in this class goes through it.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private LockService lockService;
    /**
     * Resolver used both for queries and for transaction boundaries: reattach binds detached
     * entities to the current session, and the InNew variants run closures in their own
     * transactions.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private VirtualDiskService virtualDiskService;
    @Autowired
    private VirtualNicService virtualNicService;
    @Autowired
    private HypervIdentificationService identificationService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    private VirtualMachineDao virtualMachineDao;
    /**
     * Supplies emulated VM records when the product is not in production mode; discover then
     * returns early and skips all real work.
     */
    @Autowired
    private HypervDiscoveryEmulator hypervDiscoveryEmulator;


    /**
     * Single owner for every lock taken here, so the lock service sees all discovery locks from
     * this class as one activity.
     */
    private final static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyper-V VirtualMachine service");
    /**
     * Network retry budget: at most 5 extra NIC updates with 15 s of sleep after each, so the
     * worst case adds 75 s to a discovery.
     */
    private final static int NETWORK_MAX_RETRY_COUNT = 5;
    private final static int NETWORK_RETRY_DELAY = 15 * 1000;
    /**
     * Polling for another worker's commit lasts 5 minutes with a 5 s pause between reads, which is
     * about 60 reads before giving up.
     */
    private final static long ACCOUNT_WAIT_TIMEOUT_MS = 5L * 60 * 1000;
    private final static long ACCOUNT_WAIT_INTERVAL_MS = 5L * 1000;
    /**
     * Bounded number of lock attempts&mdash;one initial and one
     * retry&mdash;before the discovery gives up and returns whatever has
     * been committed by the other worker.
     */
    private final static int LOCK_ATTEMPTS = 2;


    /**
     * Result of the cluster probe: YES when the cluster reports the current host as the VM's owner
     * node, NO for non-cluster items, missing data or another owner, UNKNOWN when the cluster
     * query itself failed.
     */
    private enum CLUSTER_STATE {
        YES, NO, UNKNOWN
    }


    /**
     * Entry point for discovering one VM: runs outside any caller transaction, returns the saved
     * row, or the row another worker committed when locking fails, which may be null.
     */
    public VirtualMachine discover(final VmDiscoveryRequest request) throws HypervDiscoveryServiceException {
        // Outside production mode the emulator builds the record from the instance id, so no
        // locks, cluster queries or log prefix changes happen.
        if (!VersionService.isProductionMode()) {
            String vmId = request.getComputerSystem().getInstanceId().toString();
            return hypervDiscoveryEmulator.accountEmulated(vmId, request.getDi(), request.getHost());
        }


        // Kept null until locks are taken so that the finally block only sees a container that is
        // actually held.
        LockContainer locks = null;
        try {
            Msvm_ComputerSystem hypervVm = request.getComputerSystem();
            HypervDiscoveryItem di = request.getDi();
            HypervHost host = request.getHost();

            String name = hypervVm.getElementName();

            // The prefix set here tags every log line of this discovery with the item and host;
            // the finally block resets it on every exit path.
            alerter.setLogPrefix(Options.prefixedBy(di, host));
            alerter.l7info("hyperv.services.vm.start", name, hypervVm.toString());

            // Identity is read before locking because its uuid forms the lock name and is the key
            // for every row lookup.
            final VmIdentityInfo identity = gatherIdentityInfo(hypervVm);

            // The cluster probe runs once, outside the locks; its result is reused by every
            // attempt and then passed into discoverLocked.
            CLUSTER_STATE clusterState = classifyClustered(di, identity.getUuid(), host);
            // UNKNOWN is treated like NO for row lookups; only a confirmed owner match searches
            // among clustered rows.
            final boolean lookupClustered = clusterState == CLUSTER_STATE.YES;

            // Bounded lock retries: a lock that cannot be granted returns the
            // committed row at once, a changed row under the lock is retried
            // once more before giving up.
            for (int attempt = 0; attempt < LOCK_ATTEMPTS; attempt++) {
                // Read in its own transaction so rows committed by other workers are visible; when
                // a row exists it is locked as well as the name.
                VirtualMachine beforeLock = findCommittedVm(identity, di, host, lookupClustered);
                locks = lockForDiscovery(identity, di, host, clusterState, beforeLock);

                // A refused lock means another activity holds the VM; no discovery runs here and
                // the currently committed row is returned, which may be null.
                if (!locks.areAllGranted()) {
                    alerter.l7warn("hyperv.services.discovery.vm.cannot.lock", name, LockUtils.getBlockingActivity(locks, gr));
                    return findCommittedVm(identity, di, host, lookupClustered);
                }

                // Re-read under the lock and compared by id. Example: beforeLock is null, another
                // worker commits row 42 while we wait, underLock has id 42, so the ids differ and
                // the attempt is dropped.
                VirtualMachine underLock = findCommittedVm(identity, di, host, lookupClustered);
                if (sameRow(beforeLock, underLock)) {
                    // Warns when a new row is about to be created while cluster membership is
                    // unknown, because the clustered flag then has no stored value to fall back
                    // to.
                    if (underLock == null && clusterState == CLUSTER_STATE.UNKNOWN) {
                        alerter.l7warn("hyperv.services.discovery.vm.cluster.unknown", name);
                    }
                    // The locked update runs in a new write transaction, so its writes belong to a
                    // transaction separate from the caller's and finish before the finally block
                    // releases the locks.
                    return gr.<VirtualMachine>writeInNewAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            return (T) discoverLocked(request, identity, clusterState);
                        }
                    });
                }

                // Row changed while we waited for the lock -- another
                // worker may have just committed a row.  Re-do a single
                // cycle with the freshly observed row before retrying;
                // a second pass that still disagrees gives up.
                lockService.unlock(locks);
                // Clearing the reference stops the finally block from releasing the same container
                // a second time when the loop ends.
                locks = null;
            }

            // Both attempts saw the row change under the lock; no blocking activity is known, so
            // n/a is logged and the latest committed row is returned.
            alerter.l7warn("hyperv.services.discovery.vm.cannot.lock", name, Lang.get("common.na"));
            return findCommittedVm(identity, di, host, lookupClustered);
        }
        catch (Throwable t) {
            // Any failure, including errors raised inside the write transaction, reaches callers
            // as one discovery exception type.
            throw new HypervDiscoveryServiceException(t);
        }
        finally {
            // Runs on every exit; locks is null here whenever nothing is held, and the log prefix
            // goes back to its default.
            lockService.unlock(locks);
            alerter.resetLogPrefix();
        }
    }

    /**
     * Does the database work for one VM while discover holds the locks; called only inside the new
     * write transaction opened by discover.
     */
    private VirtualMachine discoverLocked(final VmDiscoveryRequest request, final VmIdentityInfo identity, CLUSTER_STATE clusterState) throws HypervDiscoveryServiceException {
        try {
            Msvm_ComputerSystem hypervVm = request.getComputerSystem();
            // Request entities come from outside this transaction, so they are reattached before
            // being linked to the VM row.
            HypervDiscoveryItem di = gr.reattach(request.getDi());
            HypervHost host = gr.reattach(request.getHost());

            String name = hypervVm.getElementName();
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);

            // register vm
            // let's skip the VM if it has not been updated since configured (to prevent erroneously shown state changes)
            VirtualMachine foundVm = identificationService.findLocalVm(identity.getUuid(), di, host, clusterState == CLUSTER_STATE.YES);

            // The fast path applies only to a stored row that is accessible; an inaccessible row
            // always goes through full rediscovery.
            if (foundVm != null && foundVm.isAccessible()) {

                // Missing configuration times become 0 so that the comparison below stays numeric.
                long changedConfigurationTime = hypervVm.getTimeOfLastConfigurationChange() != null ?
                        new DateTime(hypervVm.getTimeOfLastConfigurationChange()).getMillis() : 0L;
                long lastConfigurationVmChange = foundVm.getTimeOfLastConfigurationChange() != null ?
                        foundVm.getTimeOfLastConfigurationChange().getMillis() : 0L;

                // Example: stored 1000 and Hyper-V 1000 means unchanged, so only power and size
                // are refreshed; Hyper-V 2000 means changed, so full rediscovery runs; a stored 0
                // always means full rediscovery.
                if (lastConfigurationVmChange > 0 && !isChangedVmConfiguration(changedConfigurationTime, lastConfigurationVmChange)) {

                    foundVm
                            .setPowerState(powerState)
                            .setSize(getVmSizeInByteByDisks(foundVm.getVirtualDisks()));

                    // The fast path returns without touching disks, NICs, IPs or snapshots and
                    // raises no update event.
                    return gr.save(foundVm);
                }
            }

            GetSummaryInformationResponse summary = hypervVm.getSummaryInformation();
            // A non-zero return value from the summary call aborts discovery before the row is
            // modified.
            if (summary.getReturnValue() != 0) {
                // throw exception
                alerter.l7error("hyperv.services.vm.failed1", name);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.error.summary", summary.getReturnValue()));
            }

            // vm characteristics

            Msvm_MemorySettingData memorySettingData = hypervVm.getMemorySettingData();
            // Memory settings are required because memory size is copied from them below.
            if (memorySettingData == null) {
                // throw exception
                alerter.l7error("hyperv.services.vm.failed2", name);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.error.memory"));
            }

            // A found row is reused even when it is inaccessible, so its id and collections are
            // kept and updated in place.
            VirtualMachine vm = (foundVm == null ? new VirtualMachine() : foundVm);

            vm
                    .setName(name)
                    .setVmId(hypervVm.getName().toLowerCase());  // CAUSE ID IN THIS FORMAT WE GET OUR job.VID,

            // From here on log lines also carry the VM; discover resets the prefix when it exits.
            alerter.replaceLogPrefix(Options.prefixedBy(di, host, vm));

            // Only rows never saved get empty disk and NIC lists, the request timestamp as added
            // time, cleared flags and a false replica flag.
            if (vm.getId() == null) {
                vm
                        .setVirtualDisks(new ArrayList<VirtualDisk>(2))
                        .setVirtualNics(new ArrayList<>(2))
                        .setAdded(request.getTimestamp())
                        .setFlags(0L) // we clear old flags
                        .setIsReplica(false)
                ;
            }


            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            int healthState = hypervVm.getHealthState();
            // Only this one health state value switches the condition to INACCESSIBLE; every other
            // value, including unexpected ones, keeps NORMAL.
            if (healthState == 25) {
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }

            long memoryMb = memorySettingData.getVirtualQuantity().longValue(); // in MB

            Msvm_SummaryInformation summaryInformation = summary.getSummaryInformation();
            int coreCount = summaryInformation.getNumberOfProcessors();

            // The clustered flag comes from resolveClusteredFlag, so an UNKNOWN probe keeps
            // whatever the row already stored.
            vm.setCondition(condition);
            vm
                    .setHost(host)
                    .setClustered(resolveClusteredFlag(vm, clusterState))
                    .setCoreCount(coreCount)
                    .setMemorySize(memoryMb)
                    .setPowerState(powerState)
                    .setUpdated(request.getTimestamp())
                    .setTimeOfLastConfigurationChange(
                            hypervVm.getTimeOfLastConfigurationChange() != null ?
                                    new DateTime(hypervVm.getTimeOfLastConfigurationChange()) : request.getTimestamp())
            ;

            // vm settings

            Msvm_VirtualSystemSettingData systemSettingData = hypervVm.getVirtualSystemSettingData();
            // The VM generation is taken from the virtual system subtype of the settings data.
            vm.setVmGeneration(systemSettingData.getVirtualSystemSubType());

            // identity info -- let's log it safely
            try {
                // The listed identity fields are masked in the dump; a failure while dumping is
                // only logged and never stops discovery.
                ToStringRecursiveStyle style = new ToStringRecursiveStyle().setObfuscatedFields(CollectionUtils.set("BaseBoardSerialNumber", "BIOSSerialNumber", "BIOSGUID", "ChassisSerialNumber", "ChassisAssetTag"));
                alerter.l7info("hyperv.services.vm.settings.dump", ReflectionToStringBuilder.toString(systemSettingData, style));
            } catch (Throwable t) {
                alerter.error(t);
            }

            // Each identity value overwrites the stored one only when present, so a missing value
            // from Hyper-V keeps the previous data.
            if (identity.getUuid() != null) {
                vm.setUuid(identity.getUuid());
            }
            if (identity.getBiosGuid() != null) {
                vm.setBiosGuid(identity.getBiosGuid());
            }
            if (identity.getBiosSerialNumber() != null) {
                vm.setBiosSerialNumber(identity.getBiosSerialNumber());
            }
            if (identity.getChassisAssetTag() != null) {
                vm.setChassisAssetTag(identity.getChassisAssetTag());
            }
            if (identity.getChassisSerialNumber() != null) {
                vm.setChassisSerialNumber(identity.getChassisSerialNumber());
            }
            if (identity.getVersion() != null) {
                vm.setHwVersion(identity.getVersion());
            }

            vm.setConfigLocation(extractConfigLocation(systemSettingData));

            // discover vm disks and nics
            boolean vmDisksSupported = virtualDiskService.update(hypervVm, di, vm, request.getTimestamp());

            virtualNicService.update(hypervVm, di, vm, request.getTimestamp());

            // we have errors with retreiving networks on newly created VMs sometimes
            if (request.isRetryToLoadNetworks() && vm.getVirtualNics() != null && !vm.getVirtualNics().isEmpty()) {
                Collection<String> networks = vm.getNetworks();

                // Each pass updates the NICs again, re-reads networks and then sleeps 15 s.
                // Example: networks appear after the first extra update, so the loop ends after
                // one 15 s sleep.
                for (int i = 0; i < NETWORK_MAX_RETRY_COUNT && (networks == null || networks.isEmpty()); i++) {
                   virtualNicService.update(hypervVm, di, vm, request.getTimestamp());
                    networks = vm.getNetworks();
                    Thread.sleep(NETWORK_RETRY_DELAY);
                }
            }

            // Size is computed after the disk update so that it reflects the disks just
            // discovered.
            vm.setSize(getVmSizeInByteByDisks(vm.getVirtualDisks()));

            updateIpAddresses(hypervVm, vm);

            Long osPlatformId = hypervVm.getOsPlatformId();
            if (osPlatformId != null) {
                vm.setOsPlatformId(osPlatformId);
            }

            // A VM counts as supported only with at least one disk and a positive answer from the
            // disk service.
            vm.setSupported(vm.getVirtualDisks().size() > 0 && vmDisksSupported);

            alerter.l7info("hyperv.services.discovery.vm.supported", vm.getSupported());

            // The row is saved before the snapshot update; the update event below is raised only
            // when the row has an id.
            gr.save(vm);  // Attempt to commit machine to Database

            // discover vm snapshots
            snapshotService.update(vm);

            if (vm.getId() != null) {
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(vm), vm.getName(), vm.getIpAddresses()));
            }

            return vm;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Builds the lock set: an exclusive lock on the name from createLockUuid, plus an exclusive
     * lock on the stored row when foundVm has an id; both are requested in a single call.
     */
    private LockContainer lockForDiscovery(VmIdentityInfo identity, HypervDiscoveryItem di,
                                           HypervHost host, CLUSTER_STATE clusterState,
                                           VirtualMachine foundVm) {
        List<LockRequest> requests = new ArrayList<LockRequest>(2);

        requests.add(LockRequest.exclusive(createLockUuid(identity, di, host, clusterState), DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER, false));

        if (foundVm != null && foundVm.getId() != null) {
            requests.add(LockRequest.exclusive(foundVm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
        }

        return lockService.lock(requests, null);
    }

    /**
     * Chooses the clustered flag: YES or NO decide it directly; UNKNOWN keeps the stored value.
     * Example: UNKNOWN with stored TRUE gives true, with stored null gives false.
     */
    private boolean resolveClusteredFlag(VirtualMachine vm, CLUSTER_STATE clusterState) {
        if (clusterState != CLUSTER_STATE.UNKNOWN) {
            return clusterState == CLUSTER_STATE.YES;
        }
        return java.lang.Boolean.TRUE.equals(vm.getClustered());
    }


    /**
     * Rows match when their ids match: two nulls match, and a null against a saved row does not,
     * which is how a commit made by another worker is detected.
     */
    private boolean sameRow(VirtualMachine one, VirtualMachine two) {
        Long oneId = one == null ? null : one.getId();
        Long twoId = two == null ? null : two.getId();
        return java.util.Objects.equals(oneId, twoId);
    }


    /**
     * Looks up the stored row in a new read transaction so commits by other workers are visible;
     * di and host are reattached inside that transaction.
     */
    private VirtualMachine findCommittedVm(
            final VmIdentityInfo identity,
            final HypervDiscoveryItem di,
            final HypervHost host,
            final boolean clustered) throws Exception {
        return gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) identificationService.findLocalVm(identity.getUuid(), gr.reattach(di), gr.reattach(host), clustered);
            }
        });
    }


    /**
     * Polls for another worker's commit of the VM row described by
     * {@code request}.  Returns the committed row or {@code null} on
     * timeout / cancellation.
     */
    public VirtualMachine awaitCommittedVm(final VmDiscoveryRequest request, StopListener stopListener) throws HypervDiscoveryServiceException {
        try {
            Msvm_ComputerSystem hypervVm = request.getComputerSystem();
            String name = hypervVm.getElementName();
            final VmIdentityInfo identity = gatherIdentityInfo(hypervVm);
            // Uses the same cluster probe as discover, but an UNKNOWN result is treated as not
            // clustered for the lookup.
            final boolean clustered = isClusteredVm(request.getDi(), identity.getUuid(), request.getHost());

            alerter.l7info("hyperv.services.vm.account.wait.start", name);

            // A nanoTime deadline is unaffected by wall-clock changes while waiting.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ACCOUNT_WAIT_TIMEOUT_MS);
            while (true) {
                // The stop signal is checked before every read, so a stopped job returns null
                // within one poll interval.
                if (stopListener != null && stopListener.isStopped()) {
                    return null;
                }
                // Each read uses a new transaction so that a row committed since the previous read
                // becomes visible.
                VirtualMachine committedVm = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) identificationService.findLocalVm(identity.getUuid(), gr.reattach(request.getDi()), gr.reattach(request.getHost()), clustered);
                    }
                });
                if (committedVm != null) {
                    alerter.l7info("hyperv.services.vm.account.wait.done", name);
                    return committedVm;
                }

                // Comparing the difference with zero keeps the check right even if nanoTime values
                // wrap around.
                if (System.nanoTime() - deadline >= 0L) {
                    alerter.l7warn("hyperv.services.vm.account.wait.timeout", name);
                    return null;
                }

                Thread.sleep(ACCOUNT_WAIT_INTERVAL_MS);
            }
        }
        catch (InterruptedException t) {
            Thread.currentThread().interrupt();
            return null;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }


    /**
     * Opens a Hyper-V connection for the VM and hands snapshot creation to the snapshot service,
     * returning what that service returns.
     */
    public String createSnapshot(VirtualMachine vm, String snapshotId, String snapshotDescription) throws Exception {
        HypervService hypervService = HypervUtils.createHypervService(gr, vm);
        return snapshotService.create(vm, snapshotId, snapshotDescription, hypervService);
    }

    /**
     * The caller's snapshot id is first mapped to a Hyper-V instance id; when none matches, only a
     * warning is logged and no exception is thrown.
     */
    public void revertVmToSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        HypervService hypervService = HypervUtils.createHypervService(gr, vm);
        String snapshotInstanceId = snapshotService.getSnapshotInstanceIdBySnapshotId(vm, snapshotId, hypervService);
        if (snapshotInstanceId != null) {
            snapshotService.revert(vm, snapshotInstanceId, hypervService);
        } else {
            alerter.l7warn("hyperv.services.vm.snapshot.not.exist", snapshotId, vm.getName());
        }
    }

    /**
     * Same lookup as revert; an unknown snapshot id produces a warning instead of a removal.
     */
    public void removeSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        HypervService hypervService = HypervUtils.createHypervService(gr, vm);
        String snapshotInstanceId = snapshotService.getSnapshotInstanceIdBySnapshotId(vm, snapshotId, hypervService);
        if (snapshotInstanceId != null) {
            snapshotService.removeSnapshot(hypervService, vm.getName(), snapshotInstanceId);
        } else {
            alerter.l7warn("hyperv.services.vm.snapshot.not.exist", snapshotId, vm.getName());
        }
    }

    /**
     * Builds the lock name. Example: uuid u under a cluster item with id 7 gives u_di_7, so all
     * nodes of that cluster share one lock; a standalone host with id 3 gives u_3.
     */
    private String createLockUuid(VmIdentityInfo vmIdentityInfo, HypervDiscoveryItem di,
                                  HypervHost hypervHost, CLUSTER_STATE clusterState) {
        return HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType()) ?
                vmIdentityInfo.getUuid() + "_di_" + di.getId() :
                vmIdentityInfo.getUuid() + "_" + hypervHost.getId();
    }

    private void updateIpAddresses(Msvm_ComputerSystem hypervVm, VirtualMachine vm) {
        // Addresses reported by Hyper-V are preferred; otherwise the VM name is resolved
        // and all non-loopback addresses are taken.
        try {
            List<String> ipAddresses = hypervVm.getIpAddresses();

            if (CollectionUtils.isNotNullAndNotEmpty(ipAddresses)) {
                vm.setIpAddresses(ipAddresses);
            } else {
                // going with the old way
                InetAddress[] inetAddresses = InetAddress.getAllByName(vm.getName());

                List<String> ips = new ArrayList<String>();

                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) {
                        ips.add(inetAddress.getHostAddress());
                    }
                }

                // When resolution yields only loopback addresses the stored list is left
                // unchanged.
                if(ips.size() > 0) {
                    vm.setIpAddresses(ips);
                }
            }
        } catch (Throwable t) {
            // An unresolvable name is expected and is not logged as an error, but the addresses
            // are still cleared and a warning is written.
            if (!(t instanceof UnknownHostException)) {
                alerter.error(t);
            }
            vm.setIpAddresses(null);
            alerter.l7warn("hyperv.services.vm.error.ip", hypervVm.getName(), Utils.getDescription(t));
        }

        alerter.l7info("hyperv.services.discovery.vm.ip", String.valueOf(vm.getIpAddresses()));
    }

    /**
     * Refreshes savepoint data for one VM under an exclusive row lock; a null VM returns before
     * any lock is taken.
     */
    public void discoverSavepoints(VirtualMachine vm, Msvm_ComputerSystem hypervVm) throws HypervDiscoveryServiceException {
        LockResult lock = null;
        try {
            if (vm == null) {
                return;
            }

            lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            // A refused lock means another activity holds the VM, so snapshot discovery is skipped
            // without an error.
            if (lock.notGranted()) {
                // some other thread is discovering this job or else it's removing
                alerter.l7warn("hyperv.services.discovery.vm.cannot.lock", vm.getName(), LockUtils.getBlockingActivity(lock, gr));
                return;
            }

            snapshotService.discoverSnapshots(vm, hypervVm);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
        finally {
            // Runs on every exit; lock is still null when vm was null.
            lockService.unlock(lock);
        }
    }

    private String extractConfigLocation(Msvm_VirtualSystemSettingData systemSettingData) {
        return systemSettingData.getConfigurationDataRoot();
    }

    /**
     * A null filter returns all VMs of the host sorted by name ignoring case; otherwise a
     * partial-name search within that host is used.
     */
    public List<VirtualMachine> getByHost(HypervHost host, @N String filter) throws HypervDiscoveryServiceException {
        try {
            return (filter == null ? gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
                    VirtualMachine.Fields.host, host)
                    : gr.searchByPartialName(VirtualMachine.class, filter, VirtualMachine.Fields.host, host));
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Matches the stored BIOS GUID field against the given value.
     */
    public List<VirtualMachine> getByBiosUuid(String biosUuid) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.Fields.biosGuid, biosUuid);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Queries the live VM over a new connection; only the ON state counts as running.
     */
    public boolean isRunning(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(gr, vm);
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);
            return VmSummaryProvider.POWER_STATE.ON.equals(powerState);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Only a HypervException while building the VM object means the VM is gone; other failures are
     * wrapped and thrown.
     */
    public boolean exists(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            HypervService hypervService = HypervUtils.createHypervService(gr, vm);
            boolean exists = true;
            try {
                HypervUtils.createVm(vm, hypervService);
            } catch (HypervException e) {
                alerter.error(e);
                exists = false;
            }

            return exists;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * A null datetime makes the update time the current time.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws HypervDiscoveryServiceException {
        try {
            vm = gr.reattach(vm);

            vm.setCondition(condition);
            vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);

            gr.save(vm);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Rows never saved are returned unchanged; otherwise a VM counts as a replica exactly when it
     * has at least one savepoint.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine updateIsReplicaFlag(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            if (vm == null || vm.getId() == null ) {
                return vm;
            }

            vm = gr.reattach(vm);

            vm.setIsReplica(vm.getSavepoints() != null && vm.getSavepoints().size() > 0);

            return gr.save(vm);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Returns quietly when the VM no longer exists in Hyper-V; otherwise destroys it and then
     * deletes its disk files.
     */
    public void destroyVm(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            if (!this.exists(vm)) {
                return;
            }
            HypervService hypervService = HypervUtils.createHypervService(gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);
            hypervService.getVirtualSystemManagementService().destroySystem(hypervVm.getInstanceId());

            // deleting the virtual disk files
            List<String> disks = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine localVm = gr.get(VirtualMachine.class, vm.getId());
                    List<VirtualDisk> disks = localVm.getVirtualDisks();
                    List<String> fileNames = new ArrayList<String>(disks.size());
                    for (VirtualDisk disk : disks) {
                        fileNames.add(disk.getFileName());
                    }
                    return (T)fileNames;
                }
            });

            // Each disk is deleted on its own; a HypervException for one file does not stop the
            // others.
            for (String disk : disks) {
                try {
                    Msvm_ImageManagementService.deleteVirtualHardDisk(hypervService.getConnection(), disk);
                } catch (HypervException e) {
                    // TODO log
                }
            }

            // no database junk removing - that'll be taken care some where else
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Deletes the row, flushing at once when now is true; the master tenant vid is read first
     * because the row is gone afterwards.
     */
    public void remove(VirtualMachine vm, boolean now) throws HypervDiscoveryServiceException {
        try {
            final String masterVid = vm.getMasterTenantVid();

            if (now) {
                gr.removeAndFlush(vm);
            }
            else {
                gr.remove(vm);
            }

            // A tenant that is not the master asks the master, running as the master system, to
            // remove its copy of the VM.
            if (masterVid != null && !MultitenancyInfoService.isMasterTenant()) {
                final String tenantUuid = MultitenancyInfoService.getTenantIdentifier();

                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        tenantInventoryDiscoverService.removeVirtualMachineInMaster(
                                new RemoveVirtualMachineInMasterRequest(masterVid, tenantUuid, CommonConstants.HvType.HYPERV));

                        return null;
                    }
                }.runAsMasterSystem();
            }
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * All VMs of one host, sorted by name ignoring case.
     */
    public List<VirtualMachine> getByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, VirtualMachine.Fields.host, host);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Same sort and attribute as the single-host query, with the host list passed as the value.
     */
    public List<VirtualMachine> getByHosts(List<HypervHost> hosts) throws HypervDiscoveryServiceException {

       try {
           return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, VirtualMachine.Fields.host, hosts);
       }
       catch (Throwable t) {
           throw new HypervDiscoveryServiceException(t);
       }
    }

    /**
     * Counts VMs by host through an alias on the host field.
     */
    public int countByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias(VirtualMachine.Fields.host), VirtualMachine.Fields.host, host);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Collects the values used to identify a VM: name, instance id as uuid, BIOS and chassis data,
     * hardware version and MAC addresses.
     */
    private VmIdentityInfo gatherIdentityInfo(Msvm_ComputerSystem hypervVm) throws HypervException {
        Msvm_VirtualSystemSettingData systemSettingData = hypervVm.getVirtualSystemSettingData();

        Long version = HypervUtils.extractHwVersion(systemSettingData.getVersion());

        List<? extends CIM_EthernetPortAllocationSettingData> nicMappings = hypervVm.getEthernetPortSettingData();
        List<String> macAddresses = new ArrayList<String>();

        for (CIM_EthernetPortAllocationSettingData mapping : nicMappings) {
            // Only port settings whose resource type equals 10 contribute their address to the MAC
            // list.
            if (mapping.getResourceType().intValue() == 10) {
                macAddresses.add(mapping.getAddress());
            }
        }

        return new VmIdentityInfo(
                hypervVm.getElementName(), hypervVm.getInstanceId().toString(), systemSettingData.getBIOSGUID(),
                systemSettingData.getBIOSSerialNumber(), systemSettingData.getChassisAssetTag(),
                systemSettingData.getChassisSerialNumber(), version, macAddresses);
    }

    /**
     * Refresh the owner node of a VM discovered via di of type CLUSTER.
     *
     * Involved queries: MSCluster_Resource.getOwnerNode
     *
     * @param vm
     * @return set <code>true</code> if owner node has been changed
     */
    public boolean refreshVmOwnerNode(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            vm = gr.reattach(vm);
            HypervDiscoveryItem di = getDi(vm);

            // Owner nodes exist only for cluster items, so other items report no change.
            if (!HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType())) {
                return false;
            }
            alerter.l7info("hyperv.services.discovery.vm.owner.node.start", vm.getName());
            // Null both when the VM has no cluster resource and when the query failed, because
            // getClusterVmResource logs and swallows query errors.
            MSCluster_Resource vmResource = getClusterVmResource(di, vm.getUuid());

            if (vmResource == null) {
                alerter.l7info("hyperv.services.discovery.vm.owner.node.no.resource", vm.getUuid());
                return false;
            }

            HypervCluster cluster = clusterService.getByDiscoveryItem(di);
            // The owner node name is resolved with the cluster FQDN, and a connection to that node
            // reads its host identity; the connection is closed in every case.
            String nodeHostName = HypervUtils.resolveHostName(cluster.getFqdn(), vmResource.getOwnerNode());
            HypervService hostHypervService = HypervUtils.createHypervService(gr, di, nodeHostName);
            HostIdentityInfo identity;
            try {
                Msvm_ComputerSystem hypervHost = hostHypervService.getHypervHostService().getHost();
                identity = hostService.gatherIdentityInfo(hostHypervService, hypervHost, cluster);
            }
            finally {
                closeQuietly(hostHypervService);
            }
            FindLocalHostRequest findRequest = new FindLocalHostRequest().setDi(di).setIdentity(identity).setAllowAlienDi(false);
            HypervHost foundHost = identificationService.findLocalHost(findRequest);

            // The row is saved only when a matching stored host exists and differs from the VM's
            // current host.
            if (foundHost != null && !foundHost.getId().equals(getHost(vm).getId())) {
                alerter.l7info("hyperv.services.discovery.vm.owner.node.new", foundHost.getName(), vm.getName());
                vm.setHost(foundHost);
                gr.save(vm);
                return true;
            }

            return false;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike power off, no existence check runs first; a VM already ON returns without a request.
     */
    public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws HypervDiscoveryServiceException {
        try {
            alerter.l7info("hyperv.services.vm.power.on.start", vm.getName());

            HypervService hypervService = HypervUtils.createHypervService(gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);

            // 2. check the power state
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);

            if (VmSummaryProvider.POWER_STATE.ON.equals(powerState)) {
                alerter.l7info("hyperv.services.vm.power.on.finish2", vm.getName());
                return;
            }

            // 3. perform the power state change (2 = enabled)
            int result = hypervVm.requestStateChange(2, initiateOnly);

            // Any non-zero result is logged and turned into an exception, so callers never see a
            // silent failure.
            if (result != 0) {
                alerter.l7info("hyperv.services.vm.power.on.failed", result);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.power.on.failed2", result));
            }

            if (initiateOnly) {
                alerter.l7info("hyperv.services.vm.power.on.finish3", vm.getName());
            } else {
                alerter.l7info("hyperv.services.vm.power.on.finish", vm.getName());
            }
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * A VM missing in Hyper-V or already OFF returns without error.
     */
    public void powerOffVm(VirtualMachine vm, boolean initiateOnly) throws HypervDiscoveryServiceException {
        try {
            alerter.l7info("hyperv.services.vm.power.off.start", vm.getName());

            if (!this.exists(vm)) {
                alerter.l7info("hyperv.services.vm.power.off.finish2", vm.getName());
                return;
            }

            HypervService hypervService = HypervUtils.createHypervService(gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);

            // 2. check the power state
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);

            if (VmSummaryProvider.POWER_STATE.OFF.equals(powerState)) {
                alerter.l7info("hyperv.services.vm.power.off.finish3", vm.getName());
                return;
            }

            // 3. perform the power state change
            int result = initiateOnly ?
                    HypervUtils.initiatePowerOff(hypervVm) : HypervUtils.powerOffProperly(hypervVm);

            if (result != 0) {
                alerter.l7info("hyperv.services.vm.power.off.failed", result);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.power.off.failed2", result));
            }

            if (initiateOnly) {
                alerter.l7info("hyperv.services.vm.power.off.finish4", vm.getName());
            } else {
                alerter.l7info("hyperv.services.vm.power.off.finish", vm.getName());
            }
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

/////////////////////////////////////////////////////////////// private helpers //////////////////////////////////////////


    private boolean isClusteredVm(HypervDiscoveryItem di, String instanceId, HypervHost currentHost) throws HypervDiscoveryServiceException {
        return classifyClustered(di, instanceId, currentHost) == CLUSTER_STATE.YES;
    }

    /**
     * Probes the cluster once: reads the item in a new transaction, asks the cluster for the VM
     * resource and compares its owner node with the current host.
     */
    private CLUSTER_STATE classifyClustered(final HypervDiscoveryItem di, String instanceId, final HypervHost currentHost) throws HypervDiscoveryServiceException {
        // we need another transaction to rid of false-positives while being in cluster and discovering a standalone host
        try {
            ClusterProbe probe = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    HypervDiscoveryItem localDi = gr.reattach(di);

                    // Returning null from the closure is how a non-cluster item maps to NO below.
                    if (!HypervDiscoveryItem.TYPE.CLUSTER.equals(localDi.getType())) {
                        return null;
                    }

                    HypervCluster cluster = clusterService.getByDiscoveryItem(localDi);

                    // Connection, FQDN and hostname are captured inside the transaction so they
                    // can be used after it ends.
                    return (T) new ClusterProbe(
                            HypervUtils.createHypervService(gr, localDi, localDi.getHost()),
                            cluster == null ? null : cluster.getFqdn(),
                            gr.reattach(currentHost).getHostname()
                    );
                }
            });

            if (probe == null) {
                return CLUSTER_STATE.NO;
            }

            // one hyperv service is used for all cluster queries
            HypervService hypervService = probe.getService();

            try {
                MSCluster_Resource vmResource;
                // A failing cluster query gives UNKNOWN instead of an exception, so discovery can
                // go on using the stored clustered flag.
                try {
                    vmResource = new HypervClusterService(hypervService.getConnection()).getClusterVmResource(instanceId);
                } catch (Throwable t) {
                    alerter.error(t);
                    return CLUSTER_STATE.UNKNOWN;
                }

                // No resource, no owner node or no cluster FQDN all give NO.
                if (vmResource == null || vmResource.getOwnerNode() == null || probe.getClusterFqdn() == null) {
                    return CLUSTER_STATE.NO;
                }

                String nodeHostName = HypervUtils.resolveHostName(probe.getClusterFqdn(), vmResource.getOwnerNode());
                // The owner node name, resolved with the cluster FQDN, is compared with the
                // current host's name ignoring case; a match is YES.
                boolean isClustered = probe.getHostname().equalsIgnoreCase(nodeHostName);
                alerter.l7info("hyperv.services.vm.clustered.state", isClustered);

                return isClustered ? CLUSTER_STATE.YES : CLUSTER_STATE.NO;
            }
            finally {
                // The single connection opened for the probe is closed on every path after it was
                // created.
                closeQuietly(hypervService);
            }
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Carries the values read inside the transaction in classifyClustered out to the cluster query
     * made after it.
     */
    private static final class ClusterProbe {
        private final HypervService service;
        private final String clusterFqdn;
        private final String hostname;


        private ClusterProbe(HypervService service, String clusterFqdn, String hostname) {
            this.service = service;
            this.clusterFqdn = clusterFqdn;
            this.hostname = hostname;
        }


        private HypervService getService() {
            return service;
        }

        private String getClusterFqdn() {
            return clusterFqdn;
        }

        private String getHostname() {
            return hostname;
        }
    }


    /**
     * A null service is a no-op; a failure while closing is only logged so it never hides the main
     * result.
     */
    private void closeQuietly(HypervService hypervService) {
        if (hypervService == null) {
            return;
        }
        try {
            hypervService.close();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns null for non-cluster items and when the cluster query fails; the connection is
     * always closed.
     */
    private MSCluster_Resource getClusterVmResource(HypervDiscoveryItem di, String instanceId) throws HypervDiscoveryServiceException {
        try {
            if (!HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType())) {
                return null;
            }

            HypervService hypervService = HypervUtils.createHypervService(gr, di, di.getHost());
            try {
                HypervClusterService hypervClusterService = new HypervClusterService(hypervService.getConnection());

                MSCluster_Resource vmResource = null;
                try {
                    vmResource = hypervClusterService.getClusterVmResource(instanceId);
                } catch (Throwable t) {
                    // handled in upper caller as this call is not important
                    alerter.error(t);
                }

                return vmResource;
            }
            finally {
                closeQuietly(hypervService);
            }
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the VM's discovery item in a read transaction, reattaching both so lazy fields can be
     * read.
     */
    private HypervDiscoveryItem getDi(final VirtualMachine vm) throws Exception {
        return gr.<HypervDiscoveryItem>readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine innerVm = gr.reattach(vm);
                return (T)gr.reattach(innerVm.getDiscoveryItem());
            }
        });
    }

    /**
     * Same pattern as getDi, returning the VM's host.
     */
    private HypervHost getHost(final VirtualMachine vm) throws Exception {
        return gr.<HypervHost>readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine innerVm = gr.reattach(vm);
                return (T)gr.reattach(innerVm.getHost());
            }
        });
    }

    /**
     * Gathers vids of the VM's host and all its ancestors; the VM's own vid is not included.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws HypervDiscoveryServiceException {
        try {
            Set<String> parents = new HashSet<String>();
            virtualMachine = gr.reattach(virtualMachine);
            collectParentsTo(virtualMachine.getHost(), parents);

            return parents;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * A null start returns nothing; otherwise each item is added and the walk moves to its parent
     * until none is left.
     */
    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        if (item == null) {
            return;
        }

        do {
            parents.add(InventoryTypeService.toVid((Identifiable)item));
        }
        while ((item = item.getParent()) != null);
    }

    /**
     * Returns VMs sharing the uuid, removing only the first entry whose id equals the current VM's
     * id.
     */
    public List<VirtualMachine> getByInstanceIdExceptCurrentVm(VirtualMachine currentVm) throws HypervDiscoveryServiceException {
        try {
            List<VirtualMachine> sameInstanceIdVms = gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.Fields.uuid, currentVm.getUuid());

            Iterator<VirtualMachine> iterator = sameInstanceIdVms.iterator();
            while (iterator.hasNext()) {
                VirtualMachine vm = iterator.next();
                if (vm.getId().equals(currentVm.getId())) {
                    iterator.remove();
                    return sameInstanceIdVms;
                }
            }

            return sameInstanceIdVms;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * With a cluster, rows are matched by the cluster of their host; without one, by the discovery
     * item of their host; both filter by uuid.
     */
    public List<VirtualMachine> getByDiscoveryItem(HypervDiscoveryItem di, String uuid) throws HypervDiscoveryServiceException {
        final HypervCluster cluster = clusterService.getByDiscoveryItem(di);
        try {
            return cluster == null ?
                    gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias(VirtualMachine.Fields.host), VirtualMachine.Fields.host + "." + HypervHost.Fields.discoveryItem, di, VirtualMachine.Fields.uuid, uuid) :
                    gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias(VirtualMachine.Fields.host), VirtualMachine.Fields.host + "." + HypervHost.Fields.cluster, cluster, VirtualMachine.Fields.uuid, uuid);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Adds VMs of the cluster's hosts, when the item has a cluster, then VMs of the item's own
     * hosts.
     */
    public List<VirtualMachine> getAllVmByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();
            final HypervCluster clusters = clusterService.getByDiscoveryItem(di);

            if (clusters != null) {
                List<VirtualMachine> vmsCluster = getAllVmByCluster(clusters);
                if (CollectionUtils.isNotNullAndNotEmpty(vmsCluster)) {
                    result.addAll(vmsCluster);
                }
            }

            List<HypervHost> hosts = hostService.getByDiscoveryItem(di);
            for (HypervHost host : hosts) {
                List<VirtualMachine> vms = getByHost(host);
                if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                    result.addAll(vms);
                }
            }

            return result;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Collects VMs host by host, skipping hosts whose list is null or empty.
     */
    public List<VirtualMachine> getAllVmByCluster(HypervCluster cluster) throws HypervDiscoveryServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();

            List<HypervHost> hosts = hostService.getByCluster(cluster);
            for (HypervHost host : hosts) {
                List<VirtualMachine> vms = getByHost(host);
                if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                    result.addAll(vms);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Reports a snapshot as a volatile object under the VM uuid, named by its id; service failures
     * are only logged.
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
        try {

            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.HYPERV)
                    .setIntegrationObjectType(HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HypervConstants.TYPE.HYPERV_VM).setParentIdentifier(vm.getUuid())
                    .setObjectType(HypervConstants.TYPE.HYPERV_SNAPSHOT).setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId).setObsoleteImmediately(false)
            ;

            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }

    }

    /**
     * Reports that the snapshot object was removed; failures are only logged, as on creation.
     */
    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HYPERV)
                    .setIntegrationObjectType(HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HypervConstants.TYPE.HYPERV_VM).setParentIdentifier(vm.getUuid())
                    .setObjectType(HypervConstants.TYPE.HYPERV_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    ;
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Sums positive disk capacities in KB and returns bytes. Example: 1024, null, -5 and 2048 KB
     * give 3072 KB, which is 3,145,728 bytes; an empty list gives 0. disks must not be null.
     */
    static Long getVmSizeInByteByDisks(final List<VirtualDisk> disks) {
        long sizeInKb = 0;

        for (VirtualDisk disk : disks) {
            Long capacityInKb = disk.getCapacityInKb();
            if (capacityInKb != null && capacityInKb > 0) {
                sizeInKb += capacityInKb;
            }
        }

        return sizeInKb * 1024;
    }

    /**
     * Copies job fields from the request into metadata, converting the protected policy to the
     * plugin's savepoint enum.
     */
    @Transactional(readOnly = true)
    public HypervMetadata collectVmMetadata(final CreateSavepointMetadataRequest vmMetadataRequest) throws HypervDiscoveryServiceException {
        try {
            return new HypervMetadata()
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()))
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo())
            ;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Strictly greater means changed; equal times count as unchanged, which allows the fast path.
     */
    private boolean isChangedVmConfiguration(long millisChangedSetting, long millisUpdatedLocalVm) {
        return millisChangedSetting > millisUpdatedLocalVm;
    }

    @Transactional(readOnly = true)
    public List<String> getVmMastertenantVids(List<Long> hostIds) {
        return virtualMachineDao.getVmMastertenantVids(hostIds);
    }

    /**
     * A host returns its VMs and the exclusion list is ignored; a cluster drops hosts whose vid is
     * excluded; any other parent type is rejected.
     */
    public List<VirtualMachine> collectChildVirtualMachines(Identifiable parent, List<String> excludedVidList) throws HypervDiscoveryServiceException {

        if (parent instanceof HypervHost) {
            return getByHost((HypervHost) parent);
        }

        if (parent instanceof HypervCluster) {
            List<HypervHost> hosts = hostService.getByCluster((HypervCluster) parent);
            hosts.removeIf(it -> {
                return excludedVidList.contains(InventoryTypeService.toVid(it));
            });

            return getByHosts(hosts);
        }

        throw new FeatureNotSupportedException();
    }
}
