/*
 * Serves the remote-callable tenant management API. Master-tenant callers use it to list tenants
 * and labels, load a tenant for editing under an exclusive lock, validate and save tenant
 * definitions, and submit enable, disable, remove and rollback requests to MultitenancyService.
 * Remote tenants use it by authenticating with credentials, a tenant uuid and an st uuid: they can
 * check authorization, fetch the web certificate, pair through getMspInfo, fetch a signed
 * allocated license and toggle license override. Saving runs createValidationResult first (draft
 * creation, fencing validation, license allocation checks), then create or update, then queues
 * discovery, which takes over the repository and creation locks. Remote-tenant allocation state is
 * read and changed while RemoteTenantAllocationLock.LOCK is held. Almost every entry point wraps
 * failures in MultitenancyManagementException.
 */
package com.company.product.services.multitenancy.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.call.GetTenantsRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantInfoRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantLabelsRequest;
import com.company.product.api.services.multitenancy.call.TenantConfiguredResponse;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedInventoriesFromOthersDto;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.api.services.multitenancy.dto.MspDetails;
import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.multitenancy.dto.TenantShortDto;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.GetRemoteTenantAllocatedLicenseResponse;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.httpproxy.core.HttpProxyServerService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.shared.license.MspAllocatedLicenseSignatureUtils;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.TenantScopeCheckService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.fencing.call.CollectTenantUsageStatisticResponse;
import com.company.product.services.multitenancy.label.MultitenancyLabelService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantFilter;
import com.company.product.services.multitenancy.util.LicenseAllocationRetentionUtils;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;
import com.company.product.services.security.user.core.UsersServiceException;
import com.company.product.services.security.user.facade.UserDtoHelperService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.call.GetWebUiSslCertificateResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.EditLockLostException;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each method's RemotingApiMethod flags control who may call it. Nearly all of them allow the
 * master tenant and refuse tenants. The remote-tenant connection calls also disable batching.
 * markSetupWizardCompleted sets no flags and relies instead on an explicit scope check.
 */
@Service
@RemotingApiAction(MultitenancyManagement.class)
public class MultitenancyFacade implements MultitenancyManagement {

    /**
     * Field names attached to license-allocation validation failures so a failure can be matched
     * to the input it concerns. getAllocationFieldName maps each ALLOCATION_DIMENSION to one of
     * these, and getAllocationDimension maps back by searching all dimensions.
     * ALLOCATION_FIELD_NAS also gets special handling for its message value and unit key.
     */
    private static final String ALLOCATION_FIELD_SHARED = "allocatedShared";
    private static final String ALLOCATION_FIELD_SHARED_FOR_RTR = "allocatedSharedForRtr";
    private static final String ALLOCATION_FIELD_EC2_INSTANCES = "allocatedEc2Instances";
    private static final String ALLOCATION_FIELD_PHYSICAL_SERVERS = "allocatedPhysicalServers";
    private static final String ALLOCATION_FIELD_PHYSICAL_WORKSTATIONS = "allocatedPhysicalWorkstations";
    private static final String ALLOCATION_FIELD_OFFICE365_USERS = "allocatedOffice365Users";
    private static final String ALLOCATION_FIELD_ORACLE_DATABASES = "allocatedOracleDatabases";
    private static final String ALLOCATION_FIELD_NAS = "allocatedNas";
    private static final String ALLOCATION_FIELD_NAS_SUBSCRIPTION = "allocatedNasSubscription";
    private static final String ALLOCATION_FIELD_PROTECTED_VMS = "protectedVms";
    private static final String ALLOCATION_FIELD_PROTECTED_VMS_FOR_RTR = "protectedVmsForRtr";
    /**
     * Passed as the timeout argument of mspPreLoadService.getRemoteTenantUsageInfo, but only when
     * a save of a connected remote tenant is validated. Display paths call the overload without a
     * timeout.
     */
    private static final int REMOTE_TENANT_USAGE_VALIDATION_TIMEOUT = 20000;

    /**
     * Used to read a tenant's exclusive or shared locked status for DTOs. save also uses it to
     * release the repository lock when discovery never takes ownership of it.
     */
    @Autowired
    private LockService lockService;
    /**
     * Generic entity access for every read, save and remove in this class. readAndReturn and read
     * group several lookups into one read closure.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private UserDtoHelperService userDtoHelperService;
    @Autowired
    private InventoryNodeService inventoryNodeService;
    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    private SslCertificateService sslCertificateService;
    /**
     * Source of remote tenants' reported usage, both for display and for checking a save against
     * what the remote side already consumes.
     */
    @Autowired
    private MspPreLoadService mspPreLoadService;


    @Autowired
    private RunAsService runAsService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private MultitenancyService multitenancyService;
    @Autowired
    private TenantScopeCheckService tenantScopeCheckService;
    @Autowired
    private MultitenancyFencingService multitenancyFencingService;
    @Autowired
    private MultitenancyLabelService multitenancyLabelService;
    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;
    @Autowired
    private TenantService tenantService;
    /**
     * Keeps per-tenant version-compatibility support for the proxy. Its cached entry is
     * invalidated whenever a remote tenant's version or capability info may have changed.
     */
    @Autowired
    private HttpProxyServerService httpProxyServerService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Alert channel for remote-tenant connection problems: missing certificate, rejected
     * allocations, failed reservations and unexpected override failures.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerterMSPConnection;

