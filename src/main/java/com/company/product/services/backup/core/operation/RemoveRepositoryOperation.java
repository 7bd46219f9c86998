/*
 * Decides whether a backup repository may be removed and then removes it. canRemove gathers
 * blocking items: dependent jobs, a ransomware exclusion container, monitoring reports, a
 * federated parent that would lose its last member, a tenant or tenant draft. It also checks lock
 * states on the repository and its transporter hosts. run locks the repository, and for a real
 * federated member its parent too, then re-reads it and repeats the checks under the lock. It then
 * sends the repository down one of four removal paths by kind; the federated and FI job paths call
 * doRemoveRepository for members or dependent repositories. Inventory cleanup runs in one write
 * block, followed by log file deletion, optional physical destruction and events, and the
 * repository lock is released in a finally block.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.backup.core.FederatedMemberTenantLockService;
import com.company.product.services.backup.core.FiJobRepositoryUtils;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemoveFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.FederatedRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.FiJobRepository003Error;
import com.company.product.services.backup.core.event.FiJobRepository008Error;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;
import com.company.product.services.datasecurity.report.core.call.GetDependentMonitoringReportResponse;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.savepoint.core.SavepointRansomwareScanService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fields such as gr, alerter, lockService, backupService, backupObjectService, repositoryService
 * and jobService are used here without being declared, so they come from the superclass chain.
 */
@Component("RemoveRepositoryOperation")
public class RemoveRepositoryOperation extends AbstractRepositoryDiscoveryOperation
{
	/**
	 * Used only by run, to take removal locks when the repository is a master member.
	 */
	@Autowired
	private FederatedMemberTenantLockService tenantMemberLockService;

	@Autowired
	private SelfBackupService selfBackupService;

	@Autowired
	private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

	@Autowired
	private MultitenancyFencingService multitenancyFencingService;

	/**
	 * Read only to put the logged-in user's name into FederatedRepositoryRemovedEvent.
	 */
	@Autowired
	protected AuthenticationInfoService authenticationInfoService;
	
	@Autowired
	private RansomwareExclusionItemService ransomwareExclusionItemService;

	@Autowired
	private SavepointRansomwareScanService savepointRansomwareScanService;

	@Autowired
	private RansomwareScanLogStorageService ransomwareScanLogStorageService;

	@Autowired
	private MonitoringReportService monitoringReportService;

	/**
	 * Same as the two-argument form with no removal locks. A tenant copy's jobs and locks are then
	 * checked directly, and any lock on the repository blocks it.
	 */
	public OperationCheckResponse canRemove(BackupRepository br) throws BackupServiceException
	{
		return canRemove(br, null);
	}

