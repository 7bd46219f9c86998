/*
 * Keeps the tenant-side copies of master backup repositories in step with which repositories are
 * assigned to each tenant. assignRepositories takes the requested ADD and DELETE entries and
 * expands each with its federated members. It splits the additions into new copies and updates of
 * copies the tenant already holds, then removes, creates and updates tenant copies and starts
 * discovery for the created ones. Master-side reads happen in the caller's context, while tenant
 * copies are read and written inside RunAsClosure.runAsSystem with the tenant uuid, where each
 * copy is matched to its master through masterTenantVid. The event listeners call
 * syncToRelatedTenant whenever a master repository changes, and master-managed locations left
 * without repositories are removed after each batch of removals or updates.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.FederatedMemberTenantLockService;
import com.company.product.services.backup.core.FederatedMemberTenantTransporterService;
import com.company.product.services.backup.core.FiJobRepositoryService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryAttachingFinishEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRollbackUpdateEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdatedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.location.core.LocationManagementService;
import com.company.product.services.location.core.model.Location;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.event.TenantRepoAssignedFailedAlarm;
import com.company.product.services.multitenancy.core.integration.AssignToTenantAware;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoriesResponse;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoryTenantsRequest;
import com.company.product.services.multitenancy.discovery.helper.MasterLocationCopy;
import com.company.product.services.multitenancy.discovery.helper.TenantRepositoryAssignmentFailures;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * As an AssignToTenantAware bean it must provide removeReference, which detaches master
 * repositories from a tenant; everything else here is called directly or through the event
 * listeners.
 */
@Service
public class TenantRepositoryDiscoverService implements AssignToTenantAware {
	@Autowired
	GenericResolver gr;

	@Autowired
	BackupService backupService;

	/**
	 * Every progress, warning and error message of this service goes through this alerter as a
	 * message key plus arguments.
	 */
	@Autowired
	@Qualifier("AlerterTenantDiscovery")
	private Alerter alerter;
	@Autowired
	private EventService eventService;

	@Autowired
	protected BackupRepositoryService repositoryService;

	/**
	 * Used only by syncChangeToBabyRepositories, to push an updated tenant FI job repository down
	 * to its child repositories.
	 */
	@Autowired
	private FiJobRepositoryService jobFiRepositoryService;

	@Autowired
	private IctService ictService;
	@Autowired
	private LocationManagementService locationManagementService;
	/**
	 * Checks that the transporters of federated members already have tenant copies; its static
	 * notAssignedToTenant also builds the exception thrown by assertMemberTransportersResolved.
	 */
	@Autowired
	private FederatedMemberTenantTransporterService tenantTransporterService;
	/**
	 * Read only through getLockedStatus, which supplies the lock states that isBusyInTenant
	 * compares.
	 */
	@Autowired
	private LockService lockService;

	@PostConstruct
	private void init() {
		// Registers the @EventListener methods of this instance; the three listeners further down
		// depend on this registration to be called.
		eventService.addListenersForInstance(this);
	}

	/**
	 * Remote tenants are left untouched. For any other tenant, every repository that
	 * getRepositoriesByTenant returns has its tenant cleared, and the whole list is passed to
	 * gr.save in one call. Any Throwable, including runtime errors, comes back wrapped in a
	 * GenericServiceException.
	 */
	@Override
	public void removeReference(final Tenant tenant) throws GenericServiceException {
		if (tenant.isRemoteTenant()) {
			return;
		}
		try {
			List<BackupRepository> backupRepositories = backupService.getRepositoriesByTenant(tenant);
			backupRepositories.forEach(br -> br.setTenant(null));
			gr.save(backupRepositories);
		} catch (Throwable t) {
			throw new GenericServiceException(t);
		}
	}

	/**
	 * The request's DTO list mixes ADD and DELETE actions; DTOs with any other action are ignored.
	 * The response carries the names of additions that were refused or failed and of removals that
	 * could not be done. Any Throwable is logged under a single error key and rethrown wrapped in
	 * HypervisorDiscoveryServiceException.
	 */
	public AssignRepositoriesResponse assignRepositories(AssignRepositoryTenantsRequest request)
			throws HypervisorDiscoveryServiceException {
		try {

			// The tenant is reattached first, so its uuid and id are read from the current entity
			// and not from the request's copy.
			Tenant tenant = gr.reattach(request.getTenant());
			List<BackupRepositoryDto> repositories = request.getRepositories();
			alerter.l7info("services.mt.assigned.repository.start", tenant.getUuid());
			// Items requested to be added
			List<BackupRepository> assignedItems = repositories.stream()
					.filter(val -> BackupRepositoryDto.ACTION.ADD.equals(val.getAction()))
					.map(val -> gr.get(BackupRepository.class, val.getId())).collect(Collectors.toList());

			//------------------------------------------------------------
			//- For federated repository
			//------------------------------------------------------------
			List<Long> assignedItemIds = assignedItems.stream().map(BackupRepository::getId).collect(Collectors.toList());
			//- From the assigned repository get all the members needed to assign
			List<BackupRepository> assignedChildItems = new ArrayList<>();
			// Each federated repository that is not an FI job repository pulls in all of its
			// members, and assignedItemIds keeps each id from being added twice. Example: ADD of
			// federated F with members A and B, with A also requested directly, gives [F, A, B].
			// Members of FI job repositories are not expanded here.
			for (BackupRepository assignItem : assignedItems) {
				if (assignItem.isFederatedRepository() && !assignItem.isFiJobRepository()) {
					List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(assignItem);
					for (BackupRepository member : members) {
						if (!assignedItemIds.contains(member.getId())) {
							assignedChildItems.add(member);
							assignedItemIds.add(member.getId());
						}
					}
				}
			}
			assignedItems.addAll(assignedChildItems);
			// Federated parents must come first, because copyMasterToLocalTenant looks up the
			// parent's tenant copy by master vid when it saves a member. List.sort is stable, so
			// the requested order is kept inside each group.
			sortOrderByFederatedRepositoryFirst(assignedItems);

			alerter.l7info("services.mt.repositories.list.assigned", InventoryTypeService.toVid(tenant),
					assignedItems.stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", ")));

