/*
 * Exposes management of backup repositories, backup objects, savepoints and ransomware scan logs
 * as remote API methods, each guarded by permission or pre-authorization annotations. Most public
 * methods follow one path: validate arguments, load entities with getRepo, getBoById or getSpById,
 * refuse when the repository blocks modification or awaits import approval, then build a request
 * object and hand it to BackupService. Many of those requests run asynchronously, and a success
 * callback queues the follow-up step. Listing methods turn query results into DTOs and sort in
 * memory by columns the query cannot order, such as scan, encryption or password status. The
 * static LOCK_TAKEOVER_MONITOR serializes lock takeover claims, and public methods wrap failures
 * in BackupManagementException.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.backup.BackupManagement;
import com.company.product.api.services.backup.BackupManagementException;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.CheckBackupObjectResponseDto;
import com.company.product.api.services.backup.dto.CollectBackupObjectRemoveListRequestDto;
import com.company.product.api.services.backup.dto.CollectRemoveListResponseDto;
import com.company.product.api.services.backup.dto.CollectRepoMaintenanceInfoRequestDto;
import com.company.product.api.services.backup.dto.CollectSavepointRemoveListRequestDto;
import com.company.product.api.services.backup.dto.ProvidePasswordRequestDto;
import com.company.product.api.services.backup.dto.RansomwareScanLogDto;
import com.company.product.api.services.backup.dto.RansomwareScanLogPageDto;
import com.company.product.api.services.backup.dto.RansomwareScanLogPageSummaryDto;
import com.company.product.api.services.backup.dto.RecalculateSavepointsRetentionRequestDto;
import com.company.product.api.services.backup.dto.RemoveBackupObjectSavepointsRequestDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.backup.dto.SavepointRetentionResultDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavePointRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavepointsRetentionRequestDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.FederatedMemberTenantTransporterService;
import com.company.product.services.backup.core.FiJobRepositoryService;
import com.company.product.services.backup.core.RetentionImportApprovalGuard;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RecalculateSavepointRetentionRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.event.AbstractFiJobRepositoryEvent;
import com.company.product.services.backup.core.event.FiJobRepository002Error;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.BulkSavepointRetentionAbortedException;
import com.company.product.services.backup.core.exception.ImportApprovalPendingException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectFilter;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryFilter;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantRepositoryDiscoverService;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoriesResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageException;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.reporting.util.SavepointRenderingUtils;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.call.VerifySavepointPasswordResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScanFilter;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements the BackupManagement remote contract and OpenRepositoryRequestFactory, whose
 * toOpenRequest is also used by open. Methods marked isMasterTenantAllowed may be called from the
 * master tenant; the others omit that flag.
 */
@Service
@RemotingApiAction(BackupManagement.class)
public class BackupFacade implements BackupManagement, OpenRepositoryRequestFactory {
    /**
     * Receives the request objects built by most public methods; this class does validation and
     * DTO mapping, and execution happens in the service.
     */
    @Autowired
    private BackupService backupService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Turns entities into DTOs and copies DTO fields into create, update and open requests through
     * fillData, so fields set on a request before fillData may be complemented by it.
     */
    @Autowired
    private BackupDtoConverter backupDtoConverter;

    /**
     * Supplies the most recent maintenance execution of a given type, used only by
     * collectRepoMaintenanceInfo.
     */
    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    /**
     * Resolves child backup objects by UUID within a repository, lists a backup object's
     * savepoints and reads a savepoint's encryption state when no precomputed state is given.
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Reads savepoint chain info, corruption state, owning backup object ids and ransomware scan
     * statuses, in the listing and DTO paths.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Supplies lock status for savepoints in DTOs and, during lock takeover, for the repository
     * and its desired transporter.
     */
    @Autowired
    private LockService lockService;

    /**
     * Resolves encryption state for one or many savepoints and creates, updates and saves their
     * encryption options when a password is provided.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Checks whether a repository is busy inside an assigned tenant and pushes repository changes
     * to related tenants after update and federated create.
     */
    @Autowired
    private TenantRepositoryDiscoverService tenantRepositoryDiscoverService;

    /**
     * Backup-specific alerter picked by qualifier; used for info and warning events and for alarms
     * raised from asynchronous attach callbacks.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Looks up hypervisor-specific integrations keyed by the backup object's hypervisor type, for
     * child savepoint UUIDs and CPU architecture.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private JobService jobService;

    /**
     * Syncs an FI job repository to its child repositories, called from update both directly and
     * from an attach callback.
     */
    @Autowired
    private FiJobRepositoryService fiJobRepositoryService;

    /**
     * Supplies the ids of savepoints currently queued for scanning, loaded once per DTO
     * conversion.
     */
    @Autowired
    private ScanServerService scanServerService;

    /**
     * Reads ransomware scan logs by id or merged per savepoint, paged, and finds the latest log id
     * for a savepoint.
     */
    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;

    /**
     * Feature switches read with explicit defaults: SaaS deprecation defaults to true, legacy
     * forever-incremental repositories default to false.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Checks import approval for the repositories behind a list of savepoint ids before retention
     * is changed.
     */
    @Autowired
    private RetentionImportApprovalGuard retentionImportApprovalGuard;

    /**
     * Verifies that a transporter requested in an update belongs to the repository's tenant.
     */
    @Autowired
    private FederatedMemberTenantTransporterService tenantTransporterService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Supplies the logged-in user whose name is recorded on a lock takeover confirmation.
     */
    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Static, so one monitor is shared by every instance in the process; takeOverLock holds it
     * while it reads the offer, checks busy state and attaches its claim alert, so a second caller
     * reads only after the first claim is attached.
     */
    private static final Object LOCK_TAKEOVER_MONITOR = new Object();

    /**
     * Prefix of the random claim token stored as custom info on the alert attached during
     * takeover, marking the offer as claimed; package-private so other code in this package can
     * recognize claimed offers.
     */
    static final String CLAIMED_OFFER_TOKEN_PREFIX = "takeover-";

