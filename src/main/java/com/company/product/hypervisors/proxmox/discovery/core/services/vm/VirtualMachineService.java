/*
 * Keeps stored VirtualMachine records in step with Proxmox and runs VM actions against Proxmox
 * nodes. Discovery derives an identity (UUID plus MAC addresses) from a VM config and takes a
 * discovery lock keyed per host or per discovery item. It then re-reads the committed row under
 * that lock, and only then creates or updates the record in a new write transaction, handing
 * disks, NICs and IP lookup to helpers. Snapshot, rollback, unlock, power, shutdown and destroy
 * actions reattach the VM's host in a read transaction and open a ProxmoxService connection in
 * try-with-resources; most then poll the returned task through waitForTaskCompletion. The
 * remaining methods are stored-VM queries, condition and replica-flag updates, savepoint and
 * metadata helpers and volatile snapshot reports.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.proxmox.discovery.ProxmoxDiscoveryEmulator;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxRollbackInProgressException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.ProxmoxIdentificationService;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.proxmox.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.proxmox.volatiles.ProxmoxVolatileObjectServiceIntegration;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.IpAddress;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.NodeTask;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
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
import com.google.gson.JsonObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond injected collaborators; per-call data travels through method
 * parameters, except the alerter's log prefix, which discover sets and resets around each run.
 */
@Service("ProxmoxVirtualMachineService")
public class VirtualMachineService
{
  /**
   * Logger and event sink for every method here; discover and discoverLocked change its log
   * prefix, and discover clears it again in its finally block.
   */
  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter alerter;
  @Autowired
  private LockService lockService;
  /**
   * Resolver used for all persistence here: reattaching detached entities, queries, saves, and the
   * new read or write transactions run around closures.
   */
  @Autowired
  private GenericResolver gr;
  @Autowired
  private VirtualDiskService virtualDiskService;
  @Autowired
  private VirtualNicService virtualNicService;
  @Autowired
  private ProxmoxIdentificationService identificationService;
  @Autowired
  private ClusterService clusterService;
  @Autowired
  private HostService hostService;
  @Autowired
  private VolatileObjectService volatileObjectService;

  @Autowired
  private SnapshotService snapshotService;
  /**
   * Used only by the VM type count and vid queries near the end of the class.
   */
  @Autowired
  private ProxmoxVirtualMachineDao proxmoxVirtualMachineDao;
  /**
   * Supplies the VM record when discover runs outside production mode.
   */
  @Autowired
  private ProxmoxDiscoveryEmulator proxmoxDiscoveryEmulator;