	/**
	 * canProceed is true only when no blocking item was found and the lock checks passed.
	 * removalLocks lets locks that the caller already holds for this removal count as its own
	 * rather than as blockers, and it is passed on when a tenant's copy is checked.
	 */
	public OperationCheckResponse canRemove(BackupRepository br, FederatedMemberTenantLockService.RemovalLocks removalLocks) throws BackupServiceException
	{
		try
		{
			// A set keeps the same item from being listed twice when it is reached by two lookups.
			Set<Identifiable> blockingItems = new HashSet<>(10);
			// Reports are deduplicated by id, because the container lookup and the object lookup
			// can each return the same report.
			Set<Long> blockingReportIds = new HashSet<>();
			// Computed once and reused for both the job lookup and the report lookup; empty for
			// repositories that are not federated members.
			List<String> federatedMemberBackupObjectVids = getFederatedMemberBackupObjectVidsOrEmpty(br);

			GetDependentJobsResponse response = getDependentJobs(br, federatedMemberBackupObjectVids);
			blockingItems.addAll(response.getBlockingJobs());

			Identifiable ransomwareExclusionContainer = getDependantRansomwareExclusionContainer(br);
			GetDependentMonitoringReportResponse dependentMonitoringReportResponse = getDependantMonitoringReportContainer(br);
			GetDependentMonitoringReportResponse dependentMonitoringReportObjectResponse = getDependantMonitoringReportObjects(br, federatedMemberBackupObjectVids);

			if (ransomwareExclusionContainer != null)
			{
				blockingItems.add(ransomwareExclusionContainer);
			}
			if (dependentMonitoringReportResponse != null)
			{
				addBlockingReports(blockingItems, blockingReportIds,
					dependentMonitoringReportResponse.getBlockingMonitoringReports());
			}
			if (dependentMonitoringReportObjectResponse != null)
			{
				addBlockingReports(blockingItems, blockingReportIds,
					dependentMonitoringReportObjectResponse.getBlockingMonitoringReports());
			}

			// For example, a federated parent whose only member is br is returned and blocks
			// removal; if it also has another member, null comes back.
			BackupRepository lastMemberParent = getParentIfLastFederatedRepositoryMember(br);
			if (lastMemberParent != null)
			{
				blockingItems.add(lastMemberParent);
			}

			// Only the assigned-repository branch below can set this to false; in the
			// master-tenant branch, blocking is expressed through blockingItems alone.
			boolean canProceed = true;
			// On the master tenant, a tenant assignment blocks removal instead of the repository's
			// lock state.
			if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant())
			{
				Tenant tenant = getDependantTenant(br);
				if (tenant != null)
				{
					Tenant finalTenant = gr.reattach(tenant);
					// Only an enabled tenant holding a federated member gets the deeper check
					// inside that tenant; in every other case the tenant blocks outright.
					if (finalTenant.getStateInfo() != null && Boolean.TRUE.equals(finalTenant.getStateInfo().getEnabled()) && br.isFederatedRepositoryMember())
					{
						try
						{
							new RunAsClosureNoReturn()
							{
								@Override
								public void execute() throws Exception
								{
									gr.readInNew(() ->
									{
										// The tenant's own copy of this repository is found by its
										// masterTenantVid, which equals br's vid.
										BackupRepository localTenantBr = gr.getSingleByAttribute(BackupRepository.class,
											null, "masterTenantVid", InventoryTypeService.toVid(br));
										// With removal locks, the full check runs recursively on
										// the tenant copy. Without them, any dependent job or any
										// shared or exclusive lock on the tenant copy makes the
										// tenant block.
										if (removalLocks != null)
										{
											if (!canRemove(localTenantBr, removalLocks).isCanProceed())
											{
												blockingItems.add(finalTenant);
											}
										}
										else
										{
											GetDependentJobsResponse response = getDependentJobs(localTenantBr);
											LockedStatus localLocks = lockService.getLockedStatus(localTenantBr);

											if (!response.getBlockingJobs().isEmpty() || localLocks.isShared() || localLocks.isExclusive())
											{
												blockingItems.add(finalTenant);
											}
										}
									});
								}
							}.runAsSystem(finalTenant.getUuid());
						}
						catch (Throwable t)
						{
							// If the tenant-side check fails in any way, the error is logged and
							// the tenant is treated as blocking.
							alerter.error(t);
							blockingItems.add(tenant);
						}
					}
					else
					{
						blockingItems.add(tenant);
					}
				}
				else
				{
					// With no tenant, a tenant draft that depends on br blocks instead.
					TenantDraft tenantDraft = multitenancyFencingService.getDependantTenantDraft(br);
					if (tenantDraft != null)
					{
						blockingItems.add(tenantDraft);
					}
				}
			}
			else if (MultiTenantUtils.isAssignedRepository(br))
			{
				List<TransporterHost> transporterHosts = new ArrayList<>();
				// A federated repository has no host of its own to check here; the hosts of all
				// its members are collected instead.
				if (br.isFederatedRepository())
				{
					List<BackupRepository> repositories = backupService.getAllFederatedRepositoryMember(br);
					for (BackupRepository repository : repositories)
					{
						TransporterHost th = repository.getTransporterHost();
						if (th != null)
						{
							transporterHosts.add(th);
						}
					}
				}
				else
				{
					TransporterHost th = br.getTransporterHost();
					if (th != null)
					{
						transporterHosts.add(th);
					}
				}
				for (TransporterHost transporterHost : transporterHosts)
				{
					LockedStatus transporterLockedStatus = lockService.getLockedStatus(transporterHost);
					// Only an exclusive lock on a host blocks; a shared one does not. The loop
					// stops at the first exclusive lock found.
					canProceed = !transporterLockedStatus.isExclusive();
					if (!canProceed)
					{
						break;
					}
				}
				if (canProceed)
				{
					// If the repository is locked at all, shared or exclusive, removal can proceed
					// only when removalLocks reports holding an exclusive lock for br.
					LockedStatus lockedStatus = lockService.getLockedStatus(br);
					canProceed = (!lockedStatus.isExclusive() && !lockedStatus.isShared())
						|| (removalLocks != null && removalLocks.holdsExclusiveLockFor(br));
				}
			}

			return new OperationCheckResponse(new ArrayList<>(blockingItems), null,
				blockingItems.isEmpty() && canProceed);
		}
		catch (Throwable t)
		{
			// Every failure, runtime ones included, reaches the caller as a
			// BackupServiceException.
			throw new BackupServiceException(t);
		}
	}

	/**
	 * Flow: lock, re-read, validate membership and the last-member rule, take tenant locks for
	 * master members, recheck blockers, then dispatch by repository kind. The repository lock is
	 * always released in finally.
	 */
	public void run(RemoveBackupRepositoryRequest request) throws BackupServiceException
	{
		LockContainer lock = null;
		// A null result means the repository no longer exists.
		BackupRepository br = gr.reattach(request.getBackupRepository());
		if (br == null)
		{
			throw new BackupServiceException(Lang.get("common.error.item.not.found"));
		}
		boolean silent = request.isSilent();
		try
		{
			// Checked once before locking to fail early, and again at 277 on the re-read copy.
			assertExpectedFederatedMember(request, br);
			// True only for a plain member whose parent has type FEDERATED; FI job repositories,
			// FI job members and allocated repositories are excluded.
			boolean isMemberRemoval = isLastMemberRuleApplicable(br);
			// Captured before locking, because the lock taken is for this parent; a different
			// parent after the re-read means the lock does not cover it.
			Long lockedParentId = br.getFederatedRepositoryId();
			// Removing a member of a federated repository also locks its parent exclusively.
			lock = isMemberRemoval
				? lockExclusivelyWithExclusiveParent(br, toLockOwner(Lang.get("services.backup.repo.lock.br.remove")),
				LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY)
				: lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.br.remove")),
					LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY);

			// State read before the lock was granted may be stale, so later checks use the copy
			// read under the lock.
			BackupRepository current = gr.reattach(br);
			if (current == null)
			{
				throw new BackupServiceException(Lang.get("common.error.item.not.found"));
			}
			br = current;
			assertExpectedFederatedMember(request, br);
			// For example, if the parent id was 5 when locked but is null or 7 now, the member has
			// moved, and removal reports not found.
			if (!Objects.equals(lockedParentId, br.getFederatedRepositoryId()))
			{
				throw new BackupServiceException(Lang.get("common.error.item.not.found"));
			}
			if (isMemberRemoval)
			{
				// Checked while the parent lock is held, so the member count used for the
				// last-member rule is read under that lock.
				assertNotLastFederatedRepositoryMember(br);
			}

			// A null resource is allowed in try-with-resources and is not closed. Tenant locks are
			// released when this block exits, before the repository lock is released in finally.
			try (FederatedMemberTenantLockService.RemovalLocks tenantLocks = FederatedMemberTenantLockService.isMasterMember(br)
				? tenantMemberLockService.lockForRemoval(List.of(br),
					toLockOwner(Lang.get("services.backup.repo.lock.br.remove")),
					LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY)
				: null)
			{
				// With tenant locks held, the whole canRemove check is repeated so that blockers
				// that appeared meanwhile are caught; those locks themselves do not count as
				// blockers.
				if (tenantLocks != null && !canRemove(br, tenantLocks).isCanProceed())
				{
					throw new BackupServiceException(Lang.get("services.backup.repo.remove.failed"));
				}

				// Dependent jobs are always rechecked under the lock, also for repositories that
				// skipped the full check above.
				GetDependentJobsResponse response = getDependentJobs(br);
				if (!response.getBlockingJobs().isEmpty())
				{
					String reason = Lang.get("services.backup.fbr.remove.failed",
						br.getName(), response.getBlockingVidList());
					alerter.l7error(Options.prefixedBy(br), reason);
					throw new BackupServiceException(reason);
				}

				// The order matters: an FI job repository is tested first, and a federated member
				// that is also an FI job member falls through to the plain removal path.
				if (br.isFiJobRepository())
				{
					doRemoveFiJobRepository(br, request.isDestroy(), silent, request.isAsync());
				}
				else if (br.isFederatedRepository())
				{
					doRemoveFederatedRepository(br, silent, request.isAsync());
				}
				else if (br.isFederatedRepositoryMember() && !br.isFiJobRepositoryMember())
				{
					doRemoveFederatedRepositoryMember(br, silent, request.isAsync());
				}
				else
				{
					doRemoveRepository(br, request.isDestroy(), silent, null);
				}
			}
		}
		catch (Throwable t)
		{
			// The failure is swallowed only when three things hold together: the lock is null or
			// was not granted, the error is a LockServiceException, and the request asks to skip
			// on lock failure. Every other failure raises the alarm and is rethrown.
			if (lock != null && !lock.notGranted() || !(t instanceof LockServiceException) || !request.isSkipOnLockFail())
			{
				alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new BackupRepositoryRemoveFailedAlarm(br, Utils.getDescription(t))
						.setTransient(silent));
				throw new BackupServiceException(t);
			}
		}
		finally
		{
			lockService.unlock(lock);
		}
	}

	/**
	 * With no expected parent id, nothing is checked. Otherwise br must be a plain federated
	 * member, not an FI job repository or FI job member, of exactly that parent, or removal
	 * reports not found.
	 */
	private void assertExpectedFederatedMember(RemoveBackupRepositoryRequest request, BackupRepository br)
		throws BackupServiceException
	{
		Long expectedParent = request.getExpectedFederatedRepositoryId();
		if (expectedParent != null
			&& (!br.isFederatedRepositoryMember()
			|| br.isFiJobRepository()
			|| br.isFiJobRepositoryMember()
			|| !expectedParent.equals(br.getFederatedRepositoryId())))
		{
			throw new BackupServiceException(Lang.get("common.error.item.not.found"));
		}
	}

	/**
	 * Removes a single repository. lastResult is a caller-owned one-element holder for discovery
	 * results on the FI job path and null elsewhere. The event at the end tells whether the
	 * requested destroy and detach really happened.
	 */
	private void doRemoveRepository(BackupRepository br, boolean deletePhysical, boolean silent, REPOSITORY_RESULT[] lastResult) throws Exception
	{
		PluginBackupRepository pbr = null;
		DeleteRepositoryVolumesRequest deleteVolumesRequest = null;
		if (deletePhysical)
		{
			// The plugin form and the EBS volume request are built here, while the repository
			// still exists, because it is removed before they are used.
			pbr = toPluginType(br, false);
			if (br.getType() == BackupRepository.TYPE.AMAZON_EBS)
			{
				deleteVolumesRequest = constructDeleteVolumesRequest(br);
			}
		}

		alerter.clearAlarmsForItem(br);

		// For example, deletePhysical false with an attached repository means detach; with
		// deletePhysical true, no detach is attempted.
		boolean doDetach = !deletePhysical && br.getStateInfo().getAttached();
		boolean wasDetached = false;
		// an attached repository that is not destroyed is detached before it is removed
		if (doDetach)
		{
			RepositoryCallResponse detachResponse = backupDiscoveryService.detach(br);
			wasDetached = detachResponse.getResult() == REPOSITORY_RESULT.OK;
		}

		BackupRepository finalBr = br;
		// One-element arrays let the lambda below hand its results out, since a lambda can only
		// capture effectively final locals.
		List<Identifiable>[] deletedBackupObjectList = new ArrayList[1];
		List<Long>[] deletedSavepointIdList = new List[1];
		List<RansomwareScanLogStorageService.ScanLogFileRef>[] removedScanLogs = new List[1];

		gr.write(() ->
		{
			// Infected histories are created before the savepoints go away, and savepoint ids are
			// read before removeBy removes the backup objects that own them.
			savepointRansomwareScanService.createInfectedHistories(finalBr);
			selfBackupService.removeMapping(finalBr);

			repositoryMaintenanceExecutionService.removeByRepository(finalBr);
			deletedSavepointIdList[0] = backupObjectService.getSavepointIds(finalBr);
			removedScanLogs[0] = ransomwareScanLogStorageService
					.purgeMetadataForSavepoints(deletedSavepointIdList[0]);
			deletedBackupObjectList[0] = backupObjectService.removeBy(finalBr);

			repositoryService.remove(finalBr);
		});
		///---> delete files from storage AFTER transaction
		ransomwareScanLogStorageService.deleteLogFiles(removedScanLogs[0]);
		///<---

		if (!deletedBackupObjectList[0].isEmpty())
		{
			// The event is raised only when at least one backup object was removed.
			alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectBulkRemovedEvent(deletedBackupObjectList[0],
				deletedSavepointIdList[0], true));
		}

		boolean wasDestroyed = false;
		if (deletePhysical)
		{
			// Physical destruction is skipped in one case only: on a non-master tenant with
			// multitenancy on and the repository assigned.
			if (!MultitenancyInfoService.isMultitenancyModeEnabled()
				|| MultitenancyInfoService.isMasterTenant()
				|| !MultiTenantUtils.isAssignedRepository(br))
			{
				// Remove the volume ONLY if it was not assigned to a remote tenant
				try
				{
					// A failure here is logged and leaves wasDestroyed false, which turns the
					// removal event into a warning.
					RepositoryCallResponse response = backupDiscoveryService.destroyBackupRepository(pbr);
					wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;
					setLastResult(lastResult, response.getResult());
					if (br.getType() == BackupRepository.TYPE.AMAZON_EBS)
					{
						volumeManagerService.deleteRepositoryVolumes(deleteVolumesRequest);
					}
				}
				catch (Throwable t)
				{
					alerter.l7info(Options.prefixedBy(br), "services.backup.repo.remove.physical.failed",
						Utils.getDescription(t));
					alerter.error(t);
				}
			}
			//Remove folder of FI job repo
			if (br.isFiJobRepositoryMember() && wasDestroyed)
			{
				try
				{
					// The member's folder under its FI job parent is deleted only after the member
					// itself was destroyed, and that result replaces both wasDestroyed and
					// lastResult.
					BackupRepository fiJobRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
					RepositoryCallResponse response = backupDiscoveryService.deleteSubFolder(fiJobRepository,
						FiJobRepositoryUtils.getFiJobRepoFolderByPath(br.getPath()));
					wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;
					setLastResult(lastResult, response.getResult());
				}
				catch (BackupDiscoveryServiceException e)
				{
					alerter.error(e);
				}
			}

		}

		// INFO only when both outcomes match the request. For example, destroy requested but
		// failed gives WARNING, while no detach requested and none done counts as a match.
		alerter.event(deletePhysical == wasDestroyed && doDetach == wasDetached
				? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
			EventConstants.SOURCE.BACKUP,
			new BackupRepositoryRemovedEvent(br.getId(), br.getUuid(), br.getName(),
				deletePhysical, wasDestroyed, doDetach, wasDetached).setTransient(silent));

		// On a tenant, the master tenant's copy of an assigned repository has its tenant reference
		// cleared after local removal.
		if (MultitenancyInfoService.isMultitenancyModeEnabled()
			&& !MultitenancyInfoService.isMasterTenant()
			&& MultiTenantUtils.isAssignedRepository(br))
		{
			String localTenantVid = MultitenancyInfoService.getTenantIdentifier();
			new RunAsClosure()
			{
				@Override
				public <T> T execute() throws Exception
				{
					gr.writeInNew(new ExecuteClosure()
					{
						@Override
						public void execute()
						{
							// The master's copy is located from the id in masterTenantVid.
							BackupRepository masterTenantBr = gr.get(BackupRepository.class,
								InventoryTypeService.getIdFromVid(br.getMasterTenantVid()));

							masterTenantBr.setTenant(null);
							gr.save(masterTenantBr);

							alerter.l7info("services.mt.removed.repo.reference", masterTenantBr.getName(),
								InventoryTypeService.toVid(masterTenantBr), localTenantVid);
						}
					});
					return null;
				}
			}.runAsSystem("0");
		}
	}

	/**
	 * Removes the members one at a time and then the parent only if every member step succeeded.
	 * The loop stops early when shouldStopFiRepositoryMaintenance reports too many consecutive
	 * failures.
	 */
	private void doRemoveFiJobRepository(BackupRepository br, boolean deletePhysical, boolean silent, boolean isAsync)
		throws Exception
	{
		alerter.l7error(Options.prefixedBy(br), "services.backup.fbr.removing", br.getName());
		alerter.clearAlarmsForItem(br);

		List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
		// allSuccess is cleared by a thrown error, an unavailable transporter or an early stop of
		// the loop. A non-OK lastResult without an exception that does not stop the loop leaves it
		// true, and the parent is then still removed.
		boolean allSuccess = true; //all operations on repositoryMembers were performed
		int fiRelatedFailureCount = 0; //continuous errors
		// Shared with doRemoveRepository, which writes each member's latest result here; it is
		// reset to OK before every member.
		REPOSITORY_RESULT[] lastResult = new REPOSITORY_RESULT[]{REPOSITORY_RESULT.OK};
		for (BackupRepository member : repositoryMembers)
		{
			// An array, so the flag set inside try can be read in finally.
			final boolean[] transporterUnavailableBeforeDeletion = new boolean[]{false};
			lastResult[0] = REPOSITORY_RESULT.OK;
			try
			{
				// nested FI job repositories are skipped without checking the stop condition
				if (member.isFiJobRepository())
				{
					// finally still runs after continue; lastResult is OK then, so the failure
					// counter is reset to 0.
					continue;
				}

				alerter.l7info(Options.prefixedBy(br), "services.backup.fbr.remove.member", member.getName(),
					member.getName());

				if (deletePhysical)
				{
					//repository against transporter availability check
					if (!transporterService.isTransporterAvailable(br.getTransporterHost(), null))
					{
						// Availability is checked for the parent's transporter host, not the
						// member's.
						alerter.alarmError(EventConstants.SOURCE.BACKUP,
							new FiJobRepository008Error(br, member));
						//pre-doRemoveRepository call transporter availability check
						transporterUnavailableBeforeDeletion[0] = true;
						setLastResult(lastResult, REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE);
						throw new BackupServiceException(Lang.get(
							"services.backup.br.removal.failed.transporter.unavailable", br.getName()));
					}
				}

				// The related backup objects are reassigned and saved first, so they are handled
				// together with the member's own removal.
				List<BackupObject> backupObjects =
					backupObjectService.getBackupObjectRelatedToRepositoryMember(br, member);

				// the related backup objects are moved to the member before it is removed
				backupObjects.forEach(bo -> bo.setRepository(member));
				gr.save(backupObjects);
				// Events are also made transient whenever the member is an FI job repository
				// member.
				doRemoveRepository(member, deletePhysical, silent || member.isFiJobRepositoryMember(), lastResult);
			}
			catch (Throwable t)
			{
				alerter.error(t);
				allSuccess = false;
			}
			finally
			{
				// For example, results TRANSPORTER_UNAVAILABLE, then a checking error, then OK
				// give counter values 1, 2, 0. A non-checking error also resets the counter to 0.
				if (transporterUnavailableBeforeDeletion[0])
				{
					fiRelatedFailureCount++;
					allSuccess = false;
				}
				else if (lastResult[0] != REPOSITORY_RESULT.OK)
				{
					alerter.alarmError(EventConstants.SOURCE.BACKUP,
						new FiJobRepository003Error(br, member));

					if (isFiRepositoryResultCheckingError(lastResult[0]))
					{

						fiRelatedFailureCount++;
					}
					else
					{
						fiRelatedFailureCount = 0;
					}
				}
				else //reset counter not to stop execution
				{
					fiRelatedFailureCount = 0;
				}
			}

			// Checked after finally, so the counter already reflects this member.
			if (shouldStopFiRepositoryMaintenance(fiRelatedFailureCount))
			{
				allSuccess = false;
				break;
			}
		}

		if (allSuccess)
		{
			// The parent receives the same holder, so its discovery results are written to it as
			// well.
			doRemoveRepository(br, deletePhysical, silent, lastResult);
		}
	}

	/**
	 * The members are not deleted: they are released from the federation and saved. The parent's
	 * backup objects and the parent itself are removed. Members tied to tenants through
	 * masterTenantVid are then removed without physical deletion, and the rest are rediscovered.
	 */
	private void doRemoveFederatedRepository(BackupRepository br, boolean silent, boolean isAsync) throws Exception
	{
		alerter.l7error(Options.prefixedBy(br), "services.backup.fbr.removing", br.getName());
		alerter.clearAlarmsForItem(br);

		List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);

		List<Identifiable>[] deletedBackupObjectList = new ArrayList[1];
		List<Long>[] deletedSavepointIdList = new List[1];
		BackupRepository finalBr = br;

		// members are refreshed after the transaction has finished
		List<BackupRepository> refreshRepositories = new ArrayList<>();
		//Remove automatically from the dependant tenant
		List<BackupRepository> dependenceRepositories = new ArrayList<>();
		List<RansomwareScanLogStorageService.ScanLogFileRef>[] removedScanLogs = new List[1];
		// Member release and parent removal happen in one write block, so the parent is not
		// removed if saving a member fails.
		gr.write(() ->
		{
			savepointRansomwareScanService.createInfectedHistories(finalBr);

			deletedSavepointIdList[0] = backupObjectService.getSavepointIds(finalBr);
			removedScanLogs[0] = ransomwareScanLogStorageService
					.purgeMetadataForSavepoints(deletedSavepointIdList[0]);
			deletedBackupObjectList[0] = backupObjectService.removeBy(finalBr);
			for (BackupRepository member : repositoryMembers)
			{
				alerter.l7info(Options.prefixedBy(finalBr), "services.backup.fbr.remove.member",
					member.getName(), finalBr.getName());
				member.resetFederatedRepositoryMemberState();
				gr.save(member);

				// A member counts as dependent only when both it and the parent carry a
				// masterTenantVid.
				if (member.getMasterTenantVid() != null && finalBr.getMasterTenantVid() != null)
				{
					dependenceRepositories.add(member);
				}
				else
				{
					refreshRepositories.add(member);
				}
			}

			repositoryMaintenanceExecutionService.removeByRepository(finalBr);
			repositoryService.remove(finalBr);
		});
		///---> delete files from storage AFTER transaction
		ransomwareScanLogStorageService.deleteLogFiles(removedScanLogs[0]);
		///<---

		if (!deletedBackupObjectList[0].isEmpty())
		{
			alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectBulkRemovedEvent(deletedBackupObjectList[0],
				deletedSavepointIdList[0], true));
		}
		alerter.event(PlatformEventConstants.SEVERITY.INFO,
			EventConstants.SOURCE.BACKUP, new FederatedRepositoryRemovedEvent(br.getId(),
				br.getName(), authenticationInfoService.getLoggedUserInfoCurrent().getName()).setTransient(silent));

		// Clears the tenant reference on the master tenant's copy, in the same way as
		// doRemoveRepository.
		if (MultitenancyInfoService.isMultitenancyModeEnabled()
			&& !MultitenancyInfoService.isMasterTenant()
			&& MultiTenantUtils.isAssignedRepository(br))
		{
			String localTenantVid = MultitenancyInfoService.getTenantIdentifier();
			new RunAsClosure()
			{
				@Override
				public <T> T execute() throws Exception
				{
					gr.write(new ExecuteClosure()
					{
						@Override
						public void execute()
						{
							BackupRepository masterTenantBr = gr.get(BackupRepository.class,
								InventoryTypeService.getIdFromVid(br.getMasterTenantVid()));

							masterTenantBr.setTenant(null);
							gr.save(masterTenantBr);

							alerter.l7info("services.mt.removed.repo.reference", masterTenantBr.getName(),
								InventoryTypeService.toVid(masterTenantBr), localTenantVid);
						}
					});
					return null;
				}
			}.runAsSystem("0");
		}

		// Run only after the write block has finished, so the parent no longer exists when these
		// are removed.
		for (BackupRepository repository : dependenceRepositories)
		{
			doRemoveRepository(repository, false, silent, null);
		}

		// Refresh failures are only logged, so one member that cannot be rediscovered does not
		// stop the others.
		for (BackupRepository repository : refreshRepositories)
		{
			refreshRepository(repository, isAsync);
		}

	}

	/**
	 * Turns a federated member into a standalone repository: its backup objects are updated, its
	 * member state is reset and it is saved. On the master tenant, the tenant's copy, found by
	 * masterTenantVid, gets the same treatment inside that tenant. Afterwards the member is
	 * removed or rediscovered, and the parent is always rediscovered.
	 */
	final void doRemoveFederatedRepositoryMember(BackupRepository br, boolean silent, boolean isAsync) throws Exception
	{
		alerter.l7error(Options.prefixedBy(br), "services.backup.fbr.removing", br.getName());
		BackupRepository finalBr = br;
		// The parent is read up front from the member's federated id and is still used after the
		// member state is reset.
		BackupRepository federatedRepository = gr.get(BackupRepository.class, finalBr.getFederatedRepositoryId());
		boolean isRemoveMemberAssignedToTenant = MultitenancyInfoService.isMultitenancyModeEnabled()
			&& MultitenancyInfoService.isMasterTenant()
			&& br.getTenant() != null;

		// br is replaced by the saved copy returned from the block, which the event and the
		// refresh then use.
		br = gr.writeAndReturn(new ExecuteAndReturnClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				BackupRepository localBr = gr.reattach(finalBr);
				backupObjectService
					.updateBackupObjectsOfFederatedRepositoryMemberToStandaloneRepo(federatedRepository, localBr);
				alerter.l7info(Options.prefixedBy(localBr), "services.backup.fbr.remove.member",
					localBr.getName(), localBr.getName());
				localBr.resetFederatedRepositoryMemberState();

				//Remove automatically from the dependant tenant
				if (isRemoveMemberAssignedToTenant)
				{
					new RunAsClosure()
					{
						@Override
						public <T> T execute() throws Exception
						{
							gr.writeInNew(new ExecuteClosure()
							{
								@Override
								public void execute() throws Exception
								{
									BackupRepository tenantRepositoryMember = gr
										.getSingleByAttribute(BackupRepository.class, null,
											"masterTenantVid", InventoryTypeService.toVid(finalBr));
									// Recursive call on the tenant's copy, with isAsync fixed to
									// false.
									doRemoveFederatedRepositoryMember(tenantRepositoryMember, silent, false);
								}
							});
							return null;
						}
					}.runAsSystem(localBr.getTenant().getUuid());
				}

				// The state info is saved separately before the repository itself.
				gr.save(localBr.getStateInfo());
				localBr = gr.save(localBr);
				return (T) localBr;
			}
		});

		// All four flags are false because nothing was destroyed or detached.
		alerter.event(PlatformEventConstants.SEVERITY.INFO,
			EventConstants.SOURCE.BACKUP,
			new BackupRepositoryRemovedEvent(br.getId(), br.getUuid(), br
				.getName(), false, false, false, false).setTransient(silent));

		// on a tenant an assigned member repository is removed, otherwise it is refreshed
		if (MultitenancyInfoService.isMultitenancyModeEnabled()
			&& !MultitenancyInfoService.isMasterTenant()
			&& MultiTenantUtils.isAssignedRepository(br))
		{
			doRemoveRepository(br, false, silent, null);
		}
		else
		{
			refreshRepository(br, isAsync);
		}

		// The former parent is rediscovered in both branches.
		refreshRepository(federatedRepository, isAsync);
	}

	/**
	 * Starts a full discovery with full fallback that skips if the lock is taken; errors are
	 * logged and not rethrown, so removal still succeeds if the refresh fails.
	 */
	private void refreshRepository(BackupRepository backupRepository, boolean isAsync)
	{
		try
		{
			DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest()
				.setBr(backupRepository)
				.setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
				.setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL);
			discoveryRequest
				.setAsync(isAsync).setSkipOnLockFail(true)
				.setInitiator(AbstractRequest.INITIATOR.USER);
			backupService.discover(discoveryRequest);
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
	}

	private GetDependentJobsResponse getDependentJobs(BackupRepository br) throws Exception
	{
		return getDependentJobs(br, getFederatedMemberBackupObjectVidsOrEmpty(br));
	}

	/**
	 * Jobs are looked up by br's vid plus the vids of member backup objects, with the ALL filter.
	 */
	private GetDependentJobsResponse getDependentJobs(BackupRepository br, List<String> federatedMemberBackupObjectVids)
		throws Exception
	{
		List<String> dependingVidList = new ArrayList<>();
		dependingVidList.add(InventoryTypeService.toVid(br));
		dependingVidList.addAll(federatedMemberBackupObjectVids);
		return jobService
			.getDependentJobs(GetDependentJobsRequest.create(dependingVidList, Job.FILTER_TYPE.ALL));
	}

	/**
	 * Returns an immutable empty list for repositories that are not federated members.
	 */
	private List<String> getFederatedMemberBackupObjectVidsOrEmpty(BackupRepository br) throws Exception
	{
		return br.isFederatedRepositoryMember()
			? getFederatedMemberBackupObjectVids(br)
			: Collections.emptyList();
	}

	/**
	 * Keeps a related backup object only if at least one of its savepoints sits in br and is not
	 * federated-redundant; a null check state counts as not redundant. For example, savepoints in
	 * repositories 3 and 9 with br id 9 keep the object.
	 */
	private List<String> getFederatedMemberBackupObjectVids(BackupRepository br) throws Exception
	{
		List<BackupObject> backupObjects = backupObjectService.getBackupObjectRelatedToRepositoryMember(
			gr.get(BackupRepository.class, br.getFederatedRepositoryId()), br);

		List<String> backupObjectVids = new ArrayList<>(backupObjects.size());
		for (BackupObject backupObject : backupObjects)
		{
			boolean hasSavepoints = gr.readAndReturn(new ExecuteAndReturnClosure()
			{
				@Override
				public <T> T execute() throws Exception
				{
					// Each object is reattached in its own read block before its savepoints are
					// read.
					BackupObject localBo = gr.reattach(backupObject);
					return (T) Boolean.valueOf(localBo.getSavepoints()
						.stream()
						.anyMatch(sp -> Objects.equals(sp.getActualRepositoryId(), br.getId())
							&& (sp.getCheckState() == null
							|| !sp.getCheckState().isFederatedRedundantSavepoint())));
				}
			});
			if (hasSavepoints)
			{
				backupObjectVids.add(InventoryTypeService.toVid(backupObject));
			}
		}
		return backupObjectVids;
	}

	/**
	 * Uses br's own tenant; for a federated repository without one, the first member with a tenant
	 * is used. If the member lookup fails, the error is logged and null is returned.
	 */
	private Tenant getDependantTenant(BackupRepository br)
	{
		Tenant tenant = br.getTenant();
		if (tenant == null && br.isFederatedRepository())
		{
			try
			{
				List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
				for (BackupRepository member : repositoryMembers)
				{
					tenant = member.getTenant();
					if (tenant != null)
					{
						break;
					}
				}
			}
			catch (Throwable t)
			{
				alerter.error(t);
			}
		}
		return tenant;
	}

	private Identifiable getDependantRansomwareExclusionContainer(BackupRepository br)
	{
		return ransomwareExclusionItemService
			.getFakeDependentRansomwareExclusionContainer(InventoryTypeService.toVid(br));
	}

	private GetDependentMonitoringReportResponse getDependantMonitoringReportContainer(BackupRepository br)
	{
		return monitoringReportService
			.getDependentMonitoringReportContainer(InventoryTypeService.toVid(br));
	}

	/**
	 * For a member of another repository, the member vids computed earlier are reused; otherwise
	 * all backup objects of br are mapped to vids.
	 */
	private GetDependentMonitoringReportResponse getDependantMonitoringReportObjects(BackupRepository br,
																					 List<String> federatedMemberBackupObjectVids)
		throws Exception
	{
		List<String> backupObjectVids = isFederatedMemberOfAnotherRepository(br)
			? federatedMemberBackupObjectVids
			: backupObjectService.getByRepository(br).stream()
			.map(backupObject -> InventoryTypeService.toVid(backupObject))
			.collect(Collectors.toList());
		return monitoringReportService.getDependentMonitoringReportObjectsBySourceVids(backupObjectVids);
	}

	private boolean isLastMemberRuleApplicable(final BackupRepository br)
	{
		return getRealFederatedRepositoryParent(br) != null;
	}

	/**
	 * Returns null for null, non-members, FI job repositories or members, and allocated
	 * repositories, and also when the parent is missing or not of type FEDERATED.
	 */
	private BackupRepository getRealFederatedRepositoryParent(final BackupRepository br)
	{
		if (br == null
			|| !br.isFederatedRepositoryMember()
			|| br.isFiJobRepository()
			|| br.isFiJobRepositoryMember()
			|| br.isAllocatedRepository())
		{
			return null;
		}
		BackupRepository parent = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
		return parent != null && parent.getType() == BackupRepository.TYPE.FEDERATED ? parent : null;
	}

	private BackupRepository getParentIfLastFederatedRepositoryMember(BackupRepository br) throws BackupServiceException
	{
		BackupRepository parent = getRealFederatedRepositoryParent(br);
		if (parent == null)
		{
			return null;
		}
		// Only members with an id different from br's count, so a parent whose member list holds
		// only br is returned.
		boolean hasOtherMember = backupService.getAllFederatedRepositoryMember(parent)
			.stream()
			.anyMatch(member -> !member.getId().equals(br.getId()));
		return hasOtherMember ? null : parent;
	}

	private void assertNotLastFederatedRepositoryMember(final BackupRepository br) throws BackupServiceException
	{
		final BackupRepository parent = getParentIfLastFederatedRepositoryMember(br);
		if (parent != null)
		{
			throw new BackupServiceException(
				Lang.get("services.backup.repo.remove.failed.last.federated.member", br.getName(), parent.getName())
			);
		}
	}

	/**
	 * A repository whose federated id equals its own id is not a member of another repository.
	 */
	private boolean isFederatedMemberOfAnotherRepository(BackupRepository br)
	{
		return br.isFederatedRepositoryMember() && !br.getId().equals(br.getFederatedRepositoryId());
	}

	private void addBlockingReports(Set<Identifiable> blockingItems, Set<Long> blockingReportIds,
									List<MonitoringReport> reports)
	{
		for (MonitoringReport report : reports)
		{
			// Set.add returns false for an id already seen, so each report is added only once.
			if (blockingReportIds.add(report.getId()))
			{
				blockingItems.add(report);
			}
		}
	}
}