			// Items requested to be deleted

			//------------------------------------------------------------
			//- For federated repository
			//------------------------------------------------------------
			List<BackupRepository> deleteItems = repositories.stream()
					.filter(val -> BackupRepositoryDto.ACTION.DELETE.equals(val.getAction()))
					.map(val -> gr.get(BackupRepository.class, val.getId())).collect(Collectors.toList());
			List<Long> deleteItemIds = deleteItems.stream().map(BackupRepository::getId).collect(Collectors.toList());

			//- From the delete repository get all the members needed to delete
			List<BackupRepository> deleteChildItems = new ArrayList<>();
			// Deletions are expanded the same way, so removing a federated repository also removes
			// all of its members from the tenant.
			for (BackupRepository deleteItem : deleteItems) {
				if (deleteItem.isFederatedRepository() && !deleteItem.isFiJobRepository()) {
					List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(deleteItem);
					for (BackupRepository member : members) {
						if (!deleteItemIds.contains(member.getId())) {
							deleteChildItems.add(member);
							deleteItemIds.add(member.getId());
						}
					}
				}
			}
			deleteItems.addAll(deleteChildItems);
			// DELETE wins over ADD. Example: ADD of A together with DELETE of federated F, where A
			// is one of F's members, leaves A only in the deletion list.
			assignedItems.removeIf(repo -> deleteItemIds.contains(repo.getId()));

