/*
 * Keeps, per tenant, the licensed units (hosts with socket counts, VMs, EC2 instances, physical
 * servers and workstations, Office 365 users, Oracle databases and NAS sizes) used by each job,
 * plus the units allocated to each tenant, and answers licensing checks from them. Job usage lives
 * in a TenantLocal UsageInfo keyed by job id, while host socket data sits in two shared maps, one
 * for regular and one for real-time replication (RTR) jobs, which removeMissingHosts prunes
 * whenever job usage shrinks or changes. Counting methods read one tenant, or visit every tenant
 * through usageInfoHolder.eachTenantNoException. The isJobIn... checks add a job's own units to
 * the units other jobs use, compare the sum with limits and log the outcome. updateAllocatedUnits
 * checks a tenant's requested allocation against license limits together with the other tenants'
 * stored allocations, and tenant lifecycle callbacks load, drop or keep that allocation and
 * remote-tenant state.
 */
package com.company.product.services.licensing.allocation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.IsJobInWorkloadLimitsRequest;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.integration.ResourceUsageInfoManagementIntegration;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.SupportData;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A Spring service bean; as TenantLifecycleAware it gets enable, disable and remove callbacks for
 * each tenant and updates usage, allocation and remote-tenant state from them.
 */
@Service
public class LicensedUnitsManagementService implements TenantLifecycleAware {

   /**
    * Every isJobIn... check logs its result through this alerter, with a message key followed by
    * the figures used in the decision.
    */
   @Autowired
   @Qualifier("AlerterLicensing")
   private Alerter alerter;

   /**
    * Provides the stored tenant allocations and remote tenant ids on master startup, and the sets
    * of enabled local and remote tenants that the cross-tenant counters iterate.
    */
   @Autowired
   private MultitenancyInfoService multitenancyInfoService;

   /**
    * addJobState uses it to find the ResourceUsageInfoManagementIntegration registered for a
    * request's hypervisor type.
    */
   @Autowired
   IntegrationLocatorService integrationLocatorService;

   /**
    * Synchronization guard for the shared usage and allocation state of this class.
    */
   private static final Object LOCK = new Object();

   /**
    * Selects which per-tenant counter countUsedUnits calls; SOCKET_FOR_RTR and VM_FOR_RTR pick the
    * counters that read the RTR job maps and RTR host map.
    */
   public enum LICENSE_RESOURCE_TYPE {
      SOCKET, VM, EC2_INSTANCE, PHYSICAL_SERVER, PHYSICAL_WORKSTATION, OFFICE365, ORACLE_DB, SOCKET_FOR_RTR, VM_FOR_RTR
   }

   /**
    * Mapping between hosts and their information (used for sockets counting / virtualization HVs which appear
    * to be VMs otherwise).
    */
   private final Map<String, UsedHostInfo> hostToInfo = new HashMap<>(20);
   /**
    * Keyed by host UUID like hostToInfo, but pruned against the RTR job-to-host maps, so it
    * supplies socket counts for real-time replication jobs. addHostUsage writes the same
    * UsedHostInfo into both maps whatever the job type.
    */
   private final Map<String, UsedHostInfo> hostToInfoForRtr = new HashMap<>(20);

   /**
    * Mapping between tenant UUID and its unit allocation (in the tenant). This is storage for the limits obtained
    * from license. In {@link #updateAllocatedUnits} the stored values of all the other tenants are used to
    * validate a new allocation of the given tenant.
    */
   private Map<String, AllocationInfo> tenantAllocationInfo = new HashMap<>(10);
   /**
    * Ids of tenants treated as remote: replaced from multitenancyInfoService on master startup,
    * import or switch, added by registerRemoteTenant, and removed only in tenantRemove. It splits
    * remote from local allocations in getAllocatedUnitTotalForLicenseReplacement and
    * getReservedRemoteTenantUnitTotal.
    */
   private final Set<String> remoteTenantIds = new HashSet<>(10);

   /**
    * Holds one UsageInfo per tenant: get() returns the current tenant's, get(tid) a named
    * tenant's, remove clears it, and eachTenantNoException visits tenants in turn.
    */
   private final TenantLocal<UsageInfo> usageInfoHolder = new TenantLocal<UsageInfo>() {
      @Override
      protected UsageInfo initialValue() {
         // Supplies an empty UsageInfo for a tenant that has none yet.
         return new UsageInfo();
      }
   };

   /**
    * Only a master tenant in multitenancy mode that is starting up, imported or switched reloads
    * the whole allocation and remote-tenant state. Any other request for a remote tenant just
    * registers that tenant, and every remaining request changes nothing.
    */
   @Override
   public void tenantEnable(TenantLifecycleRequest request) throws Exception {
      if (MultitenancyInfoService.isMultitenancyModeEnabled()
            && request.isMasterTenant()
            && (request.isStartup() || request.isImport() || request.isSwitch())) {
         // restore the stored tenant allocations and the known remote tenants
         final Map<String, AllocationInfo> storedAllocation = multitenancyInfoService.getTenantAllocationInfo();
         final Set<String> storedRemoteTenantIds = multitenancyInfoService.getRemoteTenantUuidsInNew();
         // Both values are fetched before LOCK is taken, so only the swap of in-memory state runs
         // under the lock.
         synchronized (LicensedUnitsManagementService.LOCK) {
            // The map returned by the service replaces the field as is, so later puts and removes
            // change that same object, which is why tenantAllocationInfo is not final.
            this.tenantAllocationInfo = storedAllocation;
            // Clearing before addAll drops remote ids left from the state before the switch or
            // import.
            this.remoteTenantIds.clear();
            this.remoteTenantIds.addAll(storedRemoteTenantIds);
         }
      } else if (request.isRemoteTenant()) {
         registerRemoteTenant(request.getTid());
      }
   }

   /**
    * Adds the id under LOCK; as remoteTenantIds is a set, registering the same tenant twice has no
    * further effect.
    */
   public void registerRemoteTenant(String tid) {
      synchronized (LOCK) {
         remoteTenantIds.add(tid);
      }
   }

   /**
    * Disabling drops the tenant's job usage. Its allocation is kept only if the tenant is remote,
    * so a remote tenant's reserved units still count against other tenants in
    * updateAllocatedUnits.
    */
   @Override
   public void tenantDisable(TenantLifecycleRequest request) throws Exception {
      synchronized (LOCK) {
         // Usage must be cleared before removeMissingHosts runs, otherwise this tenant's jobs
         // would still reference their hosts and the hosts would stay in the shared socket maps.
         usageInfoHolder.remove(request.getTid());
         // allocation of a remote tenant is kept when it is disabled
         if (!request.isRemoteTenant()) {
            tenantAllocationInfo.remove(request.getTid());
         }
         // Hosts used only by the disabled tenant leave hostToInfo and hostToInfoForRtr, which
         // lowers getUsedSocketCountTotal and its RTR twin.
         removeMissingHosts();
      }
   }

   @Override
   public void tenantRemove(TenantRemoveLifecycleRequest request) {
      // Unlike tenantDisable, removal drops the allocation and the remote-tenant registration
      // whether or not the tenant is remote.
      synchronized (LOCK) {
         usageInfoHolder.remove(request.getTid());
         tenantAllocationInfo.remove(request.getTid());
         remoteTenantIds.remove(request.getTid());
         removeMissingHosts();
      }
   }

   /**
    * Gets all used data which is useful for support process
    *
    * @return - structure with used information (all maps are defensive copies)
    */
   public SupportData getSupportData() {
      // The host map and all tenants' allocations are included only when the caller runs as the
      // master tenant, otherwise both are null; the usage part is always a copy of the current
      // tenant's UsageInfo.
      synchronized (LOCK) {
         final UsageInfo usageInfo = usageInfoHolder.get();
         SupportData data = new SupportData(MultitenancyInfoService.isMasterTenant() ? new HashMap<>(hostToInfo) : null,
               MultitenancyInfoService.isMasterTenant() ? new HashMap<>(tenantAllocationInfo) : null,
               UsageInfo.copyOf(usageInfo));

         return data;
      }
   }

   /**
    * Removes all job and host data related to the tenant throws away existing information.
    */
   public void resetAllJobStates() {
      synchronized (LOCK) {
         // The no-argument remove clears only the current tenant's usage. The following prune then
         // drops hosts that no other tenant's jobs still reference.
         usageInfoHolder.remove();
         removeMissingHosts();
      }
   }

   /**
    * Add resource usage info.
    *
    * @param request
    */
   public void addJobState(final AddJobStateRequest request) {
      // Looks up the integrations by class, picks the one registered under the request's
      // hypervisor type and lets it record the usage while LOCK is held.
      synchronized (LOCK) {
         final ResourceUsageInfoManagementIntegration integration = integrationLocatorService
               .getIntegrations(ResourceUsageInfoManagementIntegration.class).get(request.getHvType());
         integration.addJobResourceUsage(request);
      }
   }

   /**
    * Retrieves a {@link UsageInfo} containing information about the currently used limited resources on the current
    * tenant.
    *
    * @return Usage information object containing information about the currently used limited resources.
    */
   private UsageInfo getUsageInfo() {
      // Returns the UsageInfo of the tenant the thread currently runs as; inside
      // eachTenantNoException closures this is how each visited tenant's data is read.
      return usageInfoHolder.get();
   }

   /**
    * Adds job-to-vm mapping for given job.
    *
    * @param jobId        Job which uses the VMs.
    * @param usedVms      VMs used by the job.
    */
   public void addSharedVmUsage(final Long jobId, final Collection<LicensedUnitIdentifier> usedVms,
         final Job.TYPE jobType) {
      // put replaces any VM list stored earlier for the same job id in the current tenant. RTR
      // jobs go to a separate map, so their VMs count only toward the RTR VM figures.
      final UsageInfo usageInfo = getUsageInfo();
      if (jobType == Job.TYPE.REAL_TIME_REPLICATION) {
         usageInfo.getJobToVmForRtr().put(jobId, usedVms);
      } else {
         usageInfo.getJobToVm().put(jobId, usedVms);
      }
   }

   /**
    * Adds mapping from host to its information and from job to host.
    *
    * @param jobId    Job which uses the hosts.
    * @param usedHosts
    */
   public void addHostUsage(final Long jobId, final Collection<UsedHostInfo> usedHosts, final Job.TYPE jobType) {
      // For each reported host the shared maps keep whichever UsedHostInfo has the later
      // lastUpdate, so an older or equal-time report does not overwrite a stored one. The job's
      // host list then replaces any earlier one for the job, and unreferenced hosts are pruned.
      final UsageInfo usageInfo = usageInfoHolder.get();

      final List<LicensedUnitIdentifier> hostIds = new ArrayList<>(usedHosts.size());
      for (final UsedHostInfo uhi : usedHosts) {
         // The host UUID is both the key of the shared maps and the value later matched against
         // job host lists by the counters and by removeMissingHosts.
         final String uuid = uhi.identifier().toUuid();
         hostIds.add(uhi.identifier());
         final UsedHostInfo storedHostInfo = hostToInfo.get(uuid);
         final UsedHostInfo storedHostInfoForRtr = hostToInfoForRtr.get(uuid);
         // Example: if the host is stored with 2 sockets and time t1 and this report says 4
         // sockets at a later t2, the entry becomes 4 sockets; a report older than t1 is ignored
         // and 2 remain.
         if (storedHostInfo == null || storedHostInfo.lastUpdate().isBefore(uhi.lastUpdate())) {
            hostToInfo.put(uuid, uhi);
         }
         // Both maps receive the host whatever the job type; the prune at the end removes it again
         // from the map whose job maps do not reference it.
         if (storedHostInfoForRtr == null || storedHostInfoForRtr.lastUpdate().isBefore(uhi.lastUpdate())) {
            hostToInfoForRtr.put(uuid, uhi);
         }
      }

      // The job type decides which job-to-host map holds the list, and so which host map keeps the
      // hosts after pruning.
      if (jobType == Job.TYPE.REAL_TIME_REPLICATION) {
         usageInfo.getJobToHostForRtr().put(jobId, hostIds);
      } else {
         usageInfo.getJobToHost().put(jobId, hostIds);
      }
      // Runs after recording, so hosts just linked to this job survive. Example: an RTR job's host
      // H is put into both maps, but if no regular job lists H it is dropped from hostToInfo here.
      removeMissingHosts();
   }

