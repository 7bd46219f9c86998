/*
 * Decides whether a tenant's save request may go through by checking the inventory, transporters,
 * backup repositories and users it assigns or unassigns against other tenants, other open wizard
 * drafts and what the tenant already uses. validateTenant collects every problem into a
 * ValidateTenantInfoDto. validateTenantInfo then turns the first non-empty failure list into an
 * alert and an exception, and canSave offers a shorter check that throws on the first conflicting
 * item. Wizard state is held as TenantDraft rows storing JSON of the nodes, repository vids and
 * new users. getAssignedInventories and getRepositoriesUsedInAnotherNewWizard read those drafts
 * back, so a draft created with createTenantDraft should be passed as tenantDraftId to
 * validateTenant to keep it from conflicting with itself. An hourly task, queued when the master
 * tenant is enabled in multitenant mode, deletes drafts older than one hour.
 */
package com.company.product.services.multitenancy.fencing;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto.ACTION;
import com.company.product.api.services.location.dto.LocationDto;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.call.SaveTenantInfoRequest;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesRequest;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operation.ManageBackupLockingOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.location.core.LocationManagementService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesRequest;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesResponse;
import com.company.product.services.multitenancy.fencing.call.CollectTenantUsageStatisticResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.api.services.backup.dto.BackupRepositoryDto.ACTION.ADD;
import static com.company.product.api.services.backup.dto.BackupRepositoryDto.ACTION.DELETE;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.LT;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NEQ;
import static com.company.product.services.location.LocationConstants.MAX_LOCATIONS;
import static com.company.product.utils.ValidationUtils.isValidId;

/**
 * Fencing checks for tenants: validates inventory, transporter, repository and user assignments before saving,
 * checks references of assigned inventory and maintains tenant drafts.
 */
@Service
public class MultitenancyFencingService implements TenantLifecycleAware {
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected ManageBackupLockingOperation manageBackupLockingOperation;
    /**
     * Gets info messages keyed by i18n keys for draft and save events, and the errors that the
     * cleanup task and getDependantTenantDraft catch instead of rethrowing.
     */
    @Autowired @Qualifier("AlerterMt")
    protected Alerter alerter;
    @Autowired
    private LockService lockService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private LocationManagementService locationManagementService;