			alerter.l7info("services.mt.repositories.list.assigned", InventoryTypeService.toVid(tenant),
					assignedItems.stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", ")));

			// Items already assigned to the tenant, to split the assigned items into
			// updates and new items
			List<BackupRepository> oldItems = gr.get(BackupRepository.class, getIds(tenant.getUuid()));
			alerter.l7info("services.mt.repositories.old.list.assigned",
					oldItems.stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", ")));

			// Holds the master repositories that already have a tenant copy, keyed by master id.
			// Collectors.toMap throws IllegalStateException if two entries share an id.
			Map<Long, BackupRepository> collect = oldItems.stream()
					.collect(Collectors.toMap(BackupRepository::getId, x -> x));

			List<BackupRepository> updates = new ArrayList<>(assignedItems.size());
			List<BackupRepository> newItems = new ArrayList<>(assignedItems.size());

			// Requested items that already have a tenant copy become updates; the rest become new
			// copies. The updates list takes the entity from oldItems, not the one from the
			// request.
			if (CollectionUtils.isNotNullAndNotEmpty(assignedItems)) {
				assignedItems.forEach(i -> {
					BackupRepository br = collect.get(i.getId());
					if (collect.containsKey(i.getId())) {
						updates.add(br);
					} else {
						newItems.add(i);
					}
				});
			}

			// Runs before any removal or creation, so a plain federated member whose transporter
			// has no tenant copy aborts the whole call before anything has changed.
			assertFederatedMembersTransportersAssignedToTenant(tenant, newItems);

			// The order is removals, then new copies, then updates of existing copies.
			List<String> failedUnassignedItems = handleUnassignedItems(deleteItems, tenant.getUuid());

			TenantRepositoryAssignmentFailures failedNewItems = handleAssignedNewItems(newItems, tenant.getUuid());
			handleUpdateOldAssignedItems(updates, tenant.getUuid());
			alerter.l7info("services.mt.assigned.repository.end", tenant.getUuid());

			List<String> refreshVids = new ArrayList<>();
			// Discovery is started only for new copies that were actually created; refused or
			// failed masters are skipped by their master vid.
			for (BackupRepository brMaster : newItems) {
				if (failedNewItems.isFailed(InventoryTypeService.toVid(brMaster))) {
					continue;
				}
				refreshVids.add(InventoryTypeService.toVid(brMaster));
			}
			refreshAfterAssigning(refreshVids, tenant.getUuid());

			// Reruns the ransomware-exclusion ICT after the tenant's repositories have changed;
			// its errors are only logged.
			onIctChanges(request.getTenant().getUuid());
			return new AssignRepositoriesResponse().setFailedNewItems(failedNewItems.getFailedItemNames())
					.setFailedUnassignedItems(failedUnassignedItems);
		} catch (Throwable t) {
			alerter.l7error("services.mt.assigned.repository.error");
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Only plain federated members are checked. FI job repositories and their members are left out
	 * because they are assigned together with their FI job repository, and the service is not
	 * called at all when no members remain.
	 */
	void assertFederatedMembersTransportersAssignedToTenant(Tenant tenant, List<BackupRepository> assignedItems) throws Exception {
		//- the member must exclude those assigned together with the JobFI repository
		List<BackupRepository> members = assignedItems.stream()
				.filter(item -> item.isFederatedRepositoryMember()
						&& !item.isFiJobRepository() && !item.isFiJobRepositoryMember())
				.collect(Collectors.toList());
		if (!members.isEmpty()) {
			//- assert if the transporter is assigned to tenant
			tenantTransporterService.assertMembersTransportersAssignedToTenant(tenant, members);
		}
	}

	/**
	 * Runs the ICT pass synchronously inside the tenant's runAsSystem context. Any Throwable is
	 * logged and swallowed, so a failing ICT never fails the assignment.
	 */
	private void onIctChanges(String tenantUuid) throws Exception {
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				try {
					ictService.runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest
							.sync(IctService.REASON.AFTER_REPOSITORY_DISCOVERY, CommonConstants.HvType.NONE));
				} catch (Throwable t) {
					alerter.error(t);
				}
				return null;
			}
		}.runAsSystem(tenantUuid);
	}

	/**
	 * A federated repository scores 1 and anything else scores 0, and the comparator returns
	 * score2 minus score1. Example: federated br1 against plain br2 gives 0 - 1 = -1, so br1 sorts
	 * first.
	 */
	private void sortOrderByFederatedRepositoryFirst(List<BackupRepository> repositories) {
		repositories.sort((br1, br2) -> {
			int pointBr1 = br1.isFederatedRepository() ? 1 : 0;
			int pointBr2 = br2.isFederatedRepository() ? 1 : 0;
			return pointBr2 - pointBr1;
		});
	}

	/**
	 * Works in two passes. Outside the tenant context it snapshots each master's location and
	 * builds a detached clone keyed by master vid. Inside the tenant context it finds each tenant
	 * copy by that vid and copies the master's state onto it. A failure on one repository is
	 * logged and the loop moves on to the next.
	 */
	private void handleUpdateOldAssignedItems(List<BackupRepository> updates, String tenantUuid) throws Exception {
		if (CollectionUtils.isNotNullAndNotEmpty(updates)) {
			Map<String, MasterLocationCopy> locationSnapshots = new HashMap<>();
			Map<String, BackupRepository> maps = new HashMap<>();
			for (BackupRepository br : updates) {
				locationSnapshots.put(InventoryTypeService.toVid(br), captureMasterLocation(br));
				BackupRepository updateBr = cloneBackupRepositoryForUpdate(br, tenantUuid);
				maps.put(InventoryTypeService.toVid(br), updateBr);
			}

			Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
			// The tenant name is used only in exception messages, and it falls back to the uuid
			// when the tenant cannot be found.
			final String tenantName = tenant != null ? tenant.getName() : tenantUuid;
			new RunAsClosure() {
				@Override
				public <T> T execute() {
					Set<String> masterVids = maps.keySet();
					Set<Long> candidateMasterManagedLocationIds = new HashSet<>();
					for (String masterVid : masterVids) {
						try {
							BackupRepository masterBr = maps.get(masterVid);
							// Guards against a missing master entity for this key.
							if (masterBr == null) {
								alerter.l7warn("services.mt.updated.old.assigned.repository.found.no.master.entity",
										masterVid);
								continue;
							}
							BackupRepository item = gr.getSingleByAttribute(BackupRepository.class, null,
									"masterTenantVid", masterVid);
							// A master without a tenant copy only produces a warning; this pass
							// never creates copies, that is handleAssignedNewItems' job.
							if (item == null) {
								alerter.l7warn("services.mt.updated.old.assigned.repository.found.no.local.entity",
										masterBr.getName(), masterVid);
								continue;
							}

							//- Skip a local federated member whose master is no longer a federated member
							if (item.isFederatedRepositoryMember() && !item.isFiJobRepository()
									&& !item.isFiJobRepositoryMember() && !masterBr.isFederatedRepositoryMember()) {
								continue;
							}

							// Master transporters are translated to their tenant copies. When a
							// plain member's master has a saved transporter without a copy, the
							// assertion throws, the catch below logs it, and this repository is
							// left unchanged.
							TransporterHost localTransporter = resolveLocalTransporter(masterBr.getTransporterHost());
							TransporterHost localTransporterDesired = resolveLocalTransporter(masterBr.getTransporterHostDesired());
							assertMemberTransportersResolved(masterBr, localTransporter, localTransporterDesired, tenantName);
							// The location id is collected before updateItem and the location
							// reset, so the location this copy used before the update can be
							// removed later if nothing else references it.
							collectCandidateLocationId(item, candidateMasterManagedLocationIds);
							item.updateItem(masterBr);
							// The clone arrives with no location, so the location is rebuilt here
							// from the snapshot taken on the master side.
							applyTenantLocationInTenantContext(item, locationSnapshots.get(masterVid));
							
							if (item.getStateInfo() != null) {
								item.getStateInfo().updateItem(masterBr.getStateInfo());
								// The alert gets its own clone, so the tenant copy does not share
								// the alert instance held by the master's clone.
								if (masterBr.getStateInfo().getAlert() != null) {
									item.getStateInfo().setAlert(masterBr.getStateInfo().getAlert().cloneInstance());
								}
							}
							if (item.getStats() != null) {
								item.getStats().updateItem(masterBr.getStats());
							}
							if (item.getMaintenanceInfo() != null) {
								item.getMaintenanceInfo().updateItem(masterBr.getMaintenanceInfo());
							}
							// The transporters are set after updateItem so the tenant-side hosts
							// replace whatever references came over with the master state.
							item.setTransporterHost(localTransporter);
							item.setTransporterHostDesired(localTransporterDesired);

							// A member's federated repository id points to the master parent, so
							// it is swapped for the id of the parent's tenant copy. Example:
							// master parent id 42 becomes the vid built from the BackupRepository
							// type and 42, and the copy carrying that masterTenantVid supplies its
							// own id.
							if (masterBr.isFederatedRepositoryMember()) {
								BackupRepository tenantFederatedRepo = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid",
										InventoryTypeService.toVid(InventoryTypeService.getTypeInfo(BackupRepository.class),
												masterBr.getFederatedRepositoryId()));
								item.setFederatedRepositoryId(tenantFederatedRepo.getId());
							} else {
								item.resetFederatedRepositoryMemberState();
							}

							gr.save(item);

							// An updated FI job repository also pushes its change down to its
							// child repositories.
							if (item.isFiJobRepository()) {
								syncChangeToBabyRepositories(item);
							}

							alerter.l7info("services.mt.updated.old.assigned.repository.successfully", item.getName(),
									masterVid);
						} catch (Throwable t) {
							alerter.l7info("services.mt.updated.old.assigned.repository.failed",
									maps.get(masterVid) != null ? maps.get(masterVid).getName() : null, masterVid,
									Utils.getDescription(t));
							alerter.error(t);
						}
					}
					// Runs once after the whole batch, so a location that was shared by several
					// updated copies is checked only after all of them have moved.
					cleanupOrphanMasterManagedLocations(candidateMasterManagedLocationIds);
					return null;
				}
			}.runAsSystem(tenantUuid);
		}
		alerter.l7info("services.mt.updated.old.assigned.repository.finish", tenantUuid);
	}

	/**
	 * Checks only plain federated members. If the master's current or desired transporter is saved
	 * (non-null id) but has no tenant copy, it throws notAssignedToTenant. A null or unsaved
	 * master transporter passes.
	 */
	void assertMemberTransportersResolved(BackupRepository masterBr, TransporterHost localTransporter,
			TransporterHost localTransporterDesired, String tenantName) throws BackupServiceException {
		if (!masterBr.isFederatedRepositoryMember()
				|| masterBr.isFiJobRepository() || masterBr.isFiJobRepositoryMember()) {
			return;
		}

		TransporterHost masterTransporter = masterBr.getTransporterHost();
		if (masterTransporter != null && masterTransporter.getId() != null && localTransporter == null) {
			throw FederatedMemberTenantTransporterService.notAssignedToTenant(masterBr.getName(),
					masterTransporter.getName(), tenantName);
		}

		TransporterHost masterTransporterDesired = masterBr.getTransporterHostDesired();
		if (masterTransporterDesired != null && masterTransporterDesired.getId() != null && localTransporterDesired == null) {
			throw FederatedMemberTenantTransporterService.notAssignedToTenant(masterBr.getName(),
					masterTransporterDesired.getName(), tenantName);
		}
	}

	/**
	 * Called only for FI job repositories; it logs the repository name and hands it to the FI job
	 * repository service.
	 */
	private void syncChangeToBabyRepositories(BackupRepository br)
			throws RepositoryServiceException, BackupServiceException {
		if (!br.isFiJobRepository()) {
			return;
		}
		alerter.l7info("services.mt.updated.old.assigned.repository.update.baby", br.getName());
		jobFiRepositoryService.syncFiJobRepositoryToChildBabyRepositories(br);
	}

	private TenantRepositoryAssignmentFailures handleAssignedNewItems(List<BackupRepository> newItems,
			String tenantUuid) throws Exception {
		// The failure record is sized to the full list, and an empty list returns it with no
		// failures.
		TenantRepositoryAssignmentFailures failures = new TenantRepositoryAssignmentFailures(newItems.size());
		if (CollectionUtils.isNotNullAndNotEmpty(newItems)) {
			alerter.l7info("services.mt.assigned.new.repository.start", tenantUuid);
			List<BackupRepository> shortList = new ArrayList<>(newItems.size());
			Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
			// Repositories already assigned to another tenant cannot be assigned
			List<Long> ids = backupService.getOtherTenantAssignedRepositoryIds(tenant.getId());
			// A repository already assigned to another tenant is recorded as failed and never
			// copied; the rest go on to copyMasterToLocalTenant.
			for (BackupRepository brMaster : newItems) {
				if (ids.contains(brMaster.getId())) {
					failures.addFailed(brMaster);
					continue;
				}
				shortList.add(brMaster);
			}
			copyMasterToLocalTenant(shortList, tenantUuid, failures);
			alerter.l7info("services.mt.assigned.new.repository.finish", tenantUuid);
		}

		return failures;

	}

	/**
	 * Without removal locks, canRemove is called without locks.
	 */
	private List<String> handleUnassignedItems(List<BackupRepository> unassignedItems, String tenantUuid) throws Exception {
		return handleUnassignedItems(unassignedItems, tenantUuid, null);
	}

	/**
	 * Looks up the tenant copies whose masterTenantVid is one of the unassigned master vids,
	 * federated parents first, inside the tenant context. Each copy must pass canRemove, with the
	 * given locks when there are any, before it is removed. The result lists the names of copies
	 * that were refused or failed. A master with no tenant copy is simply absent from the lookup
	 * and is not reported.
	 */
	private List<String> handleUnassignedItems(List<BackupRepository> unassignedItems, String tenantUuid, FederatedMemberTenantLockService.RemovalLocks removalLocks) throws Exception {
		List<String> failedUnassignedItems = new ArrayList<>();
		List<String> deletedItemList = unassignedItems.stream().map(InventoryTypeService::toVid)
				.collect(Collectors.toList());
		alerter.l7info("services.mt.repositories.list.unassigned", tenantUuid,
				String.join(", ", deletedItemList));

		// Returns before entering the tenant context when there is nothing to remove.
		if (CollectionUtils.isNullOrEmpty(deletedItemList)) {
			return failedUnassignedItems;
		}
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				if (CollectionUtils.isNotNullAndNotEmpty(deletedItemList)) {
					Filter filter = Filter.create(
							FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, deletedItemList));
					List<BackupRepository> deleteList = gr.getList(BackupRepository.class, filter).getList();
					sortOrderByFederatedRepositoryFirst(deleteList);
					Set<Long> candidateMasterManagedLocationIds = new HashSet<>();
					for (BackupRepository br : deleteList) {
						try {
							// A copy that can no longer be reattached is skipped without counting
							// as a failure.
							br = gr.reattach(br);
							if (br == null) {
								continue;
							}

							OperationCheckResponse operationCheckResponse = removalLocks == null
									? backupService.canRemove(br)
									: backupService.canRemove(br, removalLocks);

							if (!operationCheckResponse.isCanProceed()) {
								failedUnassignedItems.add(br.getName());
								continue;
							}

							// The removal runs synchronously with destroy off, so the master's
							// tenant reference is cleared only after remove has returned.
							RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
									.setBackupRepository(br).setDestroy(false);
							request.setAsync(false);
							alerter.l7info("services.mt.removed.old.assigned.repository.start", br.getName(),
									br.getMasterTenantVid());
							backupService.remove(request);
							collectCandidateLocationId(br, candidateMasterManagedLocationIds);

							// The master id comes from the copy's masterTenantVid; clearing the
							// master's tenant lets the repository be assigned again.
							updateRepoReference(InventoryTypeService.getIdFromVid(br.getMasterTenantVid()),
									tenantUuid, false);
							alerter.l7info("services.mt.removed.old.assigned.repository.successfully", br.getName(),
									br.getMasterTenantVid());
						} catch (Throwable t) {
							alerter.l7info("services.mt.removed.old.assigned.repository.failed", br.getName(),
									br.getMasterTenantVid());
							alerter.error(t);
							// The tenant copy's name is reported, whichever step failed.
							failedUnassignedItems.add(br.getName());
						}
					}
					cleanupOrphanMasterManagedLocations(candidateMasterManagedLocationIds);
				}
				return null;
			}
		}.runAsSystem(tenantUuid);
		alerter.l7info("services.mt.removed.old.assigned.repository.finish", tenantUuid);
		return failedUnassignedItems;
	}

	/**
	 * Returns the master ids of all repositories visible in the tenant context that carry a
	 * masterTenantVid; entries without one are skipped.
	 */
	private List<Long> getIds(String tenantUuid) throws Exception {
		return (List<Long>) new RunAsClosure() {
			@Override
			public <T> T execute() {
				List<BackupRepository> all = gr.getAll(BackupRepository.class);
				return (T) all.stream().filter(t -> t.getMasterTenantVid() != null)
						.map(t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid()))
						.collect(Collectors.toList());
			}
		}.runAsSystem(tenantUuid);
	}

	/**
	 * Sets the tenant on the master repository with the given id, or clears it when assigned is
	 * false. It runs under runAsSystem with the fixed argument "0", not a tenant uuid. A missing
	 * master gives a warning and no change.
	 */
	private void updateRepoReference(Long id, String tenantUuid, boolean assigned) throws Exception {
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				String key = "";
				BackupRepository backupRepository = gr.get(BackupRepository.class, id);

				if (backupRepository == null) {
					alerter.l7warn("services.mt.repo.reference.no.master.entity", id, tenantUuid);
					return null;
				}

				key = assigned ? "services.mt.update.repo.reference" : "services.mt.removed.repo.reference";

				if (assigned) {
					Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
					backupRepository.setTenant(tenant);
				} else {
					backupRepository.setTenant(null);
				}

				gr.save(backupRepository);

				alerter.l7info(key, backupRepository.getName(), InventoryTypeService.toVid(backupRepository),
						tenantUuid);
				return null;
			}
		}.runAsSystem("0");
	}

	/**
	 * Works in two passes. Outside the tenant context it snapshots locations, clones each master
	 * and records transporter master vids keyed by the repository's vid. Inside the tenant context
	 * it builds and saves each copy. Index i ties backupRepositoriesList, locationCopies and
	 * backupRepositories together, so all three must keep the same length and order.
	 */
	private void copyMasterToLocalTenant(List<BackupRepository> backupRepositories, String tenantUuid,
			TenantRepositoryAssignmentFailures failures)
			throws Exception {
		List<BackupRepository> backupRepositoriesList = new ArrayList<>(backupRepositories.size());
		List<MasterLocationCopy> locationCopies = new ArrayList<>(backupRepositories.size());
		Map<String, String> repoTransporterHost = new HashMap<>();
		Map<String, String> repoTransporterHostDesired = new HashMap<>();
		for (BackupRepository brMaster : backupRepositories) {
			locationCopies.add(captureMasterLocation(brMaster));
			// Transporters are resolved later in the tenant context by their master vids
			BackupRepository backupRepository = cloneBasicBackupRepository(brMaster, tenantUuid);
			if (brMaster.getTransporterHost() != null) {
				repoTransporterHost.put(InventoryTypeService.toVid(brMaster),
						InventoryTypeService.toVid(brMaster.getTransporterHost()));
			}
			if (brMaster.getTransporterHostDesired() != null) {
				repoTransporterHostDesired.put(InventoryTypeService.toVid(brMaster),
						InventoryTypeService.toVid(brMaster.getTransporterHostDesired()));
			}
			backupRepositoriesList.add(backupRepository);
		}

		new RunAsClosure() {
			@Override
			public <T> T execute() {
				for (int i = 0; i < backupRepositoriesList.size(); i++) {
					BackupRepository br = backupRepositoriesList.get(i);
					try {
						String repoMasterVid = br.getMasterTenantVid();
						applyTenantLocationInTenantContext(br, locationCopies.get(i));
						// The keys are master repository vids and are read back with the clone's
						// masterTenantVid. When the transporter has no tenant copy, the lookup
						// yields null and the copy is given no transporter.
						if (repoTransporterHost.get(repoMasterVid) != null) {
							String tranMasterVid = repoTransporterHost.get(repoMasterVid);
							TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid",
									tranMasterVid);
							br.setTransporterHost(th);
						}
						if (repoTransporterHostDesired.get(repoMasterVid) != null) {
							String tranDesiredMasterVid = repoTransporterHostDesired.get(repoMasterVid);
							TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid",
									tranDesiredMasterVid);
							br.setTransporterHostDesired(th);
						}

						boolean isFiJobRepository = br.isFiJobRepository();
						if (!isFiJobRepository) {
							if (br.isFederatedRepositoryMember()) {
								// Members need their parent's tenant copy to exist already, which
								// is why callers sort federated repositories first.
								BackupRepository tenantFederatedRepo = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid",
										InventoryTypeService.toVid(InventoryTypeService.getTypeInfo(BackupRepository.class),
												br.getFederatedRepositoryId()));
								br.setFederatedRepositoryId(tenantFederatedRepo.getId());
							} else {
								br.resetFederatedRepositoryMemberState();
							}
						}

						// A FI job repository can point at itself only after its first save, when
						// its id exists; that is why it takes a second save.
						br = gr.save(br);
						// A FI job repository references itself as federated repository
						if (isFiJobRepository) {
							br.setFederatedRepositoryId(br.getId());
							br = gr.save(br);
						}

						// The master is marked as assigned to this tenant only after its copy has
						// been saved.
						updateRepoReference(InventoryTypeService.getIdFromVid(br.getMasterTenantVid()), tenantUuid,
								true);

						alerter.l7info("services.mt.assigned.new.repository.successfully", br.getName(),
								br.getMasterTenantVid());
					} catch (Throwable t) {
						alerter.l7error("services.mt.assigned.new.repository.failed", br.getName(),
								br.getMasterTenantVid());
						alerter.error(t);
						// The failure is recorded against the master at the same index, so
						// isFailed lookups by master vid match the vids the callers use.
						failures.addFailed(backupRepositories.get(i));
					}
				}
				return null;
			}
		}.runAsSystem(tenantUuid);
	}

	/**
	 * For each tenant copy of the given master vids, starts an asynchronous FULL discovery with
	 * REFRESH as fallback, skipped when a lock cannot be taken and flagged as user-initiated.
	 * Errors are logged per repository and overall, and never thrown.
	 */
	private void refreshAfterAssigning(List<String> masterVids, String tenantUuid) {
		if (CollectionUtils.isNullOrEmpty(masterVids)) {
			return;
		}
		try {
			new RunAsClosure() {
				@Override
				public <T> T execute() {
					Filter filter = Filter
							.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, masterVids));
					List<BackupRepository> list = gr.getList(BackupRepository.class, filter).getList();

					for (BackupRepository br : list) {
						try {
							DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest().setBr(br).setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL).setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
							discoveryRequest.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);

							backupService.discover(discoveryRequest);
						} catch (Throwable t) {
							alerter.error(t);
						}
					}
					return null;
				}
			}.runAsSystem(tenantUuid);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * The clone keeps the master's transporter references. handleUpdateOldAssignedItems later
	 * swaps them for tenant copies through resolveLocalTransporter.
	 */
	private BackupRepository cloneBackupRepositoryForUpdate(BackupRepository br, String tenantUuid) throws Exception {
		BackupRepository backupRepository = cloneBasicBackupRepository(br, tenantUuid);

		TransporterHost guessT = br.getTransporterHost();
		backupRepository.setTransporterHost(guessT);

		TransporterHost guessTd = br.getTransporterHostDesired();
		backupRepository.setTransporterHostDesired(guessTd);

		return backupRepository;
	}

	/**
	 * Returns null when the master transporter is missing or unsaved. Otherwise it returns the
	 * transporter whose masterTenantVid is the master's vid, which can also be null when no copy
	 * exists. Callers run it inside the tenant context.
	 */
	private TransporterHost resolveLocalTransporter(TransporterHost masterTransporter) {
		if (masterTransporter == null || masterTransporter.getId() == null) {
			return null;
		}
		return gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid",
				InventoryTypeService.toVid(masterTransporter));
	}

	/**
	 * Re-reads the master by id inside gr.readAndReturn, clones it under its own vid and clones
	 * stats, maintenance info, state info and alert separately, so the result shares none of these
	 * objects with the master entity.
	 */
	private BackupRepository cloneBasicBackupRepository(BackupRepository br, String tenantUuid) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				BackupRepository localBr = gr.get(BackupRepository.class, br.getId());
				BackupRepository backupRepository = localBr.cloneInstance(InventoryTypeService.toVid(localBr));

				BackupRepositoryStats brStats = localBr.getStats();
				if (brStats != null) {
					BackupRepositoryStats brs = brStats.cloneInstance();
					backupRepository.setStats(brs);
				}
				BackupRepositoryMaintenanceInfo brMaintenanceInfo = localBr.getMaintenanceInfo();
				if (brMaintenanceInfo != null) {
					BackupRepositoryMaintenanceInfo backupRepositoryMaintenanceInfo = brMaintenanceInfo.cloneInstance(null);
					backupRepository.setMaintenanceInfo(backupRepositoryMaintenanceInfo);
				}
				StateInfo si = localBr.getStateInfo();
				if (si != null) {
					StateInfo stateInfo = si.cloneInstance();
					backupRepository.setStateInfo(stateInfo);
					if (si.getAlert() != null) {
						stateInfo.setAlert(si.getAlert().cloneInstance());
					}
				}
				// The clone must carry no reference to the master's Location entities; the tenant
				// copy gets its location only from applyTenantLocationInTenantContext.
				stripMasterLocationReferences(backupRepository);
				return (T) backupRepository;
			}
		});
	}

	private void stripMasterLocationReferences(BackupRepository br) {
		br.setLocation(null);
		br.setLocationDesired(null);
	}

	/**
	 * A null enableLocation counts as disabled through BooleanUtils.isTrue, as does a missing
	 * location. Coordinates are normalized here, so the snapshot already holds normalized values.
	 */
	private MasterLocationCopy captureMasterLocation(BackupRepository master) {
		if (!BooleanUtils.isTrue(master.getEnableLocation()) || master.getLocation() == null) {
			return MasterLocationCopy.disabled();
		}
		Location location = master.getLocation();
		return MasterLocationCopy.enabled(
				normalizeCoordinate(location.getLatitude()),
				normalizeCoordinate(location.getLongitude()),
				location.getId(),
				location.getName(),
				location.getAddress(),
				location.getType());
	}

	/**
	 * Every location field is cleared first, so a disabled or null snapshot leaves the copy with
	 * location off. Otherwise an existing location at the same coordinates is reused, or a new
	 * master-managed one is saved, and it becomes both the current and the desired location.
	 */
	private void applyTenantLocationInTenantContext(BackupRepository tenantBr, MasterLocationCopy copy) throws Exception {
		tenantBr.setEnableLocation(Boolean.FALSE);
		tenantBr.setEnableLocationDesired(Boolean.FALSE);
		tenantBr.setLocation(null);
		tenantBr.setLocationDesired(null);

		if (copy == null || !copy.isEnabled()) {
			return;
		}

		Location resolvedLocation = locationManagementService.get(copy.getLatitude(), copy.getLongitude());
		if (resolvedLocation == null) {
			Location createdLocation = createMasterManagedLocation(copy);
			gr.save(createdLocation);
			resolvedLocation = createdLocation;
		}

		tenantBr.setEnableLocation(Boolean.TRUE);
		tenantBr.setEnableLocationDesired(Boolean.TRUE);
		tenantBr.setLocation(resolvedLocation);
		tenantBr.setLocationDesired(resolvedLocation);
	}

	/**
	 * Builds a new Location from the snapshot's name, type, address and normalized coordinates,
	 * and records the master's location id as masterLocationId.
	 */
	private Location createMasterManagedLocation(MasterLocationCopy copy) {
		Location stub = new Location()
				.setName(copy.getName())
				.setType(copy.getType())
				.setAddress(copy.getAddress())
				.setLatitude(copy.getLatitude())
				.setLongitude(copy.getLongitude());
		return stub.cloneInstance()
				.setLatitude(normalizeCoordinate(copy.getLatitude()))
				.setLongitude(normalizeCoordinate(copy.getLongitude()))
				.setMasterLocationId(copy.getMasterLocationId());
	}

	/**
	 * Only saved locations that report isManagedByMaster are collected as cleanup candidates; user
	 * locations are never touched.
	 */
	private void collectCandidateLocationId(BackupRepository repository, Set<Long> candidateLocationIds) {
		if (repository == null || repository.getLocation() == null || repository.getLocation().getId() == null) {
			return;
		}
		Location location = repository.getLocation();
		if (location.isManagedByMaster()) {
			candidateLocationIds.add(location.getId());
		}
	}

	/**
	 * Each candidate is read again and removed only if it still exists, is still master-managed
	 * and no repository references it any more. An error on one location is logged and does not
	 * stop the rest.
	 */
	private void cleanupOrphanMasterManagedLocations(Set<Long> candidateLocationIds) {
		if (CollectionUtils.isNullOrEmpty(candidateLocationIds)) {
			return;
		}
		for (Long locationId : candidateLocationIds) {
			try {
				Location location = gr.get(Location.class, locationId);
				if (location == null || !location.isManagedByMaster()) {
					continue;
				}
				if (locationManagementService.hasRepositoryReferences(location)) {
					continue;
				}
				locationManagementService.remove(location);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

	/**
	 * Delegates to the location service, so snapshots and created locations use the same rounding
	 * as the coordinate lookup.
	 */
	private double normalizeCoordinate(double value) {
		return locationManagementService.normalizeCoordinate(value);
	}

	/**
	 * All three listeners catch every Throwable and only log it, so a failed tenant sync never
	 * reaches the code that raised the event.
	 */
	@EventListener
	private void onBackupRepositoryAttachingFinishEvent(final BackupRepositoryAttachingFinishEvent event) {
		try {
			syncToRelatedTenant(event.getBr());
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@EventListener
	private void onBackupRepositoryUpdatedEvent(final BackupRepositoryUpdatedEvent event) {
		try {
			// The event's LParam is used as the master repository id.
			BackupRepository br = gr.get(BackupRepository.class, event.getLParam());
			syncToRelatedTenant(br);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@EventListener
	private void onBackupRepositoryRollbackUpdateEvent(final BackupRepositoryRollbackUpdateEvent event) {
		try {
			BackupRepository br = gr.get(BackupRepository.class, event.getLParam());
			syncToRelatedTenant(br);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Runs the sync with no removal locks.
	 */
	public AssignRepositoriesResponse syncToRelatedTenant(BackupRepository br) throws HypervisorDiscoveryServiceException {
		return syncToRelatedTenant(br, null);
	}

	/**
	 * Returns an empty response when the repository has no tenant or multitenancy mode is off. For
	 * a federated repository that is not an FI job repository, it compares the master's members
	 * with the members of the tenant copy and adds or removes member copies. It then always
	 * updates the repository itself and its matched members. Any Throwable is wrapped in
	 * HypervisorDiscoveryServiceException.
	 */
	public AssignRepositoriesResponse syncToRelatedTenant(BackupRepository br,
			FederatedMemberTenantLockService.RemovalLocks removalLocks) throws HypervisorDiscoveryServiceException {
		AssignRepositoriesResponse response = new AssignRepositoriesResponse()
				.setFailedNewItems(new ArrayList<>())
				.setFailedUnassignedItems(new ArrayList<>());
		try {
			BackupRepository localBr = gr.reattach(br);
			if (localBr.getTenant() == null || !MultitenancyInfoService.isMultitenancyModeEnabled()) {
				return response;
			}

			List<BackupRepository> updatedRepositories = new ArrayList<>();
			Tenant tenant = gr.reattach(localBr.getTenant());
			updatedRepositories.add(localBr);

			if (localBr.isFederatedRepository() && !localBr.isFiJobRepository()) {
				List<BackupRepository> members = getFederatedBackupRepositoryMembers(localBr);
				List<BackupRepository> newItems = new ArrayList<>();
				List<BackupRepository> removedItems = new ArrayList<>();
				// Master vids of the members currently known in the tenant
				List<String> tenantMemberVidList = (List<String>) new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
							@Override
							public <T> T execute() throws BackupServiceException {
								BackupRepository localTenantBr = gr.getSingleByAttribute(BackupRepository.class, null,
										"masterTenantVid", InventoryTypeService.toVid(localBr));
								return (T) backupService.getAllFederatedRepositoryMember(localTenantBr).stream()
										.map(BackupRepository::getMasterTenantVid)
										.collect(Collectors.toList());
							}
						});
					}
				}.runAsSystem(tenant.getUuid());
				// Matched vids are taken off the list, so whatever is left afterwards is a member
				// only on the tenant side. Example: master members [A, B] and tenant members [B,
				// C] give B an update, A a new copy and C a removal.
				members.forEach(member -> {
					String brVid = InventoryTypeService.toVid(member);
					if (tenantMemberVidList.contains(brVid)) {
						updatedRepositories.add(member);
						tenantMemberVidList.remove(brVid);
					} else {
						newItems.add(member);
					}
				});
				// Each leftover vid is split by fromVid, and its second part is used as the id of
				// the master repository to unassign.
				tenantMemberVidList.forEach(vid -> {
					BackupRepository unassignedBr = gr.get(BackupRepository.class,
							InventoryTypeService.fromVid(vid).getTwo());
					removedItems.add(unassignedBr);
				});

				if (!newItems.isEmpty()) {
					TenantRepositoryAssignmentFailures failedNewItems = handleAssignedNewItems(newItems, tenant.getUuid());
					List<String> refreshVidList = new ArrayList<>();
					for (BackupRepository newItem : newItems) {
						if (failedNewItems.isFailed(InventoryTypeService.toVid(newItem))) {
							continue;
						}
						refreshVidList.add(InventoryTypeService.toVid(newItem));
					}
					refreshAfterAssigning(refreshVidList, tenant.getUuid());
					response.getFailedNewItems().addAll(failedNewItems.getFailedItemNames());
				}
				if (!removedItems.isEmpty()) {
					response.getFailedUnassignedItems()
							.addAll(handleUnassignedItems(removedItems, tenant.getUuid(), removalLocks));
				}

				// Failures are only logged here; alarmSyncFailures is where they become alarms.
				if (response.hasError()) {
					alerter.l7warn("services.mt.sync.federated.repository.members.failed", localBr.getName(),
							tenant.getUuid(),
							String.join(", ", response.getFailedNewItems()),
							String.join(", ", response.getFailedUnassignedItems()));
				}
			}

			// Updates run after member additions and removals, and include the repository itself
			// even when it is not federated.
			handleUpdateOldAssignedItems(updatedRepositories, tenant.getUuid());
			return response;
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Does nothing without errors or without a tenant. Otherwise it raises one non-transient alarm
	 * for failed additions (flag true) and another for failed removals (flag false). Errors while
	 * raising them are only logged.
	 */
	public void alarmSyncFailures(BackupRepository br, AssignRepositoriesResponse response) {
		if (response == null || !response.hasError()) {
			return;
		}
		try {
			BackupRepository localBr = gr.reattach(br);
			Tenant tenant = localBr == null || localBr.getTenant() == null ? null : gr.reattach(localBr.getTenant());
			if (tenant == null) {
				return;
			}
			if (CollectionUtils.isNotNullAndNotEmpty(response.getFailedNewItems())) {
				alerter.alarmError(EventConstants.SOURCE.MT,
						new TenantRepoAssignedFailedAlarm(tenant, true, response.getFailedNewItems()).setTransient(false));
			}
			if (CollectionUtils.isNotNullAndNotEmpty(response.getFailedUnassignedItems())) {
				alerter.alarmError(EventConstants.SOURCE.MT,
						new TenantRepoAssignedFailedAlarm(tenant, false, response.getFailedUnassignedItems()).setTransient(false));
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Checked only in multitenancy mode and for a repository that has a tenant. The master's
	 * desired transporter must have a tenant copy; otherwise the update is refused with a
	 * localized message naming the tenant uuid.
	 */
	public void validateOnUpdateAtMtSide(BackupRepository masterBr) throws Exception {
		if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
			return;
		}
		if (masterBr.getTenant() == null) {
			return;
		}
		Tenant tenant = gr.reattach(masterBr.getTenant());
		boolean valid = (Boolean) new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				TransporterHost tranLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid",
						InventoryTypeService.toVid(masterBr.getTransporterHostDesired()));
				boolean localValid = tranLocal != null;
				return (T) Boolean.valueOf(localValid);
			}
		}.runAsSystem(tenant.getUuid());
		if (!valid) {
			String invalidMessage = Lang.get("services.mt.updated.assigned.repository.invalid", tenant.getUuid());
			throw new HypervisorDiscoveryServiceException(invalidMessage);
		}
	}

	/**
	 * Finds the tenant copies of the repository and the transporter by master vid and lets
	 * LockUtils.isBusyForAttach compare their lock states. A copy that is missing has a null
	 * state, and a null result counts as not busy.
	 */
	public boolean isBusyInTenant(String tenantUuid, String masterRepositoryVid, String masterTransporterVid) throws Exception {
		Boolean busy = (Boolean) new RunAsClosure() {
			@Override
			public <T> T execute() {
				BackupRepository repository = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid", masterRepositoryVid);
				TransporterHost transporter = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterVid);
				return (T) Boolean.valueOf(LockUtils.isBusyForAttach(getLockedStatus(repository), getLockedStatus(transporter)));
			}
		}.runAsSystem(tenantUuid);

		return Boolean.TRUE.equals(busy);
	}

	/**
	 * Missing items map to a null lock state instead of going to the lock service.
	 */
	private LockedStatus getLockedStatus(Identifiable item) {
		return item == null ? null : lockService.getLockedStatus(item);
	}

	/**
	 * A repository that is not federated gets an empty, unmodifiable list, so callers must not add
	 * to the result.
	 */
	private List<BackupRepository> getFederatedBackupRepositoryMembers(BackupRepository backupRepository)
			throws BackupServiceException {
		if (!backupRepository.isFederatedRepository()) {
			return Collections.emptyList();
		}
		return backupService.getAllFederatedRepositoryMember(backupRepository);
	}
}