    /**
     * Returns one page of repositories as DTOs, with the total count from the same query.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    @Transactional(readOnly = true)
    public ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException {
        try {
            // Without a filter, the default lists repositories not belonging to a federated
            // repository plus FI_JOB_FEDERATED ones, sorted by name.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : buildDefaultRepositoriesFilter();

            ListResult list = gr.getList(BackupRepository.class, FilterUtils.convertCriteria(BackupRepositoryFilter.class, filter));

            List<BackupRepositoryDto> dtoList = toDtoBackupRepositories(list.getList());

            return new ListResponse<BackupRepositoryDto>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Returns one repository DTO; the converter's backup count is increased by the number of child
     * backup objects that exist under their parent in this repository, since children are counted
     * separately from the converter's total.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    @Transactional(readOnly = true)
    public BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException {
        try {
            // getRepo rejects a null id, a missing repository and FI job repository members, so
            // the id is non-null by the time toString is called below.
            BackupRepository backupRepository = getRepo(id);

            BackupRepositoryDto dto = backupDtoConverter.toDto(backupRepository, DatetimeUtils.getCurrentDatetime());
            // Example: converter count 10, two parents listing three child UUIDs of which two
            // exist, gives 12.
            dto.setBackupCount(dto.getBackupCount() + getTotalChildBoThatHasParent(id.toString(), null));

            return dto;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Passes the id straight to the service with no validation here; any failure is wrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    public void updateLastViewed(Long id) throws BackupManagementException {
        try {
            backupService.updateLastViewed(id);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Pages top-level backup objects and inserts each parent's children directly after it, so a
     * page can hold more rows than the requested count; the total counts parents plus resolvable
     * children.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    @Transactional(readOnly = true)
    public ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException {
        try {
            // Scan status is not a query column, so the query sorts by name and the page is
            // re-sorted in memory afterwards; only the rows already on this page are reordered.
            boolean isSortByRansomwareScanStatus = request != null && request.getFilter() != null && ("scanStatus".equalsIgnoreCase(request.getFilter().getSort()));
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(BackupObjectFilter.NAME);
            if (isSortByRansomwareScanStatus) {
                filter.setSort(BackupObjectFilter.NAME.toString());
            }

            // Children are excluded from the paged query so each appears once, beneath its parent,
            // rather than also as a separate row.
            DataFilterCriterion ignoreChildBoCriterion = new DataFilterCriterion()
                .setName(BackupObjectFilter.IS_CHILD.toString())
                .setType(DataFilterCriterion.TYPE.EQ)
                .setValue(Boolean.FALSE.toString());

            // The criterion is appended to the caller's own criteria list; when there is none, an
            // immutable single-element list is set, which the code below only reads.
            if (filter.getCriteria() != null) {
                filter.getCriteria().add(ignoreChildBoCriterion);
            } else {
                filter.setCriteria(Collections.singletonList(ignoreChildBoCriterion));
            }

            List<BackupObject> orderedBos = new ArrayList<>();
            List<BackupObject> parents = gr.getListNoTotalCount(BackupObject.class, FilterUtils.convertCriteria(BackupObjectFilter.class, filter)).getList();

            // Children are placed in the order of the parent's UUID list, not the order the
            // service returns them; UUIDs with no matching object are skipped. Example: list [c2,
            // c1] with c1 and c2 found gives parent, c2, c1.
            for (BackupObject parent : parents) {
                orderedBos.add(parent);
                if (!parent.getChildBackupObjectUuidList().isEmpty()) {
                    List<BackupObject> children = backupObjectService.getBoByUuidsAndRepository(parent.getChildBackupObjectUuidList(), parent.getRepository());
                    Map<String, BackupObject> childByUuid = new HashMap<>();
                    for (BackupObject child : children) {
                        childByUuid.put(child.getUuid(), child);
                    }
                    for (String childUuid : parent.getChildBackupObjectUuidList()) {
                        BackupObject child = childByUuid.get(childUuid);
                        if (child != null) {
                            orderedBos.add(child);
                        }
                    }
                }
            }

            List<BackupObjectDto> dtoList = backupDtoConverter.toDtos(orderedBos);

            // Counts only top-level objects under the same filter, including the IS_CHILD
            // criterion added above.
            Integer count = gr.getInstanceCount(BackupObject.class, FilterUtils.convertCriteria(BackupObjectFilter.class, filter));

            String repositoryIdFilter = BackupObjectFilter.REPOSITORY_ID.toString();
            String memberIdFilter = BackupObjectFilter.FEDERATED_REPOSITORY_MEMBER_ID.toString();

            // Takes the first numeric value of each of the repository and federated member
            // criteria; non-numeric values are ignored, and continue stops one criterion from
            // setting both ids. With neither found, children in every repository are counted.
            String repositoryId = null;
            String memberId = null;
            for (DataFilterCriterion criterion : filter.getCriteria()) {
                String value = criterion.getValue();
                if (value != null && StringUtils.isNumeric(value)) {
                    String name = criterion.getName();
                    if (repositoryId == null && name.equals(repositoryIdFilter)) {
                        repositoryId = value;
                        continue;
                    }
                    if (memberId == null && name.equals(memberIdFilter)) {
                        memberId = value;
                    }
                }
            }
            count = count + getTotalChildBoThatHasParent(repositoryId, memberId);

            if (isSortByRansomwareScanStatus) {
                // Null statuses sort first ascending and last descending; after this sort,
                // children are no longer guaranteed to sit under their parents.
                boolean sortAsc = filter.getSortAsc();
                Comparator<BackupObjectDto> comparing = Comparator.comparing(
                        BackupObjectDto::getRansomwareScanStatus,
                        Comparator.nullsFirst(Comparator.naturalOrder())
                );
                dtoList.sort(sortAsc ? comparing : comparing.reversed());
            }

            return new ListResponse<BackupObjectDto>(dtoList, count.intValue());
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Counts child UUIDs on parents with a non-empty child list that resolve to an existing backup
     * object in the parent's repository, optionally narrowed by repository id and federated member
     * id. Example: parents listing 3 and 2 UUIDs, one of them unresolved, give 4.
     */
    private int getTotalChildBoThatHasParent(String repositoryId, String memberId) throws BackupManagementException {
        int totalChildBoThatHasParent = 0;
        DataFilter filter = DataFilter.createSortedBy(BackupObjectFilter.NAME);

        List<DataFilterCriterion> criterionList = new ArrayList<>();
        if (repositoryId != null) {
            criterionList.add(new DataFilterCriterion().setName(BackupObjectFilter.REPOSITORY_ID.toString()).setType(DataFilterCriterion.TYPE.EQ).setValue(repositoryId));
        }
        if (memberId != null) {
            criterionList.add(new DataFilterCriterion().setName(BackupObjectFilter.FEDERATED_REPOSITORY_MEMBER_ID.toString()).setType(DataFilterCriterion.TYPE.EQ).setValue(memberId));
        }
        // Both criteria together select only parents whose child UUID column is neither null nor
        // empty.
        criterionList.add(new DataFilterCriterion().setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString()).setType(DataFilterCriterion.TYPE.NOT_NULL));
        criterionList.add(new DataFilterCriterion().setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString()).setType(DataFilterCriterion.TYPE.NEQ).setValue(""));
        filter.setCriteria(criterionList);

        try {
            List<BackupObject> hasChildBos = gr.getList(BackupObject.class, FilterUtils.convertCriteria(BackupObjectFilter.class, filter)).getList();
            for (BackupObject bo : hasChildBos) {
                for (String childUuid : bo.getChildBackupObjectUuidList()) {
                    // Each child is resolved by its own lookup, so the cost grows with the total
                    // number of child UUIDs.
                    BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(childUuid, bo.getRepository());
                    if (childBackupObject != null) {
                        totalChildBoThatHasParent++;
                    }
                }
            }

            return totalChildBoThatHasParent;
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns a single backup object DTO; getBoById turns a missing object into
     * BackupManagementException.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    @Transactional(readOnly = true)
    public BackupObjectDto getBackupObject(Long id) throws BackupManagementException {
        try {
            BackupObject backupObject = getBoById(id);

            return backupDtoConverter.toDto(backupObject);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Reports what blocks removing a repository or starting maintenance on it, with the owning
     * job. Validation and getRepo run before the try, so their exceptions propagate without the
     * extra wrapping.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(operation, "common.error.empty.value", "operation");
        BackupRepository br = getRepo(id);
        try {
            // A switch expression over the enum with no default, so adding an operation constant
            // fails compilation until it is handled here and in canStartMultiple.
            OperationCheckResponse response = switch (operation) {
                case REMOVE -> backupService.canRemove(br);
                case MAINTENANCE -> backupService.canStartMaintenance(br);
            };
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Merges the blocking items of several repositories into one response, dropping items whose id
     * is already collected; the owning job is not carried over. Example: repository A blocked by
     * job 5 and B by jobs 5 and 7 gives [5, 7].
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canStartMultiple(Long[] idList, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");
        ValidationUtils.assertNotNull(operation, "common.error.empty.value", "operation");
        try {
            List<Identifiable> blockingItems = new ArrayList<>();
            // Any id that getRepo rejects aborts the whole check with an exception.
            for (Long id : idList) {
                BackupRepository br = getRepo(id);
                OperationCheckResponse response = switch (operation) {
                    case REMOVE -> backupService.canRemove(br);
                    case MAINTENANCE -> backupService.canStartMaintenance(br);
                };
                // The id snapshot is taken before this response is added, so duplicates inside a
                // single response are not filtered against each other.
                List<Long> currentBlockingItemIds = blockingItems.stream().map(Identifiable::getId).toList();
                if (response != null && !response.getBlockingItems().isEmpty()) {
                    blockingItems.addAll(response.getBlockingItems().stream().filter(item -> !currentBlockingItemIds.contains(item.getId())).toList());
                }

            }
            return dtoHelperService.create(blockingItems, null);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes a repository asynchronously after checks in this order: modification lock, import
     * approval, then the service's removal check. destroy is required and passed through.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRemove(authentication, #id)")
    public void remove(Long id, Boolean destroy) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(destroy, "common.error.empty.value", "destroy");
        BackupRepository br = getRepo(id);
        // Only a plain federated member, not an FI job repository or its member, carries its
        // federated repository id in the request; all others carry null.
        Long expectedFederatedRepositoryId = br.isFederatedRepositoryMember()
            && !br.isFiJobRepository() && !br.isFiJobRepositoryMember() ? br.getFederatedRepositoryId() : null;

        if (br.getPreventModification())
            throw new BackupManagementException(Lang.get("common.prevent.modification"));

        assertImportApproved(br);

        try {
            OperationCheckResponse response = backupService.canRemove(br);
            // The refusal is thrown inside the try, so the catch below wraps it again in a new
            // BackupManagementException.
            if (!response.isCanProceed()) {
                throw new BackupManagementException(getRemoveRefusalMessage(br, response));
            }

            RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
                .setBackupRepository(br)
                .setExpectedFederatedRepositoryId(expectedFederatedRepositoryId).setDestroy(destroy);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.remove(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Package-private check run by update. It returns without checking when no transporter is
     * requested, multitenancy is off, the repository has no tenant, it is not a plain federated
     * member, the transporter is unchanged, or no transporter exists with that id; otherwise the
     * tenant service must confirm the assignment or throw.
     */
    void assertRequestedTransporterAssignedToTenant(BackupRepository br, Long requestedTransporterId) throws Exception {
        if (requestedTransporterId == null || !MultitenancyInfoService.isMultitenancyModeEnabled() || br.getTenant() == null) {
            return;
        }
        if (!br.isFederatedRepositoryMember() || br.isFiJobRepository() || br.isFiJobRepositoryMember()) {
            return;
        }
        TransporterHost currentTransporter = br.getTransporterHostDesired();
        if (currentTransporter != null && requestedTransporterId.equals(currentTransporter.getId())) {
            return;
        }
        TransporterHost requestedTransporter = gr.get(TransporterHost.class, requestedTransporterId);
        if (requestedTransporter == null) {
            return;
        }
        // The tenant is reattached before the check because it is reached through the repository
        // loaded earlier.
        Tenant tenant = gr.reattach(br.getTenant());
        tenantTransporterService.assertTransporterAssignedToTenant(tenant, br, requestedTransporter);
    }

    /**
     * Picks a specific message when a blocking item is the member's own federated repository,
     * naming both the member and that repository; every other refusal, and non-members, get the
     * generic message.
     */
    private String getRemoveRefusalMessage(BackupRepository br, OperationCheckResponse response) {
        if (br.isFederatedRepositoryMember() && response.getBlockingItems() != null) {
            for (Identifiable blockingItem : response.getBlockingItems()) {
                if (blockingItem instanceof BackupRepository federatedRepository
                    && br.getFederatedRepositoryId().equals(federatedRepository.getId())) {
                    return Lang.get("services.backup.repo.remove.failed.last.federated.member", br.getName(),
                        federatedRepository.getName());
                }
            }
        }
        return Lang.get("services.backup.repo.remove.failed");
    }

    /**
     * Detaches a repository asynchronously with the user as detach reason and initiator, after the
     * import approval check; unlike remove, the modification lock is not checked here.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void detach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);

        assertImportApproved(br);

        try {
            DetachBackupRepositoryRequest request = new DetachBackupRepositoryRequest()
                .setDetachReason(StateInfo.DETACH_REASON.USER)
                .setBr(br).setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.detach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Attaches a repository asynchronously after the import approval check, with the user as
     * initiator.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canAttach(authentication, #id)")
    public void attach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);

        assertImportApproved(br);

        try {
            AttachBackupRepositoryRequest request = new AttachBackupRepositoryRequest().setBr(br);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.attach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lets a user accept a pending lock takeover offer for the given transporter. The offer is
     * re-read and claimed inside the monitor, and the attach carrying the confirmation is queued
     * after the monitor is released; when queuing fails, the original offer is put back.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canTakeOverLock(authentication, #id)")
    public void takeOverLock(Long id, Long transporterId) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertValidId(transporterId, "common.error.valid.id", "transporterId");

        BackupRepository br = getRepo(id);
        if (br.getPreventModification()) {
            throw new BackupManagementException(Lang.get("common.prevent.modification"));
        }
        assertImportApproved(br);

        try {
            // The user name is read before entering the monitor so the critical section holds only
            // the offer read, busy checks and claim.
            String userName = authenticationService.getLoggedUser().getName();
            Alert claimedOfferAlert;
            AttachBackupRepositoryRequest.LockTakeoverConfirmation confirmation;
            synchronized (LOCK_TAKEOVER_MONITOR) {
                LockTakeoverOffer offer = readLockTakeoverOffer(br, transporterId);
                if (offer == null) {
                    throw new BackupServiceException(Lang.get("services.backup.repo.lock.takeover.not.offered"));
                }
                // Busy means either the local lock state of the repository or desired transporter,
                // or, for a master-tenant repository assigned to a tenant, the tenant's view.
                if (offer.busy() || isBusyInAssignedTenant(offer.assignedTenant())) {
                    throw new BackupServiceException(Lang.get("services.backup.repo.lock.takeover.busy"));
                }

                // A random token makes each claim distinguishable; the prefix lets the claim alert
                // be told apart from an offer alert.
                String claimToken = CLAIMED_OFFER_TOKEN_PREFIX + UUID.randomUUID();
                // The claim alert reuses the offer's title and description with id 0, and the
                // token replaces the offer's custom info.
                claimedOfferAlert = new Alert(0L, offer.alert().getTitle(), offer.alert().getDescription())
                    .setCustomInfo(claimToken);
                backupRepositoryService.attachAlert(br, claimedOfferAlert);
                alerter.l7info("services.backup.br.lock.takeover.requested", userName, offer.transporterName());

                // The confirmation keeps the cloned original offer alert, which
                // queueConfirmedAttach hands back when restoring the offer after a failed submit.
                confirmation = new AttachBackupRepositoryRequest.LockTakeoverConfirmation(userName, transporterId,
                        offer.lockHolderText(), offer.storageIdentity(), offer.alert());
            }
            queueConfirmedAttach(br, confirmation, claimedOfferAlert);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Snapshot of a takeover offer built inside a read callback from plain values and a cloned
     * alert, so it stays usable after that read ends.
     */
    private record LockTakeoverOffer(
        String transporterName,
        Alert alert,
        String lockHolderText,
        String storageIdentity,
        AssignedTenant assignedTenant,
        boolean busy
    ) {}

    /**
     * Identifies a repository assigned to a tenant as seen from the master tenant: the tenant UUID
     * and the master-side vids of the repository and its desired transporter.
     */
    private record AssignedTenant(
        String uuid,
        String masterRepositoryVid,
        String masterTransporterVid
    ) {}

    /**
     * Reattaches the repository inside the readAndReturnInNew callback and converts it there, so
     * every lazy field read by toLockTakeoverOffer is loaded within that read.
     */
    private LockTakeoverOffer readLockTakeoverOffer(BackupRepository br, Long transporterId) throws Exception {
        return gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) toLockTakeoverOffer(gr.reattach(br), transporterId);
            }
        });
    }

    /**
     * Returns null, meaning no offer, unless the repository has a state alert, offers takeover,
     * and the requested transporter is the desired one. Otherwise it captures the desired
     * transporter name, the alert clone, the lock holder text, the desired storage identity, the
     * tenant assignment and the local busy flag.
     */
    private LockTakeoverOffer toLockTakeoverOffer(BackupRepository br, Long transporterId) {
        TransporterHost desired = br.getTransporterHostDesired();
        // Confirming for any transporter other than the desired one yields no offer, so a stale
        // request for a previous target fails as not offered.
        boolean confirmedForDesired = desired != null && transporterId.equals(desired.getId());
        Alert alert = br.getStateInfo() == null ? null : br.getStateInfo().getAlert();
        if (alert == null || !br.isLockTakeoverAvailable() || !confirmedForDesired) {
            return null;
        }

        TransporterHost previous = br.getTransporterHost();
        boolean forHolder = br.getLockTakeoverOffer()
            == BackupRepository.LOCK_TAKEOVER_OFFER.LOCK_HOLDER && !StringUtils.isEmpty(alert.getCustomInfo());
        // For a LOCK_HOLDER offer with non-empty custom info, that text names the holder;
        // otherwise the previous transporter's name, or an unknown-holder text when there is none.
        String lockHolderText = forHolder
            ? alert.getCustomInfo()
            : (previous != null
            ? Lang.get("services.backup.lock.holder.transporter", previous.getName())
            : Lang.get("services.backup.lock.holder.unknown"));
        return new LockTakeoverOffer(
            desired.getName(),
            alert.cloneInstance(),
            lockHolderText,
            br.getStorageIdentityDesired(),
            toAssignedTenant(br, desired),
            LockUtils.isBusyForAttach(lockService.getLockedStatus(br), lockService.getLockedStatus(desired))
        );
    }

    /**
     * Returns a tenant assignment only in multitenancy mode while running as master tenant and
     * when the repository has a tenant; otherwise null, which makes isBusyInAssignedTenant false.
     */
    private static AssignedTenant toAssignedTenant(BackupRepository br, TransporterHost desired) {
        Tenant tenant = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()
            ? br.getTenant()
            : null;
        if (tenant == null) {
            return null;
        }
        return new AssignedTenant(
            tenant.getUuid(),
            InventoryTypeService.toVid(br),
            InventoryTypeService.toVid(desired)
        );
    }

    /**
     * A null assignment is never busy; otherwise the tenant service decides using the stored UUID
     * and vids.
     */
    private boolean isBusyInAssignedTenant(AssignedTenant tenant) throws Exception {
        return tenant != null && tenantRepositoryDiscoverService.isBusyInTenant(
            tenant.uuid(),
            tenant.masterRepositoryVid(),
            tenant.masterTransporterVid()
        );
    }

    /**
     * Submits the takeover attach asynchronously, with errors reported as an alert. If submitting
     * throws a runtime or service exception, the original offer is restored for that transporter
     * and the claim alert is passed along; a restore failure is attached as suppressed, and the
     * original exception is rethrown.
     */
    private void queueConfirmedAttach(
        BackupRepository br,
        AttachBackupRepositoryRequest.LockTakeoverConfirmation confirmation,
        Alert claimedOfferAlert
    ) throws BackupServiceException {
        AttachBackupRepositoryRequest request = new AttachBackupRepositoryRequest()
            .setBr(br).setLockTakeoverConfirmation(confirmation);
        request.setAsync(true)
            .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
            .setInitiator(AbstractRequest.INITIATOR.USER);
        try {
            backupService.attach(request);
        } catch (RuntimeException | BackupServiceException e) {
            try {
                backupRepositoryService.restoreLockTakeoverOffer(
                    br, confirmation.offer(), confirmation.transporterId(), claimedOfferAlert);
            } catch (RepositoryServiceException restoreFailure) {
                e.addSuppressed(restoreFailure);
            }
            throw e;
        }
    }

    /**
     * Starts repository maintenance asynchronously. The three flags must be present and at least
     * one true; interruptSpaceReclaim is passed unchecked. Licensing is checked twice: by
     * annotation for maintenance and by the verify flag for backup verification.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Licensed(property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE, value = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canStartMaintenance(authentication, #requestDto)")
    public void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException {
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", "requestDto");
        ValidationUtils.assertValidId(requestDto.getId(), "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(requestDto.getSelfHealing(), "common.error.empty.value", "selfHealing");
        ValidationUtils.assertNotNull(requestDto.getSpaceReclaim(), "common.error.empty.value", "spaceReclaim");
        ValidationUtils.assertNotNull(requestDto.getVerifyBackups(), "common.error.empty.value", "verifyBackups");
        ValidationUtils.assertOneTrue(new Boolean[]{requestDto.getSelfHealing(),
            requestDto.getSpaceReclaim(), requestDto.getVerifyBackups()},
            "common.error.not.true", "selfHealing, spaceReclaim, verifyBackups");

        // The verify flag is passed to the license check, so the SYS_CAN_VERIFY_BACKUP property is
        // asserted against whether verification was requested.
        licensingService.assertCanDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, requestDto.getVerifyBackups(), "requestDto.verify");

        BackupRepository br = getRepo(requestDto.getId());

        assertImportApproved(br);

        try {
            StartMaintenanceRequest request = new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(requestDto.getSelfHealing())
                    .setSpaceReclaim(requestDto.getSpaceReclaim())
                    .setVerifyBackups(requestDto.getVerifyBackups())
                    .setInterruptSpaceReclaim(requestDto.getInterruptSpaceReclaim())
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);
            backupService.startMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Stops maintenance asynchronously; pre-authorization uses the same canDetach rule as detach.
     * The reason is stored as a localization key, not translated text.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void stopMaintenance(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);

        try {
            StopMaintenanceRequest request = new StopMaintenanceRequest(br)
                    .setReason(Lang.toKey("services.backup.maintenance.stop.reason.by.user"))
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.stopMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Reports what blocks starting verification of one backup object, with the owning job; the
     * object must exist.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public OperationCheckResponseDto canStartBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);

        try {
            OperationCheckResponse response = backupService.canStartBackupObjectVerification(bo);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Starts verification of one backup object asynchronously; the annotation requires the backup
     * verification license.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, value = true)
    public void startBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);

        try {
            StartBackupObjectVerificationRequest request = new StartBackupObjectVerificationRequest()
                    .setBo(bo);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.startBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Stops verification of one backup object asynchronously; there is no readiness or license
     * check here.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void stopBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);

        try {
            StopBackupObjectVerificationRequest request = new StopBackupObjectVerificationRequest(bo);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.stopBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Registers an existing repository and then queues an asynchronous attach whose errors become
     * an alert; the id is returned once the attach is queued, not after it completes.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public Long open(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            OpenBackupRepositoryRequest request = toOpenRequest(instance);

            BackupRepository br = backupService.open(request);

            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
            attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.attach(attachRequest);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Builds the open request: the storage type follows getDataStorageTypeForAddExisting and the
     * blob type is fixed to block blob, both set before fillData copies the remaining DTO fields.
     */
    @Override
    public OpenBackupRepositoryRequest toOpenRequest(BackupRepositoryDto instance) {
        OpenBackupRepositoryRequest request = new OpenBackupRepositoryRequest();
        request.setDataStorageType(getDataStorageTypeForAddExisting(instance))
            .setAzureBlobType(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB);
        backupDtoConverter.fillData(instance, request);
        return request;
    }

    /**
     * Package-private. Converts a requested forever-incremental storage type to
     * incremental-with-full-backups unless the system.repository.allow.legacy.type setting is
     * true; it defaults to false.
     */
    void applyLegacyRepositoryTypeLockdown(BackupRepositoryDto instance) {
        if (BackupRepositoryDto.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(instance.getDataStorageType()) &&
            !settingsService.getBooleanValue("system.repository.allow.legacy.type", false)) {
            instance.setDataStorageType(BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        }
    }

    /**
     * Cloud repository types always get incremental-with-full-backups. For other types the legacy
     * lockdown applies unless keepExistingForeverIncremental is set. Example: local type, forever
     * incremental, keep false, setting off gives incremental-with-full-backups.
     */
    void applyRepositoryTypeLockdown(BackupRepositoryDto instance, boolean keepExistingForeverIncremental) {
        BackupRepositoryDto.TYPE dtoType = instance.getType();
        if (dtoType != null && BackupRepository.TYPE.isCloudRepository(DtoHelperService.convertTo(BackupRepository.TYPE.class, dtoType))) {
            instance.setDataStorageType(BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            return;
        }
        if (!keepExistingForeverIncremental) {
            applyLegacyRepositoryTypeLockdown(instance);
        }
    }

    /**
     * Creates a repository and queues its asynchronous attach. SaaS creation is refused while
     * system.deprecate.saas is true, its default; that check runs before the try, so its exception
     * is not wrapped again.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long create(BackupRepositoryDto instance) throws BackupManagementException {
        if (settingsService.getBooleanValue("system.deprecate.saas", true)
                && instance.getType() == BackupRepositoryDto.TYPE.SAAS) {
            throw new BackupManagementException(Lang.get("services.backup.repo.saas.create.deprecated"));
        }
        try {
            validateEncryptionPassword(instance);
            // Lockdown runs before the storage type is read, so the flags below follow the
            // adjusted type.
            applyRepositoryTypeLockdown(instance, false);
            boolean isIncrementalWithFullBackups = BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());
            boolean isSaasRepo = instance.getType() == BackupRepositoryDto.TYPE.SAAS;

            // With full backups, deduplication and the consolidation schedule are turned off in
            // the DTO before fillData copies it.
            if (isIncrementalWithFullBackups) {
                instance.setDeduplication(false)
                    .setUseConsolidationSchedule(false);
            }
            // Only reachable when the SaaS deprecation setting is false; the storage type is then
            // forced to the SaaS one.
            if (isSaasRepo) {
                instance.setDataStorageType(BackupRepositoryDto.DATA_STORAGE_TYPE.SAAS_REPOSITORY);
            }

            // Unset compression defaults to FAST, and unset deduplication or encryption count as
            // false.
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                .setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression(), Storage.COMPRESSION.FAST))
                .setDeduplication(Boolean.TRUE.equals(instance.getDeduplication()))
                .setEncryption(Boolean.TRUE.equals(instance.getEncryption()));
            request.setAzureBlobType(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB);

            backupDtoConverter.fillData(instance, request);

            BackupRepository br = backupService.create(request);

            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
            attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                .setInitiator(AbstractRequest.INITIATOR.USER);
            // Runs only after a successful attach. A repository found to support FI job
            // repositories becomes FI_JOB_FEDERATED with its own id as federated id; the entity is
            // reattached before the change is saved, and a repository already of that type is left
            // unchanged.
            attachRequest.setCallback((success, e, o) -> {
                if (!success) {
                    return;
                }
                BackupRepository localBr = gr.reattach(br);
                if (localBr.isSupportFiJobRepository() && !BackupRepository.REPOSITORY_TYPE.FI_JOB_FEDERATED.equals(localBr.getRepositoryType())) {
                    localBr.setRepositoryType(BackupRepository.REPOSITORY_TYPE.FI_JOB_FEDERATED);
                    localBr.setFederatedRepositoryId(localBr.getId());
                    gr.save(localBr);
                }
            });
            backupService.attach(attachRequest);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Updates a repository from the DTO and queues an attach when the result needs one. Order:
     * password check, load, modification lock, import approval, tenant transporter check; then
     * type lockdown and storage flags while creation is pending; then the update and the attach or
     * sync steps.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long update(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            validateEncryptionPassword(instance);

            BackupRepository br = getRepo(instance.getId());
            boolean preventModification = br.getPreventModification();
            if (preventModification) {
                throw new BackupServiceException(Lang.get("common.prevent.modification"));
            }

            assertImportApproved(br);
            assertRequestedTransporterAssignedToTenant(br, instance.getTransporterId());

            UpdateBackupRepositoryRequest request = new UpdateBackupRepositoryRequest().setId(instance.getId());

            // Type lockdown applies only while creation is pending; an already forever-incremental
            // repository keeps that type.
            if (br.isCreatePending()) {
                applyRepositoryTypeLockdown(instance, br.isForeverIncremental());
            }

            boolean isIncrementalWithFullBackups = BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());

            // Before creation completes, full-backup storage disables deduplication, self-heal and
            // both schedules; for an existing repository these DTO values pass through unchanged.
            if (isIncrementalWithFullBackups && br.isCreatePending()) {
                instance.setDeduplication(false)
                    .setSelfHeal(false)
                    .setUseSelfHealSchedule(false)
                    .setUseConsolidationSchedule(false);
            }

            // Unlike create, compression, deduplication and encryption are passed without
            // defaults, so nulls reach the request as nulls.
            request
                .setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression()))
                .setDeduplication(instance.getDeduplication())
                .setEncryption(instance.getEncryption());

            backupDtoConverter.fillData(instance, request);

            // br now refers to the updated repository, whose state decides the steps below.
            br = backupService.update(request);

            final StateInfo stateInfo = br.getStateInfo();
            final boolean isCreate = br.isCreatePending();
            final boolean isImport = br.isImportPending();
            final boolean hasChangesAndAttached = stateInfo.getChangeStatus().hasChanges() && stateInfo.getAttached();
            final boolean hasChangesAndInaccessible = stateInfo.getChangeStatus().hasChanges() && stateInfo.getState().isInaccessible();
            final boolean isFiJobRepository =  br.isFiJobRepository();

            // A detached FI job repository has no attach to wait for, so its children are synced
            // right away.
            if (isFiJobRepository  && !stateInfo.getAttached()) {
                fiJobRepositoryService.syncFiJobRepositoryToChildBabyRepositories(br);
            }

            // Attach is queued for pending create or import, or when there are changes and the
            // repository is either attached or inaccessible; a detached, accessible repository
            // with changes is not attached.
            if (isCreate || isImport || hasChangesAndInaccessible || hasChangesAndAttached) {
                AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
                attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
                if(isFiJobRepository){
                    // br is reassigned above, so a separate local is needed for the lambda to
                    // capture.
                    BackupRepository finalBr = br;
                    // After a successful attach, children are synced; a sync failure raises a
                    // persistent alarm naming the repository path, then is rethrown as a runtime
                    // exception from the callback.
                    attachRequest.setCallback((success, e, o) -> {
                        if (!success) {
                            return;
                        }
                        try {
                            fiJobRepositoryService.syncFiJobRepositoryToChildBabyRepositories(finalBr);
                        } catch (Throwable t) {
                            alerter.alarmError(
                                EventConstants.SOURCE.BACKUP,
                                new FiJobRepository002Error(
                                    AbstractFiJobRepositoryEvent.ACTION_TYPE.ATTACH, finalBr,
                                    Collections.singletonList(new AbstractFiJobRepositoryEvent.FailedMember(finalBr.getPath(), Utils.getDescription(t)))
                                )
                                    .setTransient(false)
                            );
                            throw new RuntimeException(t);
                        }
                    });
                }
                backupService.attach(attachRequest);
            }

            // Runs on every successful update, whether or not an attach was queued.
            tenantRepositoryDiscoverService.syncToRelatedTenant(br);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Repairs a whole repository, or one backup object when an object id is given, asynchronously.
     * The repository must pass import approval and support immutable object lock; otherwise a
     * service exception naming it is thrown and then wrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepair(authentication, #request)")
    public void repair(RepairRepositoryRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");

        try {
            BackupRepository br = getRepo(request.getRepositoryId());

            assertImportApproved(br);

            // A null object id selects repository-level repair; a non-null id that matches no
            // object fails through getBoById.
            BackupObject bo = request.getBackupObjectId() == null ? null : getBoById(request.getBackupObjectId());

            boolean useRepositoryTarget = bo == null;

            boolean isOverwriteRepositoryMetadata = request.isOverwriteRepositoryMetadata();
            boolean isOverwriteRecoveredBackupObject = request.isOverwriteRecoveredBackupObject();
            boolean isDeleteNonRecoverableObject = request.isDeleteNonRecoverableObject();
            boolean isVerifyBackupObject = request.isVerifyBackupObject();

            if (!br.isImmutableObjectLockSupported()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.repair.not.supported", br.getNameDesired()));
            }

            if (useRepositoryTarget) {
                repairRepository(br, isOverwriteRepositoryMetadata, isOverwriteRecoveredBackupObject, isDeleteNonRecoverableObject, isVerifyBackupObject);
            } else {
                repairBackupObject(br, bo, isDeleteNonRecoverableObject, isVerifyBackupObject);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Rolls a repository back through the service after the modification lock check, and runs
     * synchronously from this method's view.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void rollback(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);

        if (br.getPreventModification())
            throw new BackupManagementException(Lang.get("common.prevent.modification"));

        try {
            backupService.rollback(br);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Queues a full discovery of one repository with refresh as fallback; a successful run clears
     * the out-of-space flag, and the run is skipped if its lock cannot be taken.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES"})
    public void refresh(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);

        try {
            DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest()
                .setBr(br)
                .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH)
                .setClearOutOfSpaceOnSuccess(true);
            discoveryRequest.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.discover(discoveryRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Same discovery settings as refresh, across all repositories, built by the async request
     * factory that ignores locks.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES"})
    public void refreshAll() throws BackupManagementException {
        try {
            DiscoverAllBackupRepositoryRequest request = DiscoverAllBackupRepositoryRequest.buildAsyncIgnoreLocks()
                    .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                    .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH)
                    .setClearOutOfSpaceOnSuccess(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.discoverAll(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Reports blockers for removing one backup object plus the global flag saying whether objects
     * used by a job may be removed.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Transactional(readOnly = true)
    public CheckBackupObjectResponseDto canRemoveBackupObject(Long id) throws BackupManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);

        try {
            OperationCheckResponse response = backupService.canRemove(bo);
            OperationCheckResponseDto dto = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());

            return new CheckBackupObjectResponseDto(dto).setCanRemoveBackupObjectsUsedByJob(backupService.canRemoveBackupObjectsUsedByJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes one backup object asynchronously and destroys its data, after checking that its
     * repository is ready for use. Any of the three listed permissions grants access.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES", "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", "PERMISSION_JOB_BACKUP__FULL_ACCESS"})
    public void removeBackupObject(Long id) throws BackupManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);

        assertRepositoryReadyForUse(bo);

        try {
            RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                .setBo(bo).setDestroy(true);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.removeBackupObject(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Every id is loaded and its repository checked before anything is submitted, so one missing
     * object or unready repository rejects the whole batch; the rest go to one bulk request.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES", "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", "PERMISSION_JOB_BACKUP__FULL_ACCESS"})
    public void removeBackupObjects(Long[] idList) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            List<BackupObject> list = new ArrayList<BackupObject>(idList.length);

            for (Long id : idList) {
                BackupObject bo = getBoById(id);
                assertRepositoryReadyForUse(bo);

                list.add(bo);
            }

            RemoveBulkBackupObjectsRequest serviceRequest = new RemoveBulkBackupObjectsRequest(list);
            serviceRequest.setAsync(true);
            serviceRequest.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.removeBulkBackupObjects(serviceRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Reports blockers for removing one savepoint of a backup object; the savepoint must exist.
     * The two ids are not checked against each other here.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Transactional(readOnly = true)
    public CheckBackupObjectResponseDto canRemoveBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);

        try {
            OperationCheckResponse response = backupService.canRemove(bo, sp);
            OperationCheckResponseDto dto = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());

            return new CheckBackupObjectResponseDto(dto).setCanRemoveBackupObjectsUsedByJob(backupService.canRemoveBackupObjectsUsedByJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes one savepoint. For a parent backup object, each existing child contributes the first
     * of its savepoints whose UUID the hypervisor integration derives from the parent savepoint,
     * and all go in one bulk request with the parent's. Otherwise a single removal request is
     * used.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void removeBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);

        assertRepositoryReadyForUse(bo);

        try {
            if (!bo.getChildBackupObjectUuidList().isEmpty()) {
                Map<BackupObject, List<Savepoint>> map = new HashMap<>();
                BackupRepository br = gr.reattach(bo.getRepository());

                for (String uuid : bo.getChildBackupObjectUuidList()) {
                    BackupObject childBo = backupObjectService.getBoByUuidAndRepository(uuid, br);
                    if (childBo != null) {
                        // The integration is chosen by the parent's hypervisor type and looked up
                        // again for each child, so the same UUID list is derived per child.
                        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                        List<String> savepointUuidList = integration.getChildSavepointUuidsFromSavepoint(sp);

                        List<Savepoint> spList = backupObjectService.getSavepoints(childBo);
                        if (!savepointUuidList.isEmpty() && !spList.isEmpty()) {
                            for (Savepoint childSp : spList) {
                                // Only the first matching savepoint per child is taken; a child
                                // with no match is left out of the map.
                                if (savepointUuidList.contains(childSp.getUuid())) {
                                    map.put(childBo, CollectionUtils.arl(childSp));
                                    break;
                                }
                            }
                        }
                    }
                }
                // The parent's own entry is added last, after all children.
                map.put(bo, CollectionUtils.arl(sp));

                RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);
                backupService.removeBulkBackupObjectSavepoints(serviceRequest);
            } else {
                RemoveSavepointsRequest request = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                    .setBo(bo).setSpList(CollectionUtils.arl(sp));
                backupService.removeBackupObjectSavepoints(request);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Updates policy, expiry and description of one savepoint. A null request or id skips the
     * import approval guard; a null request then fails inside the try when read, and that failure
     * is wrapped.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void updateSavepointInfo(UpdateSavePointRequestDto request) throws BackupManagementException {
        final Long savepointId = request == null ? null : request.getSavePointId();
        if (savepointId != null) {
            assertImportApprovedForRetention(CollectionUtils.arl(savepointId));
        }
        try {
            backupService.updateSavepointInfo(new UpdateSavepointInfoRequest()
                .setSavepointId(request.getSavePointId())
                .setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, request.getProtectedPolicy()))
                .setExpired(request.getExpired())
                .setDescription(request.getDescription()));
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Applies one retention policy to many savepoints and returns updated, skipped and failed ids.
     * Input is validated, ids deduplicated, and import approval checked before the service runs.
     * An aborted run returns its partial result rather than throwing.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public SavepointRetentionResultDto updateSavepointsRetention(UpdateSavepointsRetentionRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSavepointIds(), "common.error.empty.value", "request.savepointIds");
        ValidationUtils.assertNotNull(request.getProtectedPolicy(), "common.error.empty.value", "request.protectedPolicy");

        validateBulkRetentionInput(request);

        // distinct keeps the first occurrence of each id in input order. Example: [4, 2, 4] gives
        // [4, 2].
        final List<Long> ids = request.getSavepointIds().stream().distinct().collect(Collectors.toList());

        assertImportApprovedForRetention(ids);

        try {
            SavepointRetentionResult result = backupService.applyBulkSavepointRetention(new BulkSavepointRetentionRequest()
                .setSavepointIds(ids)
                .setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, request.getProtectedPolicy()))
                .setExpired(request.getExpired())
                .setKeepCount(request.getKeepCount())
                .setKeepType(request.getKeepType()));
            return toRetentionResultDto(result);
        } catch (BulkSavepointRetentionAbortedException aborted) {
            return toAbortedRetentionResultDto(aborted);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns the partial result of an aborted bulk run and records every id that was not
     * attempted as a failure carrying the abort reason.
     */
    private static SavepointRetentionResultDto toAbortedRetentionResultDto(BulkSavepointRetentionAbortedException aborted) {
        SavepointRetentionResult partial = aborted.getPartialResult();
        // Without a partial result the DTO starts empty, so it ends up holding only the
        // unattempted ids as failures.
        SavepointRetentionResultDto dto = partial != null
            ? toRetentionResultDto(partial) : new SavepointRetentionResultDto();
        String reason = Utils.getDescription(aborted);
        // Each unattempted id gets the same failure text built from the abort description.
        aborted.getUnattemptedIds().forEach(savepointId -> dto.addFailure(savepointId,
                Lang.get("services.backup.bulk.savepoint.retention.not.attempted", String.valueOf(reason))));
        return dto.setAborted(true).setAbortReason(reason);
    }

    /**
     * Recomputes retention for the given backup objects, optionally limited to listed savepoint
     * ids; savepoint ids may be null, and recomputing explicit retention is a request flag.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public SavepointRetentionResultDto recalculateSavepointsRetention(RecalculateSavepointsRetentionRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getBackupObjectVids(), "common.error.empty.value", "request.backupObjectVids");

        try {
            SavepointRetentionResult result = backupService.recalculateSavepointsRetention(new RecalculateSavepointRetentionRequest()
                .setBackupObjectVids(request.getBackupObjectVids())
                .setSavepointIds(request.getSavepointIds())
                .setRecomputeExplicitRetention(request.isRecomputeExplicitRetention()));
            return toRetentionResultDto(result);
        } catch (ImportApprovalPendingException e) {
            // Import approval still pending: surface the guard's message as an operation error.
            throw new BackupManagementException(e.getMessage(), e);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * PROTECT_UNTIL needs exactly one of an absolute expiry or a relative keep count with type; a
     * relative pair needs both values, with the count in range. Other policies accept neither.
     * Example: expiry null, WEEKS and 5 pass, since 5 lies in 1..3000; expiry with a keep type
     * fails.
     */
    private static void validateBulkRetentionInput(UpdateSavepointsRetentionRequestDto request) throws BackupManagementException {
        final boolean hasAbsolute = request.getExpired() != null;
        final boolean hasRelative = request.getKeepCount() != null || request.getKeepType() != null;

        if (request.getProtectedPolicy() == ApiConstants.SAVEPOINT_PROTECTED_POLICY.PROTECT_UNTIL) {
            // Equal flags mean both forms or neither was given, and both are rejected with the
            // same message.
            if (hasAbsolute == hasRelative) {
                throw new BackupManagementException(Lang.get("services.backup.bulk.savepoint.retention.protect.until.input"));
            }
            if (hasRelative) {
                ValidationUtils.assertNotNull(request.getKeepType(), "common.error.empty.value", "request.keepType");
                ValidationUtils.assertNotNull(request.getKeepCount(), "common.error.empty.value", "request.keepCount");

                final int max = maxKeepCount(request.getKeepType());
                ValidationUtils.assertInRange(request.getKeepCount(), 1, max,
                    "common.error.count", "request.keepCount", 1, max);
            }
        } else if (hasAbsolute || hasRelative) {
            throw new BackupManagementException(Lang.get("services.backup.bulk.savepoint.retention.fields.not.allowed", String.valueOf(request.getProtectedPolicy())));
        }
    }

    /**
     * Upper bounds for the keep count per unit; any other type returns 0, so the 1..0 range check
     * rejects every count for it.
     */
    private static int maxKeepCount(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE type) {
        return switch (type) {
            case DAYS -> 10000;
            case WEEKS -> 3000;
            case MONTHS -> 1200;
            case YEARS -> 200;
            default -> 0;
        };
    }

    /**
     * Copies updated and skipped ids and adds each failure with its reason.
     */
    private static SavepointRetentionResultDto toRetentionResultDto(SavepointRetentionResult result) {
        final SavepointRetentionResultDto dto = new SavepointRetentionResultDto()
            .setUpdatedIds(result.getUpdated())
            .setSkippedIds(result.getSkipped());
        result.getFailures().forEach(failure -> dto.addFailure(failure.getSavepointId(), failure.getReason()));
        return dto;
    }

    /**
     * Removes savepoints given as a map from backup object vid to savepoint vids, in one bulk
     * request. Vids are decoded to ids; an unknown backup object fails the call, while unknown
     * savepoints are dropped quietly.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void removeBackupObjectSavepoints(RemoveBackupObjectSavepointsRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSavepoints(), "common.error.empty.value", "request.savepoints");

        try {
            Map<String, List<String>> sourceMap = request.getSavepoints();
            Map<BackupObject, List<Savepoint>> map = new HashMap<BackupObject, List<Savepoint>>(sourceMap.size());
            for (String boVid : sourceMap.keySet()) {
                BackupObject bo = getBoById(InventoryTypeService.fromVid(boVid).getTwo());

                List<String> sourceList = sourceMap.get(boVid);
                if (sourceList != null && !sourceList.isEmpty()) {
                    ArrayList<Savepoint> list = new ArrayList<Savepoint>(sourceList.size());
                    for (String spVid : sourceList) {
                        Savepoint sp = getSpById(InventoryTypeService.fromVid(spVid).getTwo(), false);
                        if (sp != null) {
                            list.add(sp);
                        }
                    }

                    // Readiness is checked only for objects that kept at least one savepoint, so
                    // objects with nothing to remove do not fail the call.
                    if (!list.isEmpty()) {
                        assertRepositoryReadyForUse(bo);
                        map.put(bo, list);
                    }
                }
            }

            // When nothing remains to remove, no request is sent.
            if (map.isEmpty()) {
                return;
            }

            RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);
            backupService.removeBulkBackupObjectSavepoints(serviceRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists backup objects the chosen remove option would delete in one repository, each with the
     * repository as parent. olderThanDays is required only for NO_JOB_BACKUPS_OLDER_THAN, and the
     * response count is fixed at 0.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    public CollectRemoveListResponseDto collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        if (request.getRemoveOption() == CollectBackupObjectRemoveListRequestDto.REMOVE_OPTION.NO_JOB_BACKUPS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");

        BackupRepository br = getRepo(request.getBackupRepositoryId());

        try {
            CollectBackupObjectRemoveListRequest serviceRequest = new CollectBackupObjectRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectBackupObjectRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());

            CollectBackupObjectRemoveListResponse serviceResponse = backupService.collectBackupObjectRemoveList(serviceRequest);

            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<CollectRemoveListResponseDto.ItemInfo>(serviceResponse.getBackups().size());
            for (BackupObject bo : serviceResponse.getBackups()) {
                CollectRemoveListResponseDto.ItemInfo dto = CollectRemoveListResponseDto.ItemInfo
                    .builder()
                        .vid(InventoryTypeService.toVid(bo))
                        .parentVid(InventoryTypeService.toVid(br))
                        .name(bo.getName())
                        .timestamp(bo.getUpdated())
                    .build();
                items.add(dto);
            }

            return new CollectRemoveListResponseDto(items, 0);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists savepoints the chosen remove option would delete, one row per savepoint under its
     * backup object, with the uncorrupted savepoint count. olderThanDays is required only for
     * SAVEPOINTS_OLDER_THAN.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    public CollectRemoveListResponseDto collectSavepointRemoveList(CollectSavepointRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        if (request.getRemoveOption() == CollectSavepointRemoveListRequestDto.REMOVE_OPTION.SAVEPOINTS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");

        BackupRepository br = getRepo(request.getBackupRepositoryId());
        // Job types are read once before the loop and keyed by job UUID; an object whose job is
        // not in the map gets a null job type.
        Map<String,Job.TYPE > jobTypes = jobService.getJobTypes();
        try {
            CollectSavepointRemoveListRequest serviceRequest = new CollectSavepointRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectSavepointRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());

            CollectSavepointRemoveListResponse serviceResponse = backupService.collectSavepointRemoveList(serviceRequest);

            Set<BackupObject> boList = serviceResponse.getSavepoints().keySet();
            // Room for ten rows per backup object is only an initial capacity; the list grows as
            // needed.
            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<CollectRemoveListResponseDto.ItemInfo>(boList.size() * 10);
            for (BackupObject bo : boList) {
                Job.TYPE jobType = jobTypes.get(bo.getJobUuid());

                List<Savepoint> spList = serviceResponse.getSavepoints().get(bo);
                for (Savepoint sp : spList) {
                    items.add(CollectRemoveListResponseDto.ItemInfo.builder()
                        .vid(InventoryTypeService.toVid(sp))
                        .parentVid(InventoryTypeService.toVid(bo))
                        .name(bo.getName())
                        .timestamp(sp.getCreated())
                        .size(RenderingUtils.prettyBytes(sp.getConsumed()))
                        .jobName(bo.getJobName())
                        .scheduleName(sp.getScheduleName())
                        .jobType(jobType != null ? jobType.name() : null)
                        .savepointType(sp.getType()!=null? sp.getType().name() : null)
                        .protectedUntil(SavepointRenderingUtils.renderProtectUntil(sp.getRemovalState(), sp.getProtectedPolicy(), sp.getExpirationDate()))
                        .build());
                }
            }

            return new CollectRemoveListResponseDto(items, serviceResponse.getUncorruptedSavepointCount());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns maintenance info for one repository and one calendar maintenance type, using the
     * latest execution of the matching type; an unsupported type fails and is wrapped.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    @Transactional(readOnly = true)
    public RepositoryMaintenanceInfoDto collectRepoMaintenanceInfo(CollectRepoMaintenanceInfoRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "repositoryId");
        ValidationUtils.assertNotNull(request.getCalendarEventType(), "common.error.empty.value", "maintenanceType");

        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            MaintenanceExecution.TYPE maintenanceType = getRepoMaintenanceType(request.getCalendarEventType());
            MaintenanceExecution execution = getRepoMaintenanceExecution(br, maintenanceType);

            return backupDtoConverter.toRepoMaintenanceInfoDto(br, execution, request.getCalendarEventType());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Repairs an interrupted space reclaim. FI job repositories need the federated interruption
     * flag, others the plain one; the repository must also be attached and accessible, and
     * verification is always requested after success.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepairSpaceReclaim(authentication, #request)")
    public void repairSpaceReclaim(RepairSpaceReclaimRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");

        try {
            BackupRepository br = getRepo(request.getRepositoryId());

            assertImportApproved(br);

            if(br.isFiJobRepository() && !br.getStateInfo().getFederatedMaintenanceInterrupted() ||
                !br.isFiJobRepository() && !br.getStateInfo().getMaintenanceInterrupted()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.no.shift", br.getNameDesired()));
            }

            if (!br.getStateInfo().getAttached()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.detached", br.getNameDesired()));
            }

            if (!br.isAccessible()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.inaccessible", br.getNameDesired()));
            }

            repairSpaceReclaim(br, true);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists savepoints as DTOs. For encryption, password or scan status sorts the query is ordered
     * by date with the caller's paging, criteria and direction kept, and the in-memory status sort
     * handles the page.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    public ListResponse<SavepointDto> listSavepoints(ListRequest request) throws BackupManagementException {
        try {
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(SavepointFilter.DATE);
            boolean isEncryptColumn = SavepointFilter.ENCRYPTION.name().equalsIgnoreCase(filter.getSort());
            boolean isPasswordColumn = SavepointFilter.PASSWORD.name().equalsIgnoreCase(filter.getSort());
            boolean isScanColumn = "scanStatus".equalsIgnoreCase(filter.getSort());
            boolean statusColumn = isEncryptColumn || isPasswordColumn || isScanColumn;
            DataFilter queryDataFilter = statusColumn
                ? DataFilter.createSortedBy(SavepointFilter.DATE)
                    .setSortAsc(filter.getSortAsc())
                    .setStart(filter.getStart())
                    .setCount(filter.getCount())
                    .setCriteria(filter.getCriteria())
                    .setUseUnlimitedCount(filter.isUseUnlimitedCount())
                : filter;

            Filter queryFilter = FilterUtils.convertCriteria(SavepointFilter.class, queryDataFilter);
            // The status sort runs only for a non-negative start and either unlimited or a
            // positive count; otherwise the date-sorted query result is returned as it is.
            if (statusColumn && filter.getStart() >= 0 && (filter.isUseUnlimitedCount() || filter.getCount() > 0)) {
                return listSavepointsSortedByStatus(filter, queryFilter, isEncryptColumn, isPasswordColumn);
            }

            ListResult spList = gr.getList(Savepoint.class, queryFilter);
            return new ListResponse<SavepointDto>(toRepositorySavepointDtos(spList.getList()), spList.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Sorts every savepoint matching the filter by a status column and returns the requested
     * slice. All matching ids are loaded, statuses fetched, ids without a status dropped, the rest
     * sorted and sliced, and only that slice's savepoints loaded. The total is the count from the
     * query, even when ids are dropped.
     */
    private ListResponse<SavepointDto> listSavepointsSortedByStatus(
        DataFilter filter,
        Filter queryFilter,
        boolean encryptionColumn,
        boolean passwordColumn
    ) throws SavepointServiceException {
        int start = filter.getStart();
        int totalCount = gr.getInstanceCount(Savepoint.class, queryFilter);
        if (start >= totalCount) {
            return new ListResponse<SavepointDto>(Collections.emptyList(), totalCount);
        }

        // Modifies the passed filter so every matching id is read from the start, because sorting
        // must see all rows before paging.
        queryFilter.setStart(0).setUseUnlimitedCount(true);
        List<Long> savepointIds = new ArrayList<>(gr.getIdListNoTotalCount(Savepoint.class, queryFilter).getList());
        // Ids can disappear between the count and the id read, so the start is checked again.
        if (start >= savepointIds.size()) {
            return new ListResponse<SavepointDto>(Collections.emptyList(), totalCount);
        }

        Map<Long, CheckEncryptionStateResponse> encryptionStates = Collections.emptyMap();
        Map<Long, ApiConstants.RANSOMWARE_SCAN_STATUS> scanStatuses = Collections.emptyMap();
        Comparator<Long> comparator;
        if (!encryptionColumn && !passwordColumn) {
            Map<Long, Boolean> supportedByBo = new HashMap<>();
            Set<Long> deletedOwners = new HashSet<>();
            Map<Long, ApiConstants.RANSOMWARE_SCAN_STATUS> scanStates = new HashMap<>();
            scanStatuses = scanStates;
            // Works in batches of 1000 ids so each lookup of owners and statuses stays bounded.
            for (int offset = 0; offset < savepointIds.size(); offset += 1000) {
                List<Long> batch = savepointIds.subList(
                    offset,
                    Math.min(offset + 1000, savepointIds.size())
                );
                Map<Long, Long> owners = savepointService.getSavepointBackupObjectIds(batch);
                List<Long> supportedIds = new ArrayList<>();
                for (Long id : batch) {
                    // Savepoints with no owner in the result get no entry below and are removed
                    // before sorting.
                    if (!owners.containsKey(id)) {
                        continue;
                    }

                    Long boId = owners.get(id);
                    ValidationUtils.assertNotNull(boId, "common.no.item");
                    if (deletedOwners.contains(boId)) {
                        continue;
                    }

                    // Each backup object is looked up once: missing ones are remembered as
                    // deleted, and scan support is cached per object.
                    if (!supportedByBo.containsKey(boId)) {
                        BackupObject bo = gr.get(BackupObject.class, boId);
                        if (bo == null) {
                            deletedOwners.add(boId);
                            continue;
                        }
                        supportedByBo.put(
                            boId,
                            RansomwareUtils.isRansomwareScanSupported(bo.getHvType(), bo.getSourceType())
                        );
                    }

                    // Every kept id is entered with a null status first; supported ids are
                    // overwritten below with their fetched status, so unsupported and unscanned
                    // ones sort as null.
                    scanStatuses.put(id, null);
                    if (supportedByBo.get(boId)) {
                        supportedIds.add(id);
                    }
                }

                savepointService.getSavepointRansomwareScanStatuses(supportedIds)
                    .forEach((id, status) -> scanStates.put(
                        id,
                        DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, status)
                    ));
            }

            Map<Long, ApiConstants.RANSOMWARE_SCAN_STATUS> states = scanStatuses;
            savepointIds.removeIf(id -> !states.containsKey(id));
            // Nulls come first ascending and last descending once the comparator is reversed.
            comparator = Comparator.comparing(states::get,
                Comparator.nullsFirst(Comparator.naturalOrder()));
        } else {
            // Savepoints without an encryption state are dropped, and the rest sort by the fixed
            // order of the encryption or password helpers below.
            encryptionStates = savepointEncryptionOptionsService.getSavepointEncryptionStatesByIds(savepointIds);
            Map<Long, CheckEncryptionStateResponse> states = encryptionStates;
            savepointIds.removeIf(id -> !states.containsKey(id));
            comparator = encryptionColumn
                ? Comparator.comparingInt(id -> encryptionSortOrder(states.get(id).getEncryptionState().getOne()))
                : Comparator.comparingInt(id -> passwordSortOrder(states.get(id).getEncryptionState().getTwo()));
        }

        savepointIds.sort(filter.getSortAsc() ? comparator : comparator.reversed());
        if (start >= savepointIds.size()) {
            return new ListResponse<SavepointDto>(Collections.emptyList(), totalCount);
        }

        // The long sum keeps start plus count from overflowing int. Example: start 100, count 50,
        // 120 ids gives end 120.
        int end = filter.isUseUnlimitedCount()
            ? savepointIds.size()
            : (int) Math.min((long) start + filter.getCount(), savepointIds.size());
        List<Long> pageIds = savepointIds.subList(start, end);
        Map<Long, Savepoint> pageById = new HashMap<>();
        // The page is loaded in batches of 1000 and then reordered by id, because the batch
        // results need not follow the sorted order.
        for (int offset = 0; offset < pageIds.size(); offset += 1000) {
            List<Savepoint> batch = gr.getMultipleByAttribute(
                Savepoint.class,
                null,
                "id",
                pageIds.subList(offset, Math.min(offset + 1000, pageIds.size()))
            );
            for (Savepoint sp : batch) {
                pageById.put(sp.getId(), sp);
            }
        }

        List<Savepoint> page = new ArrayList<>();
        for (Long id : pageIds) {
            // Savepoints that vanished before loading are skipped, so a page can be shorter than
            // requested.
            if (pageById.containsKey(id)) {
                page.add(pageById.get(id));
            }
        }
        // The states already computed are passed on so the DTO step does not fetch them again.
        List<SavepointDto> dtos = toRepositorySavepointDtos(page, encryptionStates, scanStatuses);

        return new ListResponse<SavepointDto>(dtos, totalCount);
    }

    /**
     * ENCRYPTED sorts first and NOT_ENCRYPTED second; every other state uses its ordinal, so where
     * it lands next to those two depends on declaration order.
     */
    private int encryptionSortOrder(RepositoryConstants.ENCRYPTION_STATE state) {
        return state == RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED
            ? 0
            : state == RepositoryConstants.ENCRYPTION_STATE.NOT_ENCRYPTED
            ? 1
            : state.ordinal();
    }

    /**
     * AVAILABLE sorts first and NOT_AVAILABLE second; any other state uses its ordinal.
     */
    private int passwordSortOrder(RepositoryConstants.ENCRYPTION_PASSWORD_STATE state) {
        return state == RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE
            ? 0
            : state == RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE
            ? 1
            : state.ordinal();
    }

    /**
     * Returns every savepoint of a backup object given by vid; the vid must be valid and the
     * object must exist.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    public List<SavepointDto> getSavepoints(String boVid) throws BackupManagementException {
        ValidationUtils.assertValidVid(boVid, "common.error.valid.vid", "vid");

        try {
            BackupObject bo = InventoryUtils.getExisting(gr, boVid);
    
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
    
            return new ArrayList<SavepointDto>(toRepositorySavepointDtos(savepoints));
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Applies a stored password to encrypted savepoints. Missing ones, ones with unresolved
     * encryption state, and ones that cannot take a password are skipped with a warning each; the
     * remainder are verified and updated together.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public List<SavepointDto> providePasswordEncryptedSavepoint(ProvidePasswordRequestDto request) throws BackupManagementException {
        try {
            List<Savepoint> targetSavepoints = new ArrayList<>();
    
            for (Long spId : request.getSavepointIds()) {
                Savepoint sp = gr.get(Savepoint.class, spId);
                if (sp == null) {
                    alerter.l7warn("services.backup.operation.savepoint.not.exist", spId);
                    continue;
                }
                CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService.getSavepointEncryptionState(sp);
                if (!encryptionStateResponse.isStateResolved()) {
                    alerter.l7warn("services.backup.operation.savepoint.encryption.state.unresolved", sp.getUuid());
                    continue;
                }
                if (!encryptionStateResponse.isCanProvidePassword()) {
                    alerter.l7warn("services.backup.operation.savepoint.can.not.provide.password", sp.getUuid());
                    continue;
                }
                targetSavepoints.add(sp);
            }
            List<Savepoint> successSavepoints = providePassword(targetSavepoints, request.getPasswordId());
    
            return new ArrayList<SavepointDto>(toSavepointDto(successSavepoints));
        } catch(BackupManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Pages merged scan logs for one savepoint taken from the SAVEPOINT_ID criterion; a missing or
     * blank value returns an empty page. Offset paging is converted to page numbers. Example:
     * start 50, count 25 gives page 2 of size 25.
     */
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public ListResponse<RansomwareScanLogDto> listRansomwareScanLogs(ListRequest request) throws BackupManagementException {
        try {
            DataFilter filter = request != null && request.getFilter() != null
                ? request.getFilter()
                : DataFilter.createSortedBy(SavepointRansomwareScanFilter.DETECTION_DATE);
            String value = filter.getCriteria().stream()
                .filter(criteria -> SavepointRansomwareScanFilter.SAVEPOINT_ID.toString().equals(criteria.getName()))
                .map(DataFilterCriterion::getValue)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
            if (value == null || value.trim().isEmpty()) {
                return new ListResponse<RansomwareScanLogDto>(Collections.emptyList(), 0);
            }

            // A value that is not a number throws NumberFormatException, which is wrapped below.
            long savepointId = Long.parseLong(value);
            int start = filter.getStart();
            int count = filter.getCount() > 0 ? filter.getCount() : DataFilter.DEFAULT_COUNT;
            // Integer division means a start that is not a multiple of count lands on the page
            // containing it.
            int page = start / count;
            int pageSize = count;
            // The sort field is upper-cased to match the storage service's field names; with no
            // sort, detection date is used.
            String sortField = filter.getSort() != null ? filter.getSort().toUpperCase() : "DETECTION_DATE";
            boolean sortAsc = filter.getSortAsc();

            var pageResult = ransomwareScanLogStorageService.readMergedLogsForSavepoint(
                savepointId, page, pageSize, sortField, sortAsc);
            List<RansomwareScanLogDto> dtoList = pageResult.getItems() != null
                ? pageResult.getItems().stream().map(BackupFacade::scanLogItemToDto).collect(Collectors.toList())
                : Collections.emptyList();
            return new ListResponse<RansomwareScanLogDto>(dtoList, (int) pageResult.getTotal());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Unlike the read-only scan log methods, runs in a writable transaction, since the service
     * changes the savepoint's scan status.
     */
    @RemotingApiMethod
    @Transactional
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void markRansomwareScanStatusAsClean(Long savepointId, String reason) throws BackupManagementException {
        try {
            backupService.markRansomwareScanStatusAsClean(savepointId, reason);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns one page of a scan log plus its summary, adding the savepoint's creation time when
     * it can be loaded. Only storage exceptions are wrapped; other runtime exceptions propagate.
     */
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public RansomwareScanLogPageDto getRansomwareScanLog(String scanLogId, int page, int pageSize) throws BackupManagementException {
        try {
            RansomwareScanLogStorageService.ScanLogPage pageResult =
                ransomwareScanLogStorageService.readLog(scanLogId, page, pageSize);
            RansomwareScanLogPageDto dto = toRansomwareScanLogPageDto(pageResult);
            enrichScanLogPageSummaryWithSavepointCreated(dto);
            return dto;
        } catch (RansomwareScanLogStorageException e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Returns the id of the newest scan log for a savepoint, as the storage service reports it.
     */
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public String getRansomwareScanLogIdBySavepoint(Long savepointId) throws BackupManagementException {
        try {
            return ransomwareScanLogStorageService.findLatestScanLogIdBySavepointId(savepointId);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Package-private. Verifies the password against every target first and, on any mismatch,
     * warns with the mismatched UUIDs and throws before changing anything. Example: 2 of 5
     * mismatched gives a message built from 2 and 5. Otherwise each savepoint's encryption options
     * are created or updated from the derived info, saved, linked and saved in list order.
     */
    List<Savepoint> providePassword(List<Savepoint> targetSavepoints, long passwordId) throws BackupManagementException {
        List<Savepoint> savepoints = new ArrayList<>(targetSavepoints.size());
        final VerifySavepointPasswordResponse verified;
        try {
            verified = savepointEncryptionOptionsService.verifySavepointPasswords(targetSavepoints, passwordId);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }

        if (!verified.getMismatched().isEmpty()) {
            alerter.l7warn("services.backup.operation.savepoint.password.not.matched",
                verified.getMismatched().stream().map(Savepoint::getUuid).collect(Collectors.joining(", ")));
            throw new BackupManagementException(Lang.get("services.backup.operation.savepoint.password.not.matched.error",
                verified.getMismatched().size(), targetSavepoints.size()));
        }

        try {
            for (Savepoint sp : targetSavepoints) {
                // The derived encryption info comes from the same verification and is keyed by
                // savepoint id.
                BackupEncryptionInfo backupEncryptionInfo = verified.getDerived().get(sp.getId());
                SavepointEncryptionOptions existingOptions = savepointEncryptionOptionsService.getSavepointEncryptionOptions(sp);
                SavepointEncryptionOptions spEncryptOption;
                if (existingOptions == null) {
                    spEncryptOption = savepointEncryptionOptionsService.createSavepointEncryptionOptions(backupEncryptionInfo, sp, passwordId);
                } else {
                    spEncryptOption = savepointEncryptionOptionsService.updateSavepointEncryptionOptions(existingOptions, backupEncryptionInfo, sp, passwordId);
                }
                spEncryptOption = savepointEncryptionOptionsService.save(spEncryptOption);
                sp.setSavepointEncryptionOptions(spEncryptOption);
                gr.save(sp);
                savepoints.add(sp);
            }
            return savepoints;
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Convenience form with no precomputed encryption states or scan statuses, so both are looked
     * up per savepoint.
     */
    private List<SavepointDto> toRepositorySavepointDtos(List<Savepoint> savepoints) throws SavepointServiceException {
        return toRepositorySavepointDtos(savepoints, Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * Builds repository savepoint DTOs. Per backup object it loads the savepoint chain once,
     * computes its corruption state and each displayed savepoint's next newer one; per savepoint
     * it adds lock, encryption, scanning, CPU architecture and scan status. Latest is always
     * false, and the owning backup object must exist.
     */
    private List<SavepointDto> toRepositorySavepointDtos(
        List<Savepoint> savepoints,
        Map<Long, CheckEncryptionStateResponse> encryptionStates,
        Map<Long, ApiConstants.RANSOMWARE_SCAN_STATUS> scanStatuses
    ) throws SavepointServiceException {
        if (savepoints == null || savepoints.isEmpty()) {
            return Collections.emptyList();
        }
        
        Map<Long, CollectFullSavepointsCorruptionStateResponse> stateInfoByBo = new HashMap<>();
        Map<Long, Map<Long, Savepoint>> newerSavepointsByBo = new HashMap<>();
        Map<Long, List<Savepoint>> displayedByBo = new HashMap<>();
        for (Savepoint sp : savepoints) {
            // Savepoints on this page are grouped by backup object so newer-savepoint and scan
            // status lookups cover the displayed ones of each object together.
            displayedByBo.computeIfAbsent(sp.getBackupObjectSavepointId(), ignored -> new ArrayList<>()).add(sp);
        }

        List<SavepointDto> resultList = new ArrayList<>();
        Map<Long, ApiConstants.RANSOMWARE_SCAN_STATUS> pageScanStatuses = new HashMap<>();
        Set<Long> scanningSavepointIds = new HashSet<>(scanServerService.getSavepointIdsInScanningQueue());
        for (Savepoint sp : savepoints) {
            Long boId = sp.getBackupObjectSavepointId();
            ValidationUtils.assertNotNull(boId, "common.no.item");
            if (!stateInfoByBo.containsKey(boId)) {
                // The chain is rebuilt as lightweight Savepoint objects holding only the fields
                // the corruption and chronology checks read.
                List<Savepoint> allBoSavePoints = savepointService.getSavepointChainInfo(boId).stream()
                    .map(info -> {
                        Savepoint point = new Savepoint()
                            .setBackupObjectSavepointId(info.backupObjectId())
                            .setCreated(info.created())
                            .setType(info.type())
                            .setCheckState(info.checkState())
                            .setRemovalState(info.removalState())
                            .setActualRepositoryId(info.actualRepositoryId());
                        point.setId(info.id());
                        return point;
                    })
                    .toList();
                stateInfoByBo.put(boId, savepointService.collectFullSavepointsCorruptionState(allBoSavePoints));
                newerSavepointsByBo.put(boId, getNewerSavepoints(allBoSavePoints, displayedByBo.get(boId)));
            }
            CollectFullSavepointsCorruptionStateResponse stateInfo = stateInfoByBo.get(boId);
            Savepoint newerSavepoint = newerSavepointsByBo.get(boId).get(sp.getId());
            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

            SavepointDto dto = new SavepointDto();
            // A precomputed state from the status sort path is reused; otherwise it is fetched for
            // this savepoint.
            final CheckEncryptionStateResponse encryptionStateResponse = encryptionStates.containsKey(sp.getId())
                ? encryptionStates.get(sp.getId())
                : backupObjectService.getSavepointEncryptionState(sp);
            final Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
        
            dto
                .setId(sp.getId())
                .setUuid(sp.getUuid())
                .setName(sp.getName())
                .setAdded(String.valueOf(sp.getCreated()))
                .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), DatetimeUtils.getCurrentDatetime()))
                .setCheckedDate(String.valueOf(sp.getChecked()))
                .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                .setExpired(sp.getExpirationDate())
                .setUseJobRetention(sp.getUseJobRetention())
                .setDescription(sp.getDescription())
                .setEncrypted(false)
                .setConsumed(sp.getConsumed())
                .setOriginalId(sp.getOriginalId())
                .setScheduleName(sp.getScheduleName())
                .setStatistics(sp.getStatistics())
                .setLatest(false)
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(lockReasons)
                .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                .setPendingRemoval(sp.isPendingRemoval())
                .setCanProvidePassword(encryptionStateResponse.isCanProvidePassword())
                .setScanning(scanningSavepointIds.contains(sp.getId()))
                .setOs(sp.getOs());
        
            BackupObject bo = gr.get(BackupObject.class, boId);
            ValidationUtils.assertNotNull(bo, "common.no.item");
            IntegrationHolder<SavepointFacadeIntegration> integrations = integrationLocatorService.getIntegrations(SavepointFacadeIntegration.class);
            if (integrations.exists(bo.getHvType())) {
                dto.setCpuArchitecture(integrations.get(bo.getHvType()).getCpuArchitecture(sp));
            }
            // A status supplied by the caller wins, including a null one, since containsKey and
            // not the value decides.
            if (scanStatuses.containsKey(sp.getId())) {
                backupDtoConverter.setOtherSavepointInfoWithScanStatus(boId, sp, dto, stateInfo, newerSavepoint,
                    scanStatuses.get(sp.getId()));
            } else {
                // On the first savepoint of an object without a supplied status, statuses are
                // fetched for all its displayed savepoints in one call, or set to null when
                // scanning is unsupported. Ids the service leaves out stay unmapped, so reaching
                // them repeats the lookup and ends with null.
                if (!pageScanStatuses.containsKey(sp.getId())) {
                    List<Long> ids = displayedByBo.get(boId).stream()
                        .map(Savepoint::getId)
                        .filter(id -> !scanStatuses.containsKey(id))
                        .toList();
                    if (RansomwareUtils.isRansomwareScanSupported(bo.getHvType(), bo.getSourceType())) {
                        savepointService.getSavepointRansomwareScanStatuses(ids)
                            .forEach((id, status) -> pageScanStatuses.put(
                                id,
                                DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, status)
                            ));
                    } else {
                        ids.forEach(id -> pageScanStatuses.put(id, null));
                    }
                }
                backupDtoConverter.setOtherSavepointInfoWithScanStatus(boId, sp, dto, stateInfo, newerSavepoint,
                    pageScanStatuses.get(sp.getId()));
            }

            resultList.add(dto);
        }
        return resultList;
    }

    private Map<Long, Savepoint> getNewerSavepoints(List<Savepoint> savepoints) {
        return getNewerSavepoints(savepoints, savepoints);
    }

    /**
     * Maps each displayed savepoint id to the next later savepoint in its chronology. Points with
     * no creation time, a federated invalid check state or pending removal are left out, and the
     * first savepoint per timestamp wins. Federated savepoints compare only within their actual
     * member repository. Example: 10, 20, 30 with 20 displayed gives 30.
     */
    private Map<Long, Savepoint> getNewerSavepoints(List<Savepoint> savepoints, List<Savepoint> displayedSavepoints) {
        NavigableMap<DateTime, Savepoint> allPoints = new TreeMap<>();
        Map<Long, NavigableMap<DateTime, Savepoint>> memberPoints = new HashMap<>();
        for (Savepoint sp : savepoints) {
            if (sp.getCreated() == null || sp.getCheckState().isFederatedRepositoryInvalidState() || sp.isPendingRemoval()) {
                continue;
            }
            allPoints.putIfAbsent(sp.getCreated(), sp);
            if (sp.isFederatedRepositorySavepoint()) {
                memberPoints
                    .computeIfAbsent(sp.getActualRepositoryId(), ignored -> new TreeMap<>())
                    .putIfAbsent(sp.getCreated(), sp);
            }
        }
        Map<Long, Savepoint> result = new HashMap<>();
        for (Savepoint sp : displayedSavepoints) {
            if (sp.getCreated() == null) {
                continue;
            }
            // A member with no valid savepoints has no chronology, so its displayed savepoints get
            // no newer entry.
            NavigableMap<DateTime, Savepoint> chronology = sp.isFederatedRepositorySavepoint()
                ? memberPoints.get(sp.getActualRepositoryId())
                : allPoints;
            Map.Entry<DateTime, Savepoint> next = chronology == null
                ? null
                : chronology.higherEntry(sp.getCreated());
            if (next != null) {
                result.put(sp.getId(), next.getValue());
            }
        }
        return result;
    }

    /**
     * Builds DTOs in reverse input order and flags the last input element, which becomes the first
     * output row, as latest. Unlike the repository path it adds no corruption, scan or
     * architecture data, and reads the current time per row.
     */
    private List<SavepointDto> toSavepointDto(List<Savepoint> savepoints) {
        if (savepoints == null || savepoints.isEmpty()) {
            return Collections.emptyList();
        }
        
        int size = savepoints.size();
        List<SavepointDto> resultList = new ArrayList<>();
        for (int i = size - 1; i >= 0; i--) {
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            final Savepoint sp = savepoints.get(i);

            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

            SavepointDto dto = new SavepointDto();
            final CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
            dto
                .setId(sp.getId())
                .setUuid(sp.getUuid())
                .setName(sp.getName())
                .setAdded(String.valueOf(sp.getCreated()))
                .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), now))
                .setCheckedDate(String.valueOf(sp.getChecked()))
                .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                .setExpired(sp.getExpirationDate())
                .setUseJobRetention(sp.getUseJobRetention())
                .setDescription(sp.getDescription())
                .setConsumed(sp.getConsumed())
                .setOriginalId(sp.getOriginalId())
                .setScheduleName(sp.getScheduleName())
                .setStatistics(sp.getStatistics())
                .setLatest(i == (size - 1))
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(lockReasons)
                .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                .setCanProvidePassword(encryptionStateResponse.isCanProvidePassword());

            resultList.add(dto);
        }
        
        return resultList;
    }

    /**
     * Loads a repository by id and treats FI job repository members as not found, so public
     * methods cannot address them directly. A null id or a missing repository fails the same way,
     * wrapped.
     */
    private BackupRepository getRepo(Long id) throws BackupManagementException {
        try {
            BackupRepository br = id != null ? gr.get(BackupRepository.class, id) : null;
            if (br != null && br.isFiJobRepositoryMember()) {
                br = null;
            }
            ValidationUtils.assertNotNull(br, "common.no.item");
            return br;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    private MaintenanceExecution getRepoMaintenanceExecution(BackupRepository br, MaintenanceExecution.TYPE maintenanceType) throws BackupManagementException {
        try {
            return repositoryMaintenanceExecutionService.getRecentExecution(br, maintenanceType);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Only self-heal, space reclaim and backup verification events map to an execution type; any
     * other calendar type throws FeatureNotSupportedException.
     */
    private MaintenanceExecution.TYPE getRepoMaintenanceType(CalendarEventDto.TYPE calendarEventType) {
        return switch (calendarEventType) {
            case BR_SELF_HEAL -> MaintenanceExecution.TYPE.SELF_HEAL;
            case BR_SPACE_RECLAIM -> MaintenanceExecution.TYPE.SPACE_RECLAIM;
            case BR_BACKUP_VERIFICATION -> MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
            default -> throw new FeatureNotSupportedException("Unsupported repository maintenance execution type");
        };
    }

    /**
     * A null repository passes; only a repository with pending import approval is refused, with
     * the not-ready message.
     */
    private void assertImportApproved(BackupRepository br) throws BackupManagementException {
        if (br != null && br.isImportApprovalPending()) {
            throw new BackupManagementException(Lang.get("services.backup.repo.is.not.ready"));
        }
    }

    /**
     * A pending approval keeps the guard's own message; any other failure is wrapped as it is.
     */
    private void assertImportApprovedForRetention(List<Long> savepointIds) throws BackupManagementException {
        try {
            retentionImportApprovalGuard.assertImportApproved(savepointIds);
        } catch (ImportApprovalPendingException e) {
            throw new BackupManagementException(e.getMessage(), e);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Refuses when the object's repository is not ready for use. A null object passes, and an
     * object with no repository counts as ready. The object is reattached inside a read callback
     * before its repository is read.
     */
    private void assertRepositoryReadyForUse(final BackupObject bo) throws BackupManagementException {
        if (bo == null) {
            return;
        }
        
        final boolean notReady;
        try {
            notReady = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupRepository br = gr.reattach(bo).getRepository();

                    return (T) Boolean.valueOf(br != null && br.isNotReadyForUse());
                }
            });
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
        
        if (notReady) {
            throw new BackupManagementException(Lang.get("services.backup.repo.is.not.ready"));
        }
    }

    /**
     * A missing object becomes BackupManagementException through the not-null assertion inside the
     * try.
     */
    private BackupObject getBoById(Long id) throws BackupManagementException {
        try {
            BackupObject bo = gr.get(BackupObject.class, id);
            ValidationUtils.assertNotNull(bo, "common.no.item");
            return bo;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * With checkExisting false a missing savepoint returns null, which the caller must handle;
     * with true it fails as not found.
     */
    private Savepoint getSpById(Long spId, boolean checkExisting) throws BackupManagementException {
        try {
            Savepoint sp = gr.get(Savepoint.class, spId);

            if (checkExisting) {
                ValidationUtils.assertNotNull(sp, "common.no.item");
            }

            return sp;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * An empty or null list returns an empty list without calling the converter; otherwise every
     * row is rendered against one shared current time.
     */
    private List<BackupRepositoryDto> toDtoBackupRepositories(List<BackupRepository> list) throws BackupServiceException {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }

        return backupDtoConverter.toDtoRepositoryList(list, DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Queues repository repair with errors reported as an alarm; only after success does the
     * service run its follow-up with the verification flag.
     */
    private void repairRepository(BackupRepository br, boolean isOverwriteRepositoryMetadata, boolean isOverwriteRecoveredBackupObject, boolean isDeleteNonRecoverableObjects, boolean isVerifyBackupObject) throws BackupServiceException {
        RepairBackupRepositoryRequest repairRequest = new RepairBackupRepositoryRequest(br, isOverwriteRepositoryMetadata, isOverwriteRecoveredBackupObject, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);
        repairRequest.setCallback((success, e, o) -> {
            if (!success) {
                return;
            }

            backupService.handleRepairRepositorySuccess(br, isVerifyBackupObject);
        });
        backupService.repairRepository(repairRequest);
    }

    /**
     * Queues repair of one backup object with errors as an alarm. After success it starts
     * verification of the object when requested, otherwise self-heal-only maintenance that is
     * skipped if its lock fails. Exceptions from that follow-up are caught and dropped, so they do
     * not affect the repair result.
     */
    private void repairBackupObject(BackupRepository br, BackupObject bo, boolean isDeleteNonRecoverableObjects, boolean isVerifyBackupObject) throws BackupServiceException {
        RepairBackupObjectRequest repairRequest = new RepairBackupObjectRequest(bo, br, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);
        repairRequest.setCallback((success, e, o) -> {
            if (!success) {
                return;
            }

            try {
                if (isVerifyBackupObject) {
                    StartBackupObjectVerificationRequest verificationRequest = new StartBackupObjectVerificationRequest()
                            .setBo(bo);
                    verificationRequest.setAsync(true);
                    backupService.startBackupObjectVerification(verificationRequest);
                } else {
                    StartMaintenanceRequest maintenanceRequest = new StartMaintenanceRequest()
                        .setBr(br)
                        .setSelfHealing(true)
                        .setSpaceReclaim(false)
                        .setVerifyBackups(false)
                        .setInterruptSpaceReclaim(false)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                    maintenanceRequest.setAsync(true);
                    maintenanceRequest.setSkipOnLockFail(true);
                    backupService.startMaintenance(maintenanceRequest);
                }
            } catch (Exception ignore) {
            }
        });
        backupService.repairBackupObject(repairRequest);
    }

    /**
     * SaaS, local, EBS and deduplication appliance types keep the storage type from the DTO; every
     * other type is opened as forever incremental.
     */
    private BackupRepository.DATA_STORAGE_TYPE getDataStorageTypeForAddExisting(BackupRepositoryDto repositoryDto) {
        BackupRepositoryDto.TYPE type = repositoryDto.getType();
        if (BackupRepositoryDto.TYPE.SAAS.equals(type) || BackupRepositoryDto.TYPE.LOCAL.equals(type) ||
                BackupRepositoryDto.TYPE.AMAZON_EBS.equals(type)||
                BackupRepositoryDto.TYPE.DEDUPLICATION_APPLIANCE.equals(type))
            return DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, repositoryDto.getDataStorageType());
        else
            return BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
    }

    /**
     * Queues a space reclaim repair with errors as an alarm; on success the service's handler gets
     * the request and the verification flag.
     */
    private void repairSpaceReclaim(BackupRepository br, boolean isVerifyBackupObject) throws BackupServiceException {
        RepairSpaceReclaimRequest repairRequest = new RepairSpaceReclaimRequest(br);
        repairRequest.setAsync(true)
            .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
            .setInitiator(AbstractRequest.INITIATOR.USER);
        repairRequest.setCallback((success, e, o) -> {
            if (!success) {
                return;
            }

            backupService.handleRepairSpaceReclaimSuccess(repairRequest, isVerifyBackupObject);
        });
        backupService.repairSpaceReclaim(repairRequest);
    }

    /**
     * Lists jobs that depend on the given repository vids, reported as blocking items with the
     * owning job.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Transactional(readOnly = true)
    public OperationCheckResponseDto getAffectedJobs(List<String> repositoryVidList) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(repositoryVidList, "common.error.empty.value", "idList");
        try {
            OperationCheckResponse response = backupService.getDependentJobs(repositoryVidList);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Creates or saves a federated repository from the DTO's members and maintenance settings. The
     * service calls back with the saved repository so it can be synced to related tenants, using
     * removal locks when provided; a sync with errors logs a warning listing failed names and
     * raises alarms.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long createFederatedRepository(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            validateEncryptionPassword(instance);

            CreateFederatedBackupRepositoryRequest request = new CreateFederatedBackupRepositoryRequest()
                    .setId(instance.getId())
                    .setName(instance.getName())
                    .setDescription(instance.getDescription())
                    .setFederatedRepositoryMembers(instance.getFederatedRepositoryMembers())
                    .setMaintenanceInfo(new MaintenanceInfo()
                            .setSelfHeal(instance.isSelfHeal())
                            .setUseSelfHealSchedule(instance.isUseSelfHealSchedule())
                            .setSelfHealSchedule(DtoHelperService.create(instance.getSelfHealSchedule()))
                            .setSelfHealOverrideJobs(instance.isSelfHealOverrideJobs())
                            .setUseVerificationSchedule(instance.isUseVerificationSchedule())
                            .setVerificationSchedule(DtoHelperService.create(instance.getVerificationSchedule()))
                            .setVerificationOverrideJobs(instance.isVerificationOverrideJobs())
                            .setUseConsolidationSchedule(instance.isUseConsolidationSchedule())
                            .setConsolidationSchedule(DtoHelperService.create(instance.getConsolidationSchedule()))
                            .setConsolidationOverrideJobs(instance.isConsolidationOverrideJobs())
                            .setUseDetachSchedule(instance.isUseDetachSchedule())
                            .setDetachSchedule(DtoHelperService.create(instance.getDetachSchedule()))
                            .setAttachSchedule(DtoHelperService.create(instance.getAttachSchedule()))
                            .setDeleteAndRecreateOnAttach(instance.isDeleteAndRecreateOnAttach())
                    );
            BackupRepository br = backupService.createFederatedRepository(request, (saved, removalLocks) -> {
                AssignRepositoriesResponse syncResponse = removalLocks == null
                    ? tenantRepositoryDiscoverService.syncToRelatedTenant(saved)
                    : tenantRepositoryDiscoverService.syncToRelatedTenant(saved, removalLocks);
                if (syncResponse != null && syncResponse.hasError()) {
                    alerter.l7warn(
                        "services.backup.federated.operation.save.tenant.sync.failed",
                        saved.getName(),
                        joinNames(syncResponse.getFailedNewItems()),
                        joinNames(syncResponse.getFailedUnassignedItems())
                    );
                    tenantRepositoryDiscoverService.alarmSyncFailures(saved, syncResponse);
                }
            });
            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Null becomes an empty string, so the warning still formats. Example: [a, b] gives "a, b".
     */
    private static String joinNames(List<String> names) {
        return names == null ? "" : String.join(", ", names);
    }

    /**
     * Accepts only a plain member whose federated repository exists and has the FEDERATED type; FI
     * job repositories and non-members fail with the given message naming the repository.
     */
    private BackupRepository getRealFederatedRepositoryMember(Long id, String messageKey) throws BackupManagementException {
        BackupRepository br = getRepo(id);
        BackupRepository federatedRepository = br.isFederatedRepositoryMember() && !br.isFiJobRepository() ? gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : null;
        if (federatedRepository == null || federatedRepository.getType() != BackupRepository.TYPE.FEDERATED) {
            throw new BackupManagementException(Lang.get(messageKey, br.getNameDesired()));
        }

        return br;
    }

    /**
     * Locks or unlocks one federated member with the user as state reason; the member must pass
     * the federated member check.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @PreAuthorize("@BackupFacadeSecurityCheckService.canLock(authentication, #id)")
    public void lockFederatedRepositoryMember(Long id, boolean locked) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRealFederatedRepositoryMember(id, "services.backup.federated.operation.lock.member.fail.no.member");

        try {
            backupService.lockFederatedRepositoryMember(br, locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Migrates a locked federated member, optionally for one backup object only; an unlocked
     * member is refused before the service is called.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @PreAuthorize("@BackupFacadeSecurityCheckService.canLock(authentication, #id)")
    public void migrateFederatedRepositoryMember(Long id, Long backupObjectId) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRealFederatedRepositoryMember(id, "services.backup.federated.operation.migrate.fail.no.member");
        BackupObject bo = backupObjectId != null ? getBoById(backupObjectId) : null;

        if (!br.isFederatedRepositoryMemberLocked()) {
            throw new BackupManagementException(Lang.get("services.backup.federated.operation.migrate.fail.no.lock", br.getNameDesired()));
        }

        try {
            MigrateFederatedRepositoryRequest request = new MigrateFederatedRepositoryRequest()
                    .setBackupRepository(br)
                    .setBackupObject(bo)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.migrateFederatedRepositoryMember(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Checks password strength only when encryption is on and a non-empty password is supplied, so
     * a missing password passes here.
     */
    private void validateEncryptionPassword(BackupRepositoryDto instance) throws BackupManagementException {
        Boolean shouldCheckEncryptionPassword = Boolean.TRUE.equals(instance.getEncryption())
            && instance.getEncryptionPassword() != null
            && !instance.getEncryptionPassword().isEmpty();
        if (shouldCheckEncryptionPassword) {
            if (!CommonUtils.isPasswordValid(instance.getEncryptionPassword())) {
                throw new BackupManagementException(Lang.get("common.error.invalid.password"));
            }
        }
    }

    /**
     * Fills the summary's savepoint creation time when the summary names a savepoint that loads
     * and has a creation time; a load failure leaves it unset.
     */
    private void enrichScanLogPageSummaryWithSavepointCreated(RansomwareScanLogPageDto dto) {
        if (dto == null || dto.getSummary() == null) {
            return;
        }
        Long savepointId = dto.getSummary().getSavepointId();
        if (savepointId == null) {
            return;
        }
        try {
            Savepoint savepoint = savepointService.getById(savepointId);
            if (savepoint != null && savepoint.getCreated() != null) {
                dto.getSummary().setSavepointCreated(savepoint.getCreated());
            }
        } catch (SavepointServiceException ignored) {
            // savepointCreated stays unset when the savepoint cannot be loaded.
        }
    }

    /**
     * Converts a storage page into the API DTO: summary fields copied, scan result and method
     * mapped, items converted. The scan method maps by enum name, so a name missing from the API
     * enum throws IllegalArgumentException.
     */
    private static RansomwareScanLogPageDto toRansomwareScanLogPageDto(
        RansomwareScanLogStorageService.ScanLogPage pageResult
    ) {
        var s = pageResult.getSummary();
        RansomwareScanLogPageSummaryDto summaryDto = new RansomwareScanLogPageSummaryDto()
            .setScanLogId(s.getScanLogId())
            .setRepositoryUuid(s.getRepositoryUuid())
            .setBackupObjectId(s.getBackupObjectId())
            .setSavepointId(s.getSavepointId())
            .setScanResultType(mapToApiScanStatus(s.getScanResultType()))
            .setScanMethod(s.getScanMethod() != null ? ApiConstants.SCAN_METHOD.valueOf(s.getScanMethod().name()) : null)
            .setCreatedTime(s.getCreatedTime())
            .setAntivirusName(s.getAntivirusName())
            .setInfectedFileCount(s.getInfectedFileCount());
        List<RansomwareScanLogDto> items = Collections.emptyList();
        if (pageResult.getItems() != null && !pageResult.getItems().isEmpty()) {
            items = pageResult.getItems().stream().map(BackupFacade::scanLogItemToDto).collect(Collectors.toList());
        }
        return new RansomwareScanLogPageDto()
            .setSummary(summaryDto)
            .setItems(items)
            .setTotal(pageResult.getTotal())
            .setPage(pageResult.getPage())
            .setPageSize(pageResult.getPageSize());
    }

    /**
     * The item's savepoint status takes precedence over its scan result type. Example: savepoint
     * status CLEAN with result INFECTED gives CLEAN; the id is always null.
     */
    private static RansomwareScanLogDto scanLogItemToDto(RansomwareScanLogStorageService.ScanLogItem item) {
        ApiConstants.RANSOMWARE_SCAN_STATUS explicitStatus = mapToApiScanStatus(item.getSavepointStatus());
        return new RansomwareScanLogDto()
            .setId(null)
            .setName(item.getName())
            .setType(explicitStatus != null ? explicitStatus : mapToApiScanStatus(item.getType()))
            .setDescription(item.getDescription())
            .setDetectionDate(item.getDetectionDate());
    }

    /**
     * Null stays null, the three known statuses map by name, and any other status becomes
     * NOT_SCANNED.
     */
    private static ApiConstants.RANSOMWARE_SCAN_STATUS mapToApiScanStatus(SavepointRansomwareScan.SCAN_STATUS status) {
        if (status == null) {
            return null;
        }
        return switch (status) {
            case INFECTED -> ApiConstants.RANSOMWARE_SCAN_STATUS.INFECTED;
            case CLEAN -> ApiConstants.RANSOMWARE_SCAN_STATUS.CLEAN;
            case NO_THREAT_DETECTED -> ApiConstants.RANSOMWARE_SCAN_STATUS.NO_THREAT_DETECTED;
            default -> ApiConstants.RANSOMWARE_SCAN_STATUS.NOT_SCANNED;
        };
    }

    /**
     * A successful scan maps to NO_THREAT_DETECTED, infected to INFECTED, anything else to
     * NOT_SCANNED, and null to null.
     */
    private static ApiConstants.RANSOMWARE_SCAN_STATUS mapToApiScanStatus(ScanDiskResponse.SCAN_RESULT_TYPE type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            case INFECTED -> ApiConstants.RANSOMWARE_SCAN_STATUS.INFECTED;
            case SUCCESS -> ApiConstants.RANSOMWARE_SCAN_STATUS.NO_THREAT_DETECTED;
            default -> ApiConstants.RANSOMWARE_SCAN_STATUS.NOT_SCANNED;
        };
    }

    /**
     * Builds the default repository list filter: repositories with no federated repository id, or
     * of type FI_JOB_FEDERATED. The second branch is needed because create's callback sets such
     * repositories' federated id to their own id, which the null branch alone would exclude.
     */
    private DataFilter buildDefaultRepositoriesFilter() {
        DataFilter filter = DataFilter.createSortedBy(BackupRepositoryFilter.NAME);
        List<DataFilterCriterion> cris = new ArrayList<>();
        DataFilterCriterion criterion = new DataFilterCriterion().setType(DataFilterCriterion.TYPE.OR);
        criterion.setCriteria(CollectionUtils.arl(DataFilterCriterion.create(
                BackupRepositoryFilter.FEDERATED_REPOSITORY_ID,
                DataFilterCriterion.TYPE.NULL),
                        DataFilterCriterion.create(
                                BackupRepositoryFilter.REPOSITORY_TYPE.name(),
                                DataFilterCriterion.TYPE.EQ,
                                BackupRepository.REPOSITORY_TYPE.FI_JOB_FEDERATED
                                .toString()
                            )
            )
        );
        cris.add(criterion);
        filter.setCriteria(cris);
        return filter;
    }
}
