/*
 * Keeps VME jobs in line with inventory changes. A backup job adds newly found VMs from its
 * containers and moves existing objects between containers. It also re-links objects whose VM
 * reappeared under a new identity, and reports VMs that left their containers. Recovery jobs hand
 * off to shared repository or tape handlers. Moving an object that belongs to another job first
 * takes an exclusive lock on that job. All such locks go into one list, which is released after
 * the whole pass, whether it succeeds or fails.
 */
package com.company.product.hypervisors.vme.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualDisk;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vme.discovery.core.services.HostService;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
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
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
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
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("VmeApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private HostService hostService;

	@Autowired
	private ClusterService clusterService;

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
	 * Names the holder of the exclusive lock taken on a job whose object is being moved to another
	 * VM identity.
	 */
	private static LockOwner MIGRATION_LOCK_OWNER = LockOwner.create("HPE VM Essentials VM migration");
	/**
	 * Migration tracking is only attempted for job types in this list, which holds just BACKUP.
	 */
	private static List<Job.TYPE> ALLOW_MIGRATION_TRACKING_JOB_TYPES = CollectionUtils.arl(Job.TYPE.BACKUP);

	/**
	 * Does nothing when the reason is JOB_RUN. Every other reason reattaches the job, runs the
	 * handler for its type, then passes any remaining modification items to the event handler. Any
	 * Throwable, including an unsupported job type, is wrapped in IctServiceException, and the
	 * transaction rolls back on any Throwable.
	 */
	@Override
	@Transactional(rollbackFor = Throwable.class)
	public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
		try {
			if (IctService.REASON.JOB_RUN.equals(reason)) {
				return;
			}

			job = gr.reattach(job);
			List<? extends SourceContainer> sourceContainers = job.getContainers();
			List<? extends SourceObject> sourceObjects = job.getObjects();
			List<String> excludedVidList = job.getJobOptions().getExcludedVid();

			switch (job.getType()) {
			case BACKUP:
				handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, modifications);
				break;
			case RECOVERY_VMS:
				handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
				break;
			case RECOVERY_VMS_FROM_TAPE:
				handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
				break;
			default:
				throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
			}

			// The inventory pass may have removed items for VMs it re-linked, so only the items
			// still in the list raise events.
			if (modifications != null && !modifications.isEmpty()) {
				handleModificationEvents(modifications);
			}

		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	/**
	 * Always throws, so no site recovery action is ever applied for this hypervisor type.
	 */
	@Override
	public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
		throw new FeatureNotSupportedException("Site Recovery for HPE VM Essentials is not implemented");
	}

	/**
	 * Adds a component mapping for the new disk and always returns true. A remapped disk copies
	 * the type and targets of its existing mapping. Otherwise a NORMAL mapping is made: if a best
	 * storage is found, its vid becomes the target vid and the target path stays null. If none is
	 * found, the source object's target storage path is used and the target vid stays null.
	 */
	@Override
	protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
		String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
		if (event.isRemapped()) {
			ComponentMapping existingMapping = event.getExistingMapping();
			sourceObject.addNewComponentMapping(event.getDiskVid(), existingMapping.getType(), existingMapping.getTargetVid(), existingMapping.getTarget(), sourceIdentifier);
		} else {
			Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
			String targetVid = null;
			String target = null;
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
	 * sourceVidSet starts with every source vid in the job. Each VM met in any container is taken
	 * out of it, even one skipped later. Whatever is left is treated as having moved out of its
	 * containers. New objects get positions after the current maximum, and lastPosition grows by
	 * one for each object placed.
	 */
	private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList, List<IctModificationItem> modifications) throws Exception {
		List<LockResult> locks = new ArrayList<>();
		try {
			int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
			Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
			Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
			Set<String> targetVidSet = getTargetVidSet(sourceObjects);
			Job job = ictOperationUtilityService.getJob(sourceParent);
			Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
			Job.TYPE jobType = job.getType();
			handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);

			for (SourceContainer sourceContainer : sourceContainers) {
				TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
				// Policy containers are always handled. Any other container is handled only when
				// its inventory item is of the VME hypervisor type.
				if (!isPolicyContainer(sourceContainer.getSourceVid()) && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.VME) {
					continue;
				}

				Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
				if (sourceLu == null) {
					alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", (Object) sourceContainer.getSourceVid());
					continue;
				}

				List<VmeVirtualMachine> candidateList;
				if (isPolicyContainer(sourceContainer.getSourceVid())) {
					candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
				} else {
					candidateList = collectChildVirtualMachines(sourceLu, excludedVidList);
				}

				// Holds only the objects already under this container, so a VM already there is
				// left alone.
				Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

				for (VmeVirtualMachine vm : candidateList) {
					String sourceVid = InventoryTypeService.toVid(vm);
					sourceVidSet.remove(sourceVid);

					// A VM is skipped if it is already in this container, used as a target by
					// another object, a temporary VM for screenshot verification, or listed as
					// excluded.
					if (currentLuSourceVidSet.containsKey(sourceVid)
						|| isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, vm.getName())
						|| isVmTempForScreenshotVerification(vm.getName())
						|| excludedVidList.contains(sourceVid)) {
						continue;
					}

					// A VM is also skipped when any of its parents, such as its host or cluster,
					// is excluded.
					Set<String> parentVidList = virtualMachineService.collectParents(vm);
					if (!Collections.disjoint(excludedVidList, parentVidList)) {
						continue;
					}

					SourceObject existingSourceObject = mappings.get(sourceVid);
					// An object already in the job under another container is moved here at the
					// next position. Only that case uses up a position.
					if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingSourceObject, job, vm, sourceLu, sourceContainer, lastPosition + 1)) {
						lastPosition++;
						continue;
					}

					if (!vm.isAccessible()) {
						alerter.l7info(logPrefixOptions, "vme.services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
						// For a VM that can no longer be found, its execution step records for
						// this job are removed as well.
						if (vm.getCondition().isNotFound()) {
							jobExecutionStepService.removeByJobAndSource(job, InventoryTypeService.toVid(vm));
						}

						continue;
					}

					int position = lastPosition + 1;
					if (sourceParent instanceof Job) {
						// A VM with a known UUID may have been migrated; reuse its existing job object instead of adding a new one
						JobObject migrateJobObjectCandidate = findCandidateJobObjectForMigration(vm, jobType);
						if (migrateJobObjectCandidate != null) {
							String oldSourceVid = migrateJobObjectCandidate.getSourceVid();
							if (moveJobObjectToOtherJob(job, migrateJobObjectCandidate, sourceContainer, sourceLu, vm, position, locks)) {
								lastPosition++;
								// The move changed the object's source vid, so the vid-to-object
								// map is rebuilt when it held the old key.
								if (mappings.containsKey(oldSourceVid)) {
									mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
								}

								// Removes only the first modification item with the old source
								// vid, so no event is raised later for a VM that was re-linked
								// rather than lost.
								if (modifications != null) {
									Iterator<IctModificationItem> iterator = modifications.iterator();
									while (iterator.hasNext()) {
										IctModificationItem modificationItem = iterator.next();
										if (modificationItem.getSourceObject().getSourceVid().equals(oldSourceVid)) {
											iterator.remove();
											break;
										}
									}
								}
							}
						} else {
							// A brand-new VM is skipped when the utility service says new items
							// should not be added. Moves of existing objects above are not
							// affected.
							if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
								continue;
							}

							SourceObject sourceObject = addVmToJob(vm, job, sourceContainer, position, logPrefixOptions);
							if (sourceObject != null) {
								addSourceObjectToParent(sourceParent, sourceObject);
								lastPosition++;
								alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());
								alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, vm, eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), InventoryTypeService.toVid(vm))));
							}
						}
					} else {
						// Only a Job can own source objects here; any other parent type is
						// rejected.
						throw new FeatureNotSupportedException();
					}
				}
			}

			// Saving happens only after every container is processed. Locks taken during migration
			// moves are held until the finally block below.
			handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));
			gr.saveAndFlush(sourceParent);
		} finally {
			lockService.unlock(locks);
		}
	}

	/**
	 * Takes an exclusive lock on the job that owns the object. If the lock is denied, it logs what
	 * blocks it and returns false with nothing changed. Otherwise the lock is added to the
	 * caller's list, to be released by the caller. The object is then moved to this job under the
	 * new VM's vid and position, and its disk mappings are remapped. Execution step records are
	 * renamed when the job is the same one, or dropped from the old job when it is not. Returns
	 * true.
	 */
	private boolean moveJobObjectToOtherJob(Job job, JobObject jobObject, SourceContainer sourceContainer, Identifiable sourceLu, VmeVirtualMachine vm, int position, List<LockResult> locks) throws Exception {
		Job migrateJob = jobObjectService.getJob(jobObject);
		LockResult lock = lockService.lock(LockRequest.exclusive(migrateJob, MIGRATION_LOCK_OWNER, true, LockingConstants.LOCK_REASON.APPLY_ICT));
		if (lock.notGranted()) {
			alerter.l7info("services.job.ict.cannot.lock", migrateJob.getName(), LockUtils.getBlockingActivity(lock, gr));
			return false;
		}

		locks.add(lock);

		boolean isSameJob = migrateJob.getId().equals(job.getId());
		String oldSourceVid = jobObject.getSourceVid();
		String newSourceVid = InventoryTypeService.toVid(vm);
		// The old source vid was read first, because it is needed to update or remove execution
		// steps after this change.
		jobObject.setJob(job).setSourceVid(newSourceVid).setPosition(position);
		updateJobObjectMappings(jobObject, vm);
		if (isSameJob) {
			jobExecutionStepService.updateSourceVid(job, oldSourceVid, newSourceVid);
		} else {
			jobExecutionStepService.removeByJobAndSource(migrateJob, oldSourceVid);
		}

		handleExistingSourceObjectMoveToAnotherSourceContainer(jobObject, job, vm, sourceLu, sourceContainer, position);
		// Only an object coming from another job must be added to this job's object list; in the
		// same job it is already there.
		if (!isSameJob) {
			addSourceObjectToParent(job, jobObject);
		}

		return true;
	}

	/**
	 * Remaps component mappings to the new VM's disks. When two disks share a UUID, the first one
	 * wins. Mappings that are not virtual disks stay unchanged.
	 */
	private void updateJobObjectMappings(JobObject jobObject, VmeVirtualMachine vm) {
		List<VmeVirtualDisk> disks = vm.getVirtualDisks();
		Map<String, VmeVirtualDisk> diskUuidDiskMap = new HashMap<>(disks.size());
		Map<String, List<VmeVirtualDisk>> diskNameDisksMap = new HashMap<>(disks.size());

		for (VmeVirtualDisk disk : disks) {
			if (disk.getUuid() != null) {
				diskUuidDiskMap.putIfAbsent(disk.getUuid(), disk);
			}

			diskNameDisksMap.computeIfAbsent(disk.getName(), name -> new ArrayList<>()).add(disk);
		}

		// Remap each disk mapping to the new VM's disk by UUID, falling back to a unique name match; unmatched mappings are dropped
		Set<VmeVirtualDisk> mappedDisks = Collections.newSetFromMap(new IdentityHashMap<>());
		Iterator<JobObjectComponentMapping> iterator = jobObject.getComponentMappings().iterator();
		while (iterator.hasNext()) {
			JobObjectComponentMapping mapping = iterator.next();
			if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
				continue;
			}

			VmeVirtualDisk mappingDisk = (VmeVirtualDisk) InventoryUtils.get(gr, mapping.getSourceVid());
			VmeVirtualDisk newDisk = null;

			if (mappingDisk != null) {
				newDisk = mappingDisk.getUuid() != null ? diskUuidDiskMap.get(mappingDisk.getUuid()) : null;

				if (newDisk == null) {
					List<VmeVirtualDisk> sameNameDisks = diskNameDisksMap.get(mappingDisk.getName());
					newDisk = sameNameDisks != null && sameNameDisks.size() == 1 ? sameNameDisks.get(0) : null;
				}
			}

			if (newDisk == null || !mappedDisks.add(newDisk)) {
				iterator.remove();
			} else {
				mapping.setSourceVid(InventoryTypeService.toVid(newDisk));
			}
		}
	}

	/**
	 * Only BACKUP jobs can take a new VM. The target storage defaults to the first target vid of
	 * the container. When detectTargetVid returns a pair, its first value becomes the target vid
	 * and its second value replaces the storage. Application-aware processing is on unless the
	 * job's mode is NONE. Any other job type throws.
	 */
	private SourceObject addVmToJob(VmeVirtualMachine vm, Job job, SourceContainer sourceContainer, int position, Options logPrefixOptions) {
		Job.TYPE jobType = job.getType();
		JobOptions jobOptions = job.getJobOptions();
		switch (jobType) {
		case BACKUP:
			String targetStorageVid = sourceContainer.getTargetVid().get(0);
			String targetVid = null;
			Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
			if (targetVidTargetStorageVidPair != null) {
				targetVid = targetVidTargetStorageVidPair.getOne();
				targetStorageVid = targetVidTargetStorageVidPair.getTwo();
			}

			return constructSourceObjectForVm(
					job,
					sourceContainer,
					InventoryTypeService.toVid(vm),
					position,
					vm.getName(),
					null,
					targetStorageVid,
					null,
					null,
					null,
					InventoryTypeService.toVidArray(vm.getVirtualDisks()),
					null,
					jobOptions.getApplicationAwareMode() == JobOptions.APP_AWARE_MODE.NONE ? false : true,
					null,
					targetVid,
					null);
		default:
			throw new FeatureNotSupportedException("job type is not supported: " + jobType);
		}
	}

	/**
	 * Returns a job object to re-link only when the job type allows tracking and exactly one other
	 * VM has the same UUID. That VM must also no longer exist on the hypervisor, and exactly one
	 * job object of this type must reference it. When that other VM is missing, it is marked
	 * NOT_FOUND even if no single job object is found. Otherwise the method returns null.
	 */
	private JobObject findCandidateJobObjectForMigration(VmeVirtualMachine vm, Job.TYPE jobType)
		throws VmeDiscoveryServiceException, HypervisorDiscoveryServiceException, JobServiceException {
		JobObject migrateJobObjectCandidate = null;
		if (ALLOW_MIGRATION_TRACKING_JOB_TYPES.contains(jobType)) {
			List<VmeVirtualMachine> sameUuidVms = virtualMachineService.getByUuidExceptCurrentVm(vm);
			if (sameUuidVms.size() == 1) {
				VmeVirtualMachine migratedVmCandidate = sameUuidVms.get(0);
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
	 * Returns every VM on a host with no exclusion filter. For a cluster, it leaves out excluded
	 * hosts. For a cloud, it leaves out excluded clusters and then excluded hosts. Any other
	 * parent type throws.
	 */
	private List<VmeVirtualMachine> collectChildVirtualMachines(Identifiable parent, List<String> excludedVidList) throws VmeDiscoveryServiceException {
		if (parent instanceof VmeHost) {
			return virtualMachineService.getByHost((VmeHost) parent);
		} else if (parent instanceof VmeCluster) {
			List<VmeHost> hosts = hostService.getByCluster((VmeCluster) parent);
			// Filters the list returned by the host service in place, so that list must be
			// modifiable.
			hosts.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
			return virtualMachineService.getByHosts(hosts);
		} else if (parent instanceof VmeCloud) {
			List<VmeHost> hosts = new ArrayList<>();
			for (VmeCluster cluster : clusterService.getByCloud((VmeCloud) parent)) {
				if (excludedVidList.contains(InventoryTypeService.toVid(cluster))) {
					continue;
				}

				hosts.addAll(hostService.getByCluster(cluster));
			}

			hosts.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
			return virtualMachineService.getByHosts(hosts);
		}

		throw new FeatureNotSupportedException();
	}

	/**
	 * Expects at least three target vids. The first is the target, the second the target storage,
	 * and the third is passed to the factory in its own slot. An optional fourth, non-blank vid
	 * sets the target group. Without a last savepoint, the disk and NIC arrays are null.
	 */
	@Override
	protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName,
															BackupObject bo) {
		Savepoint savepoint = bo.getLastSavepoint();
		List<String> targetVids = sourceContainer.getTargetVid();
		SourceObject sourceObject = constructSourceObjectForVm(
				sourceParent,
				sourceContainer,
				sourceVid,
				position,
				targetName,
				targetVids.get(0),
				targetVids.get(1),
				null,
				targetVids.get(2),
				null,
				savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
				savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null,
				false,
				null,
				null
		);

		if (targetVids.size() > 3 && StringUtils.isNotBlank(targetVids.get(3))) {
			((JobObject)sourceObject).setTargetGroupVid(targetVids.get(3));
		}
		return sourceObject;
	}

	/**
	 * Always throws; flash boot is not offered for this hypervisor type.
	 */
	@Override
	protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
		throw new FeatureNotSupportedException("Flash boot is not supported for HPE VM Essentials");
	}

	/**
	 * Always throws; failover is not offered for this hypervisor type.
	 */
	@Override
	protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
		throw new FeatureNotSupportedException("Failover is not supported for HPE VM Essentials");
	}

	/**
	 * Always throws; failback is not offered for this hypervisor type.
	 */
	@Override
	protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
		throw new FeatureNotSupportedException("Failback is not supported for HPE VM Essentials");
	}

	/**
	 * Always throws; replication from backup is not offered for this hypervisor type.
	 */
	@Override
	protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName,
																		 BackupObject bo) {
		throw new FeatureNotSupportedException("Replication from backup is not supported for HPE VM Essentials");
	}
}