  /**
   * Single owner recorded on every lock this service takes, both the discovery locks and the
   * savepoint discovery lock.
   */
  private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Proxmox VirtualMachine service");
  /**
   * awaitCommittedVm polls for up to 5 minutes and sleeps 5 s between checks, which gives about 60
   * lookups before it gives up.
   */
  private static final long ACCOUNT_WAIT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
  private static final long ACCOUNT_WAIT_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);
  /**
   * Number of lock-and-recheck rounds discover tries before falling back to the committed row.
   * With 2, one concurrent commit between the first lookup and the lock is absorbed by a retry; a
   * second change ends the attempt.
   */
  private static final int LOCK_ATTEMPTS = 2;
  /**
   * Task polling interval and cap: 600 checks 3 s apart give a Proxmox task about 30 minutes (1800
   * s) before waitForTaskCompletion returns null.
   */
  private static final long TASK_CHECK_INTERVAL_MS = 3 * 1000;
  private static final int TASK_CHECK_MAX_ATTEMPTS = 600;
  /**
   * Passed to the shutdown call as its timeout in seconds; shutdownVm then still waits for the
   * resulting task under the task polling limits.
   */
  private static final int GUEST_SHUTDOWN_TIMEOUT_SECONDS = 120;

  /**
   * Lock value in a VM config that marks a rollback; it is compared case-insensitively, so
   * ROLLBACK and rollback both match.
   */
  private static final String ROLLBACK_LOCK = "rollback";

  /**
   * This method creates a lock covering the lookup and the possible
   * {@code save} of a {@link VirtualMachine} for the given discovered
   * Proxmox VM. The actual lookup and create/update is performed inside
   * {@link #discoverLocked(VmDiscoveryRequest, VmIdentityInfo, boolean)} inside
   * {@link GenericResolver#writeInNewAndReturn(ExecuteAndReturnClosure)}.
   * <p>
   * Two different locking strategies are used (depending on whether or
   * not the discovery item belongs to a cluster):
   * <p>
   * 1. If not clustered, the lock is performed over the UUID of VM and ID of host.
   * 2. If clustered, the lock is performed over the UUID of VM and ID of discovery item.
   * <p>
   * An already known VM row is locked as well.
   */
  public VirtualMachine discover(VmDiscoveryRequest request) throws ProxmoxDiscoveryServiceException
  {
    // Outside production mode no Proxmox call, lock or transaction is made. The emulator builds
    // the record from the numeric VM id, the discovery item and the host alone.
    if (!VersionService.isProductionMode()) {
      Long vmId = request.getProxmoxVmConfig().getVmId();
      return proxmoxDiscoveryEmulator.accountEmulated(vmId, request.getDi(), request.getHost());
    }
    // Declared outside the try so the finally block can release whatever locks are held when any
    // path returns or throws.
    LockContainer locks = null;

    try {
      VirtualMachineConfig proxmoxVm = request.getProxmoxVmConfig();
      ProxmoxDiscoveryItem di = request.getDi();
      ProxmoxHost host = request.getHost();

      String name = proxmoxVm.getName();
      // The prefix is set on the shared alerter and cleared in finally, so every log line from
      // this run carries the item and host, including those from discoverLocked.
      alerter.setLogPrefix(Options.prefixedBy(di, host));
      alerter.l7info("proxmox.services.vm.start", name, proxmoxVm.toString());

      // Identity is computed once from the config and reused for all lookups and for the lock key
      // in every retry round.
      VmIdentityInfo identity = gatherIdentityInfo(proxmoxVm);
      // Decided by whether the discovery item has a cluster. It selects the lock key form and is
      // passed to every findLocalVm call.
      boolean clustered = isClusteredVm(di, identity.getUuid(), host);

      // Optimistic locking: find candidate outside the lock, then re-check
      // underneath after the lock is acquired. If the row changed, release and
      // retry.
      for (int attempt = 0; attempt < LOCK_ATTEMPTS; attempt++) {
        // Read in its own committed read transaction, so rows written by another discovery that
        // has already finished are visible. The id seen here decides whether a second, row-level
        // lock is requested.
        VirtualMachine beforeLock = findCommittedVm(identity, di, host, clustered);
        locks = lockForDiscovery(identity, di, host, clustered, beforeLock);
        // When any lock is held elsewhere, no update is attempted. The caller gets whatever row is
        // committed now, which is null for a VM never stored.
        if (!locks.areAllGranted()) {
          alerter.l7warn("proxmox.services.discovery.vm.cannot.lock",
              name, LockUtils.getBlockingActivity(locks, gr));
          return findCommittedVm(identity, di, host, clustered);
        }
        // Re-read after locking. If another discovery committed the VM between the first read and
        // the lock, the ids differ and the locks held do not cover that row.
        VirtualMachine underLock = findCommittedVm(identity, di, host, clustered);
        // Compares ids only, so two nulls also match, and a VM absent both times is created under
        // the UUID-keyed lock alone. Example: before 17 and under 17 proceeds; before null and
        // under 17 retries.
        if (sameRow(beforeLock, underLock)) {
          // The write runs in its own new transaction inside the try, so it has finished before
          // the finally block releases the locks.
          return gr.writeInNewAndReturn(new ExecuteAndReturnClosure()
          {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception
            {
              return (T)discoverLocked(request, identity, clustered);
            }
          });
        }
        // The locks do not match the row now committed, so they are released. The reference is
        // nulled so finally does not release them again, and the next round starts with a fresh
        // first read.
        lockService.unlock(locks);
        locks = null;
      }
      // Reached only when every round saw the row change. It is logged like a lock refusal, with a
      // not-available blocking activity.
      alerter.l7warn("proxmox.services.discovery.vm.cannot.lock",
          name, Lang.get("common.na"));
      return findCommittedVm(identity, di, host, clustered);
    } catch (Throwable t) {
      // Every failure, including those thrown inside the write closure, reaches the caller as
      // ProxmoxDiscoveryServiceException.
      throw new ProxmoxDiscoveryServiceException(t);
    } finally {
      // Runs on every exit from the try. locks is null here if the failure came before the first
      // lock call, or after a retry that had already released its locks.
      lockService.unlock(locks);
      alerter.resetLogPrefix();
    }
  }

  /**
   * Builds one exclusive request on the string key from createLockUuid, which serialises
   * discoveries of the same VM even before a row exists. When foundVm is already persisted, it
   * adds a second exclusive request on that row. Both go in one lock call, so areAllGranted
   * reports on the pair.
   */
  private LockContainer lockForDiscovery(
          VmIdentityInfo identity,
          ProxmoxDiscoveryItem di,
          ProxmoxHost host,
          boolean clustered,
          VirtualMachine foundVm
  )
  {
    List<LockRequest> requests = new ArrayList<LockRequest>(2);
    String lockUuid = createLockUuid(identity, di, host, clustered);
    requests.add(LockRequest.exclusive(
            lockUuid,
            DEFAULT_LOCK_OWNER,
            LockingConstants.LOCK_REASON.DISCOVER,
            false
    ));
    if (foundVm != null && foundVm.getId() != null) {
      requests.add(LockRequest.exclusive(
              foundVm,
              DEFAULT_LOCK_OWNER,
              true,
              LockingConstants.LOCK_REASON.DISCOVER
      ));
    }

    return lockService.lock(requests, null);
  }

  /**
   * Two lookups count as the same row when their ids are equal; a missing VM counts as a null id,
   * and VM contents are not compared.
   */
  private boolean sameRow(VirtualMachine one, VirtualMachine two)
  {
    Long oneId = one == null ? null : one.getId();
    Long twoId = two == null ? null : two.getId();
    return Objects.equals(oneId, twoId);
  }

  /**
   * Looks up the committed VM by UUID, host and discovery item in a new read transaction.
   * It is called before and after acquiring the discovery lock to detect whether
   * the VM row was committed in the meantime.
   */
  private VirtualMachine findCommittedVm(
          final VmIdentityInfo identity,
          final ProxmoxDiscoveryItem di,
          final ProxmoxHost host,
          final boolean clustered
  ) throws Exception
  {
    return gr.readAndReturnInNew(new ExecuteAndReturnClosure()
    {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception
      {
        // di and host may come detached from an earlier session, so they are reattached inside
        // this transaction before the lookup uses them.
        return (T)identificationService.findLocalVm(
                identity.getUuid(),
                gr.reattach(di),
                gr.reattach(host),
                clustered
        );
      }
    });
  }

  /**
   * This inner method performs a single persisting operation to create
   * or update the {@link VirtualMachine} for the given discovered VM.
   * <p>
   * The method is meant to be called inside the
   * {@link GenericResolver#writeInNewAndReturn(ExecuteAndReturnClosure)} and
   * should not be called directly.
   */
  private VirtualMachine discoverLocked(
      VmDiscoveryRequest request,
      VmIdentityInfo identity,
      boolean clustered)
      throws ProxmoxDiscoveryServiceException
  {
      try {
        VirtualMachineConfig proxmoxVm = request.getProxmoxVmConfig();
        // Reattached because this runs in a separate transaction from discover, which read these
        // entities earlier.
        ProxmoxDiscoveryItem di = gr.reattach(request.getDi());
        ProxmoxHost host = gr.reattach(request.getHost());

        String name = proxmoxVm.getName();

        // Looked up again inside the write transaction, under the locks, so the row updated is the
        // one current at write time.
        VirtualMachine foundVm = identificationService.findLocalVm(identity.getUuid(), di, host, clustered);

        // A stored VM with this UUID but a different numeric Proxmox VM id means two VMs report
        // the same UUID. This discovery then stops with an error instead of overwriting the other
        // record. Example: stored vmId 101, config vmId 205, same UUID, so it throws.
        if (foundVm != null && !foundVm.getVmId().equals(proxmoxVm.getVmId())) {
            String message = Lang.get(
                    "proxmox.services.discovery.vm.duplicated.uuid",
                    proxmoxVm.getName(),
                    proxmoxVm.getVmId(),
                    foundVm.getName(),
                    foundVm.getId(),
                    foundVm.getUuid()
            );
            alerter.error(message);
            throw new ProxmoxDiscoveryServiceException(message);
        }
        // The found entity is reused, so its id and existing associations stay in place; a new
        // entity has no id before gr.save.
        VirtualMachine vm = foundVm == null ? new VirtualMachine() : foundVm;
        vm.setName(name).setVmId(proxmoxVm.getVmId()).setUuid(proxmoxVm.getUuid());

        // Prefix all the following logs with VM
        alerter.replaceLogPrefix(Options.prefixedBy(di, host, vm));

        // Only a record that has never been saved gets empty disk and NIC lists, the added
        // timestamp and a false replica flag. An existing record keeps its stored values; in this
        // class only updateIsReplicaFlag changes the replica flag later.
        if (vm.getId() == null) {
            vm.setVirtualDisks(new ArrayList<VirtualDisk>(2))
                    .setVirtualNics(new ArrayList<>(2))
                    .setAdded(request.getTimestamp());

            vm.setIsReplica(false);
        }

        // Discovery always resets the condition to NORMAL, clearing any condition set earlier
        // through setVmCondition.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        // A missing memory value is recorded as 0. The core count is cores times sockets; for
        // example, 4 cores on 2 sockets gives 8.
        long memoryMb = proxmoxVm.getMemory() == null ? 0 : proxmoxVm.getMemory();
        int coreCount = proxmoxVm.getCores() * proxmoxVm.getSockets();

        VmSummaryProvider.POWER_STATE powerState = ProxmoxUtils.resolvePowerState(proxmoxVm.getStatus());

        vm.setCondition(condition);
        vm.setHost(host)
                .setClustered(clustered)
                .setCoreCount(coreCount)
                .setMemorySize(memoryMb)
                .setPowerState(powerState)
                .setUpdated(request.getTimestamp());

        // Wrapped so that a failure while rendering or logging the config dump is only logged and
        // does not abort the update.
        try {
            alerter.l7info("proxmox.services.vm.settings.dump", proxmoxVm.toString());
        } catch (Throwable t) {
            alerter.error(t);
        }

        if (identity.getUuid() != null) {
            vm.setUuid(identity.getUuid());
        }

        //update vm disks
        boolean vmDisksSupported = virtualDiskService.update(
                proxmoxVm, 
                di, 
                vm, 
                request.getTimestamp()
                );
        //update vm networking
        virtualNicService.update(
                proxmoxVm, 
                di, 
                vm, 
                request.getTimestamp()
                );

        // Size comes from the disk list that virtualDiskService has just refreshed, so this line
        // must stay after the disk update.
        vm.setSize(getVmSizeInByteByDisks(vm.getVirtualDisks()));

        // Must run after the power state is set, since the IP lookup is skipped unless the VM is
        // ON. A null ProxmoxService in the request makes it open its own connection.
        updateIpAddresses(request.getProxmoxService(), proxmoxVm, vm);

        vm.setOsType(proxmoxVm.getOsType());

        // Supported needs at least one disk and a true result from the disk update. A VM with no
        // disks is unsupported even when the disk service reports support.
        vm.setSupported(vm.getVirtualDisks().size() > 0 && vmDisksSupported);
        alerter.l7info("proxmox.services.discovery.vm.supported", vm.getSupported());
        vm.setVmTemplate(ProxmoxUtils.isVmTemplate(proxmoxVm));

        gr.save(vm);

        // Report the VM update event once the VM is persisted
        if (vm.getId() != null) {
            // The event carries the inventory vid, the name and the IP list just set, which is
            // null when the lookup was skipped or failed.
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new VirtualMachineUpdatedEvent(
                            InventoryTypeService.toVid(vm),
                            vm.getName(),
                            vm.getIpAddresses()
                    )
            );
        }
        return vm;
      } catch (Throwable t) {
        // Any failure, including the duplicate-UUID exception above, is wrapped again here before
        // it reaches discover, which wraps it once more.
        throw new ProxmoxDiscoveryServiceException(t);
      }
   }

  /**
   * Polls until the VM is committed by another discovery, the stop listener
   * is stopped or the timeout elapses. Returns {@code null} if no matching VM was found.
   */
  public VirtualMachine awaitCommittedVm(final VmDiscoveryRequest request, final StopListener stopListener)
          throws ProxmoxDiscoveryServiceException
  {
    try {
      VirtualMachineConfig proxmoxVm = request.getProxmoxVmConfig();
      String name = proxmoxVm.getName();
      // Uses the same identity derivation as discover, so it looks for the row a concurrent
      // discover of this config would write.
      VmIdentityInfo identity = gatherIdentityInfo(proxmoxVm);
      // The cluster check reads the discovery item, so it runs in its own read transaction with
      // reattached entities; its value stays fixed for all polls.
      final boolean clustered = gr.readAndReturnInNew(new ExecuteAndReturnClosure()
      {
        @SuppressWarnings("unchecked")
        @Override
        public <T> T execute() throws Exception
        {
          return (T)Boolean.valueOf(isClusteredVm(gr.reattach(request.getDi()), identity.getUuid(), gr.reattach(request.getHost())));
        }
      });

      alerter.l7info("proxmox.services.vm.account.wait.start", name);

      // The deadline uses the monotonic nanoTime clock, and the check below compares by
      // subtraction, which stays correct even if the nano counter wraps.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ACCOUNT_WAIT_TIMEOUT_MS);
      // With a null stopListener, polling ends only on a match or at the deadline. A stop request
      // returns null without the timeout warning.
      while (stopListener == null || !stopListener.isStopped()) {
        VirtualMachine committedVm = gr.readAndReturnInNew(new ExecuteAndReturnClosure()
        {
          @Override
          public <T> T execute() throws Exception
          {
            // Each round uses a fresh read transaction, so rows that other threads committed since
            // the last poll are seen.
            VirtualMachine localVm = identificationService.findLocalVm(
                identity.getUuid(),
                gr.reattach(request.getDi()),
                gr.reattach(request.getHost()),
                clustered
            );
            // A row with this UUID but a different numeric VM id is not accepted, and polling goes
            // on until the deadline; this matches the duplicate-UUID rule in discoverLocked.
            if (localVm != null && localVm.getVmId().equals(proxmoxVm.getVmId())) {
              return (T)localVm;
            }
            return null;
          }
        });
        if (committedVm != null) {
          alerter.l7info("proxmox.services.vm.account.wait.done", name);
          return committedVm;
        }
        // Checked after each lookup, so a deadline passing during a sleep still gets one more
        // lookup. With 5 s sleeps, the last poll comes at most about 5 s after the deadline.
        if (System.nanoTime() - deadline >= 0) {
          alerter.l7warn("proxmox.services.vm.account.wait.timeout", name);
          return null;
        }
        Thread.sleep(ACCOUNT_WAIT_INTERVAL_MS);
      }
      return null;
    } catch (InterruptedException t) {
      // An interrupt during the sleep restores the thread's interrupt flag and is treated like a
      // timeout: null is returned rather than an exception.
      Thread.currentThread().interrupt();
      return null;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  /**
   * Returns the given snapshotId once the Proxmox task has ended with ok or warning status. A
   * rejected request, a failed task or one still running at the polling limit raises
   * ProxmoxDiscoveryServiceException.
   */
  public String createSnapshot(VirtualMachine vm, String snapshotId, String snapshotDescription) throws Exception
  {
    try {
      alerter.l7info("proxmox.services.vm.snapshot.create.start", vm.getName(), snapshotId);

      // The host is loaded by reattaching it inside a read transaction, so its API host id and
      // connection data can be used after the transaction ends.
      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute()
        {
          //force fetch host
          return (T)gr.reattach(vm.getHost());
        }
      });

      String nodeId = host.getApiHostId();
      String vmIdStr = vm.getVmId().toString();

      // The request body repeats node, vmid and snapname as JSON. A description key is added only
      // when a description is given.
      JsonObject snapshotConfig = new JsonObject();
      snapshotConfig.addProperty("node", nodeId);
      snapshotConfig.addProperty("vmid", vmIdStr);
      snapshotConfig.addProperty("snapname", snapshotId);
      if (snapshotDescription != null) {
        snapshotConfig.addProperty("description", snapshotDescription);
      }

      // The connection is closed when the block ends, including when the failure throws inside it
      // leave the block.
      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        TaskResponse taskResponse = service.createVmSnapshot(nodeId, vmIdStr, snapshotConfig.toString());
        if (!taskResponse.isSuccess()) {
          throw new ProxmoxDiscoveryServiceException(
                  Lang.get("proxmox.services.vm.snapshot.create.failed", vm.getName(), snapshotId, taskResponse.getReason())
          );
        }
        // A response without a task id counts as done once the request is accepted. With a task
        // id, success needs a final ok or warning status within the 30-minute polling limit.
        if (taskResponse.getUpId() != null && !waitForTaskSuccess(service, nodeId, taskResponse.getUpId())) {
          throw new ProxmoxDiscoveryServiceException(
                  Lang.get("proxmox.services.vm.snapshot.create.failed", vm.getName(), snapshotId, taskResponse.getUpId())
          );
        }
      }

      alerter.l7info("proxmox.services.vm.snapshot.create.finish", vm.getName(), snapshotId);

      return snapshotId;
    } catch (ProxmoxDiscoveryServiceException t) {
      // Already-worded failures pass through unchanged. Anything else becomes the localized
      // create-failed message holding the cause's description, built from that text alone without
      // attaching the cause.
      throw t;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(
              Lang.get("proxmox.services.vm.snapshot.create.failed", vm.getName(), snapshotId, Utils.getDescription(t))
      );
    }
  }

  /**
   * A timed-out poll, seen as a null status, counts as failure, as does any final status other
   * than ok or warning.
   */
  private boolean waitForTaskSuccess(ProxmoxService service, String node, String taskId) throws Exception
  {
    TaskStatus status = waitForTaskCompletion(service, node, taskId);
    return status != null && (status.isOk() || status.isWarning());
  }

  /**
   * Returns the first status that is not running, which can be a failure. It sleeps 3 s after each
   * running result, so a task still running after 600 checks yields null after about 30 minutes.
   */
  private TaskStatus waitForTaskCompletion(ProxmoxService service, String node, String taskId) throws Exception
  {
    for (int i = 0; i < TASK_CHECK_MAX_ATTEMPTS; i++) {
      TaskStatus status = service.getTaskStatus(node, taskId);
      if (!status.isRunning()) {
        return status;
      }
      Thread.sleep(TASK_CHECK_INTERVAL_MS);
    }
    return null;
  }

  public void revertVmToSnapshot(VirtualMachine vm, String snapshotId) throws Exception
  {
    try {
      alerter.l7info("proxmox.services.vm.snapshot.revert.start", vm.getName(), snapshotId);

      // Follows the same flow as createSnapshot. A rollback task still running at the polling
      // limit raises ProxmoxRollbackInProgressException instead of the failure exception, telling
      // callers the rollback has not ended.
      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute()
        {
          //force fetch host
          return (T)gr.reattach(vm.getHost());
        }
      });

      String nodeId = host.getApiHostId();
      String vmIdStr = vm.getVmId().toString();

      JsonObject rollbackConfig = new JsonObject();
      rollbackConfig.addProperty("node", nodeId);
      rollbackConfig.addProperty("vmid", vmIdStr);
      rollbackConfig.addProperty("snapname", snapshotId);

      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        // The snapshot name is passed both as an argument and inside the JSON config.
        TaskResponse taskResponse = service.rollbackVmToSnapshot(nodeId, vmIdStr, snapshotId, rollbackConfig.toString());
        if (!taskResponse.isSuccess()) {
          throw new ProxmoxDiscoveryServiceException(
                  Lang.get("proxmox.services.vm.snapshot.revert.failed", vm.getName(), snapshotId, taskResponse.getReason())
          );
        }
        if (taskResponse.getUpId() != null) {
          TaskStatus status = waitForTaskCompletion(service, nodeId, taskResponse.getUpId());
          if (status == null) {
            throw new ProxmoxRollbackInProgressException(
                    Lang.get("proxmox.services.vm.snapshot.revert.inprogress", vm.getName(), snapshotId, taskResponse.getUpId())
            );
          }
          // A finished task counts as success only with ok or warning status, the same rule
          // waitForTaskSuccess applies.
          if (!status.isOk() && !status.isWarning()) {
            throw new ProxmoxDiscoveryServiceException(
                    Lang.get("proxmox.services.vm.snapshot.revert.failed", vm.getName(), snapshotId, taskResponse.getUpId())
            );
          }
        }
      }

      alerter.l7info("proxmox.services.vm.snapshot.revert.finish", vm.getName(), snapshotId);
    } catch (ProxmoxDiscoveryServiceException t) {
      // Pre-worded failures pass through; any other error gets the revert-failed message with the
      // cause's description.
      throw t;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(
              Lang.get("proxmox.services.vm.snapshot.revert.failed", vm.getName(), snapshotId, Utils.getDescription(t))
      );
    }
  }

  public boolean unlockVmAfterFailedRollback(VirtualMachine vm) throws Exception
  {
    try {
      // Returns false when the VM's config cannot be read or carries no rollback lock, and true
      // once that lock is cleared. It refuses to unlock while a snapshot rollback task is still
      // active for this VM.
      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute()
        {
          //force fetch host
          return (T)gr.reattach(vm.getHost());
        }
      });

      String nodeId = host.getApiHostId();

      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        GetVirtualMachineConfigResponse configResponse = service.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(nodeId, vm.getVmId())
        );
        // A null response or config is treated like an unlocked VM, so the method returns false
        // without calling the unlock API.
        VirtualMachineConfig vmConfig = configResponse == null ? null : configResponse.getVmConfig();
        if (vmConfig == null || !ROLLBACK_LOCK.equalsIgnoreCase(vmConfig.getLock())) {
          return false;
        }

        // Checked before unlocking, so the rollback lock is cleared only when no snapshot rollback
        // task for this VM is active on the node.
        NodeTask runningRollback = findRunningRollbackTask(service, nodeId, vm.getVmId().toString());
        if (runningRollback != null) {
          throw new ProxmoxRollbackInProgressException(
                  Lang.get("proxmox.services.vm.unlock.rollback.inprogress", vm.getName(), runningRollback.getUpId())
          );
        }

        alerter.l7info("proxmox.services.vm.unlock.rollback.start", vm.getName());
        TaskResponse taskResponse = service.unLockVm(new VirtualMachineRequest(nodeId, vm.getVmId().toString()));
        if (!taskResponse.isSuccess()) {
          throw new ProxmoxDiscoveryServiceException(
                  Lang.get("proxmox.services.vm.unlock.rollback.failed", vm.getName(), taskResponse.getReason())
          );
        }
        // Waits for the unlock task like the other actions; a timeout or any final status other
        // than ok or warning counts as failure.
        if (taskResponse.getUpId() != null && !waitForTaskSuccess(service, nodeId, taskResponse.getUpId())) {
          throw new ProxmoxDiscoveryServiceException(
                  Lang.get("proxmox.services.vm.unlock.rollback.failed", vm.getName(), taskResponse.getUpId())
          );
        }
      }
      alerter.l7info("proxmox.services.vm.unlock.rollback.finish", vm.getName());
      return true;
    } catch (ProxmoxDiscoveryServiceException t) {
      throw t;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(
              Lang.get("proxmox.services.vm.unlock.rollback.failed", vm.getName(), Utils.getDescription(t))
      );
    }
  }

  private NodeTask findRunningRollbackTask(ProxmoxService service, String nodeId, String vmId) throws Exception
  {
    // Scans the node's active tasks for this VM and returns the first one flagged as a snapshot
    // rollback. A null list, an empty list or no match gives null.
    List<NodeTask> activeTasks = service.getActiveVmTasks(nodeId, vmId);
    if (activeTasks == null) {
      return null;
    }
    for (NodeTask task : activeTasks) {
      if (task.isSnapshotRollback()) {
        return task;
      }
    }
    return null;
  }

  public void removeSnapshot(VirtualMachine vm, String snapshotId) throws Exception
  {
    try {
      // This method reads no task response and does no polling of its own. Every failure,
      // including one from the delete call, becomes the localized remove-failed exception.
      alerter.l7info("proxmox.services.vm.snapshot.remove.start", vm.getName(), snapshotId);

      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute()
        {
          //force fetch host
          return (T)gr.reattach(vm.getHost());
        }
      });

      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        service.deleteVmSnapshot(host.getApiHostId(), vm.getVmId().toString(), snapshotId, false);
      }

      alerter.l7info("proxmox.services.vm.snapshot.remove.finish", vm.getName(), snapshotId);
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(
              Lang.get("proxmox.services.vm.snapshot.remove.failed", vm.getName(), snapshotId, Utils.getDescription(t))
      );
    }
  }

  /**
   * Creates a lock UUID based on the VM and host/discovery item.
   */
  private String createLockUuid(VmIdentityInfo vmIdentityInfo, ProxmoxDiscoveryItem di, ProxmoxHost proxmoxHost, boolean clustered)
  {
    // Example: UUID abc with discovery item 7 gives abc_di_7 when clustered, and host 3 gives
    // abc_3 when not. The _di_ infix keeps the two forms apart even when a host and a discovery
    // item share an id.
    return clustered
        ? vmIdentityInfo.getUuid() + "_di_" + di.getId()
        : vmIdentityInfo.getUuid() + "_" + proxmoxHost.getId();
  }

  /**
   * @param preferProxmoxService it is used to speed up the discovery process. if it is null
   *                             then the network interface is fetched via a new connection to proxmox
   */
  private void updateIpAddresses(ProxmoxService preferProxmoxService, VirtualMachineConfig proxmoxVm, VirtualMachine vm)
  {
    try {
      // Skipped when the guest agent is disabled or the VM is not ON. The stored IP list is then
      // cleared, so a stopped VM does not keep addresses from an earlier run.
      if (proxmoxVm.isAgentDisabled() || !VmSummaryProvider.POWER_STATE.ON.equals(vm.getPowerState())) {
        vm.setIpAddresses(null);
        alerter.l7warn("proxmox.services.vm.skip.ip", proxmoxVm.getName());
        return;
      }

      List<NetworkInterface> networkInterfaces;
      // With no reusable connection, one is opened for the VM and closed after the single call;
      // otherwise the caller's connection is used and left open.
      if (preferProxmoxService == null) {
        try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, vm)) {
          networkInterfaces = proxmoxService.getVirtualMachineNetworkInterfaces(
                  new GetVirtualMachineNetworkInterfaceRequest(vm.getHost().getApiHostId(), vm.getVmId())
          ).getNetworkInterfaces();
        }
      }
      else {
        networkInterfaces = preferProxmoxService.getVirtualMachineNetworkInterfaces(
                new GetVirtualMachineNetworkInterfaceRequest(vm.getHost().getApiHostId(), vm.getVmId())
        ).getNetworkInterfaces();
      }
      if (CollectionUtils.isNotNullAndNotEmpty(networkInterfaces)) {
        List<String> ipAddresses = new ArrayList<String>();
        for (NetworkInterface networkInterface : networkInterfaces) {
          if (networkInterface.getIpAddresses() == null) {
            continue;
          }
          for (IpAddress ipAddress : networkInterface.getIpAddresses()) {
            InetAddress inetAddress = InetAddress.getByName(ipAddress.getIpAddress());
            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
              ipAddresses.add(ipAddress.getIpAddress());
            }
          }
        }
        // If nothing qualifies, the stored list is left as it was instead of being cleared.
        if (ipAddresses.size() > 0) {
          vm.setIpAddresses(ipAddresses);
        }
      }
    } catch (Throwable t) {
      // Any failure, including a parse error on a single address, discards all addresses for this
      // VM and only logs a warning, so discovery continues.
      vm.setIpAddresses(null);
      alerter.l7warn("proxmox.services.vm.error.ip", proxmoxVm.getName(), Utils.getDescription(t));
    }
    alerter.l7info("proxmox.services.discovery.vm.ip", String.valueOf(vm.getIpAddresses()));
  }

  public List<VirtualMachine> getByHost(ProxmoxHost host, @N String filter) throws ProxmoxDiscoveryServiceException
  {
    try {
      // Without a filter it returns all of the host's VMs ordered by name case-insensitively; with
      // a filter it runs the resolver's partial-name search restricted to that host.
      return filter == null
              ? gr.getMultipleByAttribute(
              VirtualMachine.class,
              Restriction.NAME_ASC_CI,
              "host",
              host
      )
              : gr.searchByPartialName(
              VirtualMachine.class,
              filter,
              "host",
              host
      );
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public List<VirtualMachine> getByUuid(String vmUuid) throws ProxmoxDiscoveryServiceException
  {
    try {
      // Returns every stored record with this UUID across all hosts, with no ordering restriction.
      return gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", vmUuid);
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public boolean isRunning(VirtualMachine vm) throws ProxmoxDiscoveryServiceException
  {
    try {
      // Asks Proxmox for the VM's live status instead of reading the stored power state; only ON
      // counts as running.
      VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, vm);
      VmSummaryProvider.POWER_STATE powerState = ProxmoxUtils.resolvePowerState(proxmoxVm.getStatus());
      return VmSummaryProvider.POWER_STATE.ON.equals(powerState);
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public boolean exists(VirtualMachine vm) throws ProxmoxDiscoveryServiceException
  {
    try {
      VirtualMachineConfig proxmoxVm;
      try {
        // True only when Proxmox returns a config whose UUID equals the stored one, so a numeric
        // VM id now held by another VM gives false. Not-found and invalid-target-host errors are
        // logged and give false; other Proxmox errors are rethrown and then wrapped.
        proxmoxVm = ProxmoxUtils.createVm(gr, vm);
        return proxmoxVm.getUuid().equals(vm.getUuid());
      } catch (ProxmoxException | ProxmoxNotFoundException e) {
        alerter.error(e);
        if (e instanceof ProxmoxNotFoundException) {
          return false;
        }
        if (e instanceof ProxmoxException && !(e instanceof InvalidTargetHostException)) {
          throw e;
        }
      }
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
    return false;
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws ProxmoxDiscoveryServiceException
  {
    try {
      // Reattached inside the surrounding transaction before the change. A null currentDatetime
      // stamps the current time, and the next discovery run resets the condition to NORMAL.
      vm = gr.reattach(vm);
      vm.setCondition(condition);
      vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
      gr.save(vm);
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public void destroyVm(final VirtualMachine vm) throws ProxmoxDiscoveryServiceException
  {
    try {
      alerter.l7info("proxmox.services.vm.destroy.start", vm.getName(), vm.getUuid());
      // A VM that is missing or replaced on Proxmox ends here with a log line and no destroy call.
      if (!exists(vm)) {
        alerter.l7info("proxmox.services.vm.destroy.finish2", vm.getName(), vm.getUuid());
        return;
      }
      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute() throws ProxmoxException
        {
          return (T) gr.reattach(vm.getHost());
        }
      });

      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
        // Checked again on a fresh config just before destroying, so a numeric id taken over by
        // another VM since the exists check is left alone. The mismatch logs both UUIDs and the
        // smbios1 value, and the method returns normally.
        if (!vm.getUuid().equals(response.getVmConfig().getUuid())) {
          alerter.l7warn(
              "proxmox.services.vm.destroy.failed1",
              vm.getUuid(),
              response.getVmConfig().getUuid(),
              response.getVmConfig().getSmbios1()
          );
          return;
        }

        // The call's result is not inspected and no task is polled here.
        service.destroyVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()), false, false);
        alerter.l7info("proxmox.services.vm.destroy.finish", vm.getName(), vm.getUuid());
      }
    } catch (Throwable t) {
      // Every failure becomes the localized destroy-failed exception, which carries only the
      // cause's description.
      throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.destroy.failed", Utils.getDescription(t)));
    }
  }

  /**
   * Removes the VM, flushing immediately when {@code now} is set.
   */
  public void remove(VirtualMachine vm, boolean now) throws ProxmoxDiscoveryServiceException
  {
    try {
      if (now) {
        gr.removeAndFlush(vm);
      } else {
        gr.remove(vm);
      }
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public List<VirtualMachine> getByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException
  {
    try {
      return gr.getMultipleByAttribute(
              VirtualMachine.class,
          Restriction.NAME_ASC_CI,
              "host",
              host
      );
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public List<VirtualMachine> getByHosts(List<ProxmoxHost> hosts) throws ProxmoxDiscoveryServiceException
  {
    try {
      // The whole host list is passed as the attribute value; collectChildVirtualMachines calls
      // this with a cluster's hosts.
      return gr.getMultipleByAttribute(
              VirtualMachine.class,
              Restriction.NAME_ASC_CI,
              "host",
              hosts
      );
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public int countByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException
  {
    try {
      return gr.getInstanceCount(
              VirtualMachine.class,
              Restriction.withAlias("host"),
              "host",
              host
      );
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  /**
   * This method collect all VM data needed to perform the identification
   * and returns an {@link VmIdentityInfo} which encapsulates the information.
   */
  private VmIdentityInfo gatherIdentityInfo(VirtualMachineConfig proxmoxVm)
  {
    // One MAC per NIC, in config order. A config with no networks gives an empty list, not null,
    // and the third identity field is left null.
    List<String> macAddresses = new ArrayList<String>();
    List<VirtualNic> networks = (proxmoxVm.getNetworks() == null) ? Collections.<VirtualNic>emptyList() : proxmoxVm.getNetworks();

    for (VirtualNic nic : networks) {
      macAddresses.add(nic.getMac());
    }

    return new VmIdentityInfo(
        proxmoxVm.getName(),
        proxmoxVm.getUuid(),
        null,
        macAddresses
    );
  }

  public boolean refreshVmOwnerNode(ProxmoxService proxmoxService, VirtualMachine vm) throws ProxmoxDiscoveryServiceException
  {
    try {
      // Moves a clustered VM's record to the stored host for the node that Proxmox now reports for
      // it, and returns true only when the host changed and was saved. A non-cluster discovery
      // item, a VM missing from the cluster resources or a UUID mismatch leaves the record alone
      // and gives false.
      vm = gr.reattach(vm);
      ProxmoxDiscoveryItem di = getDi(vm);
      if (!ProxmoxDiscoveryItem.TYPE.CLUSTER.equals(di.getType())) {
        return false;
      }

      Long vmId = vm.getVmId();
      List<VirtualMachineConfig> clusterVms = proxmoxService.getClusterResourceVms().getClusterVMs();
      // Matches on the numeric VM id across the whole cluster and takes the first entry with that
      // id.
      VirtualMachineConfig clusterVm = (clusterVms == null || clusterVms.isEmpty())
              ? null
              : clusterVms.stream()
              .filter(v -> v.getVmId().equals(vmId))
              .findFirst()
              .orElse(null);
      String nodeId = clusterVm == null || clusterVm.getNode() == null ? null : clusterVm.getNode();
      // The config is fetched from the node named in the resource list, so the stored UUID is
      // compared with that node's own copy.
      clusterVm = nodeId == null ? null : proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, clusterVm.getVmId())).getVmConfig();

      if (clusterVm == null || !vm.getUuid().equals(clusterVm.getUuid())) {
        alerter.l7info("proxmox.services.discovery.vm.owner.node.no.resource", vm.getUuid());
        return false;
      }

      Node currentNode = proxmoxService.getNode(new GetNodeRequest(nodeId)).getNode();
      String nodeVersion = ProxmoxUtils.getVersion(proxmoxService.getNodeVersion(currentNode.getNode()));
      // Builds a host identity for the reported node, so findLocalHost can map that node to a
      // stored ProxmoxHost within this discovery item.
      HostIdentityInfo identity = hostService.gatherIdentityInfo(proxmoxService, currentNode, nodeVersion, di);

      FindLocalHostRequest findRequest = new FindLocalHostRequest()
              .setDi(di)
              .setIdentity(identity)
              .setAllowAlienDi(false);
      ProxmoxHost foundHost = identificationService.findLocalHost(findRequest);

      // Nothing changes when the node maps to no stored host or to the VM's current host; only a
      // different stored host is written.
      if (foundHost != null && !foundHost.getId().equals(vm.getHost().getId())) {
          alerter.l7info("proxmox.services.discovery.vm.owner.node.new", foundHost.getName(), vm.getName());
          vm.setHost(foundHost);
          gr.save(vm);
          return true;
      }
      alerter.l7info("proxmox.services.discovery.vm.owner.node.start", vm.getName());
      return false;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public void powerOnVm(final VirtualMachine vm, boolean initiateOnly) throws ProxmoxDiscoveryServiceException {
    try {
      // With initiateOnly set, it returns once Proxmox accepts the start request; otherwise it
      // also waits for the task to end with ok or warning status. A UUID mismatch on the numeric
      // id is only logged, and the VM is not started.
      alerter.l7info("proxmox.services.vm.power.on.start", vm.getName());
      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute() throws ProxmoxException
        {
          return (T) gr.reattach(vm.getHost());
        }
      });
      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
        if (!vm.getUuid().equals(response.getVmConfig().getUuid())) {
          alerter.l7warn(
              "proxmox.services.vm.power.on.not.exists1",
              vm.getUuid(),
              response.getVmConfig().getUuid(),
              response.getVmConfig().getSmbios1()
          );
          return;
        }

        TaskResponse taskResponse = service.powerOnVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()));
        if (!taskResponse.isSuccess()) {
          throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.power.on.failed", vm.getName(), taskResponse.getReason()));
        }
        if (!initiateOnly && taskResponse.getUpId() != null && !waitForTaskSuccess(service, host.getApiHostId(), taskResponse.getUpId())) {
          throw new ProxmoxDiscoveryServiceException(
                  Lang.get("proxmox.services.vm.power.on.failed", vm.getName(), taskResponse.getUpId())
          );
        }
        alerter.l7info("proxmox.services.vm.power.on.finish", vm.getName(), vm.getUuid());
      }
    } catch (ProxmoxDiscoveryServiceException t) {
      throw t;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public void powerOffVm(final VirtualMachine vm, boolean initiateOnly) throws ProxmoxDiscoveryServiceException {
    try {
      // Same flow and rules as powerOnVm, using the power-off call.
      alerter.l7info("proxmox.services.vm.power.off.start", vm.getName());
      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute() throws ProxmoxException
        {
          return (T) gr.reattach(vm.getHost());
        }
      });
      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
        if (!vm.getUuid().equals(response.getVmConfig().getUuid())) {
          alerter.l7warn(
              "proxmox.services.vm.power.off.not.exists1",
              vm.getUuid(),
              response.getVmConfig().getUuid(),
              response.getVmConfig().getSmbios1()
          );
          return;
        }

        TaskResponse taskResponse = service.powerOffVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()));
        if (!taskResponse.isSuccess()) {
          throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.power.off.failed", vm.getName(), taskResponse.getReason()));
        }
        if (!initiateOnly && taskResponse.getUpId() != null && !waitForTaskSuccess(service, host.getApiHostId(), taskResponse.getUpId())) {
          throw new ProxmoxDiscoveryServiceException(
                  Lang.get("proxmox.services.vm.power.off.failed", vm.getName(), taskResponse.getUpId())
          );
        }
        alerter.l7info("proxmox.services.vm.power.off.finish", vm.getName(), vm.getUuid());
      }
    } catch (ProxmoxDiscoveryServiceException t) {
      throw t;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public void shutdownVm(final VirtualMachine vm) throws ProxmoxDiscoveryServiceException
  {
    try {
      // Unlike the power methods there is no UUID check, and the task is always awaited. The
      // shutdown call gets the 120-second guest timeout.
      alerter.l7info("proxmox.services.vm.shutdown.start", vm.getName());
      ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute() throws ProxmoxException
        {
          return (T) gr.reattach(vm.getHost());
        }
      });
      try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
        TaskResponse taskResponse = service.shutdownVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()), GUEST_SHUTDOWN_TIMEOUT_SECONDS, true);
        if (!taskResponse.isSuccess()) {
          throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.shutdown.failed", vm.getName(), taskResponse.getReason()));
        }
        if (taskResponse.getUpId() != null && !waitForTaskSuccess(service, host.getApiHostId(), taskResponse.getUpId())) {
          throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.shutdown.failed", vm.getName(), taskResponse.getUpId()));
        }
        alerter.l7info("proxmox.services.vm.shutdown.finish", vm.getName(), vm.getUuid());
      }
    } catch (ProxmoxDiscoveryServiceException t) {
      throw t;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  /**
   * Graceful shutdown with timeout. If it fails, force power off. Failure is logged but not rethrown.
   */
  public void shutdownVmWithFallback(VirtualMachine vm, ProxmoxService service, String nodeId, String vmIdStr)
  {
    try {
      // shutdownVm opens its own connection from the VM's host. Only the forced power-off uses the
      // caller's service, node id and VM id string, so those must describe the same VM.
      shutdownVm(vm);
    } catch (Throwable t) {
      alerter.error(t);
      try {
        // The power-off response is neither checked nor awaited, and its failure is only logged,
        // like the shutdown's.
        service.powerOffVm(new VirtualMachineRequest(nodeId, vmIdStr));
      } catch (Throwable t2) {
        alerter.error(t2);
      }
    }
  }

  private boolean isClusteredVm(ProxmoxDiscoveryItem di, String vmId, ProxmoxHost currentHost) throws ProxmoxDiscoveryServiceException
  {
    // The result depends only on whether the discovery item has a cluster, so every VM of one
    // discovery item gets the same answer.
    ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
    boolean isClustered = cluster != null;
    alerter.l7info("proxmox.services.vm.clustered.state", isClustered);
    return isClustered;
  }

  private ProxmoxDiscoveryItem getDi(VirtualMachine vm) throws Exception
  {
    // Reads the VM's discovery item in its own read transaction, reattaching both entities there.
    return gr.readAndReturn(new ExecuteAndReturnClosure()
    {
      @Override
      public <T> T execute()
      {
        VirtualMachine innerVm = gr.reattach(vm);
        return (T)gr.reattach(innerVm.getDiscoveryItem());
      }
    });
  }

  @Transactional(readOnly = true)
  public Set<String> collectParents(VirtualMachine virtualMachine)
      throws ProxmoxDiscoveryServiceException
  {
    try {
      Set<String> parents = new HashSet<String>();
      // Returns the vids of the VM's host and of each ancestor reached through getParent. The VM's
      // own vid is not included, and a VM without a host gives an empty set.
      virtualMachine = gr.reattach(virtualMachine);
      collectParentsTo(virtualMachine.getHost(), parents);
      return parents;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  private void collectParentsTo(Hierarchical item, Set<String> parents)
  {
    if (item == null) {
      return;
    }
    // A do-while, so the starting item is added before its parents; the walk stops at the first
    // null parent.
    do {
      parents.add(InventoryTypeService.toVid((Identifiable)item));
    }
    while ((item = item.getParent()) != null);
  }

  public List<VirtualMachine> getByDiscoveryItem(ProxmoxDiscoveryItem di, String uuid) throws ProxmoxDiscoveryServiceException
  {
    // For a clustered discovery item, VMs with this UUID on any host of the cluster match;
    // otherwise only VMs on hosts of this discovery item match.
    ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
    try {
      return cluster == null
          ? gr.getMultipleByAttribute(
          VirtualMachine.class,
          Restriction.withAlias("host"),
          "host.discoveryItem",
          di,
          "uuid",
          uuid
      )
          : gr.getMultipleByAttribute(
              VirtualMachine.class,
              Restriction.withAlias("host"),
              "host.cluster",
              cluster,
              "uuid",
              uuid
      );
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public List<VirtualMachine> getByVmIdExceptCurrentVm(VirtualMachine currentVm)
      throws ProxmoxDiscoveryServiceException
  {
    try {
      // Returns the stored VMs that share the current VM's UUID, minus the current record. Only
      // the first entry with the current id is removed, and then scanning stops.
      List<VirtualMachine> sameVmIdVms = gr.getMultipleByAttribute(
          VirtualMachine.class,
          null,
          "uuid",
          currentVm.getUuid()
      );

      Iterator<VirtualMachine> iterator = sameVmIdVms.iterator();
      while (iterator.hasNext()) {
        VirtualMachine vm = iterator.next();
        if (vm.getId().equals(currentVm.getId())) {
          iterator.remove();
          break;
        }
      }
      return sameVmIdVms;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public List<VirtualMachine> getAllVmByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException
  {
    try {
      List<VirtualMachine> result = new ArrayList<VirtualMachine>();
      // Collects the VMs of every host in the item's cluster, if there is one, followed by the VMs
      // of every host of the item itself. Each host's part is ordered by name.
      ProxmoxCluster clusters = clusterService.getByDiscoveryItem(di);
      if (clusters != null) {
        List<VirtualMachine> vmsCluster = getAllVmByCluster(clusters);
        if (CollectionUtils.isNotNullAndNotEmpty(vmsCluster)) {
          result.addAll(vmsCluster);
        }
      }
      List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(di);
      for (final ProxmoxHost host : hosts) {
        List<VirtualMachine> vms = getByHost(host);
        if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
          result.addAll(vms);
        }
      }
      return result;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public List<VirtualMachine> getAllVmByCluster(ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException
  {
    try {
      List<VirtualMachine> result = new ArrayList<VirtualMachine>();
      // Goes host by host in the order hostService returns them; hosts without VMs add nothing.
      List<ProxmoxHost> hosts = hostService.getByCluster(cluster);
      for (final ProxmoxHost host : hosts) {
        List<VirtualMachine> vms = getByHost(host);
        if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
          result.addAll(vms);
        }
      }
      return result;
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId)
  {
    try {
      // Registers the snapshot under its parent VM's UUID, using the snapshot id as both
      // identifier and name. Service errors are logged only, so the caller never sees them.
      ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
              .setHvType(CommonConstants.HvType.PROXMOX)
              .setIntegrationObjectType(ProxmoxVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC
                      .toString())
              .setParentType(ProxmoxConstants.TYPE.PROXMOX_VM)
              .setParentIdentifier(vm.getUuid())
              .setObjectType(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT)
              .setObjectIdentifier(snapshotId)
              .setObjectName(snapshotId)
              .setObsoleteImmediately(false);
      volatileObjectService.create(createRequest);
    } catch (VolatileObjectServiceException e) {
      alerter.error(e);
    }
  }

  public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId)
  {
    try {
      // Uses the same parent and object keys as the creation report above, and likewise only logs
      // service errors.
      ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
              .setHvType(CommonConstants.HvType.PROXMOX)
              .setIntegrationObjectType(ProxmoxVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC
                      .toString())
              .setParentType(ProxmoxConstants.TYPE.PROXMOX_VM)
              .setParentIdentifier(vm.getUuid())
              .setObjectType(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT)
              .setObjectIdentifier(snapshotId);
      volatileObjectService.reportRemoval(removeRequest);
    } catch (VolatileObjectServiceException e) {
      alerter.error(e);
    }
  }

  /**
   * Sums the positive capacities of the given virtual disks to get the total size of the VM.
   *
   * @return - return VM size in byte
   */
  private static Long getVmSizeInByteByDisks(List<VirtualDisk> disks)
  {
    // Null and non-positive capacities are skipped, and an empty list gives 0. Example: disks of
    // 1048576 KB and 2097152 KB give 3145728 KB, which times 1024 is 3221225472 bytes.
    long sizeInKb = 0;
    for (VirtualDisk disk : disks) {
      Long capacityInKb = disk.getCapacityInKb();
      if (capacityInKb != null && capacityInKb > 0) {
        sizeInKb += capacityInKb;
      }
    }
    return sizeInKb * 1024L;
  }

  @Transactional(readOnly = true)
  public ProxmoxMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest)
          throws ProxmoxDiscoveryServiceException
  {
    try {
      // The request's source object must be a VirtualMachine; otherwise the cast fails and the
      // error is wrapped. The job fields are copied as given, and only the template flag comes
      // from the stored VM.
      VirtualMachine vm = gr.reattach((VirtualMachine)vmMetadataRequest.getSourceObject());

      return new ProxmoxMetadata()
              .setJobUuid(vmMetadataRequest.getJobUuid())
              .setJobName(vmMetadataRequest.getJobName())
              .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
              .setExpired(vmMetadataRequest.getExpired())
              .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
              .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                      vmMetadataRequest.getProtectedPolicy()))
              .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo())
              .setVmTemplate(vm.isVmTemplate());
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  public void discoverSavepoints(ProxmoxService proxmoxService, VirtualMachine vm)
          throws ProxmoxDiscoveryServiceException
  {
    LockResult lock = null;
    try {
      // Runs snapshot discovery for one VM under an exclusive VM lock. A null VM or a lock held
      // elsewhere skips the work without error; the held-lock case logs a warning naming the
      // blocking activity.
      if (vm == null) {
        return;
      }

      // Lock the VM during the discovery to avoid race conditions
      lock = lockService.lock(LockRequest.exclusive(
              vm,
              DEFAULT_LOCK_OWNER,
              true,
              LockingConstants.LOCK_REASON.DISCOVER
      ));
      if (lock.notGranted()) {
        alerter.l7warn(
            "proxmox.services.discovery.vm.cannot.lock",
            vm.getName(),
            LockUtils.getBlockingActivity(lock, gr)
        );
        return;
      }

      snapshotService.discoverSnapshots(proxmoxService, vm);
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    } finally {
      // Runs on every exit; lock is still null when the VM was null or the lock call itself threw.
      lockService.unlock(lock);
    }
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public VirtualMachine updateIsReplicaFlag(VirtualMachine vm) throws ProxmoxDiscoveryServiceException
  {
    try {
      // A VM that was never saved is returned unchanged. Otherwise the flag is true exactly when
      // the VM has at least one savepoint, and the saved entity is returned.
      if (vm == null || vm.getId() == null) {
        return vm;
      }

      vm = gr.reattach(vm);

      if (vm.getSavepoints() != null && vm.getSavepoints().size() > 0) {
        vm.setIsReplica(true);
      } else {
        vm.setIsReplica(false);
      }

      return gr.save(vm);
    } catch (Throwable t) {
      throw new ProxmoxDiscoveryServiceException(t);
    }
  }

  @Transactional(readOnly = true)
  public CountVmTypesResponse countVmTypes(List<String> vidList)
  {
    // Hands the query straight to the DAO in a read-only transaction; unlike most methods here,
    // failures are not wrapped.
    return proxmoxVirtualMachineDao.countVmTypes(vidList);
  }

  @Transactional(readOnly = true)
  public List<String> getVmMastertenantVids(List<Long> hostIds)
  {
    return proxmoxVirtualMachineDao.getVmMastertenantVids(hostIds);
  }

  /**
   * Collect child virtual machines from parent
   *
   * @param parent        vm parent object
   * @param excludedVidList - virtual identifiers of hosts whose VMs are skipped
   * @return the found virtual machines that are contained in the given parent.
   */
  public List<VirtualMachine> collectChildVirtualMachines(Identifiable parent, List<String> excludedVidList)
      throws ProxmoxDiscoveryServiceException
  {
    // Host parents ignore the exclusion list. Cluster parents drop hosts whose vid is listed,
    // which changes the list hostService returned, so that list must be modifiable and
    // excludedVidList must be non-null. Any other parent type raises FeatureNotSupportedException.
    if (parent instanceof ProxmoxHost) {
      return getByHost((ProxmoxHost)parent);
    } else if (parent instanceof ProxmoxCluster) {
      List<ProxmoxHost> hosts = hostService.getByCluster((ProxmoxCluster)parent);
      hosts.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
      return getByHosts(hosts);
    } else {
      throw new FeatureNotSupportedException();
    }
  }
}