   /**
    * Replaces any physical-server list stored earlier for this job id in the current tenant; the
    * per-tenant and total counters count distinct UUIDs from these lists.
    */
   public void addPhysicalServerUsage(final Long jobId,
         final Collection<LicensedUnitIdentifier> usedPhysicalServers) {
      final UsageInfo usageInfo = getUsageInfo();
      usageInfo.getJobToPhysicalServer().put(jobId, usedPhysicalServers);
   }

   public void addPhysicalWorkstationUsage(final Long jobId,
         final Collection<LicensedUnitIdentifier> usedPhysicalWorkstations) {
      final UsageInfo usageInfo = getUsageInfo();
      usageInfo.getJobToPhysicalWorkstation().put(jobId, usedPhysicalWorkstations);
   }

   public void addEc2InstanceUsage(final Long jobId,
         final Collection<LicensedUnitIdentifier> usedEc2Instances) {
      final UsageInfo usageInfo = getUsageInfo();
      usageInfo.getJobToEc2Instance().put(jobId, usedEc2Instances);
   }

   /**
    * Replaces the job's Office 365 user list in the current tenant, which
    * isJobInOffice365UserLimits and the Office 365 counters read.
    */
   public void addOffice365UserUsage(final Long jobId, final Collection<LicensedUnitIdentifier> usedUsers) {
      final UsageInfo usageInfo = getUsageInfo();
      usageInfo.getJobToOffice365User().put(jobId, usedUsers);
   }

   /**
    * Replaces the job's Oracle database list in the current tenant; isJobInOracleDatabaseLimits
    * and the Oracle counters read these entries.
    */
   public void addOracleDatabaseUsage(final Long jobId, final Collection<LicensedUnitIdentifier> usedOracleDatabases) {
      final UsageInfo usageInfo = getUsageInfo();
      usageInfo.getJobToOracleDatabase().put(jobId, usedOracleDatabases);
   }

   /**
    * NAS usage is stored as UsedNasInfo objects whose jobIdsUsedSizeMap values are summed as sizes
    * by getUsedNasCount, getUsedNasCountTotal and calculateUsedNasSize, not counted as distinct
    * ids.
    */
   public void addNasUsage(final Long jobId, final Collection<UsedNasInfo> usedNasInfo) {
      final UsageInfo usageInfo = getUsageInfo();
      usageInfo.getJobToNas().put(jobId, usedNasInfo);
   }

   /**
    * Removes the job id from each of the current tenant's ten per-type maps; an id missing from a
    * map leaves that map unchanged.
    */
   public void removeJobState(final Long jobId) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         usageInfo.getJobToHost().remove(jobId);
         usageInfo.getJobToHostForRtr().remove(jobId);
         usageInfo.getJobToVm().remove(jobId);
         usageInfo.getJobToVmForRtr().remove(jobId);
         usageInfo.getJobToEc2Instance().remove(jobId);
         usageInfo.getJobToPhysicalServer().remove(jobId);
         usageInfo.getJobToPhysicalWorkstation().remove(jobId);
         usageInfo.getJobToOffice365User().remove(jobId);
         usageInfo.getJobToOracleDatabase().remove(jobId);
         usageInfo.getJobToNas().remove(jobId);

