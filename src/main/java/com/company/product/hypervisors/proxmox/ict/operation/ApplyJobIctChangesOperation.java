/*
 * Reconciles a Proxmox job's or site recovery action's source containers and source objects with
 * the current hypervisor inventory. run and runOnSiteRecoveryAction choose a handler from the job
 * or action type and the reason, return at once for JOB_RUN, and then pass any remaining
 * modification events on; failures inside their try blocks are rethrown as IctServiceException.
 * For inventory-based jobs, handleInventoryItemsMovements first rebinds containers from a
 * standalone host to its cluster twin. It then walks the VMs of each Proxmox or policy container,
 * adding new VMs, migrating job objects whose VM reappeared under a new row, and reporting VMs
 * that left. The exclusive locks taken on jobs during migration go into one list that is released
 * in a finally block.
 */
package com.company.product.hypervisors.proxmox.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.HostSluMovedUnderClusterLuAlarm;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "ProxmoxApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private HostService hostService;

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	@Autowired
	private JobService jobService;

	@Autowired
	private JobObjectService jobObjectService;

	@Autowired
	private LockService lockService;

	@Autowired
	private JobExecutionStepService jobExecutionStepService;

	/**
	 * Owner recorded on the exclusive lock that moveJobObjectToOtherJob takes on the job currently
	 * holding a job object it is about to move.
	 */
	private static LockOwner MIGRATION_LOCK_OWNER = LockOwner.create("Proxmox VM migration");

	/**
	 * Only backup and replication jobs look for a job object to migrate; for every other job type
	 * findCandidateJobObjectForMigration returns null without querying.
	 */
	private static List<Job.TYPE> ALLOW_MIGRATION_TRACKING_JOB_TYPES = CollectionUtils.arl(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

	/**
	 * Entry point for jobs: each job type is routed to the handler that matches where its sources
	 * come from (repository, tape, inventory or job group), and unknown types abort with
	 * FeatureNotSupportedException wrapped in IctServiceException.
	 */
	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
		try {
			// A plain job run changes nothing here, so neither the movements nor the modification
			// events are handled for it.
			if (IctService.REASON.JOB_RUN.equals(reason)) {
				return;
			}
			job = gr.reattach(job);
			List<? extends SourceContainer> sourceContainers = job.getContainers();
			List<? extends SourceObject> sourceObjects = job.getObjects();
			List<String> excludedVidList = job.getJobOptions().getExcludedVid();
			switch (job.getType()) {
				case FLASH_BOOT:
				case RECOVERY_VMS:
					handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
					break;
				case RECOVERY_VMS_FROM_TAPE:
					handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
					break;
				case BACKUP:
					handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, modifications);
					break;
				case REPLICA_FAILBACK:
				case REPLICA_FAILOVER:
					handleJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, false);
					break;
				case REPLICATION:
					// Replication from a backup takes its sources from a repository like a
					// recovery job; any other replication reads the live inventory like a backup
					// job.
					if (jobService.isReplicationFromBackup(job)) {
						handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
					} else {
						handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, modifications);
					}
					break;
				default: {
					throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
				}
			}
			// Events are handled after the movements because handleInventoryItemsMovements can
			// remove entries from this same list when it migrates a job object, so the removed
			// entries never raise their events.
			if (modifications != null && !modifications.isEmpty()) {
				handleModificationEvents(modifications);
			}
		} catch (Throwable t) {
			// Catching Throwable also wraps runtime errors, so callers see a single checked
			// exception type, and the transaction rolls back because rollbackFor is Throwable.
			throw new IctServiceException(t);
		}
	}

	/**
	 * Same dispatch as run, but for site recovery actions; every action type acts only for the
	 * reasons listed in its case, and for other reasons only the modification events are handled.
	 */
	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
		// This check sits outside the try, so a JOB_RUN reason returns before the action is
		// reattached or any exception wrapping applies.
		if (IctService.REASON.JOB_RUN.equals(reason)) {
			return;
		}
		try {
			action = gr.reattach(action);
			List<? extends SourceContainer> sourceContainers = action.getContainers();
			List<? extends SourceObject> sourceObjects = action.getObjects();
			List<String> excludedVidList = action.getExcludedVid();
			switch (action.getType()) {
				case PROXMOX_STOP_VM:
				case PROXMOX_START_VM:
					if (reason.equals(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY)
							|| reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN)) {
						handleInventoryItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, modifications);
					}
					break;
				case PROXMOX_FAILOVER:
					if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE)
							|| reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN)
							|| reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
						handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false, false);
					}
					break;
				case PROXMOX_FAILBACK:
					if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE)
							|| reason.equals(IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN)
							|| reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
						handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false);
					}
					break;
				default: {
					throw new FeatureNotSupportedException("unsupported action type: " + action.getType());
				}
			}
			if (modifications != null && !modifications.isEmpty()) {
				handleModificationEvents(modifications);
			}
		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	/**
	 * Adds a component mapping for a disk reported as new on a VM and always returns true.
	 */
	@Override
	protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent , SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
		String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
		// A remapped disk keeps the type and targets of its earlier mapping and only gets the new
		// disk VID and source identifier.
		if (event.isRemapped()) {
			//preserve the existing mapping
			ComponentMapping existingMapping = event.getExistingMapping();
			sourceObject.addNewComponentMapping(event.getDiskVid(), existingMapping.getType(), existingMapping.getTargetVid(), existingMapping.getTarget(), sourceIdentifier);
		} else {
			Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
			String targetVid = null;
			String target = null;
			// When no storage is detected, targetVid stays null and the source object's own target
			// storage path is used as the textual target, so exactly one of the two values is set.
			if (bestStorage != null) {
				targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
			} else {
				target = sourceObject.getTargetStoragePath();
			}
			sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, target, sourceIdentifier);
		}
		return true;
	}

	/**
	 * Reconciles inventory-backed sources: rebinds host-to-cluster moves, adds VMs that newly
	 * appear under a Proxmox or policy container, moves existing objects between containers,
	 * migrates job objects whose VM got a new inventory row, and reports objects whose VM was not
	 * seen in any container.
	 */
	private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects,
			List<String> excludedVidList, List<IctModificationItem> modifications) throws Exception {
		// Filled by moveJobObjectToOtherJob; the finally block releases these locks even when the
		// pass fails partway.
		List<LockResult> locks = new ArrayList<>();
		try {
			/* Detect a SLU that moved from a Proxmox standalone host to a Proxmox cluster
			 * and rebind the existing source objects */
			handleHostSluMovedUnderClusterLu(sourceParent, sourceContainers, sourceObjects, excludedVidList);
			// New or moved objects get positions after the current maximum; for example, with a
			// maximum of 7 the first added VM gets 8 and the next one 9, because lastPosition is
			// increased after each success.
			int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
			// A null container gives the mapping for all source objects of the parent, across
			// every container.
			Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
			// VIDs are removed from this copy as soon as a VM is seen in any candidate list;
			// whatever is left afterwards is handed to handleVmMovedOutOfSlu. For example, objects
			// A, B and C with candidates A and C leave only B.
			Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
			Set<String> targetVidSet = getTargetVidSet(sourceObjects);
			/* the UUIDs of the VMs already used as targets of this job */
			Set<String> targetVmUuidSet = collectTargetVmUuids(targetVidSet);
			Job job = ictOperationUtilityService.getJob(sourceParent);
			Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
			Job.TYPE jobType = job.getType();
			// Runs after the host-to-cluster rebind and before the scan, so the loop below sees
			// the container and object VIDs as already corrected.
			handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);
			for (SourceContainer sourceContainer : sourceContainers) {
				TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
				// Policy containers are processed whatever their hypervisor type; other containers
				// are processed only when their VID is of Proxmox type.
				if (!isPolicyContainer(sourceContainer.getSourceVid())
						&& sourceLuTypeInfo.getHvType() != CommonConstants.HvType.PROXMOX) {
					continue;
				}
				Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
				if (sourceLu == null) {
					alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
					continue;
				}
				List<VirtualMachine> candidateList = null;
				// A policy container draws its candidates from the parent's policy rule group,
				// while an inventory container uses the VMs under its item, minus the excluded
				// VIDs.
				if(isPolicyContainer(sourceContainer.getSourceVid())){
					candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
				} else {
					candidateList = virtualMachineService.collectChildVirtualMachines(sourceLu, excludedVidList);
				}
				// Objects already attached to this container are left as they are.
				Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
				for (VirtualMachine vm : candidateList) {
					String sourceVid = InventoryTypeService.toVid(vm);
					// The VID is removed before any of the skips below, so a VM that is found but
					// then skipped is still not reported as moved out.
					sourceVidSet.remove(sourceVid);
					if (currentLuSourceVidSet.containsKey(sourceVid) || isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, vm.getName())) {
						continue;
					}
					/* a VM whose UUID is already used by a target VM of this job is not added */
					if (vm.getUuid() != null && !vm.getUuid().isEmpty() && targetVmUuidSet.contains(vm.getUuid())) {
						alerter.l7info(logPrefixOptions, "services.job.ict.cannot.add.being.used.as.target", vm.getName(), sourceVid);
						continue;
					}
					// Temporary VMs for screenshot verification and explicitly excluded VMs are
					// never added.
					if (isVmTempForScreenshotVerification(vm.getName()) || excludedVidList.contains(sourceVid)) {
						continue;
					}
					// A VM is also skipped when any of its parent items is excluded.
					Set<String> parentVidList = virtualMachineService.collectParents(vm);
					if (!Collections.disjoint(excludedVidList, parentVidList)) {
						continue;
					}
					SourceObject existingSourceObject = mappings.get(sourceVid);
					// An object of this parent that lives in another container is moved to this
					// one and takes the next position.
					if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingSourceObject, job, vm, sourceLu, sourceContainer, lastPosition + 1)) {
						lastPosition++;
						continue;
					}
					if (!vm.getSupported()) {
						alerter.l7info(logPrefixOptions, "proxmox.services.job.ict.cannot.add", vm.getName());
						continue;
					}
					if (!vm.isAccessible()) {
						alerter.l7info(logPrefixOptions, "proxmox.services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
						// A VM that is not accessible is never added; when its condition is
						// NOT_FOUND, its execution steps for this job are also dropped.
						if(vm.getCondition().isNotFound()){
							jobExecutionStepService.removeByJobAndSource(job, InventoryTypeService.toVid(vm));
						}
						continue;
					}
					int position = lastPosition + 1;
					// Only a Job parent can gain or migrate objects; when the parent is not a Job,
					// a VM that passes every filter ends in FeatureNotSupportedException, which
					// aborts the whole pass.
					if (sourceParent instanceof Job) {
						JobObject migrateJobObjectCandidate = findCandidateJobObjectForMigration(vm, jobType);
						if (migrateJobObjectCandidate != null) {
							String oldSourceVid = migrateJobObjectCandidate.getSourceVid();
							if (moveJobObjectToOtherJob(job, migrateJobObjectCandidate, sourceContainer, sourceLu, vm, position, locks)) {
								lastPosition++;
								// The moved job object now has a new source VID, so the mapping is
								// rebuilt when the old VID was one of its keys.
								if (mappings.containsKey(oldSourceVid)) {
									mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
								}
								// remove discovered modifications
								if (modifications != null) {
									// Only the first modification for the old VID is removed, so
									// its event is not handled later by the caller.
									for (Iterator<IctModificationItem> iterator = modifications.iterator(); iterator.hasNext(); ) {
										IctModificationItem modificationItem = iterator.next();
										if (modificationItem.getSourceObject().getSourceVid().equals(oldSourceVid)) {
											iterator.remove();
											break;
										}
									}
								}
							}
							// The VM is not added as new even when the move was refused because
							// the lock was not granted.
							continue;
						}
						// When new source items are to be skipped, a VM only reaches a job through
						// the container move or the migration above.
						if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
							continue;
						}
						// A null result means no object was built, so the position is not used and
						// no alarm is raised.
						SourceObject sourceObject = addVmToJob(vm, job, sourceContainer, position, logPrefixOptions);
						if (sourceObject != null) {
							addSourceObjectToParent(sourceParent, sourceObject);
							lastPosition++;
							alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());
							alerter.alarmWarningLazy(
								EventConstants.SOURCE.ICT,
								new SourceItemAutoAddedToJobAlarm(
									job, vm, eventRenderingService.describe(
										EventConstants.ACTIVITY.NONE,
										vm.getHvType(),
										InventoryTypeService.toVid(vm)
									)
								)
							);
						}
						continue;
					}
					throw new FeatureNotSupportedException();
				}
			}
			// The VIDs still left in sourceVidSet are those not found under any container in this
			// pass.
			handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));
			gr.saveAndFlush(sourceParent);
		} finally {
			lockService.unlock(locks);
		}
	}

	/**
	 * Detects source containers pointing at a Proxmox standalone host that now has a clustered twin,
	 * raises a {@link HostSluMovedUnderClusterLuAlarm}, rebinds the source objects to the cluster
	 * virtual machines and re-points the source container to the cluster (or merges it into an
	 * existing cluster source container).
	 */
	private void handleHostSluMovedUnderClusterLu(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
		Job job = ictOperationUtilityService.getJob(sourceParent);
		Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
		// An explicit iterator is needed because a host container can be removed from the list
		// while it is being walked.
		for (Iterator<? extends SourceContainer> iterator = sourceContainers.iterator(); iterator.hasNext(); ) {
			SourceContainer sourceContainer = iterator.next();
			Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
			// Only containers whose item is a Proxmox host without a cluster are candidates for
			// the move.
			if (!(sourceLu instanceof ProxmoxHost) || ((ProxmoxHost) sourceLu).getCluster() != null) {
				continue;
			}
			ProxmoxHost standaloneHost = (ProxmoxHost) sourceLu;
			ProxmoxHost clusteredTwin = findClusteredTwin(standaloneHost, logPrefixOptions);
			if (clusteredTwin == null) {
				continue;
			}
			ProxmoxCluster cluster = clusteredTwin.getCluster();
			/* raise the alarm first */
			alerter.alarmWarningLazy(EventConstants.SOURCE.ICT,
				new HostSluMovedUnderClusterLuAlarm(job, standaloneHost, cluster));
			/* rebind every source object owned by this source container to the cluster member twin */
			rebindSourceObjectsToClusterRows(job, sourceContainer, standaloneHost, cluster, sourceObjects, excludedVidList);
			/* re-point the source container to the cluster */
			SourceContainer clusterContainer = findAnotherContainerByVid(sourceContainers, sourceContainer,
				InventoryTypeService.toVid(cluster));
			if (clusterContainer != null) {
				/* another source container already targets the cluster: move the source objects to it
				 * and drop this (host) source container */
				for (SourceObject sourceObject : sourceObjects) {
					if (sourceObject.getParentContainer() != null && sourceObject.isSameParent(sourceContainer)) {
						sourceObject.setParentContainer(clusterContainer);
						gr.save(sourceObject);
					}
				}
				// Removing the host container from the list keeps the later scan in
				// handleInventoryItemsMovements from walking it.
				iterator.remove();
			} else {
				sourceContainer.setSourceVid(InventoryTypeService.toVid(cluster));
			}
			alerter.l7info(logPrefixOptions, "proxmox.services.job.ict10.applied",
				standaloneHost.getName(), cluster.getName());
		}
	}

	/**
	 * Looks for the Proxmox host row attached to a cluster that has the same uuid as the supplied
	 * standalone host and represents the same physical node. Returns null when no such row or
	 * more than one is found.
	 */
	private ProxmoxHost findClusteredTwin(ProxmoxHost standaloneHost, Options logPrefixOptions) throws Exception {
		String uuid = standaloneHost.getUuid();
		// Without a uuid there is nothing to match on, so no twin is searched for.
		if (uuid == null || uuid.isEmpty()) {
			return null;
		}
		List<ProxmoxHost> candidates = gr.getMultipleByAttribute(ProxmoxHost.class, null, "uuid", uuid);
		List<ProxmoxHost> corroborated = new ArrayList<>(1);
		for (ProxmoxHost candidate : candidates) {
			// The standalone row itself and rows that are not in a cluster are skipped, and a
			// shared uuid alone is not enough: the physical-node check must also pass.
			if (!candidate.getId().equals(standaloneHost.getId()) && candidate.getCluster() != null
					&& isSamePhysicalNode(standaloneHost, candidate)) {
				corroborated.add(candidate);
			}
		}
		// For example, two clustered rows passing the check give a warning and null, so nothing is
		// rebound; exactly one row is needed for a twin.
		if (corroborated.size() > 1) {
			alerter.l7warn(logPrefixOptions, "proxmox.services.job.ict10.ambiguous", standaloneHost.getName(), corroborated.size());
			return null;
		}
		return corroborated.isEmpty() ? null : corroborated.get(0);
	}

	/**
	 * Two Proxmox host rows denote the same physical node when their hostnames match or when
	 * they share at least one virtual machine uuid.
	 */
	private boolean isSamePhysicalNode(ProxmoxHost standaloneHost, ProxmoxHost candidate) throws Exception {
		String hostname = standaloneHost.getHostname();
		// The hostname check is tried first; the VM comparison below is only done when the
		// hostnames are missing or differ.
		if (hostname != null && !hostname.isEmpty() && hostname.equals(candidate.getHostname())) {
			return true;
		}
		// Intersection of the uuid sets, for example standalone {u1, u2} and candidate {u2, u3}
		// leave {u2}, so the rows count as the same node.
		Set<String> commonVmUuids = collectVmUuids(virtualMachineService.getByHost(standaloneHost));
		commonVmUuids.retainAll(collectVmUuids(virtualMachineService.getByHost(candidate)));
		return !commonVmUuids.isEmpty();
	}

	/**
	 * Rebinds the source objects that belong to the migrated host SLU (identified by its source container)
	 * to the virtual machine rows of the target cluster: same VM uuid -> new sourceVid & mapping.
	 * Excluded VIDs referencing the migrated VMs are updated the same way.
	 */
	private void rebindSourceObjectsToClusterRows(Job job, SourceContainer sourceContainer, ProxmoxHost standaloneHost, ProxmoxCluster cluster,
		List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
		// VMs without a uuid cannot be matched and are left out; if two cluster VMs share a uuid,
		// the last one read is kept.
		Map<String, VirtualMachine> clusterVmByUuid = new HashMap<>();
		for (VirtualMachine clusterVirtualMachine : virtualMachineService.getByHosts(hostService.getByCluster(cluster))) {
			if (clusterVirtualMachine.getUuid() != null && !clusterVirtualMachine.getUuid().isEmpty()) {
				clusterVmByUuid.put(clusterVirtualMachine.getUuid(), clusterVirtualMachine);
			}
		}
		Map<String, VirtualMachine> hostVmByVid = new HashMap<>();
		for (VirtualMachine hostVirtualMachine : virtualMachineService.getByHost(standaloneHost)) {
			hostVmByVid.put(InventoryTypeService.toVid(hostVirtualMachine), hostVirtualMachine);
		}
		// Holds every VID already used in the parent, so an object is never rebound to a cluster
		// VM that another object already uses, including one rebound earlier in this loop.
		Set<String> usedSourceVids = new HashSet<>(sourceObjects.size());
		for (SourceObject sourceObject : sourceObjects) {
			usedSourceVids.add(sourceObject.getSourceVid());
		}
		for (SourceObject sourceObject : sourceObjects) {
			if (sourceObject.getParentContainer() == null || !sourceObject.isSameParent(sourceContainer)) {
				continue;
			}
			VirtualMachine twinVm = findClusterTwinVm(hostVmByVid, clusterVmByUuid, sourceObject.getSourceVid());
			if (twinVm == null || usedSourceVids.contains(InventoryTypeService.toVid(twinVm))) {
				continue;
			}
			String oldSourceVid = sourceObject.getSourceVid();
			String newSourceVid = InventoryTypeService.toVid(twinVm);
			sourceObject.setSourceVid(newSourceVid);
			updateJobObjectMappings(sourceObject, twinVm);
			/* keep the execution steps consistent with the rebound source object */
			jobExecutionStepService.updateSourceVid(job, oldSourceVid, newSourceVid);
			gr.save(sourceObject);
			usedSourceVids.add(newSourceVid);
		}
		/* excluded VIDs referencing the migrated VMs follow as well */
		if (excludedVidList != null) {
			// Entries are replaced in place in the list passed by the caller, at the same index;
			// excluded VIDs that have no cluster twin are kept unchanged.
			for (int i = 0; i < excludedVidList.size(); i++) {
				VirtualMachine twinVm = findClusterTwinVm(hostVmByVid, clusterVmByUuid, excludedVidList.get(i));
				if (twinVm != null) {
					excludedVidList.set(i, InventoryTypeService.toVid(twinVm));
				}
			}
		}
	}

	/**
	 * Resolves a host VM VID to the cluster VM with the same uuid; the result is null when the VID
	 * is not a VM of the host, the host VM has no uuid, or no cluster VM has that uuid.
	 */
	private VirtualMachine findClusterTwinVm(Map<String, VirtualMachine> hostVmByVid, Map<String, VirtualMachine> clusterVmByUuid, String sourceVid) {
		VirtualMachine hostVm = hostVmByVid.get(sourceVid);
		return hostVm != null && hostVm.getUuid() != null ? clusterVmByUuid.get(hostVm.getUuid()) : null;
	}

	/**
	 * Collects the distinct non-empty uuids of the given VMs; VMs without a uuid add nothing.
	 */
	private Set<String> collectVmUuids(List<VirtualMachine> vmList) {
		Set<String> uuids = new HashSet<>(vmList.size());
		for (VirtualMachine vm : vmList) {
			if (vm.getUuid() != null && !vm.getUuid().isEmpty()) {
				uuids.add(vm.getUuid());
			}
		}
		return uuids;
	}

	/**
	 * Collects the UUIDs of the virtual machines currently used as targets of the job.
	 * Targets that are not virtual machines or cannot be resolved are skipped.
	 */
	private Set<String> collectTargetVmUuids(Set<String> targetVidSet) {
		Set<String> uuids = new HashSet<>(targetVidSet.size());
		for (String targetVid: targetVidSet) {
			// Any failure while resolving one target only skips that target and never aborts the
			// set.
			try {
				Identifiable item = (Identifiable) InventoryUtils.get(gr, targetVid);
				if (item instanceof VirtualMachine && ((VirtualMachine) item).getUuid() != null && !((VirtualMachine) item).getUuid().isEmpty()) {
					uuids.add(((VirtualMachine) item).getUuid());
				}
			} catch (Throwable ignored) {
				/* unresolvable target item is simply ignored */
			}
		}
		return uuids;
	}

	/**
	 * Compares by identity, so the current container is excluded even though it may share the VID;
	 * the first other container with an equal VID wins.
	 */
	private SourceContainer findAnotherContainerByVid(List<? extends SourceContainer> sourceContainers, SourceContainer current, String sourceVid) {
		for (SourceContainer sourceContainer : sourceContainers) {
			if (sourceContainer != current && sourceVid.equals(sourceContainer.getSourceVid())) {
				return sourceContainer;
			}
		}
		return null;
	}

	/**
	 * Moves a job object, possibly owned by another job, onto this job under the VM's new VID and
	 * the given position; returns false only when the owning job cannot be locked.
	 */
	private boolean moveJobObjectToOtherJob(Job job, JobObject jobObject, SourceContainer sourceContainer, Identifiable sourceLu, VirtualMachine vm, int position, List<LockResult> locks) throws Exception {
		Job migrateJob = jobObjectService.getJob(jobObject);

		// The lock is taken on whichever job owns the object, and that can be this job itself.
		LockResult lock = lockService.lock(LockRequest.exclusive(migrateJob, MIGRATION_LOCK_OWNER, true, LockingConstants.LOCK_REASON.APPLY_ICT));
		if (lock.notGranted()) {
			alerter.l7info("services.job.ict.cannot.lock", migrateJob.getName(), LockUtils.getBlockingActivity(lock, gr));
			return false;
		}
		// The lock is not released here; the caller's finally block releases all the locks
		// collected in this list.
		locks.add(lock);

		// Compared before setJob below reassigns the object to this job.
		boolean isSameJob = migrateJob.getId().equals(job.getId());
		String oldSourceVid = jobObject.getSourceVid();
		String newSourceVid = InventoryTypeService.toVid(vm);
		jobObject.setJob(job)
			.setSourceVid(newSourceVid)
			.setPosition(position);
		// Disk mappings are moved onto the new VM's disks before the execution steps and the
		// container are updated.
		updateJobObjectMappings(jobObject, vm);
		/* rewire the existing execution step to the new sourceVid */
		if (isSameJob) {
			jobExecutionStepService.updateSourceVid(job, oldSourceVid, newSourceVid);
		} else {
			/* the job object now belongs to another job: its step is removed from the previous job */
			jobExecutionStepService.removeByJobAndSource(migrateJob, oldSourceVid);
		}
		/* Hypervisor VM was moved from another container, so let's move it to a proper source container */
		handleExistingSourceObjectMoveToAnotherSourceContainer(jobObject, job, vm, sourceLu, sourceContainer, position);
		/* if we move job object from the other job to our job then add this job object as child */
		if (!isSameJob) {
			addSourceObjectToParent(job, jobObject);
		}
		return true;
	}

	/**
	 * Points each disk mapping at the new VM's disk with the same name; mappings whose source is
	 * not a virtual disk are left as they are. For example, a mapping to old disk d1 moves to the
	 * new VM's d1, while a mapping to d2 is removed when the new VM has no d2 or the old disk
	 * cannot be found. When two disks share a name, the last one wins.
	 */
	private void updateJobObjectMappings(SourceObject sourceObject, VirtualMachine vm) {
		List<VirtualDisk> disks = vm.getVirtualDisks();
		Map<String, VirtualDisk> diskNameDiskMap = new HashMap<>(disks.size());
		for (VirtualDisk disk: disks) {
			diskNameDiskMap.put(disk.getName(), disk);
		}
		for (Iterator<? extends ComponentMapping> iterator = sourceObject.getComponentMappings().iterator(); iterator.hasNext(); ) {
			ComponentMapping mapping = iterator.next();
			if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
				continue;
			}
			VirtualDisk disk = (VirtualDisk) InventoryUtils.get(gr, mapping.getSourceVid());
			if (disk != null && diskNameDiskMap.containsKey(disk.getName())) {
				VirtualDisk vDisk = diskNameDiskMap.get(disk.getName());
				mapping.setSourceVid(InventoryTypeService.toVid(vDisk));
			} else {
				iterator.remove();
			}
		}
	}

	private SourceObject addVmToJob(VirtualMachine vm, Job job, SourceContainer sourceContainer, int position, Options logPrefixOptions) {
		SourceObject sourceObject;
		Job.TYPE jobType = job.getType();
		JobOptions jobOptions = job.getJobOptions();
		switch (jobType) {
			case BACKUP: {
				// Starts from the container's first target VID as storage; a non-null pair from
				// detectTargetVid replaces it with its second value and supplies the target VID as
				// its first.
				String targetStorageVid = sourceContainer.getTargetVid().get(0);
				String targetVid = null;
				Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
				if (targetVidTargetStorageVidPair != null) {
					targetVid = targetVidTargetStorageVidPair.getOne();
					targetStorageVid = targetVidTargetStorageVidPair.getTwo();
				}
				sourceObject = constructSourceObjectForVm(
					job, sourceContainer,
					InventoryTypeService.toVid(vm), position, vm.getName(),
					null, targetStorageVid,
					null, null,
					null, InventoryTypeService.toVidArray(vm.getVirtualDisks()),
					null, jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE,
					null, targetVid, null);
				break;
			}
			case REPLICATION: {
				// Indexes 0, 1 and 3 of the container's target list are read directly, so a
				// replication container needs at least four target entries.
				List<String> targetVidList = sourceContainer.getTargetVid();
				sourceObject = constructSourceObjectForVm(
					job, sourceContainer,
					InventoryTypeService.toVid(vm), position,
					jobOperationUtilityService.createTargetObjectName(jobType, jobOptions.getNamingType(), vm.getName(), vm.getName()),
					targetVidList.get(0), targetVidList.get(1),
					null, null,
					null, InventoryTypeService.toVidArray(vm.getVirtualDisks()),
					null, jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE,
					null, null, targetVidList.get(3));
				break;
			}
			default: {
				throw new FeatureNotSupportedException("job type is not supported: " + jobType);
			}
		}
		return sourceObject;
	}

	/**
	 * Finds the job object to migrate when the VM looks like a moved copy of a known VM. Exactly
	 * one other VM must share the VM id, discovery must report it as gone (it is then marked
	 * NOT_FOUND even if no job object is found), and exactly one job object of the same job type
	 * must reference it; any other count gives null.
	 */
	private JobObject findCandidateJobObjectForMigration(VirtualMachine vm, Job.TYPE jobType) throws ProxmoxDiscoveryServiceException, HypervisorDiscoveryServiceException, JobServiceException {
		JobObject migrateJobObjectCandidate = null;
		if (ALLOW_MIGRATION_TRACKING_JOB_TYPES.contains(jobType)) {
			// moved VMs are tracked by their VM id
			List<VirtualMachine> sameInstanceIdVms = virtualMachineService.getByVmIdExceptCurrentVm(vm);
			if (sameInstanceIdVms.size() == 1) {
				VirtualMachine migratedVmCandidate = sameInstanceIdVms.get(0);
				if (!hypervisorDiscoveryService.exists(migratedVmCandidate)) {
					virtualMachineService.setVmCondition(migratedVmCandidate, Hierarchical.CONDITION.NOT_FOUND, null);
					String vmVid = InventoryTypeService.toVid(migratedVmCandidate);
					List<JobObject> jobObjectCandidates = jobService.collectJobObjectsBySourceVidAndJobType(vmVid, jobType);
					if (jobObjectCandidates.size() == 1) {
						migrateJobObjectCandidate = jobObjectCandidates.get(0);
					}
				}
			}
		}
		return migrateJobObjectCandidate;
	}

	/**
	 * Builds a recovery object from target entries 0 to 3 of the container; when the backup has no
	 * last savepoint, the disk and NIC VID arrays are null.
	 */
	@Override
	protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
		Savepoint savepoint = bo.getLastSavepoint();
		return constructSourceObjectForVm(
			sourceParent, sourceContainer, sourceVid, position, targetName,
			sourceContainer.getTargetVid().get(0), sourceContainer.getTargetVid().get(1),
			null, sourceContainer.getTargetVid().get(2),
			null, savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
			savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null,
			false, null,
			null, sourceContainer.getTargetVid().get(3));
	}

	@Override
	protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
		Savepoint savepoint = bo.getLastSavepoint();
		return constructSourceObjectForVm(
			sourceParent, sourceContainer, sourceVid, position, targetName,
			sourceContainer.getTargetVid().get(0), sourceContainer.getTargetVid().get(1),
			null, sourceContainer.getTargetVid().get(2),
			null, savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
			savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null,
			false, null,
			null, sourceContainer.getTargetVid().get(3));
	}

	@Override
	protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
		return constructSourceObjectForVm(
			sourceParent, sourceContainer, sourceVid, position, targetName,
			null, null,
			null, null,
			null, null,
			null, false,
			null, null, null);
	}

	@Override
	protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
		List<String> targetVidList = sourceContainer.getTargetVid();
		return constructSourceObjectForVm(
			sourceParent, sourceContainer, sourceVid, position, targetName,
			getTargetVidAt(targetVidList, 0), getTargetVidAt(targetVidList, 1),
			null, null,
			null, InventoryTypeService.toVidArray(vm.getVirtualDisks()),
			null, false,
			null, null, getTargetVidAt(targetVidList, 3));
	}

	/**
	 * Returns null for a null list, an index past the end or an empty entry; for example, for
	 * ["a", ""] index 0 gives "a", while index 1 and index 3 give null.
	 */
	private String getTargetVidAt(List<String> targetVidList, int index) {
		if (targetVidList != null && targetVidList.size() > index) {
			String targetVid = targetVidList.get(index);
			return targetVid != null && !targetVid.isEmpty() ? targetVid : null;
		}
		return null;
	}

	@Override
	public boolean isSkipAddSourceVmToParentHasSaasRepository(SourceContainer sourceContainer) {
		// When the first target entry is missing, the skip check of the superclass is not run and
		// false is returned.
		if (getTargetVidAt(sourceContainer.getTargetVid(), 0) == null) {
			return false;
		}
		return super.isSkipAddSourceVmToParentHasSaasRepository(sourceContainer);
	}

	@Override
	protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
		return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
	}

	@Override
	protected boolean isSkipAddSourceVmTemplateToParent(SourceObject sourceObject, Job job) {
		Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
		switch (job.getType()) {
			case FLASH_BOOT:
			case REPLICATION:
			case REPLICA_FAILOVER:
			case REPLICA_FAILBACK: {
				if (sourceItem != null && isVmTemplateBackup(sourceItem)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isVmTemplateBackup(Identifiable sourceItem) {
		return sourceItem instanceof BackupObject && ((BackupObject) sourceItem).isVmTemplate();
	}

	@Override
	protected boolean handleReplicaStorageMigrated(SourceObject sourceObject, ReplicaStorageMigratedAlarm event) {
		if (event.getStorageVid() != null) {
			sourceObject
				.setTargetStorageVid(event.getStorageVid())
				.setTargetStorageCurrentVid(event.getStorageVid());
		}
		if (event.getMigratedComponentMappings() != null && !event.getMigratedComponentMappings().isEmpty()) {
			for (ComponentMapping migratedMapping : event.getMigratedComponentMappings()) {
				for (ComponentMapping existingMapping : sourceObject.getComponentMappings()) {
					// Migrated mappings whose id matches no existing mapping are ignored; the
					// first match takes the target VID as both target and current target.
					if (migratedMapping.getId().equals(existingMapping.getId())) {
						existingMapping.setTargetVid(migratedMapping.getTargetVid())
							.setTargetCurrentVid(migratedMapping.getTargetVid());
						break;
					}
				}
			}
		}
		sourceObject.setCustomState(null);
		return true;
	}

}