    /**
     * Only the master tenant's enable event queues work, and only in multitenant mode; other
     * tenants' lifecycle events leave the cleanup schedule alone.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            if (!VersionService.isMultitenantMode()) return;
            String name = Lang.get("services.mt.tenant.drafts.remove");
            // The schedule is periodical every 1 hour, silent and marked runNow; the queued lambda
            // ignores its factory argument and runs removeOldTenantDrafts under the master system
            // account.
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 1, null)
                            .beSilent().runNow(), factory -> removeOldTenantDrafts());
        }
    }

    /**
     * Deletes wizard drafts whose added time is more than one hour before now. At 10:30 a draft
     * added at 09:20 is removed, while one added at 09:45 stays until a later hourly run.
     */
    private void removeOldTenantDrafts() {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime comparedTime = now.minusHours(1);
            List<FilterCriterion> cris = new ArrayList<>();
            // Strictly less-than, so a draft added exactly one hour ago survives this run.
            cris.add(FilterCriterion.create("added", LT, comparedTime));
            List<TenantDraft> removes = gr.getList(TenantDraft.class, Filter.create(cris)).getList();
            // Removal and the alert happen only when something matched; the alert lists the
            // removed ids joined by commas with no spaces, for example "4,7".
            if (CollectionUtils.isNotEmpty(removes)) {
                gr.remove(removes);
                alerter.l7info("services.mt.tenant.drafts.remove.text",
                        removes.stream().map(t -> String.valueOf(t.getId())).collect(Collectors.joining(",")));
            }
        } catch (Throwable t) {
            // Every Throwable is reported and swallowed, so a failing run never propagates out of
            // the periodic task.
            alerter.error(t);
        }
    }

    /**
     * Create tenant drafts for new wizard created tenants
     *
     * @param request save tenant dto
     * @return tenant draft id
     */
    public long createTenantDraft(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        // Persists what a new-tenant wizard is about to claim, so that parallel wizards and
        // validations can see it before the tenant exists. The returned id is what later calls
        // pass as tenantDraftId to exclude this draft from its own conflict checks.
        try {
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            // The added timestamp is what removeOldTenantDrafts compares against its one-hour
            // cutoff.
            TenantDraft tenantDraft = new TenantDraft()
                    .setName(tenantInfoDto.getTenant().getName()).setAdded(DatetimeUtils.getCurrentDatetime());
            // remember assigned inventories
            if (tenantInfoDto.getTenantInventory() != null) {
                // Stores the raw node map keyed by hypervisor type; getAssignedInventories later
                // parses it back as a Map.
                tenantDraft.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(
                        tenantInfoDto.getTenantInventory().getNodes()));
            }
            // remember drafting repositories
            if (tenantInfoDto.getRepositories() != null) {
                // Stores a JSON list of vids for repositories with the ADD action, including
                // federated members as expanded by getRepositories; getDependantTenantDraft and
                // getRepositoriesUsedInAnotherNewWizard parse it back as a List.
                tenantDraft.setJsonRepositories(SerializationUtils.getSharedGsonInstance().toJson(
                        getRepositories(Arrays.asList(tenantInfoDto.getRepositories()), ACTION.ADD)));
            }
            // remember usernames and emails of newly added local users
            List<UserDto> newLocalUsersAdded = Arrays.stream(tenantInfoDto.getUsers())
                    .filter(u -> UserDto.ACTION.ADD_LOCAL == u.getAction()).collect(Collectors.toList());
            // Usernames are stored whenever at least one ADD_LOCAL user exists, but emails only
            // when at least one of those users has a non-empty email.
            if (CollectionUtils.isNotEmpty(newLocalUsersAdded)) {
                List<String> newUsernames = newLocalUsersAdded.stream().map(UserDto::getUsername).collect(Collectors.toList());
                List<String> newEmails = newLocalUsersAdded.stream().map(UserDto::getEmail).filter(email -> !StringUtils.isEmpty(email)).collect(Collectors.toList());
                tenantDraft.setJsonNewUsernames(SerializationUtils.getSharedGsonInstance().toJson(newUsernames));
                if (CollectionUtils.isNotEmpty(newEmails)) {
                    tenantDraft.setJsonNewEmails(SerializationUtils.getSharedGsonInstance().toJson(newEmails));
                }
            }
            // The id of the saved entity is both logged and returned.
            TenantDraft save = gr.save(tenantDraft);
            alerter.l7info("services.mt.tenant.draft.create", save.getId(), request.getTenantInfoDto().getTenant().getName());
            return save.getId();
        } catch (Throwable t) {
            // Any failure, including a null tenant or users array, reaches the caller as
            // MultitenancyServiceException.
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Validate tenant assignee before save it.
     *
     * @param request save tenant dto
     * @return  {@link ValidateTenantInfoDto} object
     */
    public ValidateTenantInfoDto validateTenant(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        // This check runs outside the try, so the draft-removal cleanup in the catch below does
        // not apply to a missing tenant info.
        if (request.getTenantInfoDto() == null) {
            throw new MultitenancyServiceException(Lang.get("services.mt.tenant.empty.id"));
        }
        try {
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            ValidateTenantInfoDto res = new ValidateTenantInfoDto();
            TenantDto tenant = tenantInfoDto.getTenant();
            // validate multitenant part
            if (!isRemoteTenantRequest(request) && tenant.isEnabled()) {
                boolean isNew = !isValidId(tenant.getId());

                // Only a tenant that already exists has a local tenant to check against; a new
                // tenant's id is not valid yet.
                if (!isNew) {
                    // validate assigned inventory against the local tenant
                    validateInventoryAssignedExistDi(res, tenantInfoDto.getTenantInventory(), tenant);
                }
                // The validators record failures in res instead of throwing, so one call reports
                // all conflicting items; only the exceptions they throw abort validation.
                validateInventoryAssignedPart(res, tenantInfoDto.getTenantInventory(), tenant, request.getTenantDraftId());
                validateInventoryUnAssignedPart(res, tenantInfoDto.getTenantInventory(), tenant);
                validateProxyTransporterPart(res, tenantInfoDto.getTenantInventory(), Arrays.asList(tenantInfoDto.getTransporters()), tenant);

                // validate unassigned transporter
                List<String> unAssignedRepos = getRepositories(Arrays.asList(tenantInfoDto.getRepositories()), DELETE);
                validateTransporterPart(res, Arrays.asList(tenantInfoDto.getTransporters()), unAssignedRepos, tenant, tenantInfoDto.getTenantInventory());

                // validate repos
                List<String> transporterVids = Arrays.stream(tenantInfoDto.getTransporters())
                        .filter(Objects::nonNull).map(TransporterHostDto::getVid).collect(Collectors.toList());
                validateRepoPart(res, Arrays.asList(tenantInfoDto.getRepositories()), tenant, request.getTenantDraftId(), transporterVids);
            }

            // check valid ip and port in tranport with current tenant
            if (tenantInfoDto.getTransporters() != null) {
                List<InvalidTransporterPublicIpDto> dtos = transporterService.checkValidPublicIpPort(
                        tenant.getId(), Arrays.asList(tenantInfoDto.getTransporters()));
                res.addInvalidTransporterPublicIps(dtos);
            }

            // check in local user exist in tenant before
            usersService.validateUsersTenantData(Arrays.asList(tenantInfoDto.getUsers()), res, request.getTenantDraftId());

            return res;
        } catch (Throwable t) {
            // On any failure the wizard's draft is deleted at once, instead of keeping its
            // inventories and repositories reserved until the hourly cleanup.
            if (request.getTenantDraftId() != null) {
                removeTenantDraft(request.getTenantDraftId());
            }
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Converts the collected validation results into one exception. Lists are checked in a fixed
     * order and only the first non-empty one is reported, with the item names joined by ", ", so
     * ["vm1", "host2"] gives "vm1, host2". A null tenantId selects the create alert key and a
     * non-null one the update key with the id. When hasError is false the method returns without
     * checking anything.
     */
    public void validateTenantInfo(Long tenantId, ValidateTenantInfoDto dto) throws MultitenancyServiceException {
        if (dto.hasError()) {
            List<String> failedAssignedInventories = dto.getFailedAssignedInventories();
            if (!failedAssignedInventories.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedAssignedInventories, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Items the tenant still uses but the request unassigns use the referenced alert keys
            // instead of the existeditem keys.
            List<String> failedUnAssignedInventories = dto.getFailedUnAssignedInventories();
            if (!failedUnAssignedInventories.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedUnAssignedInventories, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.referenced.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.referenced.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Direct-connect failures share the existeditem alert keys with the assigned-inventory
            // case above.
            List<String> failedAssignedInventoryViaDirectConnect = dto.getFailedAssignedInventoryViaDirectConnect();
            if (!failedAssignedInventoryViaDirectConnect.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedAssignedInventoryViaDirectConnect, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Transporters whose removal is blocked by items left in the tenant.
            List<String> failedUnAssignedTransporters = dto.getFailedUnAssignedTransporters();
            if (!failedUnAssignedTransporters.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedUnAssignedTransporters, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.referenced.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.referenced.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Repositories already claimed by another tenant or draft, or failing the transporter
            // and location rules in validateRepoPart.
            List<String> failedAssignedRepos = dto.getFailedAssignedRepos();
            if (!failedAssignedRepos.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedAssignedRepos, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Repositories whose local counterpart in the tenant reported it cannot be removed.
            List<String> failedUnassignedRepos = dto.getFailedUnassignedRepos();
            if (!failedUnassignedRepos.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedUnassignedRepos, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.referenced.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.referenced.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Both user lists use the user alert keys and the same cannot.save message.
            List<String> failedNewUsers = dto.getFailedNewUsers();
            if (!failedNewUsers.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedNewUsers, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.user.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.user.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            List<String> failedEditUsers = dto.getFailedEditUsers();
            if (!failedEditUsers.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedEditUsers, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.user.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.user.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // license allocation
            List<String> failedLicenseAllocationValidation = dto.getFailedLicenseAllocationValidation();
            // License messages are joined with a single space and thrown as the exception text
            // directly, with no alert and no localized wrapper.
            if (!failedLicenseAllocationValidation.isEmpty()) {
                throw new MultitenancyServiceException(
                        org.apache.commons.lang3.StringUtils.join(failedLicenseAllocationValidation, " ")
                );
            }
        }
    }

    /**
     * Find the tenant draft which contains the given backup repository
     *
     * @param br br
     * @return tenant draft
     * @throws MultitenancyServiceException  MultitenancyServiceException
     */
    public TenantDraft getDependantTenantDraft(BackupRepository br) throws MultitenancyServiceException {
        // Scans every draft in turn and returns the first whose stored repository vid list
        // contains this repository's vid. Drafts without repository JSON parse to null and are
        // skipped. Null means no draft matched or an error occurred; errors are alerted, not
        // thrown.
        try {
            String brVid = InventoryTypeService.toVid(br);
            List<TenantDraft> tenantDrafts = gr.getAll(TenantDraft.class);
            Gson gson = SerializationUtils.getSharedGsonInstance();
            for (TenantDraft draft : tenantDrafts) {
                List<String> vids = gson.fromJson(draft.getJsonRepositories(), List.class);
                if (vids != null && vids.contains(brVid)) {
                    return draft;
                }
            }
            return null;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Remove tenant draft
     *
     * @param id tenantDraftId
     */
    public void removeTenantDraft(long id) throws MultitenancyServiceException {
        // Deletes by id only; the id is alerted after the removal call returns.
        try {
            gr.remove(TenantDraft.class, Collections.singletonList(id));
            alerter.l7info("services.mt.tenant.draft.remove", id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * This will return the according message why backup repository can't be removed.
     *
     * @param backupRepository backupRepository
     * @return  Operation check response
     * @throws MultitenancyServiceException MultitenancyServiceException
     */
    public OperationCheckResponse canRemove(BackupRepository backupRepository) throws MultitenancyServiceException {
        // Delegates to the backup service and only changes the exception type.
        try {
            return backupService.canRemove(backupRepository);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * This return backup repositories which are assigned to other tenants
     *
     * @param id tenant id
     * @return assigned repository ids
     */
    public List<Long> getOtherTenantAssignedRepositoryIds(Long id) throws MultitenancyServiceException {
        // Same delegation pattern; validateRepoPart and canSave use the result as the set of
        // repository ids that are not free to assign.
        try {
            return backupService.getOtherTenantAssignedRepositoryIds(id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Vids of VMs assigned to this tenant that are in use; checkTenantContainsReferences and
     * validateInventoryUnAssignedPart rely on this.
     */
    public Set<String> getAssignedVmInUsed(Long id) throws MultitenancyServiceException {
        try {
            return tenantInventoryDiscoverService.getAssignedVmInUsed(id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Pairs for in-use assigned items that are not VMs; the first vid is the assigned node and the
     * second is the item that uses it, as read by getAssignedInventoryItemsInUsed and
     * validateInventoryUnAssignedPart.
     */
    public List<Pair<String, String>> getAssignedInventoryInUsedExcludeVm(Long id) throws MultitenancyServiceException {
        try {
            return tenantInventoryDiscoverService.getAssignedInventoryInUsedExcludeVm(id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Builds the node maps claimed by everyone except this tenant. For each inventory reference
     * two maps are added, the committed JSON and the temporary JSON. With performCheckDraftTenant,
     * every draft except ignoreTenantDraftId adds its map too. Null maps, such as a reference
     * without temporary JSON, are dropped at the end. With a null id or a tenant without a
     * reference, nothing is excluded.
     */
    @SuppressWarnings("rawtypes")
    public List<Map> getAssignedInventories(Long id, boolean performCheckDraftTenant, Long ignoreTenantDraftId) throws MultitenancyServiceException {
        try {
            Tenant tenant = id != null ? gr.get(Tenant.class, id) : null;
            List<TenantInventoryReference> all = gr.getAll(TenantInventoryReference.class);
            List<Map> maps = new ArrayList<>();
            Gson gson = SerializationUtils.getSharedGsonInstance();
            if (CollectionUtils.isNotEmpty(all)) {
                // exclude the same tenant inventory reference
                if (tenant != null && tenant.getTenantInventoryReference() != null) {
                    // The tenant's own reference is dropped by id, so its current assignments
                    // never count as conflicts with itself.
                    all = all.stream()
                            .filter(inventoryReference -> !inventoryReference.getId().equals(
                                    tenant.getTenantInventoryReference().getId()))
                            .collect(Collectors.toList());
                }

                all.forEach(item -> {
                    maps.add(gson.fromJson(item.getJsonInventories(), Map.class));
                    maps.add(gson.fromJson(item.getJsonInventoriesTemp(), Map.class));
                });
            }

            if (performCheckDraftTenant) {
                // Draft inventories are read only in the wizard path; canSave passes false and
                // ignores drafts.
                List<TenantDraft> allDrafts = getTenantDrafts(ignoreTenantDraftId);
                allDrafts.forEach(draft -> maps.add(gson.fromJson(draft.getJsonInventories(), Map.class)));
            }

            return maps.stream().filter(Objects::nonNull).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The enabled flag for the tenant uuid is passed to the backup service, and only allocated and
     * used backup storage are copied into the response.
     */
    public CollectTenantUsageStatisticResponse collectTenantUsageStatistic(String tenantUuid) throws MultitenancyServiceException {
        try {
            CollectTenantUsageBackupRepositoriesResponse response = backupService.collectTenantUsageStatistic(
                    new CollectTenantUsageBackupRepositoriesRequest(tenantUuid, MultitenancyInfoService.isEnabled(tenantUuid)));

            return new CollectTenantUsageStatisticResponse()
                    .setAllocatedBackupStorage(response.getAllocatedBackupStorage())
                    .setUsedBackupStorage(response.getUsedBackupStorage());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Reports which requested items are both assigned to the tenant and currently in use. The
     * tenant is reattached before its inventory reference is read. Without inventory JSON or
     * assigned vids the empty response is returned. Each (type, id) in checkVidList becomes a vid
     * and is reported only when it is in both sets. For example, type VM with ids [5, 6], where
     * only 5 is assigned and used, reports just the vid of 5. The single reason message is
     * attached even when no vid matched.
     */
    public CheckTenantContainsReferencesResponse checkTenantContainsReferences(CheckTenantContainsReferencesRequest request)
            throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.reattach(request.getTenant());
            TenantInventoryReference inventory = tenant.getTenantInventoryReference();
            if (inventory == null || inventory.getJsonInventories() == null) {
                return CheckTenantContainsReferencesResponse.empty();
            }

            // validate if any assigned inventory
            @SuppressWarnings("rawtypes")
            Map map = SerializationUtils.getSharedGsonInstance().fromJson(inventory.getJsonInventories(), Map.class);
            List<String> vidsBeAssigned = NodeUtils.extractVIDsAssigned(map);
            if (vidsBeAssigned.isEmpty()) {
                return CheckTenantContainsReferencesResponse.empty();
            }

            Set<String> referencedVids = new HashSet<>();
            Map<HasTypeId, Set<Long>> checkVidList = request.getCheckVidList();
            // vm in used and inventory in used
            Set<String> usedItems = getAssignedInventoryItemsInUsed(tenant.getId());

            // collect ids of requested inventory types then will be checked with tenant inventory json
            for (HasTypeId itemTypeId : checkVidList.keySet()) {
                Set<Long> idList = checkVidList.get(itemTypeId);
                // A type with a null or empty id set contributes nothing.
                if (idList == null || idList.isEmpty()) {
                    continue;
                }

                for (Long id : idList) {
                    String vid = InventoryTypeService.toVid(itemTypeId, id);
                    if (vidsBeAssigned.contains(vid) && usedItems.contains(vid)) {
                        referencedVids.add(vid);
                    }
                }
            }

            return new CheckTenantContainsReferencesResponse(
                    new ArrayList<>(referencedVids), Collections.singletonList(Lang.get("services.mt.tenant.reference.inventory")));
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }

    }

    // vm in used and inventory in used
    private Set<String> getAssignedInventoryItemsInUsed(Long tenantId) throws MultitenancyServiceException {
        try {
            Set<String> usedItems = getAssignedVmInUsed(tenantId);
            List<Pair<String, String>> inventoryInUsedExcludeVmVids = getAssignedInventoryInUsedExcludeVm(tenantId);
            for (Pair<String, String> pairVids : inventoryInUsedExcludeVmVids) {
                // use vid of target inventory object (excluded vm)
                usedItems.add(pairVids.getTwo());
            }
            return usedItems;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Every draft whose id differs from ignoreTenantDraftId, so a wizard's own draft is left out.
     */
    private List<TenantDraft> getTenantDrafts(Long ignoreTenantDraftId) {
        List<FilterCriterion> cris = new ArrayList<>();
        cris.add(FilterCriterion.create("id", NEQ, ignoreTenantDraftId));
        return gr.getList(TenantDraft.class, Filter.create(cris)).getList();
    }

    /**
     * Repository ids reserved by other wizards' drafts, decoded from their stored vid lists;
     * drafts without repository JSON are skipped, and duplicates are kept.
     */
    private List<Long> getRepositoriesUsedInAnotherNewWizard(Long ignoreTenantDraftId) {
        List<TenantDraft> allDrafts = getTenantDrafts(ignoreTenantDraftId);
        List<String> result = new ArrayList<>();
        Gson gson = SerializationUtils.getSharedGsonInstance();
        allDrafts.forEach(draft -> {
            if (draft.getJsonRepositories() != null) {
                result.addAll((gson.fromJson(draft.getJsonRepositories(), List.class)));
            }
        });

        return result.stream().map(InventoryTypeService::getIdFromVid).collect(Collectors.toList());
    }

    /**
     * Finds inventory the request assigns that another tenant, reference or other draft already
     * holds. For each hypervisor type key, the top-level nodes of that type from every other map
     * are pooled, and each requested node tree is searched with checkFailed. Matched vids are
     * loaded and added by name. For example, a requested host with child VM v1, where v1 is a
     * top-level node in another map, reports v1's name.
     */
    private void validateInventoryAssignedPart(ValidateTenantInfoDto res, TenantInventoryDto tenantInventory, TenantDto tenant, Long tenantDraftId) throws Exception {
        @SuppressWarnings("rawtypes")
        List<Map> assignedInventoriesToOthers = getAssignedInventories(tenant.getId(), true, tenantDraftId);
        // Nothing claimed elsewhere means nothing can conflict.
        if (CollectionUtils.isEmpty(assignedInventoriesToOthers)) {
            return;
        }

        Map prepareToAssign = tenantInventory.getNodes();
        if (prepareToAssign == null || prepareToAssign.isEmpty()) {
            return;
        }

        Set<String> hvTypes = prepareToAssign.keySet();
        // iterate each hv type, compare inventories of two maps
        for (String hvType : hvTypes) {
            //noinspection unchecked
            List<Map> nodes = (List) prepareToAssign.get(hvType);
            if (CollectionUtils.isEmpty(nodes)) {
                continue;
            }

            List<Map> compareNodes = new ArrayList<>();
            for (Map compareNode : assignedInventoriesToOthers) {
                //noinspection unchecked
                List<Map> compareNodesOfHvType = (List<Map>) compareNode.get(hvType);
                if (CollectionUtils.isNotEmpty(compareNodesOfHvType)) {
                    compareNodes.addAll(compareNodesOfHvType);
                }
            }

            List<String> failedVids = new ArrayList<>();
            // checkFailed adds at most one vid per requested top-level node.
            for (Map node : nodes) {
                checkFailed(failedVids, node, compareNodes);
            }

            if (CollectionUtils.isNotEmpty(failedVids)) {
                for (String vid : failedVids) {
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
                    Object o = gr.get(typeInfo.getClazz(), InventoryTypeService.getIdFromVid(vid));
                    // A vid whose object is missing or not Identifiable is silently not reported.
                    if (o instanceof Identifiable) {
                        res.addFailedAssignedInventory(((Identifiable) o).getName());
                    }
                }
            }
        }
    }

    /**
     * For each hypervisor type key in the request, the string key is converted to HvType to look
     * up a discovery integration. Types without an integration or without nodes are skipped, and
     * the rest are handed to that integration together with the tenant uuid, which writes any
     * failures into res.
     */
    private void validateInventoryAssignedExistDi(ValidateTenantInfoDto res, TenantInventoryDto tenantInventory, TenantDto tenant) throws Exception {
        Map prepareToCheck = tenantInventory.getNodes();
        if (prepareToCheck == null || prepareToCheck.isEmpty()) {
            return;
        }

        Set<String> hvTypes = prepareToCheck.keySet();
        for (String hvType : hvTypes) {
            @SuppressWarnings("unchecked")
            HypervisorTenantDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class)
                    .get(DtoHelperService.convertTo(HvType.class, hvType));
            if (integration == null) {
                continue;
            }

            @SuppressWarnings("unchecked")
            List<Map> nodes = (List) tenantInventory.getNodes().get(hvType);
            if (nodes == null || nodes.isEmpty()) {
                continue;
            }
            integration.validateInventoryExistInLocalTenant(res, nodes, tenant.getUuid());
        }
    }

    /**
     * Flags items the tenant still uses but the request no longer assigns. Submitted nodes are
     * split into leaf and container vids per HvType. An in-use VM is fine if its vid is still
     * among either of these, and otherwise its name is reported. For in-use non-VM pairs, only the
     * first vid is checked against submitted containers, while the second vid's object is the one
     * named.
     */
    private void validateInventoryUnAssignedPart(ValidateTenantInfoDto res, TenantInventoryDto tenantInventory, TenantDto tenant) throws Exception {
        // new tenant do not have tenant inventory assign to, skip this validating
        if (!isValidId(tenant.getId())) {
            return;
        }
        // find assigned inventories to remove tenant
        Map<HvType, List<String>> map = new HashMap<>();
        NodeUtils.extractLeafVids(map, tenantInventory.getNodes());
        Map<HvType, List<String>> mapContainer = new HashMap<>();
        NodeUtils.extractContainerVids(mapContainer, tenantInventory.getNodes());
        Set<String> assignedVmInUsedVids = tenantInventoryDiscoverService.getAssignedVmInUsed(tenant.getId());
        for (String inUsedVmVid : assignedVmInUsedVids) {
            // find hv type from assigned VM vid because map.get use enum HvType key
            HvType hvType = InventoryTypeService.getTypeInfoFromVid(inUsedVmVid).getHvType();
            // The VM counts as kept when its vid appears in either the leaf or the container list
            // of its hypervisor type.
            boolean stillAssigned = (map.get(hvType) != null && map.get(hvType).contains(inUsedVmVid)) || (mapContainer.get(hvType) != null && mapContainer.get(hvType).contains(inUsedVmVid));
            if (!stillAssigned) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(inUsedVmVid);
                Object o = gr.get(typeInfo.getClazz(), InventoryTypeService.getIdFromVid(inUsedVmVid));
                if (o instanceof Identifiable) {
                    res.addFailedUnAssignedInventory(((Identifiable) o).getName());
                }
            }
        }

        List<Pair<String, String>> inventoryInUsedExcludeVmVids = tenantInventoryDiscoverService.getAssignedInventoryInUsedExcludeVm(tenant.getId());
        for (Pair<String, String> pairVids : inventoryInUsedExcludeVmVids) {
            HvType hvType = InventoryTypeService.getTypeInfoFromVid(pairVids.getOne()).getHvType();
            // A pair whose assigned node is still a submitted container is kept; leaf vids are not
            // consulted for pairs.
            if (mapContainer.get(hvType) != null && mapContainer.get(hvType).contains(pairVids.getOne())) {
                continue;
            }
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(pairVids.getTwo());
            Object o = gr.get(typeInfo.getClazz(), InventoryTypeService.getIdFromVid(pairVids.getTwo()));
            if (o instanceof Identifiable) {
                res.addFailedUnAssignedInventory(((Identifiable) o).getName());
            }
        }
    }

    /**
     * For each hypervisor type with a discovery integration, lets it check the requested nodes
     * against the transporters being assigned; every string it returns is recorded as a
     * direct-connect failure.
     */
    private void validateProxyTransporterPart(ValidateTenantInfoDto res, TenantInventoryDto inventoryDto, List<TransporterHostDto> assigningTransporters, TenantDto tenant) throws Exception {
        Map prepareToAssign = inventoryDto.getNodes();
        if (prepareToAssign == null || prepareToAssign.isEmpty()) {
            return;
        }

        Set<String> hvTypes = prepareToAssign.keySet();
        for (String hvType : hvTypes) {
            @SuppressWarnings("unchecked")
            HypervisorTenantDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class)
                    .get(DtoHelperService.convertTo(HvType.class, hvType));
            if (integration == null) {
                continue;
            }

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> nodes = (List) prepareToAssign.get(hvType);
            List<String> failedItems = integration.validateInventoryWithDirectConnect(nodes, assigningTransporters);
            failedItems.forEach(res::addFailedAssignedInventoryViaDirectConnect);
        }
    }

    /**
     * Depth-first search of one requested node tree against the pooled nodes. If the node's vid
     * equals the vid of any pooled node, that vid is added and the search stops. Otherwise each
     * child is searched in order, stopping after the first child branch that added something, so
     * each top-level call adds at most one vid. For a host whose children v1 and v2 are both
     * pooled, only v1 is recorded. Children of pooled nodes are never walked.
     */
    private void checkFailed(List<String> failedAssignedRepos, Map node, List<Map> otherNodes) {
        for (Map otherNode : otherNodes) {
            if (NodeUtils.getVid(node).equals(NodeUtils.getVid(otherNode))) {
                failedAssignedRepos.add(NodeUtils.getVid(otherNode));
                return;
            }
        }

        if (CollectionUtils.isNotEmpty(NodeUtils.getChildren(node))) {
            List<? extends Map> children = NodeUtils.getChildren(node);
            int size = failedAssignedRepos.size();
            for (Map child : children) {
                checkFailed(failedAssignedRepos, child, otherNodes);
                if (failedAssignedRepos.size() > size) {
                    return;
                }
            }
        }
    }

    /**
     * Two checks for an existing tenant. First, every transporter persisted on the tenant but
     * missing from the request is removed only if its local copy, found by masterTenantVid in the
     * tenant's context, has no blocking items apart from the exempted ones. Second, a transporter
     * the request assigns fails when its runtime uuid matches a transporter the tenant already has
     * that was not assigned from the master.
     */
    private void validateTransporterPart(ValidateTenantInfoDto res, List<TransporterHostDto> transporters, List<String> unAssignedRepos, TenantDto tenant, TenantInventoryDto tenantInventory) throws Exception {
        // new tenant do not have tenant inventory assign to, skip this validating
        if (!isValidId(tenant.getId())) {
            return;
        }

        // validate transporters being unassigned from the tenant
        List<String> olds = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Tenant persistedTenant = gr.get(Tenant.class, tenant.getId());
                return (T) persistedTenant.getTransporterHosts().stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
            }
        });
        List<Long> newAssignedIds = transporters.stream().map(TransporterHostDto::getId).collect(Collectors.toList());
        for (String vid : olds) {
            // Old and new transporters are compared by numeric id, decoded from the persisted vid.
            if (!newAssignedIds.contains(InventoryTypeService.getIdFromVid(vid))) {
                String masterVid = vid;
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        TransporterHost tr = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterVid);
                        if (tr != null) {
                            // The removal check runs in the tenant's context as a system user and
                            // as seen from the master tenant.
                            OperationCheckResponse canRemoveRes = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(tr).setFromMasterTenant(true));
                            if (CollectionUtils.isNotEmpty(canRemoveRes.getBlockingItems())) {
                                List<? extends Identifiable> blockingItems = canRemoveRes.getBlockingItems();
                                for (Identifiable item : blockingItems) {
                                    if (item instanceof CanAssignToTenant) {
                                        String itemMasterTenantVid = ((CanAssignToTenant) item).getMasterTenantVid();
                                        // assigned items do not block, except backup repositories which stay assigned
                                        if (itemMasterTenantVid != null
                                                && (!(item instanceof BackupRepository) || unAssignedRepos.contains(itemMasterTenantVid))) {
                                            continue;
                                        }
                                    }

                                    // One blocking item is enough: the transporter's name is
                                    // recorded once and the remaining items are not examined.
                                    res.addFailedUnAssignedTransporter(tr.getName());
                                    break;
                                }
                            }
                        }
                        return null;
                    }
                }.runAsSystem(tenant.getUuid());
            }
        }

        // validate assigning transporters which are already in use as non-proxy transporters of the tenant
        List<String> uuids = new RunAsClosure() {
            @Override
            public <T> T execute() {
                List<TransporterHost> all = gr.getAll(TransporterHost.class);
                //@formatter:off
                return (T) all.stream()
                        .filter(t -> !MultiTenantUtils.isAssignedTransporter(t) && t.getRuntimeInfo().getUuid() != null)
                        .map(t -> t.getRuntimeInfo().getUuid())
                        .collect(Collectors.toList());
                //@formatter:on
            }
        }.runAsSystem(tenant.getUuid());
        if (transporters.size() > 0) {
            for (TransporterHostDto transporterHostDto : transporters) {
                // load transporter detail
                TransporterHost transporterHost = gr.get(TransporterHost.class, transporterHostDto.getId());
                RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
                String uuid = runtimeInfo.getUuid();
                if (uuids.stream().anyMatch(t -> t.equals(uuid))) {
                    res.addFailedAssignedExistTransporters(transporterHostDto);
                }
            }
        }
    }

    /**
     * Checks repository removals and additions. For an existing tenant, each DELETE vid, federated
     * members included, is resolved to the tenant's local repository by masterTenantVid and must
     * pass backupService.canRemove. For ADD repositories, ids held by other tenants or other
     * drafts fail. So do repositories whose transporter (by vid or by id) is not being assigned,
     * and location-enabled ones when the tenant cannot take the new locations.
     */
    private void validateRepoPart(ValidateTenantInfoDto res, List<BackupRepositoryDto> repositories, TenantDto tenant, Long tenantDraftId, List<String> transporterVids) throws Exception {
        String tenantUuid = tenant.getUuid();

        // remove features
        if (isValidId(tenant.getId())) {
            List<String> deleteMasterVids = getRepositories(repositories, DELETE);
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // A DELETE vid with no local repository is skipped; when the lookup or check
                    // throws, the error is alerted and the repository is reported only if it had
                    // already been found.
                    for (String masterVid : deleteMasterVids) {
                        BackupRepository brLocal = null;
                        try {
                            brLocal = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid", masterVid);
                            if (brLocal != null) {
                                OperationCheckResponse operationCheckRes = backupService.canRemove(brLocal);
                                if (!operationCheckRes.isCanProceed()) {
                                    res.addFailedUnassignedRepo(brLocal.getName());
                                }
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                            if (brLocal != null) {
                                res.addFailedUnassignedRepo(brLocal.getName());
                            }
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        }

        // assign features
        List<Long> ids = backupService.getOtherTenantAssignedRepositoryIds(tenant.getId());
        // Adds the repository ids reserved by other wizards' drafts to the ids already held by
        // other tenants.
        ids.addAll(getRepositoriesUsedInAnotherNewWizard(tenantDraftId));

        List<String> assignMasterVids = getRepositories(repositories, ADD);
        List<Long> assignIds = assignMasterVids.stream().map(InventoryTypeService::getIdFromVid).collect(Collectors.toList());
        List<Long> failedAssignIds = assignIds
                .stream().filter(ids::contains).collect(Collectors.toList());

        List<LocationDto> assignLocations = repositories.stream()
                .filter(re -> ADD == re.getAction() && re.isEnableLocation())
                .map(BackupRepositoryDto::getLocationDto)
                .collect(Collectors.toList());
        // Computed once for all added repositories, so if one location-enabled repository does not
        // fit, every location-enabled repository in this request fails.
        boolean canAssignLocations = canAssignLocations(tenantUuid, assignLocations);

        // validate transporter and location
        repositories.stream().filter(re -> ADD == re.getAction())
                .forEach(repo -> {
                    // A transporter given by id is turned into a vid through a transient
                    // TransporterHost, so it can be compared with the vids of the requested
                    // transporters.
                    if ((repo.getTransporterVid() != null && !transporterVids.contains(repo.getTransporterVid()))
                            || (repo.getTransporterId() != null && !transporterVids.contains(InventoryTypeService.toVid(new TransporterHost().setId(repo.getTransporterId()))))
                            || (repo.isEnableLocation() && !canAssignLocations)) {
                        failedAssignIds.add(repo.getId());
                    }
                });

        // Failed ids are loaded and their names recorded; an id can occur twice in the list when
        // both checks flag it.
        List<BackupRepository> brFailedAssignedItems = gr.get(BackupRepository.class, failedAssignIds);
        brFailedAssignedItems.forEach(br -> res.addFailedAssignedRepo(br.getName()));
    }

    /**
     * Tests whether the tenant can take the requested locations. Only coordinates not already
     * present in the tenant count as new, and the tenant's current count plus the new ones must
     * not exceed MAX_LOCATIONS. For example, with 8 existing and 3 requested, of which 1 already
     * exists, the total is 8 + 2 = 10. The count runs in the tenant's context; an empty list
     * returns true without switching context.
     */
    private boolean canAssignLocations(String tenantUuid, List<LocationDto> assignLocations) throws Exception {
        if (assignLocations.isEmpty()) {
            return true;
        }
        return (Boolean) new RunAsClosure() {
            @Override
            public Boolean execute() {
                long assignLocationCountExceptExisting = assignLocations.stream()
                        .filter(assignLocation -> !locationManagementService.isLocationExists(assignLocation.getLatitude(), assignLocation.getLongitude()))
                        .count();
                int tenantLocationCount = locationManagementService.countLocations();

                return tenantLocationCount + assignLocationCountExceptExisting <= MAX_LOCATIONS;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Vids of repositories with the given action, in request order. A FEDERATED repository with
     * members also adds each member's vid unless it is already in the list, so federated 10 with
     * members [11, 12] gives the vids of 10, 11 and 12. Only member vids are checked for
     * duplicates before adding.
     */
    private List<String> getRepositories(List<BackupRepositoryDto> repositories, ACTION actionFilter) {
        List<BackupRepositoryDto> candidates = repositories.stream().filter(val -> actionFilter.equals(val.getAction())).collect(Collectors.toList());
        List<String> repositoryVidList = new ArrayList<>();
        for (BackupRepositoryDto repositoryDto : candidates) {
            repositoryVidList.add(toVid(repositoryDto.getId()));
            if (repositoryDto.getType().equals(BackupRepositoryDto.TYPE.FEDERATED) && repositoryDto.getFederatedRepositoryMembers() != null) {
                for (Long memberId : repositoryDto.getFederatedRepositoryMembers()) {
                    String memberVid = toVid(memberId);
                    if (!repositoryVidList.contains(memberVid)) {
                        repositoryVidList.add(memberVid);
                    }
                }
            }
        }
        return repositoryVidList;
    }

    /**
     * A transient BackupRepository carrying only the id lets InventoryTypeService build the vid
     * without loading the repository.
     */
    public String toVid(Long repositoryId) {
        BackupRepository br = new BackupRepository();
        br.setId(repositoryId);
        return InventoryTypeService.toVid(br);
    }

    /**
     * Takes an exclusive processing lock with reason ASSIGN_BACKUP_REPOSITORY on the repositories
     * the request adds. Returns null when none are added, so callers must handle a null container.
     * canSave treats a repository as taken when its exclusive lock carries that assignment reason.
     */
    public LockContainer lockBackupRepositoryForAssigning(List<BackupRepositoryDto> repositories) throws BackupServiceException {
        try {
            List<BackupRepository> assignedItems = repositories.stream().filter(val -> ADD.equals(val.getAction())).map(val -> gr.get(BackupRepository.class, val.getId())).collect(Collectors.toList());
            if (assignedItems.isEmpty()) {
                return null;
            } else {
                return manageBackupLockingOperation.lockExclusivelyRepositoryForProcessing(assignedItems, Lang.get("services.backup.repo.lock.attach"), LockingConstants.LOCK_REASON.ASSIGN_BACKUP_REPOSITORY);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Decides whether the tenant is remote. For a new tenant, the request flag or the DTO flag
     * decides. For a persisted tenant, its own flag decides, except that asking for remote on a
     * persisted local tenant throws. So a persisted remote tenant is remote whatever the request
     * says.
     */
    private boolean isRemoteTenantRequest(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        TenantDto tenant = request.getTenantInfoDto() != null ? request.getTenantInfoDto().getTenant() : null;
        boolean requestedRemoteTenant = request.isRemoteTenant()
                || (tenant != null && tenant.isRemoteTenant());
        Tenant persistedTenant = (tenant != null && isValidId(tenant.getId()))
                ? gr.get(Tenant.class, tenant.getId()) : null;
        if (persistedTenant == null) {
            return requestedRemoteTenant;
        }
        if (requestedRemoteTenant && !persistedTenant.isRemoteTenant()) {
            throw new MultitenancyServiceException(Lang.get("common.error.invalid.type"));
        }
        return persistedTenant.isRemoteTenant();
    }

    /**
     * Quick conflict check before saving. Remote tenants and edits of disabled tenants pass at
     * once. Inventory is checked first, container vids before leaf vids, against other tenants'
     * committed and temporary assignments, without drafts. Repositories are checked only if
     * inventory was clear, first against other tenants' assignments and then against assignment
     * locks. A hit is alerted and throws with the item's name when the item resolves; otherwise
     * false is returned.
     */
    public <T extends SaveTenantInfoRequest> boolean canSave(T request) throws MultitenancyManagementException {
        try {
            // check if tenant contains assigned inventory or bakup repositories
            // check if assigned inventory to other tenants
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            Long tenantId = tenantInfoDto.getTenant().getId();
            boolean isNew = !isValidId(tenantId);
            boolean isEditDisabledTenant = !isNew && !tenantInfoDto.getTenant().isEnabled();
            if (isRemoteTenantRequest(request) || isEditDisabledTenant) {
                // remote tenant and edited disabled tenant can be saved regardless
                return true;
            }

            // Starts empty so that only a found conflict makes it non-empty.
            String assignedVid = "";
            // inventory
            boolean haveAssignedInv = false;
            TenantInventoryDto iDto = tenantInfoDto.getTenantInventory();
            if (iDto.getNodes() != null) {
                List<String> leafVids = new ArrayList<>();
                List<String> containerVids = new ArrayList<>();
                //noinspection unchecked
                NodeUtils.extractVidsInUsed(leafVids, containerVids, new ArrayList<Map>() {{
                    add(iDto.getNodes());
                }});

                // check inventory assignee
                List<Map> assignedInventories = getAssignedInventories(tenantId, false, null);
                List<String> leafVidsFromOthers = new ArrayList<>();
                List<String> containerVidsFromOthers = new ArrayList<>();
                NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);
                // check if any container vid is assigned
                if (!containerVids.isEmpty() && !containerVidsFromOthers.isEmpty()) {
                    for (String vid : containerVids) {
                        if (containerVidsFromOthers.contains(vid)) {
                            haveAssignedInv = true;
                            assignedVid = vid;
                            break;
                        }
                    }
                }
                // check if any leaf vid is assigned
                if (!haveAssignedInv && !leafVids.isEmpty() && !leafVidsFromOthers.isEmpty()) {
                    for (String vid : leafVids) {
                        if (leafVidsFromOthers.contains(vid)) {
                            haveAssignedInv = true;
                            assignedVid = vid;
                            break;
                        }
                    }
                }
            }

            // backup repository
            boolean haveAssignedBr = false;
            BackupRepositoryDto[] brDtos = tenantInfoDto.getRepositories();
            if (!haveAssignedInv && brDtos != null && brDtos.length > 0) {
                List<Long> assRepositoryIds = getOtherTenantAssignedRepositoryIds(tenantId);
                if (!assRepositoryIds.isEmpty()) {
                    // check if backup repository assignee
                    for (Long arid : assRepositoryIds) {
                        for (BackupRepositoryDto brDto : brDtos) {
                            if (arid.equals(brDto.getId())) {
                                haveAssignedBr = true;
                                assignedVid = brDto.getVid();
                                // Falls back to a vid derived from the id when the DTO carries
                                // none.
                                if (assignedVid == null) {
                                    assignedVid = toVid(brDto.getId());
                                }
                                break;
                            }
                        }
                    }
                }
                if (!haveAssignedBr) {
                    // check assigning backup repository have been checked out by other tenant, prevent for racing case
                    for (BackupRepositoryDto brDto : brDtos) {
                        BackupRepository br = gr.get(BackupRepository.class, brDto.getId());
                        if (br != null) {
                            LockedStatus lockedStatus = lockService.getLockedStatus(br);
                            if (lockedStatus.isExclusive()
                                    && dtoHelperService.getLockReasons(lockedStatus).contains(ApiConstants.LOCK_REASON.ASSIGN_BACKUP_REPOSITORY)) {
                                haveAssignedBr = true;
                                assignedVid = brDto.getVid();
                                if (assignedVid == null) {
                                    assignedVid = toVid(brDto.getId());
                                }
                                break;
                            }
                        }
                    }
                }
            }


            if (assignedVid != null && !assignedVid.isEmpty()) {
                if (isNew) {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", assignedVid);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, assignedVid);
                }

                // Only a conflict whose vid resolves to an item raises the named exception; if it
                // does not resolve, execution falls through to return false.
                Identifiable assignedItem = InventoryUtils.get(gr, assignedVid);
                if (assignedItem != null) {
                    throw new MultitenancyManagementException(Lang.get("services.mt.tenant.existeditem.save.fail", assignedItem.getName()));
                }
            }

            // True only when neither inventory nor repository conflicts were found.
            return !haveAssignedInv && !haveAssignedBr;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }
}