    /**
     * Light tenant list with only name, id and uuid. With no request or no filter it loads the
     * first page sorted by name. The loaded page is then sorted by name again in memory, so a
     * custom sort only decides which tenants are loaded, not their order in the result.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    public ListResponse<TenantShortDto> getTenantsShort(@N GetTenantsRequest request) throws MultitenancyManagementException {
        try {
            // A request without a filter is treated the same as a null request.
            DataFilter filter = (request == null || request.getFilter() == null) ? DataFilter.createSortedByName() : DtoHelperService.create(request.getFilter());
            ListResult list = gr.getList(Tenant.class, FilterUtils.convertCriteria(TenantFilter.class, filter));
            List<Tenant> tenants = list.getList();
            // An empty page returns ListResponse.empty() rather than a list with the total count.
            if (tenants.isEmpty()) {
                return ListResponse.empty();
            }
            List<TenantShortDto> result = tenants.stream().map(tenant -> new TenantShortDto().setName(tenant.getName()).setId(tenant.getId()).setUuid(tenant.getUuid())).sorted(Comparator.comparing(TenantShortDto::getName)).toList();


            // The total comes from the query rather than the page size, so paging clients see how
            // many tenants match overall.
            return new ListResponse<>(result, list.getTotalCount().intValue());
        } catch (Throwable t) {
            // Throwable is caught, so errors are wrapped as well as checked exceptions.
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Loads everything the tenant editor needs and keeps the tenant exclusively locked. A lock
     * uuid the caller already holds for this id is reused; otherwise a new lock is taken and
     * wasCreated is set. Only a lock created by this call is dropped on failure, so a failed
     * reload never releases the editor's existing lock. The returned DTO carries the lock uuid,
     * which refreshExclusiveLock and save expect back.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public TenantInfoDto getTenantForEdit(Long id, @N String lockUuid) throws MultitenancyManagementException {
        boolean wasCreated = false;
        try {
            // Fetched before locking so the lock is taken on an existing tenant. The remote check
            // after the read closure also reads this instance.
            Tenant tenantTmp = getTenant(id);
            // lockUuid may be null. isLocked then decides whether a new lock is needed.
            boolean isLocked = multitenancyService.isLocked(lockUuid, id);
            if (!isLocked) {
                lockUuid = multitenancyService.lockTenantForEditing(tenantTmp);
                wasCreated = true;
            }
            TenantInfoDto tenantInfoDto = (TenantInfoDto) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Tenant tenant = getTenant(id);
                    TenantDto tenantDto = extractTenantInfoWithoutUsage(tenant);
                    TenantInventoryDto tenantInventory = new TenantInventoryDto();
                    //extract data like inventory/users/TH... and put this in dto
                    if (tenant.getTenantInventoryReference() != null && tenant.getTenantInventoryReference().getJsonInventories() != null) {
                        // Stored inventory JSON is parsed into a generic map tree. pruneMissing
                        // then drops nodes whose vids no longer exist, so the editor never shows
                        // deleted inventory.
                        LinkedTreeMap nodes = SerializationUtils.getSharedGsonInstance().fromJson(tenant.getTenantInventoryReference().getJsonInventories(), LinkedTreeMap.class);
                        NodeUtils.pruneMissing(nodes, InventoryUtils.getExistingVids(gr, NodeUtils.collectAllVids(nodes))::contains);
                        tenantInventory.setNodes(nodes);
                    }

                    // getTransporterHosts is used without a null check, so the tenant must have a
                    // list, possibly empty.
                    List<TransporterHost> listThs = tenant.getTransporterHosts();
                    TransporterHostDto[] dtos = new TransporterHostDto[listThs.size()];
                    for (int i = 0; i < listThs.size(); i++) {
                        dtos[i] = transporterDtoHelperService.toDto(listThs.get(i));
                    }

                    // Federated members that are not fi job repositories are filtered out before
                    // conversion. For example, a plain member of a federated repository
                    // disappears, while an fi job repository stays even if it is a member.
                    List<BackupRepository> backupRepositoryList = tenant.getBackupRepositories();
                    //Only fi job can select fi repository that not part of other repository, other repository members cannot be selected directly
                    backupRepositoryList.removeIf(br -> br.isFederatedRepositoryMember() && !br.isFiJobRepository());
                    BackupRepositoryDto[] backupRepositoryDtos = new BackupRepositoryDto[backupRepositoryList.size()];
                    for (int i = 0; i < backupRepositoryList.size(); i++) {
                        backupRepositoryDtos[i] = toDto(backupRepositoryList.get(i));
                    }
                    // Users are converted by the user DTO helper inside the same read closure.
                    List<UserDto> userDtos = userDtoHelperService.getTenantUsers(tenant);

                    return (T) new TenantInfoDto().setTenant(tenantDto).setTenantInventory(tenantInventory).setUsers(userDtos.toArray(new UserDto[userDtos.size()])).setTransporters(dtos).setRepositories(backupRepositoryDtos);
                }
            });

            // Resource usage comes from the licensing service and is applied outside the read
            // closure.
            applyResourceUsage(tenantInfoDto.getTenant());
            // Blocking items and proxy transporter uuids are only filled for enabled local
            // tenants. For remote or disabled tenants these stay unset.
            if (tenantInfoDto.getTenant().isEnabled() && !tenantTmp.isRemoteTenant()) {
                updateBlockingItemsForTransporters(tenantInfoDto);
                updateBlockingItemsForBackupRepositories(tenantInfoDto);
                // Runs as system in the edited tenant's scope, so getAll returns the transporter
                // hosts visible there. It keeps only proxy transporters and returns their runtime
                // uuids.
                List<String> uuidProxyTransporters = new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        List<TransporterHost> all = gr.getAll(TransporterHost.class);
                        return (T) all.stream().filter(TransporterHost::getIsProxyTransporter).map(t -> t.getRuntimeInfo().getUuid()).toList();
                    }
                }.runAsSystem(tenantInfoDto.getTenant().getUuid());
                tenantInfoDto.setProxyUuidtransporters(uuidProxyTransporters);
            }
            // Either the caller's lock uuid or the newly created one. The client must send it back
            // on save.
            tenantInfoDto.setLockUuid(lockUuid);
            return tenantInfoDto;
        } catch (Throwable t) {
            //deal with currently created lock in case exception will occurred
            if (wasCreated) {
                // Failures while dropping the lock are swallowed, so the original error is the one
                // reported.
                try {
                    multitenancyService.dropExclusiveLock(lockUuid);
                } catch (MultitenancyServiceException e) {
                    //ignore the exception
                }
            }
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Extends the exclusive edit lock identified by uuid for tenant id. The service's exception is
     * wrapped.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public String refreshExclusiveLock(String uuid, Long id) throws MultitenancyManagementException {
        try {
            return multitenancyService.refreshExclusiveLock(uuid, id);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Releases the exclusive edit lock by uuid, for example when the editor closes without saving.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public void dropExclusiveLock(final String uuid) throws MultitenancyManagementException {
        try {
            multitenancyService.dropExclusiveLock(uuid);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * The id is validated outside the try, so an invalid id fails with the validation exception
     * itself. A missing tenant fails inside getTenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    public String getTenantUuid(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Tenant tenant = getTenant(id);
            return tenant != null ? tenant.getUuid() : null;
        } catch (Throwable e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Asks the fencing service for inventories assigned to other tenants than this id.
     * extractVidsInUsed then splits their vids into leaf vids and container vids, so the editor
     * can mark both kinds as taken.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public AssignedInventoriesFromOthersDto getAssignedInventories(Long id) throws MultitenancyManagementException {
        try {
            List<Map> assignedInventories = multitenancyFencingService.getAssignedInventories(id, false, null);
            List<String> leafVidsFromOthers = new ArrayList<>();
            List<String> containerVidsFromOthers = new ArrayList<>();
            NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);
            return new AssignedInventoriesFromOthersDto(leafVidsFromOthers, containerVidsFromOthers);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Returns the ids of repositories assigned to tenants other than this id, straight from the
     * fencing service.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public List<Long> getOtherTenantAssignedRepositoryIds(Long id) throws MultitenancyManagementException {
        try {
            return multitenancyFencingService.getOtherTenantAssignedRepositoryIds(id);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Builds one set of vids in use for this tenant: VM vids from getAssignedVmInUsed plus the
     * second element of each non-VM pair. The set returned by the service is extended in place,
     * and a vid present in both sources appears once.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public Set<String> getAssignedInventoryInUsed(Long id) throws MultitenancyManagementException {
        try {
            Set<String> items = multitenancyFencingService.getAssignedVmInUsed(id);
            List<Pair<String, String>> inventoryInUsedExcludeVmVids = multitenancyFencingService.getAssignedInventoryInUsedExcludeVm(id);
            //extract only the leaf vid
            for (Pair<String, String> pairVids : inventoryInUsedExcludeVmVids) {
                items.add(pairVids.getTwo());
            }
            return items;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Runs the same validation that save runs, without saving. For a new tenant without a draft id
     * it may create a draft, and it returns that draft id in the result only when validation
     * passed. The Licensed annotation lists both the create and edit properties with value true.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = {LicensingConstants.PROPERTY.TENANT_CAN_CREATE, LicensingConstants.PROPERTY.TENANT_CAN_EDIT}, value = {true, true})
    @RunAsMasterTenant
    public ValidateTenantInfoDto validateTenantInfo(SaveTenantInfoRequest request) throws MultitenancyManagementException {
        try {
            return createValidationResult(request);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Creates or updates a tenant, then queues asynchronous discovery. The locals track what this
     * call owns: a claimed edit lock, a creation lock, a repository lock and the request's tenant
     * draft. The finally block releases whatever has not been handed over. Ownership passes on as
     * follows: the edit lock is completed after a successful update, while the creation lock,
     * repository lock and draft go to the discovery request once discover returns. A failure
     * before that point releases all of them.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = {LicensingConstants.PROPERTY.TENANT_CAN_CREATE, LicensingConstants.PROPERTY.TENANT_CAN_EDIT}, value = {true, true})
    @RunAsMasterTenant
    @PreAuthorize("@multitenancyFencingService.canSave(#request)")
    public Long save(SaveTenantInfoRequest request) throws MultitenancyManagementException {
        // Becomes true only after discover returns. Until then finally treats the repository lock
        // and the draft as still owned by this call.
        boolean discoveryQueued = false;
        LockContainer lockRepository = null;
        String claimedEditLockUuid = null;
        Long creatingTenantId = null;
        String creationLockUuid = null;
        try {
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            // Resolves the remote flag from the persisted tenant when one exists and writes it
            // onto the request and the DTO. Asking to save a persisted local tenant as remote
            // throws here.
            boolean remoteTenant = applyRemoteTenantType(request);
            boolean isNew = !ValidationUtils.isValidId(tenantInfoDto.getTenant().getId());
            // Editing a disabled tenant only stores the changed fields. For local tenants it skips
            // validation and repository locking, and for all tenants it skips discovery.
            boolean isEditDisabledTenant = !isNew && !tenantInfoDto.getTenant().isEnabled();
            String editLockUuid = tenantInfoDto.getLockUuid();
            // Only existing tenants with a non-blank lock uuid claim the edit lock. A null or
            // blank uuid saves without claiming. A failed claim throws EditLockLostException,
            // which is then wrapped.
            if (!isNew && editLockUuid != null && !editLockUuid.isBlank()) {
                if (!multitenancyService.claimEditLock(editLockUuid, tenantInfoDto.getTenant().getId())) {
                    throw new EditLockLostException(Lang.get("services.mt.tenant.edit.lock.lost.save"));
                }
                // Remembered so that finally releases the claim if anything fails before
                // completeEditLock.
                claimedEditLockUuid = editLockUuid;
            }

            // Validation runs for every remote tenant, and for every local tenant except a
            // disabled one being edited. For example, a new local tenant is validated, an enabled
            // local edit is validated, and a disabled local edit is not. createValidationResult
            // may also create the draft that finally later removes.
            if (remoteTenant || !isEditDisabledTenant) {
                ValidateTenantInfoDto validateTenantInfo = createValidationResult(request);
                multitenancyFencingService.validateTenantInfo(request.getTenantInfoDto().getTenant().getId(), validateTenantInfo);
            }
            if (!remoteTenant && !isEditDisabledTenant) {
                // getRepositories must be non-null here because Arrays.asList is called on it
                // directly. An empty array takes no lock.
                List<BackupRepositoryDto> repositoryDtoList = Arrays.asList(request.getTenantInfoDto().getRepositories());
                if (!repositoryDtoList.isEmpty()) {
                    //lock and persist on datasource all repositories selected by this tenant, to make sure that only this tenant working on updated repository information
                    lockRepository = multitenancyFencingService.lockBackupRepositoryForAssigning(repositoryDtoList);
                }
            }
            // Returns an UpdateTenantRequest whenever the id is valid. That is the same test as
            // isNew, which is why the cast in the update branch holds.
            CreateTenantRequest createRequest = createSavingTenantPartRequest(tenantInfoDto.getTenant(), request.getSessionUuid());
            createRequest.setRemoteTenant(remoteTenant);
            // A newly created remote tenant never starts with license allocation to the remote
            // enabled, whatever the DTO asked for.
            if (isNew && remoteTenant) {
                createRequest.setAllocateLicenseToRemote(false);
            }
            // The inventory tree from the editor is passed along as temporary nodes. A null
            // inventory leaves them unset.
            if (request.getTenantInfoDto().getTenantInventory() != null) {
                createRequest.setTempInventoryNodes(request.getTenantInfoDto().getTenantInventory().getNodes());
            }
            Tenant tenant = isNew ? multitenancyService.create(createRequest) : multitenancyService.update((UpdateTenantRequest) createRequest);
            if (isNew) {
                // A new tenant is locked for creation straight away. The lock is either handed to
                // discovery or dropped in finally, so it cannot outlive a failed save.
                creationLockUuid = multitenancyService.lockTenantForCreation(tenant);
                creatingTenantId = tenant.getId();
            }
            // The edit lock is completed once the update has persisted. Clearing the local stops
            // finally from releasing it a second time.
            if (claimedEditLockUuid != null) {
                multitenancyService.completeEditLock(claimedEditLockUuid);
                claimedEditLockUuid = null;
            }
            // Disabled tenants stop after the update. Because discoveryQueued stays false, finally
            // still removes any draft id the request carried.
            if (isEditDisabledTenant) {
                return tenant.getId();
            }
            //in case of draft creation request the same tenant draft id will be sent to discover request for clean up
            DiscoverTenantRequest discoveryRequest = new DiscoverTenantRequest().setRemoteTenant(remoteTenant).setTenantDraftId(request.getTenantDraftId()).setUsers(Arrays.asList(tenantInfoDto.getUsers()))
                    .setSessionUuid(request.getSessionUuid()).setTenant(tenant).setInventory(tenantInfoDto.getTenantInventory()).setTransporters(tenantInfoDto.getTransporters() != null ? Arrays.asList(tenantInfoDto.getTransporters()) : null).setRepositories(tenantInfoDto.getRepositories() != null ? Arrays.asList(tenantInfoDto.getRepositories()) : null);
            //lock repositories involved, they will be locked/unlocked in discover request
            discoveryRequest.setLockRepository(lockRepository);
            // The discovery request built above wraps the users array without a null check, unlike
            // transporters and repositories, so users must be present. The creation lock uuid
            // travels with the request so discovery can release it.
            discoveryRequest.setCreationLockUuid(creationLockUuid);
            discoveryRequest.setAsync(true);
            // Discovery is queued after the tenant is persisted. If discover throws, finally drops
            // the creation lock, unlocks the repositories and removes the draft, because the flags
            // below were never updated.
            multitenancyService.discover(discoveryRequest);
            // From here on the discovery request owns the repository lock and the draft.
            discoveryQueued = true;
            // Clearing the uuid hands the creation lock to discovery, so finally leaves it alone.
            creationLockUuid = null;
            return tenant.getId();
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        } finally {
            // Cleanup in finally runs whether save succeeded or failed. Each step is guarded by
            // state that is cleared once ownership has passed on.
            if (claimedEditLockUuid != null) {
                multitenancyService.releaseEditLock(claimedEditLockUuid);
            }
            if (creationLockUuid != null) {
                multitenancyService.dropCreationLock(creatingTenantId, creationLockUuid);
            }
            // The repository lock is released only when discovery was never queued. Errors while
            // unlocking are swallowed so they do not hide the original failure.
            if (!discoveryQueued && lockRepository != null) {
                //in case of exception before discovery request will be send, the temp persistent lock will be released in finally
                try {
                    lockService.unlock(lockRepository);
                } catch (Throwable ex) {
                    //ignore this issue
                }
            }
            // The draft is removed only if discovery was not queued. Once queued, the discover
            // request received the draft id and owns its clean-up.
            if (!discoveryQueued && request.getTenantDraftId() != null) {
                try {
                    multitenancyFencingService.removeTenantDraft(request.getTenantDraftId());
                } catch (Throwable e) {
                    //ignore the tenant draft removing
                }
            }
        }
    }

    /**
     * Full tenant list. The DTOs, including lock state, enabled state, user count and connection
     * flag, are built inside one read closure. Resource usage is then applied per tenant outside
     * the closure, with one licensing call each. Without a request or filter the tenants are
     * sorted by name. Only Exception is caught, so errors are not wrapped.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    public ListResponse<TenantDto> getTenants(@N GetTenantsRequest request) throws MultitenancyManagementException {
        try {
            ListResponse<TenantDto> response = (ListResponse<TenantDto>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DataFilter filter = (request == null || request.getFilter() == null) ? DataFilter.createSortedByName() : DtoHelperService.create(request.getFilter());
                    ListResult list = gr.getList(Tenant.class, FilterUtils.convertCriteria(TenantFilter.class, filter));
                    List<Tenant> tenants = list.getList();
                    if (tenants.isEmpty()) {
                        return (T) ListResponse.empty();
                    }
                    List<TenantDto> result = new ArrayList<>(tenants.size());
                    for (Tenant tenant : tenants) {
                        result.add(extractTenantInfoWithoutUsage(tenant));
                    }
                    return (T) new ListResponse<>(result, list.getTotalCount().intValue());
                }
            });
            for (TenantDto tenantDto : response.getChildren()) {
                applyResourceUsage(tenantDto);
            }
            return response;
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Single-tenant summary. Unlike most lookups here, an unknown id returns null instead of
     * failing. Remote tenants take their usage from the remote usage service, while local tenants
     * take it from licensing resource usage plus fencing backup-storage statistics. Storage
     * figures from TenantStatistics are added when a statistics row exists.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    public TenantDto getShortTenantInfo(Long id) throws MultitenancyManagementException {
        try {
            Tenant tenant = gr.get(Tenant.class, id);
            if (tenant == null) {
                return null;
            }
            TenantDto tenantDto = extractCommonTenantData(tenant);
            if (tenant.isRemoteTenant()) {
                updateRemoteTenantInfo(tenantDto);
            } else {
                updateLocalTenantLicenseInfo(tenantDto);
            }
            TenantStatistics ts = gr.getSingleByAttribute(TenantStatistics.class, null, "tenant", tenant);
            updateUsageStatistics(tenantDto, ts);
            return tenantDto;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * A non-empty search string matches labels by partial name. A null or empty string returns all
     * labels ordered by position.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @Transactional(readOnly = true)
    public List<LabelDto> getTenantLabels(@N String searchString) throws MultitenancyManagementException {
        try {
            List<Label> labels = searchString != null && !searchString.isEmpty() ? gr.searchByPartialName(Label.class, searchString) : gr.getAllSortedBy(Label.class, "position");
            List<LabelDto> dtos = new ArrayList<>(labels.size());
            for (Label tl : labels) {
                LabelDto labelDto = new LabelDto().setId(tl.getId()).setName(tl.getName()).setPosition(tl.getPosition());
                dtos.add(labelDto);
            }
            return dtos;
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * All labels ordered by position. The total is simply the list size, since nothing is paged.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_TENANTS")
    public ListResponse<LabelDto> getALlTenantLabels() throws MultitenancyManagementException {
        try {
            List<Label> labels = gr.getAllSortedBy(Label.class, "position");
            List<LabelDto> dtos = new ArrayList<>(labels.size());
            for (Label tl : labels) {
                LabelDto labelDto = new LabelDto().setId(tl.getId()).setName(tl.getName()).setPosition(tl.getPosition());
                dtos.add(labelDto);
            }
            return new ListResponse<>(dtos, labels.size());
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * A missing tenant fails inside getTenant with its own MultitenancyManagementException. Only
     * MultitenancyServiceException from isConfigured is wrapped here.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    public boolean isTenantConfigured(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Tenant tenant = getTenant(id);
            return multitenancyService.isConfigured(tenant);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * For example, a local tenant that isConfigured reports as false but whose wizard is completed
     * counts as configured. A remote tenant with the same flags does not. The response also says
     * whether the tenant is remote.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    public TenantConfiguredResponse getTenantConfigured(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Tenant tenant = getTenant(id);
            boolean configured = multitenancyService.isConfigured(tenant);
            if (tenant.isLocalTenant()) {
                // a local tenant also counts as configured once its setup wizard is completed
                configured = configured || tenant.isWizardCompleted();
            }
            return new TenantConfiguredResponse(configured, tenant.isRemoteTenant());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * getTenant runs outside the try, so a missing tenant fails directly. The service's blocking
     * items and owning job are turned into a DTO the UI can show.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemove(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        Tenant tenant = getTenant(id);
        try {
            OperationCheckResponse response = multitenancyService.canRemove(tenant);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Submits one removal request flagged async, marked as started by the user, with the remote
     * flag taken from the tenant. destroyData is passed through unchanged.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_DELETE, value = true)
    public void remove(Long id, boolean destroyData) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Tenant tenant = getTenant(id);
            RemoveTenantRequest request = (RemoveTenantRequest) new RemoveTenantRequest(tenant, destroyData, tenant.isRemoteTenant()).setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            multitenancyService.remove(request);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Submits one async removal request per tenant loaded for the ids. If one submission fails,
     * the loop stops, and requests already submitted stay queued.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_DELETE, value = true)
    public void removeTenants(boolean destroyData, Long... ids) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<Tenant> tenants = gr.get(Tenant.class, ids);
            for (Tenant tenant : tenants) {
                RemoveTenantRequest request = (RemoveTenantRequest) new RemoveTenantRequest(tenant, destroyData, tenant.isRemoteTenant()).setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
                multitenancyService.remove(request);
            }
        } catch (Throwable e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * A tenant locked for creation is left alone and the call returns without an error. Otherwise
     * an async enable request is submitted with the manual reason.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void enable(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Tenant tenant = getTenant(id);
            // if tenant is locked for creation do not try to enable it from UI
            if (multitenancyService.isLockedForCreation(tenant)) {
                return;
            }
            EnableTenantRequest request = new EnableTenantRequest().setTenant(tenant).setRemoteTenant(tenant.isRemoteTenant()).setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL).setEnable(true);
            request.setAsync(true);
            multitenancyService.enable(request);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Only tenants among the ids that are currently disabled are loaded, so ids of enabled tenants
     * are ignored. Tenants locked for creation are skipped individually.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void enableTenants(Long... ids) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<Tenant> disabledList = tenantService.getTenantsByState(Arrays.asList(ids), false);
            for (Tenant tenant : disabledList) {
                // if tenant is locked for creation do not try to enable it from UI
                if (multitenancyService.isLockedForCreation(tenant)) {
                    continue;
                }
                EnableTenantRequest request = new EnableTenantRequest().setTenant(tenant).setRemoteTenant(tenant.isRemoteTenant()).setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL).setEnable(true);
                request.setAsync(true);
                multitenancyService.enable(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Disabling goes through the same enable service call with setEnable(false), flagged async,
     * with the manual reason.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void disable(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Tenant tenant = getTenant(id);
            EnableTenantRequest request = new EnableTenantRequest().setTenant(tenant).setRemoteTenant(tenant.isRemoteTenant()).setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL).setEnable(false);
            request.setAsync(true);
            multitenancyService.enable(request);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Only tenants among the ids that are currently enabled get a disable request. Ids of tenants
     * already disabled are ignored.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void disableTenants(Long... ids) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<Tenant> enabledList = tenantService.getTenantsByState(Arrays.asList(ids), true);
            for (Tenant tenant : enabledList) {
                EnableTenantRequest request = new EnableTenantRequest().setTenant(tenant).setRemoteTenant(tenant.isRemoteTenant()).setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL).setEnable(false);
                request.setAsync(true);
                multitenancyService.enable(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Hands the loaded tenant to the service's rollback. A missing id fails in getTenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_EDIT, value = true)
    public void rollback(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Tenant tenant = getTenant(id);
            multitenancyService.rollback(tenant);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * A valid id updates the existing label's name only; the DTO's position is not used on update,
     * and the DTO id is returned. Otherwise a label is created with name and position, and the new
     * id is returned.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public Long saveTenantLabel(LabelDto dto) throws MultitenancyManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        try {
            if (ValidationUtils.isValidId(dto.getId())) {
                Label label = getTenantLabel(dto.getId());
                multitenancyLabelService.update(label, dto.getName());
                return dto.getId();
            } else {
                Label label = multitenancyLabelService.create(dto.getName(), dto.getPosition());
                return label.getId();
            }
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Each DTO becomes a new, unsaved Label carrying id, name and position. createOrUpdate on the
     * label service then decides per label. An empty array is rejected before conversion.
     */
    @Secured("PERMISSION_MANAGE_TENANTS")
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Override
    public void saveTenantLabels(SaveTenantLabelsRequest request) throws MultitenancyManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        LabelDto[] labelDtos = request.getLabelDtos();
        ValidationUtils.assertNotEmpty(labelDtos, "common.error.empty.value", "request.labelDtos");
        try {
            Collection<Label> labels = fromDto(CollectionUtils.arlm(labelDtos));
            multitenancyLabelService.createOrUpdate(labels);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * A missing label fails in getTenantLabel before the label service is called.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Override
    public void removeTenantLabel(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Label label = getTenantLabel(id);
            multitenancyLabelService.remove(label);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Called by a remote tenant to unpair itself. The whole body runs under
     * RemoteTenantAllocationLock.LOCK. A missing tenant or missing remote info is a silent no-op.
     * A still-connected tenant or a different st uuid is an error. Otherwise the remote info is
     * detached, the tenant is saved with its allocation change, and then the info row and the
     * retention alarm are cleared.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void askRemoveRemoteTenant(AskRemoveRemoteTenant request) throws MultitenancyManagementException {
        // Inputs are checked before the lock is taken, so a bad request never blocks other
        // allocation work.
        ValidationUtils.assertNotNull(request.getTenantUuid(), "common.error.empty.value", "tenantUuid");
        ValidationUtils.assertNotNull(request.getStUuid(), "common.error.empty.value", "stUuid");
        RemoteTenantAllocationLock.LOCK.lock();
        try {
            Tenant remoteTenant = gr.getByUuid(Tenant.class, request.getTenantUuid());
            if (remoteTenant == null) {
                // tenant was removed - nothing to do
                return;
            }
            //if it still connected you cannot remove the st remote info.
            if (multitenancyInfoService.isRemoteTenantConnected(remoteTenant.getUuid())) {
                // Unpairing is refused while the remote tenant is connected. The message gets the
                // tenant name and the request.
                throw new MultitenancyManagementException(Lang.get("services.msp.remove.connected.st.error", remoteTenant.getName(), request));
            }
            RemoteTenantInfo remoteTenantInfo = remoteTenant.getRemoteTenantInfo();
            if (remoteTenantInfo == null) {
                return;
            }
            // The st uuid is compared without regard to case. For example, upper-case and
            // lower-case forms of the same uuid both match.
            if (!request.getStUuid().equalsIgnoreCase(remoteTenantInfo.getStUuid())) {
                throw new MultitenancyManagementException(Lang.get("services.msp.remove.st.invalid.uuid.error", remoteTenant.getName(), request));
            }
            // Read before the remote info is cleared, so the service receives the permission as it
            // stood while the tenant was still paired.
            boolean wasLicenseAllocationPermitted = remoteTenant.isRemoteLicenseAllocationPermitted();
            remoteTenant.setRemoteTenantInfo(null);
            //save the tenant without its remote info and apply the resulting license allocation change
            multitenancyService.saveRemoteTenantWithAllocationChange(remoteTenant, wasLicenseAllocationPermitted);
            //now we can remove the detached remote tenant info
            gr.remove(remoteTenantInfo);
            // Cleared after the tenant is saved and the info row removed, so the alarm reflects
            // the unpaired state.
            multitenancyService.clearRemoteLicenseAllocationRetentionAlarm(remoteTenant);
        } catch (Throwable t) {
            // A MultitenancyManagementException thrown above is rethrown as is, keeping its
            // specific message. Anything else is wrapped.
            if (t instanceof MultitenancyManagementException managementException) {
                throw managementException;
            }
            throw new MultitenancyManagementException(t);
        } finally {
            // Unlock in finally also covers the early no-op returns inside the try.
            RemoteTenantAllocationLock.LOCK.unlock();
        }
    }

    /**
     * Authorizes a remote tenant without allowing first pairing. A failed authorization is
     * returned unchanged, carrying its result and reason. On success the response adds the console
     * listening port. When the caller sent a full version, its compatibility info is stored and
     * the master version and capabilities are reported back. The result is
     * SUCCESS_CHECK_AUTHORIZATION.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request);
            if (!authResponse.isSuccessAuthorization()) {
                return authResponse;
            }
            authResponse.setListeningPort(settingsService.getIntegerValue("system.msp.console.listening.port"));
            if (request.getFullProductVersion() != null) {
                try {
                    // Stores the caller's version and capabilities against the tenant uuid the
                    // authorization resolved.
                    multitenancyService.updateRemoteTenantVersionCompatibleInfo(authResponse.getTenantUuid(), request.getFullProductVersion(), request.getCapabilities());
                } finally {
                    // The proxy's compatibility cache for this tenant is invalidated even if the
                    // update failed, so a stale entry is never kept.
                    httpProxyServerService.invalidateCompatibleSupport(authResponse.getTenantUuid());
                }
                //report the master version and capabilities back to the caller
                authResponse.setMtVersion(VersionService.getProductVersion().getVersion()).setMtCapabilities(MspCapabilityUtils.getLocalCapabilities());
            }
            return (CheckRemoteTenantAuthorizationResponseDto) authResponse.setResult(AbstractConnectionResponse.RESULT.SUCCESS_CHECK_AUTHORIZATION);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Authorizes with first pairing allowed, checks version compatibility, then returns the
     * current web UI certificate details. Failures come back as result codes rather than
     * exceptions: INCOMPATIBLE, OTHERS or AUTHENTICATION_FAILED.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request, true);
            if (!authResponse.isSuccessAuthorization()) {
                return authResponse;
            }
            String stVersion = request.getProductVersion();
            //without version compatibility support only the same short version may connect
            if (!httpProxyServerService.isSupportVersionCompatible(request.getFullProductVersion())) {
                // When the proxy does not support version compatibility for the caller's full
                // version, a missing short version is INCOMPATIBLE.
                if (null == stVersion) {
                    return (CheckRemoteTenantAuthorizationResponseDto) authResponse.setResult(AbstractConnectionResponse.RESULT.INCOMPATIBLE);
                }

                String mtVersion = VersionService.getProductVersion().getShortVersion();
                // Any short version differing from the master's, in either direction, is
                // INCOMPATIBLE. Only a comparison result of zero continues.
                int versionCheck = VersionComparator.compare(mtVersion, stVersion);
                if (versionCheck != 0)
                    return (CheckRemoteTenantAuthorizationResponseDto) authResponse.setResult(AbstractConnectionResponse.RESULT.INCOMPATIBLE);
            } else {
                // requests without version information are rejected
                if (null == stVersion)
                    return (CheckRemoteTenantAuthorizationResponseDto) authResponse.setResult(AbstractConnectionResponse.RESULT.OTHERS);
            }
            // With no current web UI certificate the caller cannot be given one. The failure is
            // alerted with the st uuid and reported as AUTHENTICATION_FAILED.
            GetWebUiSslCertificateResponse currentSSLCertificate = sslCertificateService.getCurrentWebUiSslCertificate();
            if (currentSSLCertificate == null) {
                alerterMSPConnection.l7error("services.remote.tenant.not.found.ssl.credentials", request.getStUuid());
                return (CheckRemoteTenantAuthorizationResponseDto) authResponse.setResult(AbstractConnectionResponse.RESULT.AUTHENTICATION_FAILED);
            }
            // Only descriptive certificate fields are sent, through toDto.
            return (CheckRemoteTenantAuthorizationResponseDto) authResponse.setCertificate(toDto(currentSSLCertificate)).setResult(AbstractConnectionResponse.RESULT.SUCCESS_GET_CERTIFICATE);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Pairing step for a remote tenant, with first pairing allowed. Acting as the authenticated
     * user, it stores the remote info and enables the tenant, then returns the MSP details plus
     * the MSP certificate as PEM bytes. A failed authorization returns only the result code,
     * without a reason.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request, true);
            if (!authResponse.isSuccessAuthorization()) {
                return (GetMspInfoResponse) new GetMspInfoResponse().setResult(authResponse.getResult());
            }
            GetMspInfoResponse response = new GetMspInfoResponse();
            try {
                // The response is filled inside the closure and returned after runAs completes.
                runAsService.runAs(() -> {
                    // A snapshot of the current remote info is taken before it is overwritten, so
                    // the catch can restore it. The tenant id from authorization must resolve to a
                    // tenant.
                    RemoteTenantInfo oldRemoteTenant = gr.get(Tenant.class, authResponse.getTenantId()).getRemoteTenantInfo();
                    try {
                        String stUuid = multitenancyService.saveRemoteTenantInfo(request.getStUuid(), authResponse.getTenantId(), request.getFullProductVersion(), request.getCapabilities());
                        Tenant tenant = gr.get(Tenant.class, authResponse.getTenantId());
                        EnableTenantRequest enableRequest = new EnableTenantRequest().setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL).setRemoteTenant(true).setEnable(true).setTenant(tenant);
                        // Async is switched off here, unlike the UI enable paths. Any exception
                        // from enable reaches the catch and reverts the remote info.
                        enableRequest.setAsync(false);
                        multitenancyService.enable(enableRequest);
                        response.setMspInfo(toMspDetails(authResponse, stUuid)).setCertificate(CertificateUtils.toPem(sslCertificateService.getMspSslCertificate()).getBytes()).setResult(AbstractConnectionResponse.RESULT.OK);
                    } catch (Throwable e) {
                        // Any failure in saving, enabling or building the response restores the
                        // previous remote info, then rethrows.
                        multitenancyService.revertRemoteTenantInfo(authResponse.getTenantId(), oldRemoteTenant);
                        throw e;
                    }
                }, BasicAccountInfo.create(authResponse.getUserId()));
            } finally {
                // Runs whether pairing succeeded or not, because saveRemoteTenantInfo may already
                // have changed version data.
                httpProxyServerService.invalidateCompatibleSupport(authResponse.getTenantUuid());
            }
            return response;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * The scope check runs before the try, so a uuid outside the caller's scope fails with the
     * check's own exception, unwrapped.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_CONFIGURATION")
    public void markSetupWizardCompleted(String tenantUuid) throws MultitenancyManagementException {
        // Make sure this tenant uuid is under current user scope
        tenantScopeCheckService.assertTenantInScope(tenantUuid);
        try {
            multitenancyService.markSetupWizardCompleted(tenantUuid);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Hands a remote tenant its allocated license. Acting as the authenticated user, and while
     * holding the allocation lock, it confirms the tenant is remote, allocation is active and
     * units are allocated, and it snapshots the desired allocation. The lock is released before
     * the license is built and signed, so that work uses the snapshot. Any negative check returns
     * allocationActive false with result OK.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public GetRemoteTenantAllocatedLicenseResponse getRemoteTenantAllocatedLicense(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request);
            if (!authResponse.isSuccessAuthorization()) {
                // Unlike getMspInfo, a failed authorization copies both the result and the reason.
                return (GetRemoteTenantAllocatedLicenseResponse) new GetRemoteTenantAllocatedLicenseResponse().setResult(authResponse.getResult()).setReason(authResponse.getReason());
            }
            GetRemoteTenantAllocatedLicenseResponse response = new GetRemoteTenantAllocatedLicenseResponse().setTenantUuid(authResponse.getTenantUuid());
            runAsService.runAs(() -> {
                RemoteTenantAllocationLock.LOCK.lock();
                Tenant tenant;
                AllocationInfo desiredAllocation;
                try {
                    tenant = gr.get(Tenant.class, authResponse.getTenantId());
                    // The early returns still pass through finally, so the lock is always
                    // released.
                    if (tenant == null || !tenant.isRemoteTenant()) {
                        response.setAllocationActive(false).setResult(AbstractConnectionResponse.RESULT.OK);
                        return;
                    }
                    // Allocation counts as active only when desired allocation is enabled, remote
                    // info exists and allocation is permitted. A tenant without allocated units is
                    // treated as inactive too.
                    if (!isRemoteTenantLicenseAllocationActive(tenant) || licensedUnitsManagementService.getAllocatedUnits(tenant.getUuid()) == null) {
                        response.setAllocationActive(false).setResult(AbstractConnectionResponse.RESULT.OK);
                        return;
                    }
                    desiredAllocation = toDesiredAllocationInfo(tenant.getLicenseAllocationInfo());
                } finally {
                    RemoteTenantAllocationLock.LOCK.unlock();
                }
                // Builds a tenant license from the desired snapshot, then derives its uuid from
                // the license and the tenant uuid.
                ProductLicense allocatedLicense = licensingService.createTenantProductLicense(tenant.getUuid(), desiredAllocation);
                allocatedLicense.setUuid(MspAllocatedLicenseSignatureUtils.createAllocatedLicenseUuid(allocatedLicense, tenant.getUuid()));
                int allocationRetentionHours = resolveLicenseRetentionHours(tenant);
                // Remote info is read again here, outside the lock.
                // isRemoteTenantLicenseAllocationActive already required it to be non-null. The
                // signature binds the license to the retention hours, tenant uuid, st uuid, the
                // caller's deployment uuid and the request password.
                String allocatedLicenseSignature = MspAllocatedLicenseSignatureUtils.sign(allocatedLicense, allocationRetentionHours, tenant.getUuid(), tenant.getRemoteTenantInfo().getStUuid(), request.getClientDeploymentUuid(), request.getPassword());
                response.setAllocationActive(true).setAllocationRetentionHours(allocationRetentionHours).setProductLicense(allocatedLicense).setProductLicenseSignature(allocatedLicenseSignature).setResult(AbstractConnectionResponse.RESULT.OK);
            }, BasicAccountInfo.create(authResponse.getUserId()));
            return response;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Lets a remote tenant turn the master's license override on or off. When turning it on for an
     * enabled tenant with desired allocation enabled and allocation supported, socket limits are
     * checked and the desired units reserved before the flag is saved. A failed save rolls that
     * reservation back. Turning it off removes the allocated units after the save. An unknown,
     * local or unpaired tenant yields OK with no change.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public CheckRemoteTenantAuthorizationResponseDto updateRemoteTenantMspLicenseOverride(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request);
            if (!authResponse.isSuccessAuthorization()) {
                return authResponse;
            }
            Boolean allowMspLicenseOverride = request.getAllowMspLicenseOverride();
            // This check is inside the try, so its failure goes through the error mapping at the
            // end of the method.
            ValidationUtils.assertNotNull(allowMspLicenseOverride, "common.error.empty.value", "allowMspLicenseOverride");
            CheckRemoteTenantAuthorizationResponseDto response = new CheckRemoteTenantAuthorizationResponseDto().setTenantUuid(authResponse.getTenantUuid());
            runAsService.runAs(() -> {
                RemoteTenantAllocationLock.LOCK.lock();
                try {
                    Tenant tenant = gr.get(Tenant.class, authResponse.getTenantId());
                    if (tenant == null || !tenant.isRemoteTenant() || tenant.getRemoteTenantInfo() == null) {
                        response.setResult(AbstractConnectionResponse.RESULT.OK);
                        return;
                    }
                    // For example, allow=true, enabled, desired allocation enabled and allocation
                    // supported all lead to a reservation. allow=false, or a disabled tenant,
                    // skips it.
                    boolean reserveBeforeSave = allowMspLicenseOverride && tenant.getStateInfo().getEnabled() && MultitenancyInfoService.isRemoteTenantDesiredAllocationEnabled(tenant) && !tenant.isLicenseAllocationUnsupported();
                    AllocationInfo previousAllocation = null;
                    if (reserveBeforeSave) {
                        try {
                            // Validation and allocation share the LicensingStateHolder.STATE
                            // monitor, so the socket totals checked cannot change before the units
                            // are allocated.
                            synchronized (LicensingStateHolder.STATE) {
                                // forceConsumed makes the socket check run even though the
                                // tenant's desired allocation is not yet counted as consumed.
                                validateRemoteTenantDesiredSocketReservation(tenant, true);
                                // Remembered so that restoreRemoteTenantAllocation can put back
                                // exactly what existed before, or remove units when there were
                                // none.
                                previousAllocation = licensedUnitsManagementService.getAllocatedUnits(tenant.getUuid());
                                licensedUnitsManagementService.registerRemoteTenant(tenant.getUuid());
                                licensingService.allocateLicenseUnits(tenant.getUuid(), toDesiredAllocationInfo(tenant.getLicenseAllocationInfo()));
                            }
                        } catch (LicenseNotEnoughUnits e) {
                            // A reservation refused for lack of units is alerted with the tenant
                            // name and rethrown, so the flag is never saved.
                            alerterMSPConnection.l7warn("services.mt.remote.tenant.allocation.consent.reserve.failed", tenant.getName(), e.getMessage());
                            throw e;
                        }
                    }
                    tenant.getRemoteTenantInfo().setAllowMspLicenseOverride(allowMspLicenseOverride);
                    try {
                        gr.save(tenant);
                    } catch (Throwable saveException) {
                        // The reservation made above is reverted when the save fails, so units
                        // never stay allocated for a flag that was not stored.
                        if (reserveBeforeSave) {
                            restoreRemoteTenantAllocation(tenant.getUuid(), previousAllocation);
                        }
                        throw saveException;
                    }
                    if (reserveBeforeSave) {
                        // After a reservation and save both succeed, the alarm about allocation
                        // being turned off is cleared.
                        multitenancyService.clearRemoteTenantAllocationTurnedOffAlarm(tenant);
                    }
                    if (!allowMspLicenseOverride) {
                        // Runs only after a successful save, so the units are removed only once
                        // the tenant has recorded that override is off.
                        licensingService.removeAllocatedUnits(tenant.getUuid());
                    }
                    response.setResult(AbstractConnectionResponse.RESULT.OK);
                } finally {
                    RemoteTenantAllocationLock.LOCK.unlock();
                }
            }, BasicAccountInfo.create(authResponse.getUserId()));
            return response;
        } catch (Throwable t) {
            // A LicenseNotEnoughUnits arriving here becomes a normal response with result OTHERS
            // and the message as reason. An IllegalArgumentException keeps its message. Anything
            // else is alerted and reported with a generic message.
            if (t instanceof LicenseNotEnoughUnits) {
                return (CheckRemoteTenantAuthorizationResponseDto) new CheckRemoteTenantAuthorizationResponseDto().setResult(AbstractConnectionResponse.RESULT.OTHERS).setReason(t.getMessage());
            }
            if (t instanceof IllegalArgumentException) {
                throw new MultitenancyManagementException(t.getMessage(), t);
            }
            alerterMSPConnection.error(t);
            throw new MultitenancyManagementException(Lang.get("services.mt.tenant.remote.license.override.unavailable"), t);
        }
    }

    /**
     * Puts a tenant's units back to what they were before a reservation. With no previous
     * allocation, the units are removed. If re-allocating the previous units throws, the units are
     * written directly with setAllocatedUnits and the error is alerted, so nothing propagates from
     * here.
     */
    private void restoreRemoteTenantAllocation(String tid, AllocationInfo previousAllocation) {
        if (previousAllocation == null) {
            licensingService.removeAllocatedUnits(tid);
            return;
        }
        try {
            licensingService.allocateLicenseUnits(tid, previousAllocation);
        } catch (Throwable t) {
            licensedUnitsManagementService.setAllocatedUnits(tid, previousAllocation);
            alerterMSPConnection.error(t);
        }
    }

    /**
     * Builds an AllocationInfo from the tenant's desired values, in the constructor order shared,
     * protected VMs, EC2, physical servers, physical workstations, Office 365 users, Oracle
     * databases, NAS size, RTR shared, RTR protected VMs, NAS subscription.
     * toRequestedAllocationInfo uses the same order. withoutNegativeValues is applied to the
     * result before use.
     */
    private AllocationInfo toDesiredAllocationInfo(LicenseAllocationInfo allocationInfo) {
        return new AllocationInfo(allocationInfo.getAllocatedDesired(), allocationInfo.getAllocatedProtectedVmsDesired(), allocationInfo.getAllocatedEc2InstancesDesired(), allocationInfo.getAllocatedPhysicalServersDesired(), allocationInfo.getAllocatedPhysicalWorkstationsDesired(), allocationInfo.getAllocatedOffice365UsersDesired(), allocationInfo.getAllocatedOracleDatabasesDesired(), allocationInfo.getAllocatedTotalNasSizeDesired(), allocationInfo.getAllocatedForRtrDesired(), allocationInfo.getAllocatedProtectedVmsForRtrDesired(), allocationInfo.getAllocatedTotalNasSizeSubscriptionDesired()).withoutNegativeValues();
    }

    /**
     * True only when desired allocation is enabled, remote info is present and remote license
     * allocation is permitted.
     */
    private boolean isRemoteTenantLicenseAllocationActive(Tenant tenant) {
        if (!MultitenancyInfoService.isRemoteTenantDesiredAllocationEnabled(tenant)) {
            return false;
        }
        return tenant.getRemoteTenantInfo() != null && tenant.isRemoteLicenseAllocationPermitted();
    }

    /**
     * Same check with forceConsumed false, so it only runs for tenants whose desired allocation is
     * already consumed.
     */
    private void validateRemoteTenantDesiredSocketReservation(Tenant tenant) throws MultitenancyServiceException, LicenseNotEnoughUnits {
        validateRemoteTenantDesiredSocketReservation(tenant, false);
    }

    /**
     * The check is skipped for null or local tenants, for tenants not consuming desired allocation
     * unless forced, under workload licenses, and outside socket licensing mode. Otherwise the
     * shared limit is checked first and then the RTR limit. The first one exceeded throws
     * LicenseNotEnoughUnits.
     */
    private void validateRemoteTenantDesiredSocketReservation(Tenant tenant, boolean forceConsumed) throws MultitenancyServiceException, LicenseNotEnoughUnits {
        if (tenant == null || !tenant.isRemoteTenant() || (!forceConsumed && !MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)) || licensingService.isWorkloadLicense() || licensingService.getLicensingMode() != LicensingConstants.LIMIT_MODE.SOCKET) {
            return;
        }
        ExtendedLicenseInfoResponse licenseInfo = licensingService.getExtendedLicenseInfo();
        LicenseAllocationInfo allocationInfo = tenant.getLicenseAllocationInfo();
        // allocation type 0 is the shared sockets, 1 the sockets for RTR
        validateRemoteTenantDesiredSocketReservation(tenant, licenseInfo.getGlobalSocketLimit(), allocationInfo.getAllocatedDesired(), "services.licensing.allocation.unit.sockets", 0);
        // Allocation type 1 selects the RTR socket values in both the summing helper and the
        // local-use lookup.
        validateRemoteTenantDesiredSocketReservation(tenant, licenseInfo.getGlobalSocketLimitForRtr(), allocationInfo.getAllocatedForRtrDesired(), "services.licensing.allocation.unit.sockets.rtr", 1);
    }

    /**
     * A null or non-positive limit means there is nothing to check. Otherwise the sum of other
     * remote tenants' desired sockets, local socket use and the requested amount must not exceed
     * the limit. For example, limit 10 with others 4 and local 3: a request for 3 reaches exactly
     * 10 and passes, while a request for 4 reaches 11 and throws.
     */
    private void validateRemoteTenantDesiredSocketReservation(Tenant editedTenant, Integer limit, Integer requested, String unitNameKey, int allocationType) throws MultitenancyServiceException, LicenseNotEnoughUnits {
        if (limit == null || limit <= 0) {
            return;
        }
        long requestedValue = AllocationInfo.toNonNegative(requested);
        long allocatedByOtherRemoteTenants = getOtherRemoteTenantsDesiredSocketAllocation(editedTenant, allocationType);
        long usedByLocalTenants = licensedUnitsManagementService.getLocalSocketUseForRemoteReservation(editedTenant.getUuid(), requestedValue, allocationType == 1);
        if (allocatedByOtherRemoteTenants + usedByLocalTenants + requestedValue > limit) {
            throw new LicenseNotEnoughUnits(Lang.get("services.licensing.allocation.exceed.limit", Lang.get(unitNameKey)));
        }
    }

    /**
     * Sums the desired sockets of every other remote tenant whose desired allocation is consumed,
     * excluding the edited DTO's tenant by id or uuid. Every tenant is loaded on each call. Any
     * failure is wrapped as MultitenancyServiceException.
     */
    private long getOtherRemoteTenantsDesiredSocketAllocation(TenantDto editedTenant, int allocationType) throws MultitenancyServiceException {
        try {
            long allocated = 0;
            Collection<Tenant> tenants = gr.getAll(Tenant.class);
            for (Tenant tenant : tenants) {
                if (isSameTenant(tenant, editedTenant) || !tenant.isRemoteTenant() || !MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)) {
                    continue;
                }
                allocated += getDesiredSocketAllocation(tenant.getLicenseAllocationInfo(), allocationType);
            }
            return allocated;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Same sum as the DTO overload, for a persisted tenant: other consuming remote tenants only,
     * with the edited tenant excluded by isSameTenant.
     */
    private long getOtherRemoteTenantsDesiredSocketAllocation(Tenant editedTenant, int allocationType) throws MultitenancyServiceException {
        try {
            long allocated = 0;
            Collection<Tenant> tenants = gr.getAll(Tenant.class);
            for (Tenant tenant : tenants) {
                if (isSameTenant(editedTenant, tenant) || !tenant.isRemoteTenant() || !MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)) {
                    continue;
                }
                allocated += getDesiredSocketAllocation(tenant.getLicenseAllocationInfo(), allocationType);
            }
            return allocated;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Ids decide when both sides have one. Otherwise the uuids are compared, and a null entity
     * uuid never matches. For example, a new DTO without an id but with the entity's uuid counts
     * as the same tenant.
     */
    private boolean isSameTenant(Tenant tenant, TenantDto tenantDto) {
        if (tenant == null || tenantDto == null) {
            return false;
        }
        if (tenant.getId() != null && tenantDto.getId() != null) {
            return tenant.getId().equals(tenantDto.getId());
        }
        return tenant.getUuid() != null && tenant.getUuid().equals(tenantDto.getUuid());
    }

    /**
     * Same rule for two entities: ids first, then uuid, and null on either side means not the
     * same.
     */
    private boolean isSameTenant(Tenant left, Tenant right) {
        if (left == null || right == null) {
            return false;
        }
        if (left.getId() != null && right.getId() != null) {
            return left.getId().equals(right.getId());
        }
        return left.getUuid() != null && left.getUuid().equals(right.getUuid());
    }

    /**
     * Looks up by id when valid, otherwise by uuid. A null DTO, or one with neither, yields null.
     * Lookup failures are wrapped.
     */
    private Tenant getPersistedTenant(TenantDto tenant) throws MultitenancyServiceException {
        try {
            if (tenant == null) {
                return null;
            }
            if (ValidationUtils.isValidId(tenant.getId())) {
                return gr.get(Tenant.class, tenant.getId());
            }
            return tenant.getUuid() != null ? gr.getByUuid(Tenant.class, tenant.getUuid()) : null;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Allocation type 1 reads the RTR desired sockets; any other value reads the shared desired
     * sockets. A missing allocation info counts as zero.
     */
    private int getDesiredSocketAllocation(LicenseAllocationInfo allocationInfo, int allocationType) {
        if (allocationInfo == null) {
            return 0;
        }
        switch (allocationType) {
            case 1:
                return AllocationInfo.toNonNegative(allocationInfo.getAllocatedForRtrDesired());
            default:
                return AllocationInfo.toNonNegative(allocationInfo.getAllocatedDesired());
        }
    }

    /**
     * Branding supplies the name, contact and website. A null branding email or website falls back
     * to the product version's support email or website, while the phone has no fallback. The
     * console listening port, version and local capabilities are added.
     */
    private MspDetails toMspDetails(CheckRemoteTenantAuthorizationResponseDto authResponse, String stUuid) {
        BrandingInfo webSettings = brandingResolver.getWebSettings();
        ProductVersion productVersion = VersionService.getProductVersion();
        return new MspDetails().setName(brandingResolver.getProductName()).setUuid(authResponse.getTenantUuid()).setStUuid(stUuid).setListeningPort(settingsService.getIntegerValue("system.msp.console.listening.port")).setContactEmail(webSettings.getContactEmail() == null ? productVersion.getSupportEmail() : webSettings.getContactEmail()).setContactPhone(webSettings.getContactPhone()).setWebsite(webSettings.getWebsiteUrl() == null ? productVersion.getWebsiteUrl() : webSettings.getWebsiteUrl()).setVersion(productVersion.getVersion()).setCapabilities(MspCapabilityUtils.getLocalCapabilities());
    }

    /**
     * Authorization without first pairing. The status, license and override calls use this one.
     */
    private CheckRemoteTenantAuthorizationResponseDto getAuthorizationResponse(CheckRemoteTenantAuthorizationRequest request) {
        return getAuthorizationResponse(request, false);
    }

    /**
     * The caller's address comes from the current call metadata. firstNonNull keeps the address
     * whenever it is present, so the resolved hostname is used only when the address is null. The
     * credentials, uuids and pairing flag go to checkUserAuthentication, and its result enum is
     * converted to the API's RESULT.
     */
    private CheckRemoteTenantAuthorizationResponseDto getAuthorizationResponse(CheckRemoteTenantAuthorizationRequest request, boolean allowFirstPairing) {
        CallMetadata cm = CallContext.getCallMetadata();
        String sourceHost = ObjectUtils.firstNonNull(cm.getCallerAddress(), NetUtils.getHostname(cm.getCallerAddress()));
        CheckUserAuthenticationRequest loginRequest = new CheckUserAuthenticationRequest().setUsername(request.getUsername()).setPassword(request.getPassword()).setTenantUuid(request.getTenantUuid()).setStUuid(request.getStUuid()).setSourceHost(sourceHost).setClientDeploymentUuid(request.getClientDeploymentUuid()).setAllowFirstPairing(allowFirstPairing);
        CheckUserAuthenticationResponse response = multitenancyService.checkUserAuthentication(loginRequest);
        return (CheckRemoteTenantAuthorizationResponseDto) new CheckRemoteTenantAuthorizationResponseDto().setTenantId(response.getTenantId()).setTenantUuid(response.getTenantUuid()).setUserId(response.getUserId()).setEmail(response.getEmail()).setResult(DtoHelperService.convertTo(AbstractConnectionResponse.RESULT.class, response.getResult())).setReason(response.getReason());
    }

    /**
     * Copies only the issuer, subject, serial and validity dates of the certificate.
     */
    private SSLCertificateDto toDto(GetWebUiSslCertificateResponse response) {
        return new SSLCertificateDto().setIssuedTo(response.getIssuedTo()).setIssuedBy(response.getIssuedBy()).setSerialNumber(response.getSerialNumber()).setNotAfter(response.getNotAfter()).setNotBefore(response.getNotBefore());
    }

    /**
     * A missing tenant fails the not-null assertion with common.no.item. That failure, like any
     * other Exception, is wrapped.
     */
    private Tenant getTenant(Long id) throws MultitenancyManagementException {
        try {
            Tenant tenant = gr.get(Tenant.class, id);
            ValidationUtils.assertNotNull(tenant, "common.no.item");
            return tenant;
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Same lookup and not-found rule as getTenant, for labels.
     */
    private Label getTenantLabel(Long id) throws MultitenancyManagementException {
        try {
            Label label = gr.get(Label.class, id);
            ValidationUtils.assertNotNull(label, "common.no.item");
            return label;
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * A valid id produces an UpdateTenantRequest carrying the id and session uuid. A new tenant
     * gets a plain CreateTenantRequest without the session uuid. The contact fields, requested
     * allocations and retention settings are copied as entered. Labels become id and name pairs,
     * their position is dropped, and a null label array becomes an empty list.
     */
    private CreateTenantRequest createSavingTenantPartRequest(TenantDto instance, String sessionUuid) {
        boolean isNew = !ValidationUtils.isValidId(instance.getId());
        CreateTenantRequest createRequest = isNew ? new CreateTenantRequest() : new UpdateTenantRequest().setId(instance.getId()).setSessionUuid(sessionUuid);
        createRequest.setName(instance.getName()).setEmail(instance.getEmail()).setPhone(instance.getPhone()).setWebsite(instance.getWebsite()).setAddress(instance.getAddress()).setShowName(instance.isShowName()).setAllocated(instance.getAllocated()).setAllocatedForRtr(instance.getAllocatedForRtr()).setAllocatedProtectedVms(instance.getAllocatedProtectedVms()).setAllocatedProtectedVmsForRtr(instance.getAllocatedProtectedVmsForRtr()).setAllocatedEc2Instance(instance.getAllocatedEc2Instances()).setAllocatedPhysicalServer(instance.getAllocatedPhysicalServers()).setAllocatedPhysicalWorkstation(instance.getAllocatedPhysicalWorkstations()).setAllocatedOffice365User(instance.getAllocatedOffice365Users()).setAllocatedOracleDatabase(instance.getAllocatedOracleDatabases()).setAllocatedNasSize(instance.getAllocatedTotalNasSize()).setAllocatedNasSizeSubscription(instance.getAllocatedTotalNasSizeSubscription()).setAllocateLicenseToRemote(instance.isAllocateLicenseToRemote()).setAllocateLicenseRetentionValue(instance.getAllocateLicenseRetentionValue()).setRetentionUnitIsDays(instance.isRetentionUnitIsDays());
        if (instance.getLabels() == null) {
            createRequest.setLabels(Collections.emptyList());
        } else {
            List<Pair<Long, String>> labels = new ArrayList<>(instance.getLabels().length);
            for (LabelDto dto : instance.getLabels()) {
                labels.add(new ImmutablePair<>(dto.getId(), dto.getName()));
            }
            createRequest.setLabels(labels);
        }
        return createRequest;
    }

    /**
     * Local tenants always count as connected. Only remote tenants ask the info service about
     * their connection.
     */
    TenantDto extractTenantInfoWithoutUsage(Tenant tenant) throws UsersServiceException {
        TenantDto tenantDto = extractCommonTenantData(tenant);
        tenantDto.setConnected(!tenantDto.isRemoteTenant() || multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid()));
        return tenantDto;
    }

    /**
     * One licensing lookup by uuid. A null summary leaves the usage fields unchanged.
     */
    private void applyResourceUsage(TenantDto tenantDto) {
        ResourceUsageSummaryResponse usage = licensingService.getResourceUsageSummary(tenantDto.getUuid());
        updateForResourceUsage(tenantDto, usage);
    }

    /**
     * Available amounts and backup storage come from the remote usage DTO. Used amounts and the
     * license type come from its nested LicenseInfoDto, which must be non-null here.
     */
    private void extractRemoteTenantInfo(TenantDto tenantDto, RemoteTenantUsageDto usageInfo) {
        LicenseInfoDto lDto = usageInfo.getLicenseInfoDto();
        tenantDto.setAvailableSockets(usageInfo.getAvailableSockets()).setAvailableVMs(usageInfo.getAvailableVMs()).setAvailableSocketsForRtr(usageInfo.getAvailableSocketsForRtr()).setAvailableVMsForRtr(usageInfo.getAvailableVMsForRtr())
                // for some of values LicenseInfoDto is used instead  of RemoteTenantUsageDto assuming the values should be very close.
                .setAvailablePhysicalServers(usageInfo.getAvailablePhysicalServers()).setAvailablePhysicalWorkstations(usageInfo.getAvailablePhysicalWorkstations()).setAvailableOffice365Users(usageInfo.getAvailableOffice365Users()).setAvailableOracleDatabases(usageInfo.getAvailableOracleDatabases()).setAvailableEc2Instances(usageInfo.getAvailableEc2Instances()).setAvailableTotalNasSize(usageInfo.getAvailableTotalNasSize()).setAllocatedBackupStorage(usageInfo.getAllocatedBackupStorage()).setUsedBackupStorage(usageInfo.getUsedBackupStorage())

                .setUsedSockets(lDto.getUsedSockets()).setUsedVms(lDto.getUsedVms()).setUsedSocketsForRtr(lDto.getUsedSocketsForRtr()).setUsedVmsForRtr(lDto.getUsedVmsForRtr()).setUsedOffice365Users(lDto.getUsedOffice365Users()).setUsedOracleDatabases(lDto.getUsedOracleDatabases()).setUsedEc2Instances(lDto.getUsedEc2Instances()).setUsedPhysicalServers(lDto.getUsedPhysicalServers()).setUsedPhysicalWorkstations(lDto.getUsedPhysicalWorkstations()).setUsedTotalNasSize(lDto.getUsedTotalNasSize()).setLicenseType(lDto.getType());
    }

    /**
     * Maps a tenant entity into the DTO that the list and editor views show. Contact fields come
     * from the desired values, so pending edits are visible. Retention defaults to 24 when no
     * desired value is stored. licenseAllocationPermitted can only be true for remote tenants.
     * Every conversion also refreshes the remote retention alarm for the tenant.
     */
    private TenantDto toDto(Tenant tenant) {
        TenantDto dto = new TenantDto();
        // getLabels must be non-null. Label positions are not copied.
        LabelDto[] labelDtoList = new LabelDto[tenant.getLabels().size()];
        List<Label> labels = tenant.getLabels();
        for (int i = 0; i < labels.size(); i++) {
            Label label = labels.get(i);
            LabelDto labelDto = new LabelDto().setName(label.getName()).setId(label.getId());
            labelDtoList[i] = labelDto;
        }
        // Counter order: outside errors, outside warnings, inside errors, inside warnings.
        Long[] alarmCounters = new Long[]{tenant.getStatsInfo().getOutsideErrors(), tenant.getStatsInfo().getOutsideWarnings(), tenant.getStatsInfo().getInsideErrors(), tenant.getStatsInfo().getInsideWarnings()};
        LicenseAllocationInfo licenseAllocationInfo = tenant.getLicenseAllocationInfo();
        // wasEdited reflects a pending change, and wasDiscoveredOnce is true once no create is
        // pending. The enabled value set here is overwritten by extractCommonTenantData.
        dto.setId(tenant.getId()).setRemoteTenant(Tenant.TYPE.REMOTE_TENANT == tenant.getType()).setHasSTConnectedInformation(tenant.getRemoteTenantInfo() != null).setUuid(tenant.getUuid()).setName(tenant.getName()).setAllocated(licenseAllocationInfo.getAllocated()).setAllocatedDesired(licenseAllocationInfo.getAllocatedDesired()).setAllocatedForRtr(licenseAllocationInfo.getAllocatedForRtr()).setAllocatedForRtrDesired(licenseAllocationInfo.getAllocatedForRtrDesired()).setAllocatedProtectedVms(licenseAllocationInfo.getAllocatedProtectedVms()).setAllocatedProtectedVmsForRtr(licenseAllocationInfo.getAllocatedProtectedVmsForRtr()).setAllocatedProtectedVmsDesired(licenseAllocationInfo.getAllocatedProtectedVmsDesired()).setAllocatedProtectedVmsForRtrDesired(licenseAllocationInfo.getAllocatedProtectedVmsForRtrDesired()).setAllocatedEc2Instances(licenseAllocationInfo.getAllocatedEc2Instances()).setAllocatedEc2InstancesDesired(licenseAllocationInfo.getAllocatedEc2InstancesDesired()).setAllocatedPhysicalServers(licenseAllocationInfo.getAllocatedPhysicalServers()).setAllocatedPhysicalServersDesired(licenseAllocationInfo.getAllocatedPhysicalServersDesired()).setAllocatedPhysicalWorkstations(licenseAllocationInfo.getAllocatedPhysicalWorkstations()).setAllocatedPhysicalWorkstationsDesired(licenseAllocationInfo.getAllocatedPhysicalWorkstationsDesired()).setAllocatedOffice365Users(licenseAllocationInfo.getAllocatedOffice365Users()).setAllocatedOffice365UsersDesired(licenseAllocationInfo.getAllocatedOffice365UsersDesired()).setAllocatedOracleDatabases(licenseAllocationInfo.getAllocatedOracleDatabases()).setAllocatedOracleDatabasesDesired(licenseAllocationInfo.getAllocatedOracleDatabasesDesired()).setAllocatedTotalNasSize(licenseAllocationInfo.getAllocatedTotalNasSize()).setAllocatedTotalNasSizeDesired(licenseAllocationInfo.getAllocatedTotalNasSizeDesired()).setAllocatedTotalNasSizeSubscription(licenseAllocationInfo.getAllocatedTotalNasSizeSubscription()).setAllocatedTotalNasSizeSubscriptionDesired(licenseAllocationInfo.getAllocatedTotalNasSizeSubscriptionDesired()).setLabels(labelDtoList).setEmail(tenant.getEmailDesired()).setPhone(tenant.getPhoneDesired()).setWebsite(tenant.getWebsiteDesired()).setAddress(tenant.getAddressDesired()).setLogo(CommonUtils.userdataToWebPath2(tenant.getUuid(), "tenant-data", tenant.getLogo())).setShowName(tenant.getShowName()).setAllocateLicenseToRemote(Boolean.TRUE.equals(tenant.getAllocateLicenseToRemoteDesired())).setAllocateLicenseRetentionValue(tenant.getAllocateLicenseRetentionValueDesired() != null ? tenant.getAllocateLicenseRetentionValueDesired() : 24).setRetentionUnitIsDays(Boolean.TRUE.equals(tenant.getRetentionUnitIsDaysDesired())).setLicenseAllocationLockedByDisconnect(isLicenseAllocationLockedByDisconnect(tenant)).setLicenseAllocationUnsupported(tenant.isLicenseAllocationUnsupported()).setLicenseAllocationPermitted(tenant.isRemoteTenant() && tenant.isRemoteLicenseAllocationPermitted()).setLicenseAllocationReclaimable(isLicenseAllocationReclaimableAfterDisconnect(tenant)).setEnabled(tenant.getStateInfo().getEnabled()).setState(DtoHelperService.convertTo(ApiConstants.STATE.class, tenant.getStateInfo().getState())).setStatus(DtoHelperService.convertTo(ApiConstants.TENANT_STATUS.class, tenant.getStateInfo().getStatus())).setChangeStatus(DtoHelperService.convertTo(ApiConstants.TENANT_CHANGE_STATUS.class, tenant.getStateInfo().getChangeStatus())).setAlarmState(DtoHelperService.convertTo(ApiConstants.TENANT_ALARM_STATE.class, tenant.getStatsInfo().getAlarmState())).setProgress(tenant.getStateInfo().getProgress()).setWasEdited(tenant.getStateInfo().getChangeStatus().changeIsPending()).setWasDiscoveredOnce(!tenant.getStateInfo().getChangeStatus().createIsPending()).setAlarmCounters(alarmCounters);
        Alert alert = tenant.getStateInfo().getAlert();
        // Alert fields are filled only when the tenant has an alert.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode()).setAlertTitle(tenant.getStateInfo().getAlert().getTitle()).setAlertDescription(tenant.getStateInfo().getAlert().getDescription());
        }
        // A side effect of conversion: every listing or lookup that builds DTOs refreshes this
        // alarm for each tenant.
        multitenancyService.refreshRemoteLicenseAllocationRetentionAlarm(tenant);
        return dto;
    }

    /**
     * True for a disconnected remote tenant with supported allocation, allocation enabled now or
     * desired, and a recorded disconnect time, while that time plus the retention hours is still
     * in the future. For example, after a disconnect with a 24-hour retention, allocation stays
     * locked for 24 hours.
     */
    private boolean isLicenseAllocationLockedByDisconnect(Tenant tenant) {
        if (tenant.isRemoteTenant() && !tenant.isLicenseAllocationUnsupported() && !multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid()) && isRemoteLicenseAllocationEnabled(tenant) && tenant.getRemoteTenantInfo() != null && tenant.getRemoteTenantInfo().getLastDisconnected() != null) {
            return tenant.getRemoteTenantInfo().getLastDisconnected().plusHours(resolveLicenseRetentionHours(tenant)).isAfterNow();
        }
        return false;
    }

    /**
     * Same disconnected, enabled and supported preconditions as the lock check. Without remote
     * info the allocation is reclaimable at once. With remote info it needs a disconnect time
     * whose retention window has passed; a null disconnect time gives false.
     */
    private boolean isLicenseAllocationReclaimableAfterDisconnect(Tenant tenant) {
        if (tenant.isRemoteTenant() && !multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid()) && isRemoteLicenseAllocationEnabled(tenant) && !tenant.isLicenseAllocationUnsupported()) {
            RemoteTenantInfo remoteTenantInfo = tenant.getRemoteTenantInfo();
            if (remoteTenantInfo == null) {
                return true;
            }
            return remoteTenantInfo.getLastDisconnected() != null && !remoteTenantInfo.getLastDisconnected().plusHours(resolveLicenseRetentionHours(tenant)).isAfterNow();
        }
        return false;
    }

    /**
     * Either the current or the desired flag set to TRUE enables allocation. A null flag counts as
     * false.
     */
    private boolean isRemoteLicenseAllocationEnabled(Tenant tenant) {
        return Boolean.TRUE.equals(tenant.getAllocateLicenseToRemote()) || Boolean.TRUE.equals(tenant.getAllocateLicenseToRemoteDesired());
    }

    /**
     * Passes both the current and the desired retention value and unit to the shared resolver,
     * which decides the hours used for locking and signing.
     */
    private int resolveLicenseRetentionHours(Tenant tenant) {
        return LicenseAllocationRetentionUtils.resolve(tenant.getAllocateLicenseRetentionValue(), tenant.getRetentionUnitIsDays(), tenant.getAllocateLicenseRetentionValueDesired(), tenant.getRetentionUnitIsDaysDesired());
    }

    /**
     * An empty collection is rejected. Each entry is converted by the single-DTO overload, in
     * order.
     */
    private Collection<Label> fromDto(Collection<LabelDto> labelDtos) {
        ValidationUtils.assertNotEmpty(labelDtos, "common.error.empty.value", labelDtos);
        return labelDtos.stream().map(this::fromDto).collect(Collectors.toList());
    }

    /**
     * A null entry fails with common.no.item. The label is a new object carrying the DTO's id,
     * name and position.
     */
    private Label fromDto(LabelDto dto) {
        ValidationUtils.assertNotNull(dto, "common.no.item");
        Label label = new Label();
        label.setName(dto.getName()).setPosition(dto.getPosition()).setId(dto.getId());
        return label;
    }

    /**
     * Repositories are marked ADD for the editor, with their type taken from the desired type.
     * Transporter fields are null when there is no host. For a federated repository, selected by
     * its current type, the members are loaded by federatedRepositoryId. Their transporter vids,
     * transporter names and ids fill three lists with matching indexes, and each member must have
     * a transporter host.
     */
    private BackupRepositoryDto toDto(BackupRepository br) {
        BackupRepositoryDto dto = new BackupRepositoryDto().setAction(BackupRepositoryDto.ACTION.ADD).setId(br.getId())
                .setVid(InventoryTypeService.toVid(br))
                .setName(br.getName())
                .setType(DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getTypeDesired()))
                .setTransporterVid(br.getTransporterHost() == null ? null : InventoryTypeService.toVid(br.getTransporterHost()))
                .setTransporterId(br.getTransporterHost() == null ? null : br.getTransporterHost().getId());
        if (br.getType() == BackupRepository.TYPE.FEDERATED) {
            List<BackupRepository> repositoryMembers = gr.getMultipleByAttribute(BackupRepository.class, null, "federatedRepositoryId", br.getId());
            List<String> transporterVids = new ArrayList<>(repositoryMembers.size());
            List<String> transporterNames = new ArrayList<>(repositoryMembers.size());
            List<Long> repositoryMemberIds = new ArrayList<>(repositoryMembers.size());
            for (BackupRepository member : repositoryMembers) {
                transporterVids.add(InventoryTypeService.toVid(member.getTransporterHost()));
                transporterNames.add(member.getTransporterHost().getName());
                repositoryMemberIds.add(member.getId());
            }
            dto.setFederatedRepositoryMembers(repositoryMemberIds)
                    .setTransporterVids(transporterVids)
                    .setTransporterNames(transporterNames);
        }
        return dto;
    }

    /**
     * All transporter checks run as system in the edited tenant's scope, inside one read closure.
     * Any failure is wrapped.
     */
    private void updateBlockingItemsForTransporters(TenantInfoDto tenantInfoDto) throws MultitenancyManagementException {
        try {
            ClosureRunner.runAsSystem(() -> gr.read(() -> {
                for (TransporterHostDto thDto : tenantInfoDto.getTransporters()) {
                    updateBlockingItemsForTransporter(thDto);
                }
            }), tenantInfoDto.getTenant().getUuid());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * The master tenant's transporter is found by the DTO vid. An unknown vid gets no blocking
     * items. Otherwise canRemove is asked from the master-tenant side, and any blocking item
     * references are resolved to inventory nodes.
     */
    private void updateBlockingItemsForTransporter(TransporterHostDto thDto) throws InventoryCollectorException, TransporterServiceException {
        TransporterHost transporterHost = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", thDto.getVid());

        InventoryNode[] dtos;
        if (transporterHost == null) {
            dtos = new InventoryNode[0];
        } else {
            OperationCheckResponse response = transporterService.canRemove(
                    new CanRemoveTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setFromMasterTenant(true)
            );

            dtos = response.getBlockingItems() == null || response.getBlockingItems().isEmpty() ? new InventoryNode[0] : inventoryNodeService.get(false, response.getBlockingItems());
        }
        thDto.setBlockingItems(dtos);
    }

    /**
     * Same scope and read grouping as the transporter check, for the tenant's repositories.
     */
    private void updateBlockingItemsForBackupRepositories(TenantInfoDto tenantInfoDto) throws MultitenancyManagementException {
        try {
            ClosureRunner.runAsSystem(() -> gr.read(() -> {
                for (BackupRepositoryDto brDto : tenantInfoDto.getRepositories()) {
                    updateBlockingItemsForBackupRepository(brDto);
                }
            }), tenantInfoDto.getTenant().getUuid());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * An unknown vid gets no blocking items. Otherwise the fencing service's canRemove lists what
     * prevents unassigning the repository, and those references are resolved to inventory nodes.
     */
    private void updateBlockingItemsForBackupRepository(BackupRepositoryDto brDto) throws InventoryCollectorException, MultitenancyServiceException {
        BackupRepository backupRepository = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid", brDto.getVid());

        InventoryNode[] dtos;
        if (backupRepository == null) {
            dtos = new InventoryNode[0];
        } else {
            OperationCheckResponse response = multitenancyFencingService.canRemove(backupRepository);
            dtos = response.getBlockingItems() == null || response.getBlockingItems().isEmpty() ? new InventoryNode[0] : inventoryNodeService.get(false, response.getBlockingItems());
        }
        brDto.setBlockingItems(dtos);
    }

    /**
     * Starts from toDto, then adds the exclusive and shared lock flags and the user count. The
     * enabled flag is replaced with the value from MultitenancyInfoService.
     */
    private TenantDto extractCommonTenantData(Tenant tenant) throws UsersServiceException {
        TenantDto tenantDto = toDto(tenant);
        LockedStatus lockedStatus = lockService.getLockedStatus(ResourceConstants.TYPE.TENANT, tenant.getId());
        tenantDto.setLockedExclusive(lockedStatus.isExclusive()).setLockedShared(lockedStatus.isShared());
        tenantDto.setEnabled(MultitenancyInfoService.isEnabled(tenant.getUuid()));
        tenantDto.setUserCount(userDtoHelperService.getTenantUserCount(tenant));
        return tenantDto;
    }

    /**
     * Backup storage is read from the remote usage, then the rest of the remote figures are copied
     * by extractRemoteTenantInfo.
     */
    private void updateRemoteTenantInfo(TenantDto tenantDto) throws MspManagementException {
        RemoteTenantUsageDto remoteTenantUsageInfo = mspPreLoadService.getRemoteTenantUsageInfo(tenantDto.getUuid());
        tenantDto.setAllocatedBackupStorage(remoteTenantUsageInfo.getAllocatedBackupStorage()).setUsedBackupStorage(remoteTenantUsageInfo.getUsedBackupStorage());
        extractRemoteTenantInfo(tenantDto, remoteTenantUsageInfo);
    }

    /**
     * Used units come from the licensing resource usage, and backup storage from the fencing
     * service's usage statistic.
     */
    private void updateLocalTenantLicenseInfo(TenantDto tenantDto) throws MultitenancyServiceException {
        updateForResourceUsage(tenantDto, licensingService.getResourceUsageSummary(tenantDto.getUuid()));
        CollectTenantUsageStatisticResponse usageInfo = multitenancyFencingService.collectTenantUsageStatistic(tenantDto.getUuid());
        tenantDto.setAllocatedBackupStorage(usageInfo.getAllocatedBackupStorage()).setUsedBackupStorage(usageInfo.getUsedBackupStorage());
    }

    /**
     * Copies the used units from the summary onto the DTO. A null summary leaves the DTO as it
     * was.
     */
    private void updateForResourceUsage(TenantDto tenantDto, ResourceUsageSummaryResponse usage) {
        if (usage != null) {
            tenantDto.setUsedSockets(usage.getSockets()).setUsedVms(usage.getVms()).setUsedSocketsForRtr(usage.getSocketsForRtr()).setUsedVmsForRtr(usage.getVmsForRtr()).setUsedOffice365Users(usage.getOffice365Users()).setUsedEc2Instances(usage.getEc2Instances()).setUsedPhysicalServers(usage.getPhysicalServers()).setUsedTotalNasSize(usage.getTotalNasSize()).setUsedTotalNasSizeSubscription(usage.getTotalNasSizeSubscription());
        }
    }

    /**
     * Validation shared by validateTenantInfo and save. A new tenant gets a draft unless the
     * request already carries one. The -1 sentinel marks that this call did not create a draft, so
     * a caller's draft is never removed or reported here. Negative allocations are checked first,
     * and remote allocation checks run only when none were found. A draft created here is removed
     * when validation fails, and otherwise returned for the following save.
     */
    private ValidateTenantInfoDto createValidationResult(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        applyRemoteTenantType(request);
        boolean isNewTenant = !ValidationUtils.isValidId(request.getTenantInfoDto().getTenant().getId());
        long tenantDraftId = -1;
        //a draft is created for a new tenant unless the request already carries one
        if (isNewTenant && request.getTenantDraftId() == null) {
            // The draft id is stored on the request so that fencing validation and a later save
            // see it.
            tenantDraftId = multitenancyFencingService.createTenantDraft(request);
            request.setTenantDraftId(tenantDraftId);
        }
        ValidateTenantInfoDto validateTenantInfoDto = multitenancyFencingService.validateTenant(request);
        // For example, a new tenant requesting -1 shared units gets a negative-value failure, and
        // the remote allocation checks are skipped.
        if (!addNegativeLicenseAllocationViolations(request, validateTenantInfoDto)) {
            validateRemoteTenantLicenseAllocation(request, validateTenantInfoDto);
        }
        if (tenantDraftId != -1) {
            if (validateTenantInfoDto.hasError()) {
                //clean up the tenant draft when user validation fails (we does not do any discovery)
                multitenancyFencingService.removeTenantDraft(tenantDraftId);
            } else {
                //return tenant draft for consecutive save request to use it
                validateTenantInfoDto.setTenantDraftId(tenantDraftId);
            }
        }
        return validateTenantInfoDto;
    }

    /**
     * Returns true when at least one negative-value failure was added. For an existing tenant, the
     * persisted tenant is loaded only if negatives exist. A remote tenant with allocation off,
     * unsupported or locked by disconnect has its negatives ignored. Otherwise the negatives are
     * narrowed by getNegativeDimensionsNotIn against the stored current and desired allocations.
     * The message wording depends on whether the license is workload-based or socket-based.
     */
    private boolean addNegativeLicenseAllocationViolations(SaveTenantInfoRequest request, ValidateTenantInfoDto result) throws MultitenancyServiceException {
        if (result == null || request.getTenantInfoDto() == null || request.getTenantInfoDto().getTenant() == null) {
            return false;
        }
        TenantDto tenant = request.getTenantInfoDto().getTenant();
        AllocationInfo requestedAllocation = toRequestedAllocationInfo(tenant);
        List<AllocationInfo.ALLOCATION_DIMENSION> negativeDimensions = requestedAllocation.getNegativeDimensions();
        Tenant persistedTenant = !negativeDimensions.isEmpty() && ValidationUtils.isValidId(tenant.getId()) ? getPersistedTenant(tenant) : null;
        if (persistedTenant != null) {
            boolean allocationIgnored = persistedTenant.isRemoteTenant() && (!tenant.isAllocateLicenseToRemote() || persistedTenant.isLicenseAllocationUnsupported() || isLicenseAllocationLockedByDisconnect(persistedTenant));
            negativeDimensions = allocationIgnored ? Collections.emptyList() : requestedAllocation.getNegativeDimensionsNotIn(MultitenancyInfoService.getCurrentTenantAllocationInfo(persistedTenant), MultitenancyInfoService.getDesiredTenantAllocationInfo(persistedTenant));
        }
        if (negativeDimensions.isEmpty()) {
            return false;
        }
        boolean workloadLicense = licensingService.isWorkloadLicense();
        boolean socketLicense = !workloadLicense && licensingService.getLicensingMode() == LicensingConstants.LIMIT_MODE.SOCKET;
        for (AllocationInfo.ALLOCATION_DIMENSION dimension : negativeDimensions) {
            result.addFailedLicenseAllocationValidation(AllocationInfo.getNegativeValueMessage(dimension, workloadLicense, socketLicense), getAllocationFieldName(dimension));
        }
        return true;
    }

    /**
     * Same constructor order as toDesiredAllocationInfo, but using the requested DTO values with
     * nothing clamped, so negative values are still there to detect.
     */
    private AllocationInfo toRequestedAllocationInfo(TenantDto tenant) {
        return new AllocationInfo(tenant.getAllocated(), tenant.getAllocatedProtectedVms(), tenant.getAllocatedEc2Instances(), tenant.getAllocatedPhysicalServers(), tenant.getAllocatedPhysicalWorkstations(), tenant.getAllocatedOffice365Users(), tenant.getAllocatedOracleDatabases(), tenant.getAllocatedTotalNasSize(), tenant.getAllocatedForRtr(), tenant.getAllocatedProtectedVmsForRtr(), tenant.getAllocatedTotalNasSizeSubscription());
    }

    /**
     * Each allocation dimension maps to exactly one field name. A dimension without a case throws
     * IllegalArgumentException, which also makes getAllocationDimension fail.
     */
    private static String getAllocationFieldName(AllocationInfo.ALLOCATION_DIMENSION dimension) {
        switch (dimension) {
            case SHARED:
                return ALLOCATION_FIELD_SHARED;
            case SHARED_FOR_RTR:
                return ALLOCATION_FIELD_SHARED_FOR_RTR;
            case PROTECTED_VMS:
                return ALLOCATION_FIELD_PROTECTED_VMS;
            case PROTECTED_VMS_FOR_RTR:
                return ALLOCATION_FIELD_PROTECTED_VMS_FOR_RTR;
            case EC2_INSTANCES:
                return ALLOCATION_FIELD_EC2_INSTANCES;
            case PHYSICAL_SERVERS:
                return ALLOCATION_FIELD_PHYSICAL_SERVERS;
            case PHYSICAL_WORKSTATIONS:
                return ALLOCATION_FIELD_PHYSICAL_WORKSTATIONS;
            case OFFICE365_USERS:
                return ALLOCATION_FIELD_OFFICE365_USERS;
            case ORACLE_DATABASES:
                return ALLOCATION_FIELD_ORACLE_DATABASES;
            case TOTAL_NAS_SIZE:
                return ALLOCATION_FIELD_NAS;
            case TOTAL_NAS_SIZE_SUBSCRIPTION:
                return ALLOCATION_FIELD_NAS_SUBSCRIPTION;
            default:
                throw new IllegalArgumentException("Unsupported allocation dimension: " + dimension);
        }
    }

    /**
     * Only remote requests with a tenant are checked. The master socket check runs for new and
     * existing tenants alike. The usage check further needs an existing id, allocation to remote
     * on, a known uuid, a live connection and supported allocation. Missing usage or license info
     * skips it silently. Every failure, including the type mismatch from isRemoteTenantRequest, is
     * wrapped as MultitenancyServiceException.
     */
    private void validateRemoteTenantLicenseAllocation(SaveTenantInfoRequest request, ValidateTenantInfoDto result) throws MultitenancyServiceException {
        try {
            if (!isRemoteTenantRequest(request) || request.getTenantInfoDto() == null || request.getTenantInfoDto().getTenant() == null) {
                return;
            }
            TenantDto tenant = request.getTenantInfoDto().getTenant();
            validateRemoteTenantMasterSocketAllocation(tenant, result);
            if (!ValidationUtils.isValidId(tenant.getId())) {
                return;
            }
            if (!tenant.isAllocateLicenseToRemote() || tenant.getUuid() == null || !multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid())) {
                return;
            }
            Tenant persistedTenant = getPersistedTenant(tenant);
            if (persistedTenant != null && persistedTenant.isLicenseAllocationUnsupported()) {
                return;
            }
            RemoteTenantUsageDto usage = mspPreLoadService.getRemoteTenantUsageInfo(tenant.getUuid(), REMOTE_TENANT_USAGE_VALIDATION_TIMEOUT);
            if (usage == null || usage.getLicenseInfoDto() == null) {
                return;
            }
            boolean masterWorkloadLicense = licensingService.isWorkloadLicense();
            Boolean localWorkloadLicense = usage.getLocalWorkloadLicense();
            // When the remote and master license models differ, a single failure is added and the
            // per-unit comparison is skipped.
            if (isAllocatedLicenseModelIncompatible(localWorkloadLicense, masterWorkloadLicense)) {
                result.addFailedLicenseAllocationValidation(Lang.get("services.mt.tenant.remote.license.allocation.incompatible"));
                return;
            }
            boolean masterSocketLicense = !masterWorkloadLicense && licensingService.getLicensingMode() == LicensingConstants.LIMIT_MODE.SOCKET;
            Map<String, Number> violations = getLicenseAllocationViolations(tenant, usage, masterWorkloadLicense, masterSocketLicense);
            StringBuilder rejectedUnits = new StringBuilder();
            for (Map.Entry<String, Number> violation : violations.entrySet()) {
                String field = violation.getKey();
                // The value shown to the user is the required amount, converted for the NAS field.
                Number required = getLicenseAllocationViolationMessageValue(field, violation.getValue());
                String unitName = Lang.get(getAllocationUnitNameKey(field, masterWorkloadLicense, masterSocketLicense));
                result.addFailedLicenseAllocationValidation(Lang.get("services.mt.tenant.remote.license.allocation.insufficient", required, unitName), field);
                if (rejectedUnits.length() > 0) {
                    rejectedUnits.append(", ");
                }
                // Builds one summary for the alert. For example, violations of 12 shared units and
                // 2R NAS, with R the rate used in convertNasSizeToTb, give "allocatedShared=12,
                // allocatedNas=1.0".
                rejectedUnits.append(field).append('=').append(required);
            }
            if (rejectedUnits.length() > 0) {
                alerterMSPConnection.l7warn("services.mt.tenant.remote.license.allocation.rejected", tenant.getUuid(), rejectedUnits.toString());
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Checks a remote tenant's requested shared and RTR sockets against the master's global
     * limits. Failures are added to the result instead of being thrown. It is skipped unless the
     * tenant is remote, allocation to remote is on and not locked by disconnect, the allocation is
     * consumed, and the master uses socket licensing without a workload license.
     */
    private void validateRemoteTenantMasterSocketAllocation(TenantDto tenant, ValidateTenantInfoDto result) throws MultitenancyServiceException {
        if (tenant == null || result == null || !tenant.isRemoteTenant() || !tenant.isAllocateLicenseToRemote() || tenant.isLicenseAllocationLockedByDisconnect() || !isRemoteTenantDtoAllocationConsumed(tenant) || licensingService.isWorkloadLicense() || licensingService.getLicensingMode() != LicensingConstants.LIMIT_MODE.SOCKET) {
            return;
        }
        ExtendedLicenseInfoResponse licenseInfo = licensingService.getExtendedLicenseInfo();
        addRemoteTenantMasterSocketAllocationViolation(tenant, result, licenseInfo.getGlobalSocketLimit(), tenant.getAllocated(), ALLOCATION_FIELD_SHARED, "services.licensing.allocation.unit.sockets", 0);
        addRemoteTenantMasterSocketAllocationViolation(tenant, result, licenseInfo.getGlobalSocketLimitForRtr(), tenant.getAllocatedForRtr(), ALLOCATION_FIELD_SHARED_FOR_RTR, "services.licensing.allocation.unit.sockets.rtr", 1);
    }

    /**
     * Negative requests count as zero. Otherwise the rule matches the throwing variant: other
     * remote tenants' desired sockets plus local use plus the request must not exceed a positive
     * limit, with equality allowed.
     */
    private void addRemoteTenantMasterSocketAllocationViolation(TenantDto editedTenant, ValidateTenantInfoDto result, Integer limit, int requested, String fieldName, String unitNameKey, int allocationType) throws MultitenancyServiceException {
        if (limit == null || limit <= 0) {
            return;
        }
        long requestedValue = Math.max(0, requested);
        long allocatedByOtherRemoteTenants = getOtherRemoteTenantsDesiredSocketAllocation(editedTenant, allocationType);
        long usedByLocalTenants = licensedUnitsManagementService.getLocalSocketUseForRemoteReservation(editedTenant.getUuid(), requestedValue, allocationType == 1);
        if (allocatedByOtherRemoteTenants + usedByLocalTenants + requestedValue > limit) {
            result.addFailedLicenseAllocationValidation(Lang.get("services.licensing.allocation.exceed.limit", Lang.get(unitNameKey)), fieldName);
        }
    }

    /**
     * Allocation to remote turned off means nothing is consumed. A tenant not yet persisted counts
     * as consuming. A persisted tenant follows its permitted flag.
     */
    private boolean isRemoteTenantDtoAllocationConsumed(TenantDto tenant) throws MultitenancyServiceException {
        if (!tenant.isAllocateLicenseToRemote()) {
            return false;
        }
        Tenant persistedTenant = getPersistedTenant(tenant);
        return persistedTenant == null || persistedTenant.isRemoteLicenseAllocationPermitted();
    }

    /**
     * The request flag or the DTO flag can ask for remote. When a persisted tenant exists, its
     * type decides. Asking for remote on a persisted local tenant throws, while asking for local
     * on a persisted remote tenant quietly returns true.
     */
    private boolean isRemoteTenantRequest(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        if (request == null) {
            return false;
        }
        TenantDto tenant = request.getTenantInfoDto() != null ? request.getTenantInfoDto().getTenant() : null;
        boolean requestedRemoteTenant = request.isRemoteTenant() || tenant != null && tenant.isRemoteTenant();
        Tenant persistedTenant = tenant != null && ValidationUtils.isValidId(tenant.getId()) ? getPersistedTenant(tenant) : null;
        if (persistedTenant == null) {
            return requestedRemoteTenant;
        }
        if (requestedRemoteTenant && !persistedTenant.isRemoteTenant()) {
            throw new MultitenancyServiceException(Lang.get("common.error.invalid.type"));
        }
        return persistedTenant.isRemoteTenant();
    }

    /**
     * Writes the resolved flag onto both the request and the DTO so every later step sees the same
     * value. save calls it directly and again through createValidationResult.
     */
    private boolean applyRemoteTenantType(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        boolean remoteTenant = isRemoteTenantRequest(request);
        request.setRemoteTenant(remoteTenant);
        if (request.getTenantInfoDto() != null && request.getTenantInfoDto().getTenant() != null) {
            request.getTenantInfoDto().getTenant().setRemoteTenant(remoteTenant);
        }
        return remoteTenant;
    }

    /**
     * An unknown remote model (null) is never treated as incompatible. For example, a remote
     * workload license with a non-workload master is incompatible.
     */
    static boolean isAllocatedLicenseModelIncompatible(Boolean localWorkloadLicense, boolean masterWorkloadLicense) {
        return localWorkloadLicense != null && localWorkloadLicense.booleanValue() != masterWorkloadLicense;
    }

    /**
     * LinkedHashMap keeps the fields in the order they are checked, which is the order the
     * failures are reported. Office 365 users are always compared. The shared and RTR comparisons
     * depend on the model: workloads, sockets or VMs. EC2, servers, workstations, Oracle and NAS
     * are compared one by one only without a workload license; with one they are part of the
     * workload sum.
     */
    Map<String, Number> getLicenseAllocationViolations(TenantDto tenant, RemoteTenantUsageDto usage, boolean workloadLicense, boolean socketLicense) {
        Map<String, Number> violations = new LinkedHashMap<>();
        LicenseInfoDto currentUsage = usage.getLicenseInfoDto();
        addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_OFFICE365_USERS, tenant.getAllocatedOffice365Users(), currentUsage.getUsedOffice365Users());
        if (workloadLicense) {
            int allocatedWorkloads = getAllocatedWorkloads(tenant);
            // Used workloads are summed from the remote usage, with NAS usage converted using the
            // tenant's requested NAS subscription.
            int usedWorkloads = getUsedWorkloads(currentUsage, getAllocatedNasSizeSubscription(tenant));
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_SHARED, allocatedWorkloads, usedWorkloads);
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_SHARED_FOR_RTR, tenant.getAllocatedForRtr(), currentUsage.getUsedVmsForRtr());
        } else if (socketLicense) {
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_SHARED, tenant.getAllocated(), currentUsage.getUsedSockets());
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_SHARED_FOR_RTR, tenant.getAllocatedForRtr(), currentUsage.getUsedSocketsForRtr());
        } else {
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_SHARED, tenant.getAllocated(), currentUsage.getUsedVms());
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_SHARED_FOR_RTR, tenant.getAllocatedForRtr(), currentUsage.getUsedVmsForRtr());
        }

        if (!workloadLicense) {
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_EC2_INSTANCES, tenant.getAllocatedEc2Instances(), currentUsage.getUsedEc2Instances());
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_PHYSICAL_SERVERS, tenant.getAllocatedPhysicalServers(), currentUsage.getUsedPhysicalServers());
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_PHYSICAL_WORKSTATIONS, tenant.getAllocatedPhysicalWorkstations(), currentUsage.getUsedPhysicalWorkstations());
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_ORACLE_DATABASES, tenant.getAllocatedOracleDatabases(), currentUsage.getUsedOracleDatabases());
            addLicenseAllocationViolationIfBelow(violations, ALLOCATION_FIELD_NAS, tenant.getAllocatedTotalNasSize(), currentUsage.getUsedTotalNasSize());
        }
        return violations;
    }

    /**
     * Only a shortfall counts; allocating exactly the used amount passes. For example, allocated 5
     * with 6 used records 6.
     */
    private void addLicenseAllocationViolationIfBelow(Map<String, Number> violations, String fieldName, int allocated, int required) {
        if (allocated < required) {
            addLicenseAllocationViolation(violations, fieldName, required);
        }
    }

    /**
     * Long overload of the same rule, used for the NAS size values.
     */
    private void addLicenseAllocationViolationIfBelow(Map<String, Number> violations, String fieldName, long allocated, long required) {
        if (allocated < required) {
            addLicenseAllocationViolation(violations, fieldName, required);
        }
    }

    /**
     * When a field is recorded twice, the larger requirement wins. For example, 5 recorded before
     * a later 3 stays 5.
     */
    private void addLicenseAllocationViolation(Map<String, Number> violations, String fieldName, Number required) {
        Number previous = violations.get(fieldName);
        if (previous == null || required.longValue() > previous.longValue()) {
            violations.put(fieldName, required);
        }
    }

    /**
     * Only the NAS requirement is converted with convertNasSizeToTb for the message. Every other
     * requirement is shown unchanged.
     */
    private Number getLicenseAllocationViolationMessageValue(String fieldName, Number required) {
        return ALLOCATION_FIELD_NAS.equals(fieldName) ? convertNasSizeToTb(required.longValue()) : required;
    }

    /**
     * The NAS field has its own unit key. Every other field is mapped back to its dimension and
     * gets its unit key from AllocationInfo, which depends on the license model.
     */
    String getAllocationUnitNameKey(String fieldName, boolean workloadLicense, boolean socketLicense) {
        if (ALLOCATION_FIELD_NAS.equals(fieldName)) {
            return "services.licensing.allocation.unit.file.share.size.tb";
        }
        return AllocationInfo.getUnitNameKey(getAllocationDimension(fieldName), workloadLicense, socketLicense);
    }

    /**
     * Linear search over all dimensions. An unmapped field name throws IllegalArgumentException.
     */
    private static AllocationInfo.ALLOCATION_DIMENSION getAllocationDimension(String fieldName) {
        for (AllocationInfo.ALLOCATION_DIMENSION dimension : AllocationInfo.ALLOCATION_DIMENSION.values()) {
            if (getAllocationFieldName(dimension).equals(fieldName)) {
                return dimension;
            }
        }
        throw new IllegalArgumentException("Unsupported allocation field: " + fieldName);
    }

    /**
     * With R the nasWorkloadRate below, zero or negative sizes give 0. A size up to R gives 0.5.
     * Larger sizes are reduced by R-1 before rounding up. For example, R+1 gives 0.5, 2R gives 1.0
     * and 3R gives 1.5.
     */
    private double convertNasSizeToTb(long nasSize) {
        if (nasSize <= 0) {
            return 0;
        }
        long nasWorkloadRate = 500L * 1024 * 1024 * 1024;
        if (nasSize > nasWorkloadRate) {
            nasSize = nasSize - nasWorkloadRate + 1;
        }
        return Math.ceil((double) nasSize / nasWorkloadRate) / 2;
    }

    /**
     * Derived by AllocationInfo from the requested, unclamped DTO values.
     */
    private int getAllocatedWorkloads(TenantDto tenant) {
        return toRequestedAllocationInfo(tenant).getAllocatedWorkloads();
    }

    /**
     * A negative requested NAS subscription counts as zero.
     */
    private long getAllocatedNasSizeSubscription(TenantDto tenant) {
        return AllocationInfo.toNonNegative(Long.valueOf(tenant.getAllocatedTotalNasSizeSubscription()));
    }

    /**
     * VMs, EC2 instances, physical servers and Oracle databases count one each. Physical
     * workstations and NAS usage go through the licensing utility conversions, and their results
     * are truncated to int before summing.
     */
    private int getUsedWorkloads(LicenseInfoDto usage, long allocatedNasSizeSubscription) {
        return usage.getUsedVms()
                + usage.getUsedEc2Instances()
                + usage.getUsedPhysicalServers()
                + usage.getUsedOracleDatabases()
                + LicensingUtils.convertPhysicalWorkstationsToWorkloads(usage.getUsedPhysicalWorkstations()).intValue()
                + LicensingUtils.calculateUsedNasWorkloads(usage.getUsedTotalNasSize(), allocatedNasSizeSubscription, true).intValue();
    }


    /**
     * A tenant without a statistics row keeps its storage fields as they are. Otherwise four
     * storage figures are copied.
     */
    private void updateUsageStatistics(TenantDto tenantDto, TenantStatistics tenantStatistics) {
        if (tenantStatistics == null) {
            return;
        }
        tenantDto.setUsedStorageAllocated(tenantStatistics.getRepositoryAllocatedUsedStorage());
        tenantDto.setUsedStorageTenant(tenantStatistics.getRepositoryUsedStorage());
        tenantDto.setAvailableStorageTenant(tenantStatistics.getRepositoryAvailableStorage());
        tenantDto.setAvailableStorageAllocated(tenantStatistics.getRepositoryAllocatedAvailableStorage());
    }
}