         // Hosts that only this job used disappear from both host maps, so later socket totals no
         // longer include them.
         removeMissingHosts();
      }
   }

   /**
    * Builds totals across all tenants. The shared unit is the socket sum of the host maps for
    * SOCKET, or distinct VM UUIDs across tenants for VM; the other types are totalled the same way
    * for either mode.
    */
   public AllocationInfo getUsedUnitCountTotal(final LicensingConstants.LIMIT_MODE limitMode) {
      int allocated = 0;
      int allocatedForRtr = 0;

      switch (limitMode) {
         case SOCKET:
            allocated = getUsedSocketCountTotal();
            allocatedForRtr = getUsedSocketCountTotalForRtr();
            break;
         case VM:
            allocated = getUsedVmCountTotal();
            allocatedForRtr = getUsedVmCountForRtrTotal();
            break;
         default:
            // Only SOCKET and VM modes are accepted; any other mode throws
            // FeatureNotSupportedException before anything is counted.
            throw new FeatureNotSupportedException();
      }

      final int allocatedEc2Instance = getUsedEc2InstanceCountTotal();
      final int allocatedPhysicalServer = getUsedPhysicalServerCountTotal();
      final int allocatedPhysicalWorkstation = getUsedPhysicalWorkstationCountTotal();
      final int allocatedOffice365User = getUsedOffice365UserCountTotal();
      final int allocatedOracleDatabase = getUsedOracleDatabaseCountTotal();
      final Long allocatedNasSize = getUsedNasCountTotal();

      // Constructor order, as in updateAllocatedUnits: shared count, protected VMs, EC2, physical
      // servers, physical workstations, Office 365, Oracle, NAS size, RTR count, RTR protected
      // VMs, NAS subscription; the protected-VM slots and the subscription are given 0.
      return new AllocationInfo(allocated, 0, allocatedEc2Instance,
            allocatedPhysicalServer, allocatedPhysicalWorkstation, allocatedOffice365User,
            allocatedOracleDatabase, allocatedNasSize, allocatedForRtr, 0, 0L);
   }

   /**
    * The same figures as getUsedUnitCountTotal but limited to one tenant; a null tid means the
    * current tenant.
    */
   public AllocationInfo getUsedUnitCount(final @N String tid, final LicensingConstants.LIMIT_MODE limitMode) {
      int allocated = 0;
      int allocatedForRtr = 0;

      switch (limitMode) {
         case SOCKET:
            // A null set makes each socket count start with its own dedup set, so the regular and
            // RTR figures are counted independently.
            allocated = getUsedSocketCount(tid, null);
            allocatedForRtr = getUsedSocketCountForRtr(tid, null);
            break;
         case VM:
            allocated = getUsedVmCount(tid);
            allocatedForRtr = getUsedVmCountForRtr(tid);
            break;
         default:
            throw new FeatureNotSupportedException();
      }

      final int allocatedEc2Instance = getUsedEc2InstanceCount(tid);
      final int allocatedPhysicalServer = getUsedPhysicalServerCount(tid);
      final int allocatedPhysicalWorkstation = getUsedPhysicalWorkstationCount(tid);
      final int allocatedOffice365User = getUsedOffice365UserCount(tid);
      final int allocatedOracleDatabase = getUsedOracleDatabaseCount(tid);
      final Long allocatedNasSize = getUsedNasCount(tid);


      return new AllocationInfo(allocated, 0, allocatedEc2Instance,
            allocatedPhysicalServer, allocatedPhysicalWorkstation, allocatedOffice365User,
            allocatedOracleDatabase, allocatedNasSize, allocatedForRtr, 0, 0L);
   }

   /**
    * Counts sockets used by given tenant and optionally remembers counted hosts in output parameter.
    *
    * @param tid      Tenant for which the counting should be performed or null for current tenant.
    * @param counted  Set which is filled by counted hosts. If null, new set is created empty and filled.
    * @return Socket count used by the tenant.
    */
   public int getUsedSocketCount(final @N String tid, Set<String> counted) {
      // Reads hosts from the tenant's regular job-to-host map and socket counts from the shared
      // hostToInfo map.
      synchronized (LOCK) {
         // A null tid picks the current tenant through get(); otherwise the named tenant's
         // UsageInfo is read.
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         // Callers such as countUsedUnits pass one set across tenants, so a host used by two
         // tenants adds its sockets only once to the combined result.
         counted = counted != null ? counted : new HashSet<String>(5);
         int sockets = 0;
         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHost().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               final String hostUuid = ci.toUuid();
               // Example: jobs 1 and 2 both use a 2-socket host H and job 2 also uses a 4-socket
               // host K; H is added once, so the result is 6, not 8.
               if (counted.contains(hostUuid)) {
                  continue;
               }
               // The socket count comes from the shared map, which holds the freshest report, not
               // from the job's own identifier list.
               final UsedHostInfo hostInfo = hostToInfo.get(hostUuid);
               sockets += hostInfo.socketCount();
               counted.add(hostUuid);
            }
         }
         return sockets;
      }
   }

   /**
    * Sums every entry of hostToInfo. Entries are unique per host UUID, so a host used by jobs in
    * several tenants counts once.
    */
   public int getUsedSocketCountTotal() {
      synchronized (LOCK) {
         int sockets = 0;
         for (final UsedHostInfo uhi : hostToInfo.values()) {
            sockets += uhi.socketCount();
         }
         return sockets;
      }
   }

   /**
    * Same sum over hostToInfoForRtr, covering the hosts that RTR jobs reference in any tenant.
    */
   public int getUsedSocketCountTotalForRtr() {
      synchronized (LOCK) {
         int socketsForRtr = 0;
         for (final UsedHostInfo uhi : hostToInfoForRtr.values()) {
            socketsForRtr += uhi.socketCount();
         }
         return socketsForRtr;
      }
   }

   /**
    * Returns {@link ResourceUsageResponse} bean containing all used resources, not only those associated with the
    * current tenant. This is because the completion assistant in HCatalyst (which is not tenant-aware) displays
    * "global" resource usage.
    *
    * @param tid           Tenant current running the job executing the request. Its respective jobs are excluded from
    *                      the result loist, because otherwise, it does not make sense. For example, if the
    *                      tenant-own-used sockets were displayed and inserting a new restore task into a job for this
    *                      last socket, it is not possible to configure any contained task if it uses a combination
    *                      of some VM which are not yet in the objects list and some of first socket's VMs. This is
    *                      because "Save" button in HCatalyst is greyed out when such combination is chosen - limit
    *                      of one socket is generally valid, so the first found socket and its VMs is always
    *                      remembered by HCatalyst (UI does not allow configuring multiple resource types in single
    *                      job task, i.e. mixing VMs and AWS instances).
    * @param excludedJobId Job used for exclusion of its own resources from the lists. Used for HCatalyst editations
    *                      to exclude the edited job itself from the list, so user can edit the job and keep
    *                      its already used resources.
    * @return Bean with resource usage information for all tenants for socket / VM setups.
    */
   public ResourceUsageResponse getResourceUsage(@N String tid, final @N Long excludedJobId) {
      // All sets are built under LOCK, so they form one consistent snapshot of the shared maps and
      // the tenant's usage.
      synchronized (LOCK) {
         // A null tid resolves to the current tenant id; tid also decides whose excluded job is
         // skipped in the cross-tenant host sets.
         tid = tid == null ? MultitenancyInfoService.getTenantIdentifier() : tid;
         final UsageInfo usageInfo = usageInfoHolder.get(tid);
         final Set<String> usedByOtherJobs;
         final Set<String> usedByOtherJobsForRtr;
         // With no job to exclude, every host in the shared maps counts as used; otherwise the
         // sets are rebuilt from all tenants' job maps, skipping only excludedJobId within tenant
         // tid.
         if (excludedJobId == null) {
            usedByOtherJobs = hostToInfo.keySet();
            usedByOtherJobsForRtr = hostToInfoForRtr.keySet();
         } else {
            usedByOtherJobs = collectHostsUsedByOtherJobs(tid, excludedJobId);
            usedByOtherJobsForRtr = collectHostsUsedByOtherJobsForRtr(tid, excludedJobId);
         }
         // These two sets read getUsageInfo(), the tenant the thread runs as, not tid; with a null
         // excludedJobId no job is skipped.
         final Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobs(excludedJobId);
         final Set<String> usedByOtherJobsCurrentTenantForRtr = collectHostsUsedByOtherTenantJobsForRtr(excludedJobId);

         final Set<String> usedVms = new HashSet<>();
         // Each of the following loops gathers distinct UUIDs from tid's jobs while skipping the
         // excluded job, so an item used by two jobs appears once.
         for (final Long jobId : usageInfo.getJobToVm().keySet()) {
            if (excludedJobId == null || !jobId.equals(excludedJobId)) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToVm().get(jobId)) {
                  usedVms.add(ci.toUuid());
               }
            }
         }

         final Set<String> usedVmsForRtr = new HashSet<>();
         // RTR VMs are gathered apart from regular VMs and returned in their own set.
         for (final Long jobId : usageInfo.getJobToVmForRtr().keySet()) {
            if (excludedJobId == null || !jobId.equals(excludedJobId)) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToVmForRtr().get(jobId)) {
                  usedVmsForRtr.add(ci.toUuid());
               }
            }
         }

         // The EC2, physical server, workstation, Office 365 and Oracle loops below repeat the
         // same pattern over their own maps.
         final Set<String> usedEc2Instances = new HashSet<>();
         for (final Long jobId : usageInfo.getJobToEc2Instance().keySet()) {
            if (excludedJobId == null || !jobId.equals(excludedJobId)) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToEc2Instance().get(jobId)) {
                  usedEc2Instances.add(ci.toUuid());
               }
            }
         }

         final Set<String> usedPhysicalServers = new HashSet<>();
         for (final Long jobId : usageInfo.getJobToPhysicalServer().keySet()) {
            if (excludedJobId == null || !jobId.equals(excludedJobId)) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToPhysicalServer().get(jobId)) {
                  usedPhysicalServers.add(ci.toUuid());
               }
            }
         }

         final Set<String> usedPhysicalWorkstations = new HashSet<>();
         for (final Long jobId : usageInfo.getJobToPhysicalWorkstation().keySet()) {
            if (excludedJobId == null || !jobId.equals(excludedJobId)) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToPhysicalWorkstation().get(jobId)) {
                  usedPhysicalWorkstations.add(ci.toUuid());
               }
            }
         }

         final Set<String> usedOffice365Users = new HashSet<>();
         for (final Long jobId : usageInfo.getJobToOffice365User().keySet()) {
            if (excludedJobId == null || !jobId.equals(excludedJobId)) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToOffice365User().get(jobId)) {
                  usedOffice365Users.add(ci.toUuid());
               }
            }
         }

         final Set<String> usedOracleDatabases = new HashSet<>();
         for (final Long jobId : usageInfo.getJobToOracleDatabase().keySet()) {
            if (excludedJobId == null || !jobId.equals(excludedJobId)) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToOracleDatabase().get(jobId)) {
                  usedOracleDatabases.add(ci.toUuid());
               }
            }
         }

         final Set<String> usedNas = new HashSet<>();
         // NAS is reported as one element holding the tenant's total bytes, e.g. entries of 100,
         // 200 and 300 give the set {"600"}.
         final long usedNasCount = getUsedNasCount(tid); // total size of backups for this tenant in bytes
         if (usedNasCount >= 0) {
            // A negative total is left out, which leaves the NAS set empty.
            usedNas.add(Long.toString(usedNasCount)); // as this is one item, we will get total size of backups
         }

         // The response constructor takes positional sets: current-tenant hosts come before hosts
         // of all tenants, and the three RTR sets come last.
         return new ResourceUsageResponse(
               usedByOtherJobsCurrentTenant,
               usedByOtherJobs,
               usedVms,
               usedEc2Instances,
               usedPhysicalServers,
               usedPhysicalWorkstations,
               usedOffice365Users,
               usedOracleDatabases,
               usedNas,
               usedByOtherJobsCurrentTenantForRtr,
               usedByOtherJobsForRtr,
               usedVmsForRtr
         );
      }
   }

   /**
    * Builds a new map of host UUID to socket count from hostToInfo under LOCK, so callers get no
    * reference to the shared map.
    */
   public Map<String, Integer> getUsedHostsInfo() {
      synchronized (LOCK) {
         final Map<String, Integer> result = new HashMap<>(hostToInfo.size());
         for (final String uuid : hostToInfo.keySet()) {
            result.put(uuid, hostToInfo.get(uuid).socketCount());
         }
         return result;
      }
   }

   /**
    * Same snapshot for hostToInfoForRtr, covering hosts referenced by RTR jobs.
    */
   public Map<String, Integer> getUsedHostsInfoForRtr() {
      synchronized (LOCK) {
         final Map<String, Integer> result = new HashMap<>(hostToInfoForRtr.size());
         for (final String uuid : hostToInfoForRtr.keySet()) {
            result.put(uuid, hostToInfoForRtr.get(uuid).socketCount());
         }
         return result;
      }
   }

   /**
    * Counts distinct VM UUIDs over all of the tenant's jobs: jobs using {A,B} and {B,C} give 3.
    */
   public int getUsedVmCount(final @N String tid) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         final Set<String> counted = new HashSet<>(5);

         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               counted.add(ci.toUuid());
            }
         }
         return counted.size();
      }
   }

   /**
    * Same distinct count over the tenant's RTR VM map.
    */
   public int getUsedVmCountForRtr(final @N String tid) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         final Set<String> counted = new HashSet<>(5);

         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVmForRtr().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               counted.add(ci.toUuid());
            }
         }
         return counted.size();
      }
   }

   /**
    * Distinct EC2 instance UUIDs of one tenant; a null tid means the current tenant.
    */
   public int getUsedEc2InstanceCount(final @N String tid) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         final Set<String> counted = new HashSet<>(5);

         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToEc2Instance().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               counted.add(ci.toUuid());
            }
         }
         return counted.size();
      }
   }

   /**
    * Distinct physical server UUIDs across the tenant's jobs.
    */
   public int getUsedPhysicalServerCount(final @N String tid) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         final Set<String> counted = new HashSet<>(5);

         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalServer().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               counted.add(ci.toUuid());
            }
         }
         return counted.size();
      }
   }

   /**
    * Distinct physical workstation UUIDs across the tenant's jobs.
    */
   public int getUsedPhysicalWorkstationCount(final @N String tid) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         final Set<String> counted = new HashSet<>(5);

         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalWorkstation().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               counted.add(ci.toUuid());
            }
         }
         return counted.size();
      }
   }

   /**
    * Distinct Office 365 user UUIDs across the tenant's jobs.
    */
   public int getUsedOffice365UserCount(final @N String tid) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         final Set<String> counted = new HashSet<>(5);

         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOffice365User().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               counted.add(ci.toUuid());
            }
         }
         return counted.size();
      }
   }

   /**
    * Distinct Oracle database UUIDs across the tenant's jobs.
    */
   public int getUsedOracleDatabaseCount(final @N String tid) {
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         final Set<String> counted = new HashSet<>(5);

         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOracleDatabase().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               counted.add(ci.toUuid());
            }
         }
         return counted.size();
      }
   }

   /**
    * Counts sockets used by given tenant and optionally remembers counted hosts in output parameter.
    *
    * @param tid     Tenant for which the counting should be performed or null for current tenant.
    * @param counted Set which is filled by counted hosts. If null, new set is created empty and filled.
    * @return Socket count used by the tenant.
    */
   public int getUsedSocketCountForRtr(final @N String tid, Set<String> counted) {
      // Same algorithm as getUsedSocketCount, but hosts come from the RTR job map and socket
      // counts from hostToInfoForRtr.
      synchronized (LOCK) {
         final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
         // A shared counted set lets countUsedUnits add each RTR host's sockets once across
         // tenants.
         counted = counted != null ? counted : new HashSet<String>(5);
         int socketsForRtr = 0;
         for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHostForRtr().values()) {
            for (final LicensedUnitIdentifier ci : ciList) {
               final String hostUuid = ci.toUuid();
               if (counted.contains(hostUuid)) {
                  continue;
               }
               // The RTR host map supplies the socket count, so a host's figure here follows the
               // RTR entry stored by addHostUsage.
               final UsedHostInfo hostInfo = hostToInfoForRtr.get(hostUuid);
               socketsForRtr += hostInfo.socketCount();
               counted.add(hostUuid);
            }
         }
         return socketsForRtr;
      }
   }

   /**
    * Sums the used sizes of the tenant's NAS entries; a tenant without NAS jobs gives 0. A null
    * tid means the current tenant.
    */
   public long getUsedNasCount(final @N String tid) {
      final UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
      final List<Long> listNasSize = new ArrayList<>();

      for (final Collection<UsedNasInfo> ciList : usageInfo.getJobToNas().values()) {
         for (final UsedNasInfo ci : ciList) {
            // Every value of each entry's jobIdsUsedSizeMap is added, so sizes are summed, not
            // deduplicated.
            listNasSize.addAll(ci.jobIdsUsedSizeMap().values());

         }
      }

      // Example: two entries holding sizes {10, 20} and {5} give 35.
      return listNasSize.stream().mapToLong(size -> size).sum();
   }

   /**
    * Sums per-tenant NAS sizes over the enabled local tenants known to multitenancyInfoService,
    * whereas getUsedNasCountTotal visits the tenants that usageInfoHolder holds.
    */
   public long getUsedNasCountAcrossAllTenants() {
      long usedNasSize = 0;
      final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();

      for (final String tid : tenants.keySet()) {
         usedNasSize += getUsedNasCount(tid);
      }

      return usedNasSize;
   }

   /**
    * Gets used vm count total.
    *
    * @return {@link int} the used vm count total
    */
   private int getUsedVmCountTotal() {
      // One set is shared across all visited tenants, so a VM used by jobs in two tenants is
      // counted once in the total.
      synchronized (LOCK) {
         final Set<String> counted = new HashSet<>(5);

         // The closure runs once per tenant; inside it getUsageInfo returns the tenant being
         // visited and adds its VM UUIDs to the captured set.
         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               final UsageInfo usageInfo = getUsageInfo();

               for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
                  for (final LicensedUnitIdentifier ci : ciList) {
                     counted.add(ci.toUuid());
                  }
               }

               return null;
            }
         });
         return counted.size();
      }
   }

   private int getUsedVmCountForRtrTotal() {
      // The RTR counterpart: distinct RTR VM UUIDs across all tenants.
      synchronized (LOCK) {
         final Set<String> counted = new HashSet<>(5);

         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() {
               final UsageInfo usageInfo = getUsageInfo();

               for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVmForRtr().values()) {
                  for (final LicensedUnitIdentifier ci : ciList) {
                     counted.add(ci.toUuid());
                  }
               }

               return null;
            }
         });
         return counted.size();
      }
   }

   /**
    * Gets used EC2 instance count total.
    *
    * @return {@link int} the used EC 2 instance count total
    */
   private int getUsedEc2InstanceCountTotal() {
      // Distinct EC2 instance UUIDs across all tenants, found by the same per-tenant visit.
      synchronized (LOCK) {
         final Set<String> counted = new HashSet<>(5);

         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               final UsageInfo usageInfo = getUsageInfo();

               for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToEc2Instance().values()) {
                  for (final LicensedUnitIdentifier ci : ciList) {
                     counted.add(ci.toUuid());
                  }
               }

               return null;
            }
         });
         return counted.size();
      }
   }

   /**
    * Gets used PS instance count total.
    *
    * @return {@link int} the used PS instance count total
    */
   private int getUsedPhysicalServerCountTotal() {
      // Distinct physical server UUIDs across all tenants.
      synchronized (LOCK) {
         final Set<String> counted = new HashSet<>(5);

         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               final UsageInfo usageInfo = getUsageInfo();

               for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalServer().values()) {
                  for (final LicensedUnitIdentifier ci : ciList) {
                     counted.add(ci.toUuid());
                  }
               }

               return null;
            }
         });
         return counted.size();
      }
   }

   /**
    * Gets used PW instance count total.
    *
    * @return {@link int} the used PW instance count total
    */
   private int getUsedPhysicalWorkstationCountTotal() {
      // Distinct physical workstation UUIDs across all tenants.
      synchronized (LOCK) {
         final Set<String> counted = new HashSet<>(5);

         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               final UsageInfo usageInfo = getUsageInfo();

               for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalWorkstation().values()) {
                  for (final LicensedUnitIdentifier ci : ciList) {
                     counted.add(ci.toUuid());
                  }
               }

               return null;
            }
         });
         return counted.size();
      }
   }

   /**
    * Gets used Office 365 user count total.
    *
    * @return {@link int} the used Office 365 user instance count total
    */
   private int getUsedOffice365UserCountTotal() {
      // Distinct Office 365 user UUIDs across all tenants; the closure reads
      // usageInfoHolder.get(), which is what getUsageInfo returns.
      synchronized (LOCK) {
         final Set<String> counted = new HashSet<>(5);

         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               final UsageInfo usageInfo = usageInfoHolder.get();

               for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOffice365User().values()) {
                  for (final LicensedUnitIdentifier ci : ciList) {
                     counted.add(ci.toUuid());
                  }
               }

               return null;
            }
         });
         return counted.size();
      }
   }

   /**
    * Gets used Oracle database count total.
    *
    * @return {@link int} the used Oracle database count total
    */
   public int getUsedOracleDatabaseCountTotal() {
      // Distinct Oracle database UUIDs across all tenants.
      synchronized (LOCK) {
         final Set<String> counted = new HashSet<>(5);

         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               final UsageInfo usageInfo = getUsageInfo();

               for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOracleDatabase().values()) {
                  for (final LicensedUnitIdentifier ci : ciList) {
                     counted.add(ci.toUuid());
                  }
               }

               return null;
            }
         });
         return counted.size();
      }
   }

   /**
    * Gets used NAS size total over all tenants.
    *
    * @return the used NAS size total
    */
   public Long getUsedNasCountTotal() {
      // Collects every NAS size of every tenant into one list before summing.
      synchronized (LOCK) {
         final ArrayList<Long> listNasSize = new ArrayList<>();

         usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               final UsageInfo usageInfo = getUsageInfo();

               for (final Collection<UsedNasInfo> ciList : usageInfo.getJobToNas().values()) {
                  for (final UsedNasInfo ci : ciList) {
                     // Sizes are not deduplicated, so equal sizes from two tenants both add to the
                     // total.
                     listNasSize.addAll(ci.jobIdsUsedSizeMap().values());
                  }
               }

               return null;
            }
         });
         // The long sum of all collected sizes; with no NAS usage anywhere the result is 0.
         return listNasSize.stream().mapToLong(size -> size).sum();
      }
   }

   /**
    * A null limit means unlimited. The job's own hosts are counted once from currentlyUsed and
    * dropped from the other-job sets, and other jobs cover every tenant for the global limit but
    * only the current tenant for the tenant limit.
    */
   public boolean isJobInSocketLimits(final @N Integer tenantLimit,
         final @N Integer globalLimit,
         final Job job,
         final Collection<UsedHostInfo> currentlyUsed) {
      int usedByOtherJobsSockets = 0;
      int usedByOtherJobsCurrentTenantSockets = 0;
      int usedByJobSockets = 0;
      // The three sums are built under LOCK, while the comparisons and logging below run after it
      // is released.
      synchronized (LOCK) {
         final Long jobId = job.getId();
         // UUIDs of the hosts the job is about to use; removing them from the other-job sets keeps
         // a host shared with another job from being counted twice.
         final Set<String> excludeHostIdSet = new HashSet<>(5);
         for (final UsedHostInfo uhi : currentlyUsed) {
            excludeHostIdSet.add(uhi.identifier().toUuid());
         }
         //All other jobs and my own tenant
         final Set<String> usedByOtherJobs = collectHostsUsedByOtherJobs(MultitenancyInfoService.getTenantIdentifier(),
               jobId);
         //Only own tenant
         final Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobs(jobId);

         //Enough to do minus
         usedByOtherJobs.removeAll(excludeHostIdSet);
         // After this removal, each remaining host is used by some other job and not by this one.
         usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

         // Other jobs' socket counts come from the shared hostToInfo entries.
         for (final String uuid : usedByOtherJobs) {
            usedByOtherJobsSockets += hostToInfo.get(uuid).socketCount();
         }

         for (final String uuid : usedByOtherJobsCurrentTenant) {
            usedByOtherJobsCurrentTenantSockets += hostToInfo.get(uuid).socketCount();
         }

         // For each of the job's own hosts, the reported count is used when it is newer than the
         // stored entry or no entry exists; otherwise the stored count is used.
         for (final UsedHostInfo uhi : currentlyUsed) {
            final UsedHostInfo storedHostInfo = hostToInfo.get(uhi.identifier().toUuid());

            // Example: stored 2 sockets at t1, reported 4 sockets at a later t2 gives 4; if the
            // report is older than t1, the stored 2 is used.
            if (storedHostInfo == null || uhi.lastUpdate().isAfter(storedHostInfo.lastUpdate())) {
               usedByJobSockets += uhi.socketCount();
            } else {
               usedByJobSockets += storedHostInfo.socketCount();
            }
         }
      }

      // Example: tenant limit 8, other tenant jobs 4 sockets, this job 4: 8 <= 8 passes; global
      // limit 10 with 7 sockets in all other jobs gives 11 > 10, so the job fails.
      final boolean okTenantLimit = tenantLimit == null
            || usedByOtherJobsCurrentTenantSockets + usedByJobSockets <= tenantLimit;
      final boolean okGlobalLimit = globalLimit == null
            || usedByOtherJobsSockets + usedByJobSockets <= globalLimit;
      final boolean jobIsFine = okTenantLimit && okGlobalLimit;

      // The decision is logged with a yes/no text, the job's sockets, both limits and both
      // other-job sums, in that order.
      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.socket.check.result",
            RenderingUtils.prettyBoolean(jobIsFine).toEnglishString(),
            usedByJobSockets,
            tenantLimit,
            globalLimit,
            usedByOtherJobsCurrentTenantSockets,
            usedByOtherJobsSockets);

      return jobIsFine;
   }

   /**
    * Same check as isJobInSocketLimits but over the RTR host sets and socket map, with its own
    * global RTR limit.
    */
   public boolean isJobInSocketLimitsForRtr(final @N Integer tenantLimit,
         final @N Integer globalLimitForRtr,
         final Job job,
         final Collection<UsedHostInfo> currentlyUsed) {

      int usedByOtherJobsSockets = 0;
      int usedByOtherJobsCurrentTenantSockets = 0;
      int usedByJobSockets = 0;
      // Exclusion and summing mirror the regular socket check, reading hostToInfoForRtr for every
      // socket count.
      synchronized (LOCK) {
         final Long jobId = job.getId();
         final Set<String> excludeHostIdSet = new HashSet<>(5);
         for (final UsedHostInfo uhi : currentlyUsed) {
            excludeHostIdSet.add(uhi.identifier().toUuid());
         }
         //All other jobs and my own tenant
         final Set<String> usedByOtherJobs = collectHostsUsedByOtherJobsForRtr(MultitenancyInfoService.getTenantIdentifier(),
               jobId);
         //Only own tenant
         final Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobsForRtr(jobId);

         //Enough to do minus
         usedByOtherJobs.removeAll(excludeHostIdSet);
         usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

         // RTR sockets of hosts used by other RTR jobs across all tenants.
         for (final String uuid : usedByOtherJobs) {
            usedByOtherJobsSockets += hostToInfoForRtr.get(uuid).socketCount();
         }

         for (final String uuid : usedByOtherJobsCurrentTenant) {
            usedByOtherJobsCurrentTenantSockets += hostToInfoForRtr.get(uuid).socketCount();
         }

         // Fresher-of-two rule as in the regular check: a newer report or a missing entry takes
         // the reported count.
         for (final UsedHostInfo uhi : currentlyUsed) {
            final UsedHostInfo storedHostInfo = hostToInfoForRtr.get(uhi.identifier().toUuid());

            if (storedHostInfo == null || uhi.lastUpdate().isAfter(storedHostInfo.lastUpdate())) {
               usedByJobSockets += uhi.socketCount();
            } else {
               usedByJobSockets += storedHostInfo.socketCount();
            }
         }
      }

      // Null limits pass; otherwise both sums must stay within their limits for the job to be
      // fine.
      final boolean okTenantLimit = tenantLimit == null
            || usedByOtherJobsCurrentTenantSockets + usedByJobSockets <= tenantLimit;
      final boolean okGlobalLimit = globalLimitForRtr == null
            || usedByOtherJobsSockets + usedByJobSockets <= globalLimitForRtr;
      final boolean jobIsFine = okTenantLimit && okGlobalLimit;

      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.socket.check.result.rtr",
            RenderingUtils.prettyBoolean(jobIsFine),
            usedByJobSockets,
            tenantLimit,
            globalLimitForRtr,
            usedByOtherJobsCurrentTenantSockets,
            usedByOtherJobsSockets);

      return jobIsFine;
   }

   /**
    * Only the current tenant's VMs count. Example: limit 5, other jobs use {A,B,C} and this job
    * {C,D}: C is dropped from others, so 2 + 2 = 4 <= 5 passes. A null limit always passes.
    */
   public boolean isJobInVmLimits(final @N Integer limit,
         final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed) {
      final Set<String> usedByOtherJobs;
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToVm();
         // collectUsedItems takes LOCK again; Java monitors are reentrant, so the nested
         // acquisition by the same thread does not block.
         usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
      }

      // currentlyUsed.size() counts the collection as given, so a duplicate entry in it adds
      // twice.
      final boolean okLimit = limit == null || usedByOtherJobs.size() + currentlyUsed.size() <= limit;

      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.vm.check.result",
            RenderingUtils.prettyBooleanEnglish(okLimit),
            currentlyUsed.size(),
            String.valueOf(limit),
            usedByOtherJobs.size());

      return okLimit;
   }

   /**
    * RTR counterpart of isJobInVmLimits over the tenant's RTR VM map.
    */
   public boolean isJobInVmLimitsForRtr(final @N Integer limit,
         final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed) {
      final Set<String> usedByOtherJobs;
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToVmForRtr = usageInfo.getJobToVmForRtr();
         usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVmForRtr);
      }

      // A null limit passes; otherwise other RTR VMs plus this job's must not exceed it.
      final boolean okLimitForRtr = limit == null || usedByOtherJobs.size() + currentlyUsed.size() <= limit;

      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.vm.check.result.rtr",
            RenderingUtils.prettyBoolean(okLimitForRtr),
            currentlyUsed.size(),
            String.valueOf(limit),
            usedByOtherJobs.size());

      return okLimitForRtr;
   }

   /**
    * The limit is a primitive int here, so there is no unlimited case; with a limit of 0 the check
    * passes only when neither this job nor other jobs use any instance.
    */
   public boolean isJobInEc2InstanceLimits(final int limit, final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed) {
      final Set<String> usedByOtherJobs;
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToEc2Instance();
         usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
      }

      // Other jobs' distinct instances not used by this job, plus this job's instances, against
      // the limit.
      final boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;

      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.instance.check.result",
            RenderingUtils.prettyBoolean(okLimit),
            currentlyUsed.size(),
            limit,
            usedByOtherJobs.size());

      return okLimit;
   }

   /**
    * Same scheme as the EC2 check, over the current tenant's physical server map.
    */
   public boolean isJobInPhysicalServerLimits(final int limit, final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed) {
      final Set<String> usedByOtherJobs;
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToServer = usageInfo.getJobToPhysicalServer();
         usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToServer);
      }

      // Example: limit 3, others use {S1,S2} and this job {S2,S3}: 1 + 2 = 3 passes.
      final boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;
      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.physical.server.check.result",
            RenderingUtils.prettyBoolean(okLimit),
            currentlyUsed.size(),
            limit,
            usedByOtherJobs.size());
      return okLimit;
   }

   /**
    * Same scheme over the current tenant's physical workstation map.
    */
   public boolean isJobInPhysicalWorkstationLimits(final int limit, final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed) {
      final Set<String> usedByOtherJobs;
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo
               .getJobToPhysicalWorkstation();
         usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToWorkstations);
      }

      // Workstations are compared here as plain counts, without the workload conversion used by
      // isJobInWorkloadLimits.
      final boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;
      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.physical.workstation.check.result",
            RenderingUtils.prettyBoolean(okLimit),
            currentlyUsed.size(),
            limit,
            usedByOtherJobs.size());
      return okLimit;
   }

   /**
    * Adds three parts against one workload limit: distinct non-workstation workloads, the
    * workstation count converted by LicensingUtils, and the NAS size converted by LicensingUtils
    * using the NAS subscription limit.
    */
   public boolean isJobInWorkloadLimits(final IsJobInWorkloadLimitsRequest request) {
      final Job job = request.getJob();
      final int limit = request.getLimit();
      final Collection<LicensedUnitIdentifier> currentlyUsedWorkloads = request.getCurrentlyUsedWorkloads();
      final Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations = request
            .getCurrentlyUsedPhysicalWorkstations();

      final int usedWorkloadsIgnorePhysicalWorkstations;
      final int usedWorkloadsForPhysicalWorkstations;
      final int usedWorkloadsForNas;
      final long usedSizeForNas;
      final Set<String> usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs;
      final Set<String> usedPhysicalWorkstationsByOtherJobs;
      // All tenant data is read under LOCK; the arithmetic and logging happen after release.
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkloadsIgnorePhysicalWorkstations = usageInfo
               .getJobToWorkloadsIgnorePhysicalWorkstations();

         final Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo
               .getJobToPhysicalWorkstation();

         // The NAS size covers all of the current tenant's NAS entries, including any stored for
         // this job, as nothing is excluded here.
         usedSizeForNas = calculateUsedNasSize(usageInfo.getJobToNas());

         // The true flag differs from the false passed in updateAllocatedUnits when NAS limits are
         // converted to workloads.
         usedWorkloadsForNas = LicensingUtils.calculateUsedNasWorkloads(usedSizeForNas,
               request.getNasSizeSubscriptionLimit(), true);

         // Workloads of other jobs, minus those this job uses; the job adds its own
         // currentlyUsedWorkloads.size() below.
         usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs = collectUsedItems(job, currentlyUsedWorkloads,
               jobToWorkloadsIgnorePhysicalWorkstations);

         usedPhysicalWorkstationsByOtherJobs = collectUsedItems(job, currentlyUsedPhysicalWorkstations,
               jobToWorkstations);

      }

      // Example: other jobs 6 distinct workloads not used by this job, this job 3 gives 9.
      usedWorkloadsIgnorePhysicalWorkstations = usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size()
            + currentlyUsedWorkloads.size();
      // Own and other workstations are added before conversion, so the conversion applies to the
      // combined count.
      usedWorkloadsForPhysicalWorkstations = LicensingUtils
            .convertPhysicalWorkstationsToWorkloads(
                  currentlyUsedPhysicalWorkstations.size()
                        + usedPhysicalWorkstationsByOtherJobs.size());

      // Example: 9 workloads + 2 from workstations + 1 from NAS = 12, compared with the limit
      // below.
      final int totalUsed = usedWorkloadsIgnorePhysicalWorkstations
            + usedWorkloadsForPhysicalWorkstations
            + usedWorkloadsForNas;

      // The limit is an int from the request, so there is no unlimited case here.
      final boolean okLimit = totalUsed <= limit;
      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.workload.check.result",
            RenderingUtils.prettyBoolean(okLimit),
            currentlyUsedWorkloads.size(),
            currentlyUsedPhysicalWorkstations.size(),
            usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size(),
            usedPhysicalWorkstationsByOtherJobs.size(),
            usedWorkloadsForNas,
            usedSizeForNas,
            totalUsed,
            limit,
            request.getNasSizeSubscriptionLimit());

      return okLimit;
   }

   /**
    * Sums every size of every UsedNasInfo in the map, the same figure getUsedNasCount gives for a
    * tenant; an empty map gives 0.
    */
   private long calculateUsedNasSize(final Map<Long, Collection<UsedNasInfo>> jobToNas) {
      long usedNasSize = 0L;
      for (final Collection<UsedNasInfo> ciList : jobToNas.values()) {
         for (final UsedNasInfo ci : ciList) {
            for (final Long size : ci.jobIdsUsedSizeMap().values()) {
               usedNasSize += size.longValue();
            }
         }
      }
      return usedNasSize;
   }

   /**
    * Uses the current tenant's Office 365 user map with the shared collectUsedItems exclusion.
    */
   public boolean isJobInOffice365UserLimits(final int limit, final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed) {
      final Set<String> usedByOtherJobs;
      synchronized (LOCK) {
         final UsageInfo usageInfo = usageInfoHolder.get();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToOffice365User();
         usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
      }
      // A job using no users always passes, even when other jobs alone exceed the limit, e.g. 12
      // others against a limit of 10.
      final boolean okLimit = currentlyUsed.isEmpty() || usedByOtherJobs.size() + currentlyUsed.size() <= limit;

      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.office365.user.check.result",
            RenderingUtils.prettyBoolean(okLimit),
            currentlyUsed.size(),
            limit,
            usedByOtherJobs.size());

      return okLimit;
   }

   /**
    * Same scheme over the current tenant's Oracle database map.
    */
   public boolean isJobInOracleDatabaseLimits(final int limit, final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed) {
      final Set<String> usedByOtherJobs;
      synchronized (LOCK) {
         final UsageInfo usageInfo = getUsageInfo();
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToOracleDatabase();
         usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
      }
      // Example: limit 2, others {D1}, this job {D2}: 1 + 1 = 2 passes.
      final boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;

      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.oracle.database.check.result",
            RenderingUtils.prettyBoolean(okLimit),
            currentlyUsed.size(),
            limit,
            usedByOtherJobs.size());

      return okLimit;
   }

   /**
    * Compares bytes, not items; currentlyUsed only feeds the logged count, and usedBytes must be
    * non-null because it is unboxed in the comparison.
    */
   public boolean isJobInNasLimits(final Long limit,
         final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed,
         Long usedBytes) {

      // Example: 600 GiB used is compared as 100 GiB; exactly 500 GiB becomes 0.
      if (usedBytes >= 500L * 1024 * 1024 * 1024) { // at least 500GiB used
         usedBytes -= 500L * 1024 * 1024 * 1024; // meaning that first 500GiB is free
      }

      // A null limit means unlimited NAS size.
      final boolean okLimit = ((limit == null) || (usedBytes <= limit));

      // The logged byte figure is the value after the free part was taken off.
      alerter.l7info(Options.prefixedBy(job),
            "services.licensing.job.nas.check.result",
            RenderingUtils.prettyBoolean(okLimit),
            currentlyUsed.size(),
            limit,
            usedBytes);

      return okLimit;
   }

   /**
    * Returns set of strings of hosts, VMs etc. (everything that is UUIDifyable) which are already used. This
    * is parametrized by uses item - items which are currently being used by the job and should be not taken
    * into account when counting.
    *
    * @param job         Job for which checking is executed.
    * @param currentlyUsed Hosts currently used by the job.
    * @return Set of UUIDs of all items which are not currently being used by the job (are used by other jobs).
    */
   private Set<String> collectUsedItems(final Job job,
         final Collection<LicensedUnitIdentifier> currentlyUsed,
         final Map<Long, Collection<LicensedUnitIdentifier>> jobToItem) {
      // Returns a new set each call, so callers can change it without touching usage maps.
      final Set<String> usedByOtherJobs = new HashSet<>();
      synchronized (LOCK) {
         final Long jobId = job.getId();
         final Set<String> excludeSet = new HashSet<>(5);

         // Without my own
         for (final LicensedUnitIdentifier ci : currentlyUsed) {
            excludeSet.add(ci.toUuid());
         }

         // Taking all other
         for (final Long id : jobToItem.keySet()) {
            // All items of the checked job's own stored entry are skipped, so its previous list
            // does not count against itself.
            if (id.equals(jobId)) {
               continue;
            }
            for (final LicensedUnitIdentifier ci : jobToItem.get(id)) {
               final String uuid = ci.toUuid();
               // Items the job is about to use are left out even when another job also uses them,
               // because callers add currentlyUsed.size() separately; e.g. others {A,B}, job {B,C}
               // yields {A}.
               if (excludeSet.contains(uuid)) {
                  continue;
               }
               usedByOtherJobs.add(uuid);
            }
         }
      }
      return usedByOtherJobs;
   }

   /**
    * Validates and allocates units for provided tenant. Throws an {@link LicenseNotEnoughUnits} if requested units would exceed license.
    *
    * @param tid                            tenant to be allocated
    * @param limitShared                    total limit - socket or VM depending on limitMode
    * @param typeShared                     socket or VM
    * @param limitEc2Instance               EC2 instance limit
    * @param limitPhysicalServer            physical server limit
    * @param limitPhysicalWorkstation       physical workstation limit
    * @param limitOffice365User             Office 365 user limit
    * @param limitOracleDatabase            Oracle database limit
    * @param limitNasSize                   NAS size limit
    * @param isWorkloadLicense is workload license
    * @param allocationInfo                 new allocation
    * @param limitSharedForRtr              RTR limit for rtr sockets or VM
    */
   public void allocateUnits(final String tid,
         final @N Integer limitShared, final LicensingConstants.LIMIT_MODE typeShared,
         final @N Integer limitEc2Instance,
         final @N Integer limitPhysicalServer,
         final @N Integer limitPhysicalWorkstation,
         final @N Integer limitOffice365User,
         final @N Integer limitOracleDatabase,
         final @N Long limitNasSize,
         final boolean isWorkloadLicense,
         final AllocationInfo allocationInfo,
         final @N Integer limitSharedForRtr,
         final @N Long limitNasSizeSubscription)
         throws LicenseNotEnoughUnits {
      // The checking run: on success the tenant's allocation is stored.
      this.updateAllocatedUnits(tid,
            limitShared,
            typeShared,
            limitEc2Instance,
            limitPhysicalServer,
            limitPhysicalWorkstation,
            limitOffice365User,
            limitOracleDatabase,
            limitNasSize,
            isWorkloadLicense,
            allocationInfo,
            limitSharedForRtr,
            limitNasSizeSubscription,
            false);
   }

   public void validateUnits(final String tid,
         final @N Integer limitShared, final LicensingConstants.LIMIT_MODE typeShared,
         final @N Integer limitEc2Instance,
         final @N Integer limitPhysicalServer,
         final @N Integer limitPhysicalWorkstation,
         final @N Integer limitOffice365User,
         final @N Integer limitOracleDatabase,
         final @N Long limitNasSize,
         final boolean isWorkloadLicense,
         final AllocationInfo allocationInfo,
         final @N Integer limitSharedForRtr,
         final @N Long limitNasSizeSubscription)
         throws LicenseNotEnoughUnits {
      // The dry run: the same checks and the same LicenseNotEnoughUnits, but nothing is stored.
      this.updateAllocatedUnits(tid,
            limitShared,
            typeShared,
            limitEc2Instance,
            limitPhysicalServer,
            limitPhysicalWorkstation,
            limitOffice365User,
            limitOracleDatabase,
            limitNasSize,
            isWorkloadLicense,
            allocationInfo,
            limitSharedForRtr,
            limitNasSizeSubscription,
            true);
   }

   private void updateAllocatedUnits(final String tid,
         final @N Integer limitShared, final LicensingConstants.LIMIT_MODE typeShared,
         final @N Integer limitEc2Instance,
         final @N Integer limitPhysicalServer,
         final @N Integer limitPhysicalWorkstation,
         final @N Integer limitOffice365User,
         final @N Integer limitOracleDatabase,
         final @N Long limitNasSize,
         final boolean isWorkloadLicense,
         final AllocationInfo allocationInfo,
         final @N Integer limitSharedForRtr,
         final @N Long limitNasSizeSubscription,
         final boolean validateOnly)
         throws LicenseNotEnoughUnits {
      // Both the checks and the store run under one LOCK hold, so no other allocation can change
      // the other-tenant sums in between.
      synchronized (LOCK) {
         String unitName = null;
         boolean exceedLimit = false;
         if (isWorkloadLicense) {

            // --------------------------------------------------------------------
            // sum allocations of all tenants, except the given one...
            // --------------------------------------------------------------------
            long existingCount = 0;
            long existingCountForRtr = 0;
            long existingNasSizeSubscription = 0;
            // The tenant's own stored entry is skipped, so re-allocating a tenant replaces its old
            // figures instead of adding to them.
            for (final Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
               if (entry.getKey().equals(tid)) {
                  continue;
               }
               final AllocationInfo existingAllocationInfo = entry.getValue();

               // Other tenants' workload and RTR workload allocations are summed here without the
               // saturating helper.
               existingCount = existingCount + existingAllocationInfo.getAllocatedWorkloadsLong();
               existingCountForRtr = existingCountForRtr + existingAllocationInfo.getAllocatedWorkloadsForRtr();
               // The NAS subscription total is combined with AllocationInfo.addSaturated over
               // toNonNegative values.
               existingNasSizeSubscription = AllocationInfo.addSaturated(existingNasSizeSubscription,
                     AllocationInfo.toNonNegative(existingAllocationInfo.getAllocatedTotalNasSizeSubscription()));

            }

            // --------------------------------------------------------------------
            // validate existence of any limits
            // --------------------------------------------------------------------
            final boolean hasLimit =
                  ((limitShared != null) && (limitShared > 0))
                        || ((limitEc2Instance != null) && (limitEc2Instance > 0))
                        || ((limitPhysicalServer != null) && (limitPhysicalServer > 0))
                        || ((limitPhysicalWorkstation != null) && (limitPhysicalWorkstation > 0))
                        || ((limitOracleDatabase != null) && (limitOracleDatabase > 0))
                        || ((limitNasSize != null) && (limitNasSize > 0));

            // --------------------------------------------------------------------
            // if it does exist then allocated units shouldn't exceed them
            // --------------------------------------------------------------------
            final long allocatedWorkload = allocationInfo.getAllocatedWorkloadsLong();
            // The workload check runs only if at least one shared, EC2, physical server,
            // workstation, Oracle or NAS limit is present and positive; the Office 365 limit is
            // not part of this test.
            if (hasLimit) {

               // Example: limitShared 10, EC2 5, physical server null, Oracle 0 gives sumLimits
               // 15; with the conversions adding 0, other tenants 12 plus a new 4 gives 16 > 15
               // and fails.
               final long limitWorkloads = sumLimits(limitShared, limitEc2Instance, limitPhysicalServer, limitOracleDatabase)
                     + LicensingUtils.convertPhysicalWorkstationsToWorkloads(limitPhysicalWorkstation)
                     + LicensingUtils.convertNasToWorkloads(limitNasSize, false);

               // Other tenants' workloads plus the requested ones must fit in the combined limit.
               if (allocatedWorkload + existingCount > limitWorkloads) {
                  exceedLimit = true;
                  unitName = Lang.get("services.licensing.allocation.unit.workloads");
               }
            }

            // RTR workloads are checked only against a positive limitSharedForRtr, separately from
            // the main pool.
            final boolean hasLimitForRtr = (limitSharedForRtr != null) && (limitSharedForRtr > 0);
            final long allocatedWorkloadForRtr = allocationInfo.getAllocatedWorkloadsForRtr();
            if (hasLimitForRtr) {
               // When both pools are exceeded, unitName ends as the RTR unit because it is
               // assigned later.
               if (allocatedWorkloadForRtr + existingCountForRtr > limitSharedForRtr) {
                  exceedLimit = true;
                  unitName = Lang.get("services.licensing.allocation.unit.workloads.rtr");
               }
            }

            // we do NOT care here for limitNasSize, we only care for "whether we want to exceed limit!!!"
            if (!exceedLimit && (limitNasSizeSubscription != null)
                  && AllocationInfo.addSaturated(existingNasSizeSubscription,
                        AllocationInfo.toNonNegative(allocationInfo.getAllocatedTotalNasSizeSubscription()))
                  > limitNasSizeSubscription) {
               // Checked only if nothing else has failed, so the message names the first exceeded
               // unit.
               exceedLimit = true;
               unitName = Lang.get("services.licensing.allocation.unit.file.shares.subscription");
            }
         } else {
            // Non-workload licenses: a SOCKET allocation is compared alone against the limit,
            // ignoring other tenants, which matches getAllocatedUnitTotal taking the maximum for
            // sockets.
            switch (typeShared) {
               case SOCKET:
                  // Example: limit 8, the tenant asks for 10 sockets, so it fails whatever other
                  // tenants hold.
                  if (limitShared != null && AllocationInfo.toNonNegative(allocationInfo.getAllocated()) > limitShared) {
                     exceedLimit = true;
                     unitName = Lang.get("services.licensing.allocation.unit.sockets");
                  }
                  // Checked even after the regular socket check failed; unitName then names RTR
                  // sockets.
                  if (limitSharedForRtr != null
                        && AllocationInfo.toNonNegative(allocationInfo.getAllocatedForRtr()) > limitSharedForRtr) {
                     exceedLimit = true;
                     unitName = Lang.get("services.licensing.allocation.unit.sockets.rtr");
                  }
                  break;
               case VM:
                  // VM allocations are additive: other tenants' VMs plus the requested ones must
                  // fit.
                  long existingCount = 0;
                  long existingCountForRtr = 0;
                  for (final Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                     if (entry.getKey().equals(tid)) {
                        continue;
                     }
                     existingCount += AllocationInfo.toNonNegative(entry.getValue().getAllocated());
                     existingCountForRtr += AllocationInfo.toNonNegative(entry.getValue().getAllocatedForRtr());
                  }

                  // Example: limit 20, others hold 15 VMs, the request asks for 6: 21 > 20 fails.
                  if (limitShared != null
                        && existingCount + AllocationInfo.toNonNegative(allocationInfo.getAllocated())
                        > (long) limitShared) {
                     exceedLimit = true;
                     unitName = Lang.get("services.licensing.allocation.unit.vms");
                  }
                  if (limitSharedForRtr != null
                        && existingCountForRtr + AllocationInfo.toNonNegative(allocationInfo.getAllocatedForRtr())
                        > (long) limitSharedForRtr) {
                     exceedLimit = true;
                     unitName = Lang.get("services.licensing.allocation.unit.vms.rtr");
                  }
                  break;
               default:
                  throw new FeatureNotSupportedException();
            }

            // A shared-unit overrun is thrown here at once, before any per-type check runs.
            if (exceedLimit) {
               throw new LicenseNotEnoughUnits(Lang.get("services.licensing.allocation.exceed.limit", unitName));
            }

            long ec2ExistingCount = 0;
            long physicalServerExistingCount = 0;
            long physicalWorkstationExistingCount = 0;
            long oracleDatabaseCount = 0;
            long maxNasSize = 0;

            // Per-type totals of the other tenants, again skipping the tenant's own stored entry.
            for (final Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
               if (entry.getKey().equals(tid)) {
                  continue;
               }
               ec2ExistingCount += AllocationInfo.toNonNegative(entry.getValue().getAllocatedEc2Instances());
               physicalServerExistingCount += AllocationInfo.toNonNegative(entry.getValue().getAllocatedPhysicalServers());
               physicalWorkstationExistingCount += AllocationInfo.toNonNegative(
                     entry.getValue().getAllocatedPhysicalWorkstations());
               oracleDatabaseCount += AllocationInfo.toNonNegative(entry.getValue().getAllocatedOracleDatabases());

               // NAS sizes are combined with addSaturated over toNonNegative values, as in the
               // other NAS sums.
               maxNasSize = AllocationInfo.addSaturated(maxNasSize,
                     AllocationInfo.toNonNegative(entry.getValue().getAllocatedTotalNasSize()));
            }

            // EC2 needs no earlier-failure guard because exceedLimit is still false here; the
            // later checks run only while nothing has failed, so the first failing unit is
            // reported.
            if ((limitEc2Instance != null)
                  && ec2ExistingCount + AllocationInfo.toNonNegative(allocationInfo.getAllocatedEc2Instances())
                  > (long) limitEc2Instance) {
               exceedLimit = true;
               unitName = Lang.get("services.licensing.allocation.unit.ec2.instances");
            }

            // Example: limit 4, others hold 3 servers, request 2: 5 > 4 fails.
            if (!exceedLimit && (limitPhysicalServer != null)
                  && (physicalServerExistingCount
                  + AllocationInfo.toNonNegative(allocationInfo.getAllocatedPhysicalServers())
                  > (long) limitPhysicalServer)) {
               exceedLimit = true;
               unitName = Lang.get("services.licensing.allocation.unit.physical.servers");
            }

            if (!exceedLimit && (limitPhysicalWorkstation != null)
                  && (physicalWorkstationExistingCount
                  + AllocationInfo.toNonNegative(allocationInfo.getAllocatedPhysicalWorkstations())
                  > (long) limitPhysicalWorkstation)) {
               exceedLimit = true;
               unitName = Lang.get("services.licensing.allocation.unit.physical.workstations");
            }

            if (!exceedLimit && (limitOracleDatabase != null)
                  && (oracleDatabaseCount
                  + AllocationInfo.toNonNegative(allocationInfo.getAllocatedOracleDatabases())
                  > (long) limitOracleDatabase)) {
               exceedLimit = true;
               unitName = Lang.get("services.licensing.allocation.unit.oracle.databases");
            }

            // NAS size limits are byte totals compared with the saturated sum.
            if (!exceedLimit && limitNasSize != null && AllocationInfo.addSaturated(maxNasSize,
                  AllocationInfo.toNonNegative(allocationInfo.getAllocatedTotalNasSize())) > limitNasSize) {
               exceedLimit = true;
               unitName = Lang.get("services.licensing.allocation.unit.file.shares");
            }
         }

         // Office 365 users are checked for both license kinds, summed over the other tenants.
         long office365UserCount = 0;

         for (final Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
            if (entry.getKey().equals(tid)) {
               continue;
            }
            office365UserCount += AllocationInfo.toNonNegative(entry.getValue().getAllocatedOffice365Users());
         }

         // Example: limit 100, others 80, request 25: 105 > 100 fails unless an earlier unit
         // already failed.
         if (!exceedLimit && limitOffice365User != null
               && (office365UserCount + AllocationInfo.toNonNegative(allocationInfo.getAllocatedOffice365Users())
               > (long) limitOffice365User)) {
            exceedLimit = true;
            unitName = Lang.get("services.licensing.allocation.unit.office365.users");
         }

         // Any failure throws with the message for the exceeded unit; a dry run stops here on
         // success.
         if (exceedLimit) {
            throw new LicenseNotEnoughUnits(
                  Lang.get("services.licensing.allocation.exceed.limit", unitName));
         } else if (validateOnly) {
            // dry run only
            return;
         }
         // A new AllocationInfo built from the request's values is stored, not the request object
         // itself.
         tenantAllocationInfo.put(tid,
               new AllocationInfo(allocationInfo.getAllocated(), allocationInfo.getAllocatedProtectedVms(),
                     allocationInfo.getAllocatedEc2Instances(),
                     allocationInfo.getAllocatedPhysicalServers(),
                     allocationInfo.getAllocatedPhysicalWorkstations(),
                     allocationInfo.getAllocatedOffice365Users(),
                     allocationInfo.getAllocatedOracleDatabases(),
                     allocationInfo.getAllocatedTotalNasSize(),
                     allocationInfo.getAllocatedForRtr(),
                     allocationInfo.getAllocatedProtectedVmsForRtr(),
                     allocationInfo.getAllocatedTotalNasSizeSubscription()
                     ));
      }
   }

   /**
    * Null limits count as 0 and the sum is a long, so two Integer.MAX_VALUE limits give 4294967294
    * instead of wrapping.
    */
   private static long sumLimits(final Integer... limits) {
      long total = 0L;
      for (final Integer limit : limits) {
         // The ternary unboxes a non-null Integer and widens it to long before adding.
         total += (limit != null) ? limit : 0;
      }
      return total;
   }

   /**
    * Sets or replaces allocated units info for the given tenant UUID.
    *
    * @param tid            Tenant UUID for which to store allocation info
    * @param allocationInfo allocation info to be remembered for the tenant
    */
   public void setAllocatedUnits(final String tid, final AllocationInfo allocationInfo) {
      // Stores the given object without any limit check, replacing any earlier entry.
      synchronized (LOCK) {
         tenantAllocationInfo.put(tid, allocationInfo);
      }
   }

   /**
    * Removes any allocation info current stored for the given tenant if exists.
    *
    * @param tid Tenant UUID for which to remove allocation info
    */
   public void removeAllocatedUnits(final String tid) {
      synchronized (LOCK) {
         tenantAllocationInfo.remove(tid);
      }
   }

   /**
    * Returns allocated unit info for the given tenant.
    *
    * @param tid UUID of tenant to query allocated units for
    * @return allocated units info or null if tenant does not request any units
    */
   public AllocationInfo getAllocatedUnits(final String tid) {
      // Returns the stored object itself, or null if the tenant has no entry.
      synchronized (LOCK) {
         return tenantAllocationInfo.get(tid);
      }
   }

   /**
    * Calculates allocated units over all tenants: maximum of any tenant for sockets, sums otherwise.
    *
    * @param type Type of limit to be considered (socket or VM limit).
    * @return Allocated units over all tenants.
    */
   public AllocationInfo getAllocatedUnitTotal(final LicensingConstants.LIMIT_MODE type) {
      int allocated = 0;
      int allocatedForRtr = 0;
      long allocatedEc2Instances = 0;
      long allocatedPhysicalServers = 0;
      long allocatedPhysicalWorkstations = 0;
      long allocatedOffice365Users = 0;
      long allocatedOracleDatabases = 0;
      long allocatedTotalNasSize = 0;
      long allocatedTotalNasSizeSubscription = 0;
      // A single LOCK hold covers both loops, so the shared and per-type totals come from the same
      // state.
      synchronized (LOCK) {
         switch (type) {
            case SOCKET:
               for (final AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                  // Sockets use the largest tenant allocation: tenants with 4, 6 and 2 give 6.
                  allocated = Math.max(allocated, AllocationInfo.toNonNegative(allocationInfo.getAllocated()));
                  allocatedForRtr = Math.max(allocatedForRtr,
                        AllocationInfo.toNonNegative(allocationInfo.getAllocatedForRtr()));
               }
               break;
            case VM:
               long allocatedVms = 0;
               long allocatedVmsForRtr = 0;
               // VMs are summed: 4 + 6 + 2 gives 12, then narrowed with toSaturatedInt.
               for (final AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                  allocatedVms += AllocationInfo.toNonNegative(allocationInfo.getAllocated());
                  allocatedVmsForRtr += AllocationInfo.toNonNegative(allocationInfo.getAllocatedForRtr());
               }
               allocated = AllocationInfo.toSaturatedInt(allocatedVms);
               allocatedForRtr = AllocationInfo.toSaturatedInt(allocatedVmsForRtr);
               break;
            default:
               throw new FeatureNotSupportedException();
         }

         // The remaining unit types are summed over every tenant, whatever the mode.
         for (final AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
            allocatedEc2Instances += AllocationInfo.toNonNegative(allocationInfo.getAllocatedEc2Instances());
            allocatedPhysicalServers += AllocationInfo.toNonNegative(allocationInfo.getAllocatedPhysicalServers());
            allocatedPhysicalWorkstations += AllocationInfo
                  .toNonNegative(allocationInfo.getAllocatedPhysicalWorkstations());
            allocatedOffice365Users += AllocationInfo.toNonNegative(allocationInfo.getAllocatedOffice365Users());
            allocatedOracleDatabases += AllocationInfo.toNonNegative(allocationInfo.getAllocatedOracleDatabases());

            allocatedTotalNasSize = AllocationInfo.addSaturated(allocatedTotalNasSize,
                  AllocationInfo.toNonNegative(allocationInfo.getAllocatedTotalNasSize()));

            allocatedTotalNasSizeSubscription = AllocationInfo.addSaturated(allocatedTotalNasSizeSubscription,
                  AllocationInfo.toNonNegative(allocationInfo.getAllocatedTotalNasSizeSubscription()));
         }
      }

      // The protected-VM slots are 0; counts are narrowed with toSaturatedInt, and NAS sizes stay
      // long.
      return new AllocationInfo(allocated, 0, AllocationInfo.toSaturatedInt(allocatedEc2Instances),
            AllocationInfo.toSaturatedInt(allocatedPhysicalServers),
            AllocationInfo.toSaturatedInt(allocatedPhysicalWorkstations),
            AllocationInfo.toSaturatedInt(allocatedOffice365Users),
            AllocationInfo.toSaturatedInt(allocatedOracleDatabases),
            allocatedTotalNasSize,
            allocatedForRtr,
            0,
            allocatedTotalNasSizeSubscription
      );
   }

   /**
    * Sums workload allocations of every tenant, remote ones included, with addSaturated.
    */
   public long getAllocatedWorkloadTotalLong() {
      synchronized (LOCK) {
         long total = 0;
         for (final AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
            total = AllocationInfo.addSaturated(total, allocationInfo.getAllocatedWorkloadsLong());
         }
         return total;
      }
   }

   public AllocationInfo getAllocatedRemoteTenantUnitTotal() {
      // Uses the remote tenants multitenancyInfoService reports now, which may differ from the
      // in-memory remoteTenantIds used by getReservedRemoteTenantUnitTotal.
      final Set<String> currentRemoteTenantIds = multitenancyInfoService.getRemoteTenants().keySet();
      return sumAllocatedUnits(currentRemoteTenantIds);
   }

   public AllocationInfo getReservedRemoteTenantUnitTotal() {
      // Sums allocations of the tenants recorded in remoteTenantIds, read under LOCK.
      synchronized (LOCK) {
         return sumAllocatedUnits(remoteTenantIds);
      }
   }

   public long getLocalSocketUseForRemoteReservation(final @N String tid, final long requested,
         final boolean forRtr) {
      // A null tid, or a tenant without allocation, holds 0 sockets.
      final AllocationInfo held = tid == null ? null : getAllocatedUnits(tid);
      final long heldSockets = held == null
            ? 0
            : AllocationInfo.toNonNegative(forRtr ? held.getAllocatedForRtr() : held.getAllocated());
      // Example: holding 4, a request for 3 returns 0; a request for 6 returns the socket use of
      // the local tenants counted by the strict counter.
      if (requested <= heldSockets) {
         return 0;
      }

      // more requested than already held: report the current socket use of the local tenants
      return getCountUsedUnitAcrossAllTenantsStrict(forRtr
            ? LICENSE_RESOURCE_TYPE.SOCKET_FOR_RTR
            : LICENSE_RESOURCE_TYPE.SOCKET);
   }

   /**
    * Calculates allocated units for license replacement. For sockets, the result is the larger of the maximum
    * local tenant allocation and the local socket use plus the allocations of remote tenants.
    */
   public AllocationInfo getAllocatedUnitTotalForLicenseReplacement(final LicensingConstants.LIMIT_MODE type) {
      // Non-socket modes return the plain total unchanged.
      final AllocationInfo total = getAllocatedUnitTotal(type);
      if (type != LicensingConstants.LIMIT_MODE.SOCKET) {
         return total;
      }

      // Local use is counted before LOCK is taken here; the counters take LOCK themselves.
      final long localUse = getCountUsedUnitAcrossAllTenantsStrict(LICENSE_RESOURCE_TYPE.SOCKET);
      final long localUseForRtr = getCountUsedUnitAcrossAllTenantsStrict(LICENSE_RESOURCE_TYPE.SOCKET_FOR_RTR);

      long localMax = 0;
      long localMaxForRtr = 0;
      long remote = 0;
      long remoteForRtr = 0;

      synchronized (LOCK) {
         for (final Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
            final long allocated = AllocationInfo.toNonNegative(entry.getValue().getAllocated());
            final long allocatedForRtr = AllocationInfo.toNonNegative(entry.getValue().getAllocatedForRtr());

            // Remote tenants' socket allocations are added up, while local tenants contribute only
            // their maximum.
            if (remoteTenantIds.contains(entry.getKey())) {
               remote += allocated;
               remoteForRtr += allocatedForRtr;
            } else {
               // Example: local tenants hold 4 and 6, a remote tenant 3, local use is 5: the
               // result is max(6, 5 + 3) = 8.
               localMax = Math.max(localMax, allocated);
               localMaxForRtr = Math.max(localMaxForRtr, allocatedForRtr);
            }
         }
      }

      // Only the socket and RTR socket fields are recomputed; every other field is taken from the
      // plain total.
      return new AllocationInfo(
            AllocationInfo.toSaturatedInt(Math.max(localMax, localUse + remote)),
            total.getAllocatedProtectedVms(),
            total.getAllocatedEc2Instances(),
            total.getAllocatedPhysicalServers(),
            total.getAllocatedPhysicalWorkstations(),
            total.getAllocatedOffice365Users(),
            total.getAllocatedOracleDatabases(),
            total.getAllocatedTotalNasSize(),
            AllocationInfo.toSaturatedInt(Math.max(localMaxForRtr, localUseForRtr + remoteForRtr)),
            total.getAllocatedProtectedVmsForRtr(),
            total.getAllocatedTotalNasSizeSubscription()
      );
   }

   /**
    * The parameter shadows the field of the same name. Only entries whose tenant id is in the
    * given set count, and ids without a stored allocation add nothing.
    */
   private AllocationInfo sumAllocatedUnits(final Set<String> remoteTenantIds) {
      long allocated = 0;
      long allocatedForRtr = 0;
      long allocatedEc2Instances = 0;
      long allocatedPhysicalServers = 0;
      long allocatedPhysicalWorkstations = 0;
      long allocatedOffice365Users = 0;
      long allocatedOracleDatabases = 0;
      long allocatedTotalNasSize = 0;
      long allocatedTotalNasSizeSubscription = 0;
      synchronized (LOCK) {
         for (final Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
            // Membership is tested per allocation entry, so the set may also hold ids with no
            // allocation.
            if (!remoteTenantIds.contains(entry.getKey())) {
               continue;
            }

            final AllocationInfo allocationInfo = entry.getValue();
            allocated += AllocationInfo.toNonNegative(allocationInfo.getAllocated());
            allocatedForRtr += AllocationInfo.toNonNegative(allocationInfo.getAllocatedForRtr());
            allocatedEc2Instances += AllocationInfo.toNonNegative(allocationInfo.getAllocatedEc2Instances());
            allocatedPhysicalServers += AllocationInfo.toNonNegative(allocationInfo.getAllocatedPhysicalServers());
            allocatedPhysicalWorkstations += AllocationInfo
                  .toNonNegative(allocationInfo.getAllocatedPhysicalWorkstations());
            allocatedOffice365Users += AllocationInfo.toNonNegative(allocationInfo.getAllocatedOffice365Users());
            allocatedOracleDatabases += AllocationInfo.toNonNegative(allocationInfo.getAllocatedOracleDatabases());
            allocatedTotalNasSize = AllocationInfo.addSaturated(allocatedTotalNasSize,
                  AllocationInfo.toNonNegative(allocationInfo.getAllocatedTotalNasSize()));
            allocatedTotalNasSizeSubscription = AllocationInfo.addSaturated(allocatedTotalNasSizeSubscription,
                  AllocationInfo.toNonNegative(allocationInfo.getAllocatedTotalNasSizeSubscription()));
         }
      }

      return new AllocationInfo(
            AllocationInfo.toSaturatedInt(allocated), 0,
            AllocationInfo.toSaturatedInt(allocatedEc2Instances),
            AllocationInfo.toSaturatedInt(allocatedPhysicalServers),
            AllocationInfo.toSaturatedInt(allocatedPhysicalWorkstations),
            AllocationInfo.toSaturatedInt(allocatedOffice365Users),
            AllocationInfo.toSaturatedInt(allocatedOracleDatabases),
            allocatedTotalNasSize,
            AllocationInfo.toSaturatedInt(allocatedForRtr), 0,
            allocatedTotalNasSizeSubscription
      );
   }

   /**
    * Gives information about which host UUIDs are currently used by which tenant jobs. Method will skip retrieving
    * hosts used by jobs matching to excludedJobId in tenant of the jobTid parameter.
    *
    * @param jobTid        Tenant where the excluded job is running.
    * @param excludeJobId Id of the job which is going to be excluded.
    * @return Set of UUIDify-ed hosts that their job is currently used.
    */
   private Set<String> collectHostsUsedByOtherJobs(final String jobTid, final Long excludeJobId) {
      // Visits every tenant and gathers host UUIDs from their regular jobs, skipping only the
      // excluded job inside tenant jobTid.
      final Set<String> usedHosts = new HashSet<>(hostToInfo.size());

      usageInfoHolder.eachTenantNoException(new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            final UsageInfo usageInfo = getUsageInfo();
            final String currentTid = MultitenancyInfoService.getTenantIdentifier();
            for (final Long jobId : usageInfo.getJobToHost().keySet()) {
               // A job is skipped only when both the tenant and the job id match, so the same job
               // id in another tenant is still counted.
               if (!(currentTid.equals(jobTid)) || !(jobId.equals(excludeJobId))) {
                  for (final LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                     usedHosts.add(ci.toUuid());
                  }
               }
            }
            return null;
         }
      });

      return usedHosts;
   }

   private Set<String> collectHostsUsedByOtherJobsForRtr(final String jobTid, final Long excludeJobId) {
      // The RTR counterpart, gathering from each tenant's RTR job-to-host map.
      final Set<String> usedHosts = new HashSet<>(hostToInfoForRtr.size());

      usageInfoHolder.eachTenantNoException(new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            final UsageInfo usageInfo = getUsageInfo();
            final String currentTid = MultitenancyInfoService.getTenantIdentifier();
            for (final Long jobId : usageInfo.getJobToHostForRtr().keySet()) {
               // Same skip rule: only excludeJobId within tenant jobTid is left out.
               if (!(currentTid.equals(jobTid)) || !(jobId.equals(excludeJobId))) {
                  for (final LicensedUnitIdentifier ci : usageInfo.getJobToHostForRtr().get(jobId)) {
                     usedHosts.add(ci.toUuid());
                  }
               }
            }
            return null;
         }
      });

      return usedHosts;
   }

   /**
    * Gives information about which host UUIDs are currently used by jobs of the current tenant. Method will skip
    * retrieving hosts used by the job matching to excludeJobId.
    *
    * @param excludeJobId Id of the job which is going to be excluded.
    * @return Set of UUIDify-ed hosts that their job is currently used.
    */
   private Set<String> collectHostsUsedByOtherTenantJobs(final Long excludeJobId) {
      // Reads only the current tenant; a null excludeJobId keeps every job.
      final UsageInfo usageInfo = getUsageInfo();
      final Set<String> usedHosts = new HashSet<>(hostToInfo.size());

      for (final Long jobId : usageInfo.getJobToHost().keySet()) {
         // Hosts shared by several of the tenant's jobs appear once in the set.
         if (excludeJobId == null || !jobId.equals(excludeJobId)) {
            for (final LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
               usedHosts.add(ci.toUuid());
            }
         }

      }

      return usedHosts;
   }

   private Set<String> collectHostsUsedByOtherTenantJobsForRtr(final Long excludeJobId) {
      final UsageInfo usageInfo = getUsageInfo();
      final Set<String> usedHosts = new HashSet<>(hostToInfoForRtr.size());

      for (final Long jobId : usageInfo.getJobToHostForRtr().keySet()) {
         if (excludeJobId == null || !jobId.equals(excludeJobId)) {
            for (final LicensedUnitIdentifier ci : usageInfo.getJobToHostForRtr().get(jobId)) {
               usedHosts.add(ci.toUuid());
            }
         }

      }

      return usedHosts;
   }

   /**
    * Removes all hosts which are no longer used (their jobs do not exist anymore). Acquires
    * access to all tenants, but does not acquire lock for hvs.
    */
   private void removeMissingHosts() {
      // Every known host starts as a removal candidate; any host listed by a job of any tenant is
      // struck off, and the rest are deleted. Example: hosts {H,K}, only H referenced, so K is
      // removed.
      final Set<String> removalCandidates = new HashSet<>(hostToInfo.keySet());
      final Set<String> removalCandidatesForRtr = new HashSet<>(hostToInfoForRtr.keySet());
      // Regular and RTR candidates are checked against their own job maps, so each host map keeps
      // only hosts its kind of job references.
      usageInfoHolder.eachTenantNoException(new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            final UsageInfo usageInfo = getUsageInfo();
            for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHost().values()) {
               for (final LicensedUnitIdentifier ci : ciList) {
                  removalCandidates.remove(ci.toUuid());
               }
            }
            for (final Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHostForRtr().values()) {
               for (final LicensedUnitIdentifier ci : ciList) {
                  removalCandidatesForRtr.remove(ci.toUuid());
               }
            }
            return null;
         }
      });

      // Removing through the keySet view deletes the map entries themselves, as HashMap key-set
      // views do.
      hostToInfo.keySet().removeAll(removalCandidates);
      hostToInfoForRtr.keySet().removeAll(removalCandidatesForRtr);
   }

   /**
    * Returns ALL hosts now used by all active jobs in all tenants in UUIDified form.
    * Accesses all tenants, but does not acquire any lock for HVs.
    *
    * @return Set containing UUIDs of all hosts used throughout all tenants.
    */
   private Set<String> collectHostsUsedByJobs() {
      // Host UUIDs referenced by regular jobs in any tenant, built by the same per-tenant visit as
      // the prune.
      final Set<String> usedHosts = new HashSet<>(hostToInfo.size());

      usageInfoHolder.eachTenantNoException(new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            final UsageInfo usageInfo = getUsageInfo();
            for (final Long jobId : usageInfo.getJobToHost().keySet()) {
               for (final LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                  usedHosts.add(ci.toUuid());
               }
            }
            return null;
         }
      });

      return usedHosts;
   }

   /**
    * Returns hosts UUIDs which are used by current tenant only.
    *
    * @return Set of UUIDify-ed hosts that this tenant jobs currently use.
    */
   private Set<String> collectHostsUsedByTenantJobs() {
      // Host UUIDs referenced by the current tenant's regular jobs only.
      final UsageInfo usageInfo = getUsageInfo();
      final Set<String> usedHosts = new HashSet<>(hostToInfo.size());

      for (final Long jobId : usageInfo.getJobToHost().keySet()) {
         for (final LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
            usedHosts.add(ci.toUuid());
         }
      }

      return usedHosts;
   }

   /**
    * Count used units across all tenants, for mixed UUID types.
    *
    * @param type type to count
    * @return count across all tenants
    */
   public int getCountUsedUnitAcrossAllTenants(final LICENSE_RESOURCE_TYPE type) {
      // Counts over the enabled local tenants reported by multitenancyInfoService.
      final Set<String> tenantIds = multitenancyInfoService.getEnabledLocalTenants().keySet();
      return countUsedUnits(type, tenantIds);
   }

   public int getCountUsedUnitAcrossAllTenantsStrict(final LICENSE_RESOURCE_TYPE type) {
      // Same count over the tenant set multitenancyInfoService gives for licensing.
      final Set<String> tenantIds = multitenancyInfoService.getEnabledLocalTenantUuidsForLicensing();
      return countUsedUnits(type, tenantIds);
   }

   private int countUsedUnits(final LICENSE_RESOURCE_TYPE type, final Set<String> tenantIds) {
      int resultCount = 0;
      // The set is shared only by the socket counters, so a host used by two tenants adds its
      // sockets once, while VM and other counts dedupe only within a tenant: VM A in two tenants
      // counts 2 here.
      final Set<String> counted = new HashSet<>(5);
      for (final String tid : tenantIds) {
         switch (type) {
            case SOCKET:
               // Example: tenant 1 uses a 2-socket host H, tenant 2 uses H and a 4-socket host K:
               // 2 + 4 = 6.
               resultCount += getUsedSocketCount(tid, counted);
               break;
            case VM:
               // Each tenant's distinct VM count is added, unlike getUsedVmCountTotal, which
               // dedupes across tenants.
               resultCount += getUsedVmCount(tid);
               break;
            case EC2_INSTANCE:
               resultCount += getUsedEc2InstanceCount(tid);
               break;
            case PHYSICAL_SERVER:
               resultCount += getUsedPhysicalServerCount(tid);
               break;
            case PHYSICAL_WORKSTATION:
               resultCount += getUsedPhysicalWorkstationCount(tid);
               break;
            case OFFICE365:
               resultCount += getUsedOffice365UserCount(tid);
               break;
            case ORACLE_DB:
               resultCount += getUsedOracleDatabaseCount(tid);
               break;
            case SOCKET_FOR_RTR:
               resultCount += getUsedSocketCountForRtr(tid, counted);
               break;
            case VM_FOR_RTR:
               resultCount += getUsedVmCountForRtr(tid);
               break;
            default:
               throw new FeatureNotSupportedException();
         }
      }
      return resultCount;
   }
}
