/*
 * Exposes item-level recovery to remote callers as a thin layer over RtsItemRecoveryService. It
 * validates input, turns API request and enum types into the service's own types, and turns
 * results back into DTOs. A typical flow creates an agent session with createAgentSession, opens a
 * virtual mount for a backup or VM with createVirtualMountSession, polls getState or
 * getOperationStatus, browses content through the list methods or search, and ends with recover
 * and the close methods. Incoming paths pass through the session's FilesystemObjectNameResolver
 * before they reach the service. Most methods rewrap any Throwable from the service in
 * RtsItemRecoveryException.
 */
package com.company.product.services.rts.rts.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.RtsItemRecoveryManagement;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.AgentSessionStateDto;
import com.company.product.api.services.recovery.dto.CreateAgentResultDto;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.OlrSessionInfoDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;
import com.company.product.api.services.recovery.dto.TargetInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.rts.util.TargetInfo;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and published as the remoting action for
 * RtsItemRecoveryManagement. Each remote method carries its own permission list; the
 * partition-path and NAS helpers near the end accept only the FLR permission.
 */
@Service
@RemotingApiAction(RtsItemRecoveryManagement.class)
public class RtsItemRecoveryFacade implements RtsItemRecoveryManagement {

    /**
     * Does the actual session, listing, search and recovery work; nearly every method here
     * delegates to it.
     */
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @Autowired
    private ItemDtoFactory itemDtoFactory;

    /**
     * Read only by recover, which looks up the agent session context stored under the item
     * recovery key and the caller's session UUID.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    /**
     * Used by createAgentSession to find the VM agent on a host and to resolve an explicit proxy
     * transporter by vid.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Receives only the errors raised while removing finished list operations. Cleanup failures
     * are therefore logged instead of hiding the listing result or the original error.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Reattaches discovery items taken from physical machines and resolves inventory objects by
     * vid.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the stored credentials of a discovery item when the caller gave none.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Maps a savepoint to its backup repository, whose transporter host serves as the proxy
     * fallback and as the subject of the NAS check.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Used only in the proxy branch, to find the VM agent by host address.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public List<SessionInfoDto> listSessions() throws RtsItemRecoveryException {
        try {
            // Each session from the service is mapped through toDto. Any failure, including one
            // inside the mapping, is rethrown as RtsItemRecoveryException.
            return rtsItemRecoveryService.listSessions().stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public CreateAgentResultDto createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryException {
        // A null port passes; a given port must lie in 1 to 65535, so 0 or 70000 fails before any
        // lookup.
        ValidationUtils.assertNullOrInRange(request.getPort(),1,65535,"common.error.valid.number.range", "SSH Port");
        try {
            // proxyTh stays null outside proxy mode, and then both the proxy host and the proxy
            // vid sent to the service are null.
            TransporterHost proxyTh = null;
            TransporterHost th;
            // Proxy mode looks up the agent host by IP and requires a proxy transporter. An
            // explicit proxy vid wins; otherwise the transporter host of the repository holding
            // the savepoint is used.
            if(request.isUseProxyTransporterToVmAgent()) {
                th = transporterHostService.getVmAgentByHost(request.getIpAddress());
                if(request.getProxyTransporterVid() != null) {
                    proxyTh = transporterService.getByVid(request.getProxyTransporterVid());
                } else {
                    BackupRepository repository = backupRepositoryService.getBackupRepositoryBySavepoint(request.getSavepointId());
                    proxyTh = repository.getTransporterHost();
                }

                // This exception is thrown inside the try, so the catch below wraps it once more
                // in another RtsItemRecoveryException.
                if(proxyTh == null)
                    throw new RtsItemRecoveryException(Lang.get("services.rts.proxy.transporter.does.not.find.error"));

                request.setIpAddress(request.getIpAddress());
            } else {
                // In direct mode, master-password credentials need the VM name and credential to
                // locate the agent. If the caller gave no vid and an agent was found, the agent's
                // VM vid fills it in.
                boolean isMasterPassword = request.getCredential().getType() == ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD;
                th = !isMasterPassword ?
                        transporterService.getVmAgentOnHost(request.getIpAddress()) :
                        transporterService.getVmAgentOnHost(request.getIpAddress(), request.getVmName(), request.getCredential());
                if (isMasterPassword && request.getVid() == null && th != null)
                    request.setVid(th.getVmVid());
            }

            // Without an agent host there are no stored credentials to fall back on, so the caller
            // must provide a username.
            if (th == null) {
                ValidationUtils.assertNotEmpty(request.getCredential().getUsername(), "common.error.empty.value", "username");
            } else {
                // A credential counts as supplied when it references a stored credential id. It
                // also counts when it has a username and a password other than the fixed literal
                // compared here. An empty username with no id never counts.
                boolean hasInputCredential = request.getCredential().getId() != null ||
                        (!StringUtils.isEmpty(request.getCredential().getUsername()) && !"$FAKE_PASSWORD$".equals(request.getCredential().getPassword()));

                PhysicalDiscoveryItem di = null;
                // Only non-master-password requests look up the discovery item behind the agent's
                // physical deployment. With a master password the discovery item stays null and
                // the supplied credential is always replaced.
                if(request.getCredential().getType() != ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD) {
                    PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
                    if (deploymentInfo != null) {
                        PhysicalMachine pm = deploymentInfo.getPhysicalMachine();
                        di = gr.reattach(pm.getDiscoveryItem());
                    }
                } else {
                    hasInputCredential = false;
                }

                // When nothing usable was supplied, the request credential is rebuilt from the
                // discovery item's stored credentials, or from a blank Credential when there is no
                // discovery item. Its type becomes PASSWORD, except that a master-password request
                // keeps MASTER_PASSWORD.
                if (!hasInputCredential) {
                    Credential credentials = new Credential();
                    if (di != null) {
                        credentials = physicalDiscoveryItemService.getCredentials(di);
                    }

                    CredentialDto credentialDto = new CredentialDto()
                            .setType(request.getCredential().getType() != ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD ? ApiConstants.CREDENTIAL_TYPE.PASSWORD : ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD)
                            .setUsername(credentials.getUsername())
                            .setPassword(credentials.getPassword())
                            .setPrivateKey(credentials.getPrivateKey())
                            .setKeyPassword(credentials.getKeyPassword())
                            .setPrivateKeyFileName(credentials.getPrivateKeyFileName());
                    request.setCredential(credentialDto);
                }

                // The SSH port defaults from the discovery item only for a Linux transporter with
                // no port given, a known discovery item and a non-null username. In the
                // master-password case the discovery item is null, so the port stays as given.
                if (th.isLinuxTransporter() && request.getPort() == null && di != null && request.getCredential().getUsername() != null) {
                    request.setPort(di.getSshPort());
                }
            }
            // The service's own CreateAgentRequest is written out in full because the API class
            // with the same simple name is imported. The transporter and proxy vids are null when
            // the matching host is null, and the current user session id is attached.
            com.company.product.services.rts.rts.core.call.CreateAgentRequest createRequest = new com.company.product.services.rts.rts.core.call.CreateAgentRequest()
                    .setTransporterVid(th == null ? null : InventoryTypeService.toVid(th))
                    .setTransporterHost(th)
                    .setProxyTransporterHost(proxyTh)
                    .setMountToProxyTransporter(request.isUseProxyTransporterToVmAgent())
                    .setCredential(request.getCredential())
                    .setVid(request.getVid())
                    .setProxyTransporterVid(proxyTh != null ? InventoryTypeService.toVid(proxyTh) : null)
                    .setIpAddress(request.getIpAddress())
                    .setPort(request.getPort())
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setIsSourceWindows(request.getIsSourceWindows())
                    .setCreateSnapshot(request.getCreateSnapshot())
                    .setAppType(convertAppType(request.getAppType()))
                    .setDcTransporterVid(request.getDcTransporterVid())
            ;
            CreateAgentResponse response = rtsItemRecoveryService.createAgentSession(createRequest);
            // The service's session UUID and operation id are passed back to the caller unchanged.
            return new CreateAgentResultDto(response.getSessionUuid(), response.getOperationId());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrCreateResultDto createHostVirtualMountSession(String vid) throws RtsItemRecoveryException {
        // The vid must be non-empty; the service builds the result DTO itself.
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", "vid");
        try {
            return rtsItemRecoveryService.createHostVirtualMountSession(vid);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public void prolongVirtualMountSession(String sessionUuid) throws RtsItemRecoveryException{
        // The UUID is passed straight through without validation or a try block, so service
        // exceptions are not rewrapped here.
        rtsItemRecoveryService.prolongVirtualMountSession(sessionUuid);
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public void closeAgentSession(String sessionUuid, boolean force, boolean isAsync) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // The caller decides whether the close is forced and whether it runs asynchronously.
            CloseRequest request = (CloseRequest) new CloseRequest().setSessionUuid(sessionUuid)
                    .setForce(force).setAsync(isAsync);
            rtsItemRecoveryService.closeAgentSession(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public AgentSessionStateDto getAgentState(String sessionUuid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // getState uses the same service call. Here only the state is converted, the OLR
            // session list is left null, and there is no existence check.
            ProlongResponse response = rtsItemRecoveryService.getStateAndProlong(sessionUuid);
            return new AgentSessionStateDto(DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, response.getState()), null);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrCreateResultDto createVirtualMountSession(String sessionUuid, CreateRequestDto request) throws RtsItemRecoveryException {
        // Request, hypervisor type and target type must be present, and both the target id and the
        // savepoint id must be valid ids, before any conversion.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getHvType(), "common.error.empty.value", "request.hvType");
        ValidationUtils.assertNotNull(request.getType(), "common.error.empty.value", "request.type");
        ValidationUtils.assertValidId(request.getId(), "common.error.valid.id", "request.id");
        ValidationUtils.assertValidId(request.getSpId(), "common.error.valid.id", "request.spId");

        ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType());
        // The target type and id form a vid, and only backups and VMs are accepted. The check sits
        // outside the try, so FeatureNotSupportedException reaches the caller unwrapped.
        String targetVid = InventoryTypeService.toVid(targetType, request.getId());
        if (!InventoryTypeService.isBackup(targetVid) && !InventoryTypeService.isVm(targetVid)) {
            throw new FeatureNotSupportedException("unsupported source type");
        }

        try {
            VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType()))
                    .setId(request.getId())
                    .setSpId(request.getSpId())
                    .setAsync(true)
                    .setAppType(convertAppType(request.getAppType()))
                    .setAppScan(request.getAppScan())
                    .setOriginalDriveUuids(request.getOriginalDriveUuids() != null ? Arrays.asList(request.getOriginalDriveUuids()) : null)
                    .setSpEncryptionPasswordId(request.getSpEncryptionPasswordId());
            // The session UUID is forwarded as given; no emptiness check is made on it here.
            OpenResponse result = rtsItemRecoveryService.createVirtualMountSession(sessionUuid, virtualMountRequest);
            return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    private FlrConstants.APP_TYPE convertAppType(ApiConstants.RECOVERY_APP_TYPE appType) {
        // A missing app type maps to NONE rather than null, so the service request always carries
        // a value.
        return Objects.nonNull(appType) ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, appType) : FlrConstants.APP_TYPE.NONE;
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public void closeVirtualMountSession(String sessionUuid, boolean force) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            CloseRequest request = (CloseRequest) new CloseRequest().setSessionUuid(sessionUuid)
                    .setForce(force).setAsync(true);
            rtsItemRecoveryService.closeVirtualMountSession(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public AgentSessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // Returns null when the session does not exist, so callers must handle a null DTO.
            ProlongResponse response = rtsItemRecoveryService.getStateAndProlong(sessionUuid);
            if (!response.isExists()) {
                return null;
            }
            // OLR entries are keyed by path. Each key goes through RtsUtils.convertPath with the
            // true flag, while list and search use false on incoming paths. Each DTO keeps both
            // the converted path and the original key.
            Map<String, FlrConstants.APP_TYPE> olrSessionInfo = response.getOlrSessionInfo();
            List<OlrSessionInfoDto> olrSessions;
            if (olrSessionInfo != null) {
                olrSessions = new ArrayList<>(olrSessionInfo.size());
                FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);
                for (String path : olrSessionInfo.keySet()) {
                    String uiPath = RtsUtils.convertPath(path, resolver, true, null);
                    FlrConstants.APP_TYPE appType = olrSessionInfo.get(path);
                    OlrSessionInfoDto olrSessionInfoDto = new OlrSessionInfoDto(uiPath, path, DtoHelperService.convertTo(ApiConstants.RECOVERY_APP_TYPE.class, appType));
                    olrSessions.add(olrSessionInfoDto);
                }
            } else {
                // A session without OLR info yields an empty list, not null, unlike getAgentState.
                olrSessions = Collections.emptyList();
            }
            return new AgentSessionStateDto(DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class,
                    response.getState()), olrSessions);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start, @N  Integer limit,
                                               ApiConstants.RECOVERY_VIEW_TYPE viewType) throws RtsItemRecoveryException {
        // This public list keeps the caller's view type. ordinaryList and treeList below fix the
        // view to HARD_DRIVES_PARTITIONS and differ only in the list type handed to the service.
        return list(sessionUuid, path, listFilter, listMode, start, limit, RtsItemRecoveryFacadeListType.ORDINARY_LIST_TYPE, viewType);
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrListDto<RecoverableItemDto> ordinaryList(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                       ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException {
        return list(sessionUuid, path, listFilter, listMode, start, limit, RtsItemRecoveryFacadeListType.ORDINARY_LIST_TYPE, ApiConstants.RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS);
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrListDto<RecoverableItemDto> treeList(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                   ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException {
        return list(sessionUuid, path, listFilter, listMode, start, limit, RtsItemRecoveryFacadeListType.TREE_LIST_TYPE, ApiConstants.RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS);
    }

    private FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start, @N Integer limit,
                                                RtsItemRecoveryFacadeListType rtsItemRecoveryFacadeListType,
                                                ApiConstants.RECOVERY_VIEW_TYPE viewType) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        // Only the partition view strips extra leading separators, and it does so before the path
        // is converted for the service.
        if (viewType == ApiConstants.RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS) {
            path = refinePath(path);
        }
        try {
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);
            path = RtsUtils.convertPath(path, resolver, false, DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, viewType));

            // A null or empty converted path means the root, so "" becomes "/".
            path = path != null && !path.isEmpty() ? path: "/";

            // Declared outside the inner try so the finally block can tell whether an operation
            // was started.
            String operationId = null;
            // Root detection uses the converted and defaulted path, so a null incoming path also
            // counts as a root request.
            boolean rootFolderRequest = "/".equals(path);
            FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);

            FlrSessionListResult result;
            try {
                ListPathRequest request = new ListPathRequest().setUuid(sessionUuid).setPath(path)
                        .setListMode(targetListMode).setListFilter(targetListFilter)
                        .setStart(start).setLimit(limit).setViewType(DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, viewType));
                // Listing is a two-step exchange: the service starts an operation and returns its
                // id, then the result is fetched by that id.
                operationId = rtsItemRecoveryService.virtualMountList(request, rtsItemRecoveryFacadeListType);
                result = rtsItemRecoveryService.getVirtualMountListResult(sessionUuid, operationId);
            } finally {
                // The finally block removes the operation even if fetching its result failed. If
                // starting it failed, operationId is still null and there is nothing to remove. A
                // failure while removing is only logged, so it never replaces the result or the
                // original exception.
                if (operationId != null) {
                    try {
                        rtsItemRecoveryService.removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
            String dbName = null;
            // The database name is looked up only when listing application contents; otherwise
            // null is passed on.
            if(targetListMode == FlrConstants.LIST_MODE.APP_CONTENTS) {
                dbName = rtsItemRecoveryService.getDbName(sessionUuid, path);
            }
            // Missing paging values default to start 0 and limit 4000, so a call with both null is
            // wrapped as 0 and 4000.
            return rtsItemRecoveryService.wrapListResult(result, start == null ? 0 : start, limit == null ? 4000 : limit, targetListFilter,
                    rootFolderRequest, resolver,  dbName,
                    DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, viewType));
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    // Drops leading separators while the path starts with a double separator
    private String refinePath(String path) {
        if (Objects.nonNull(path)) {
            final String doublePathSeparatorFlr = "//";
            // Example: "///data" loses one character per pass, becoming "//data" and then "/data",
            // and stops there. A single leading slash, or a null path, is returned unchanged.
            while (path.indexOf(doublePathSeparatorFlr) == 0) {
                path = path.substring(1);
            }
        }
        return path;
    }


    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrListDto<RecoverableItemDto> listFileSystem(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                          ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start,
                                                          @N Integer limit, ApiConstants.RECOVERY_VIEW_TYPE viewType) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // Unlike list, the path goes to the service without conversion or defaulting to "/".
            // The view type is used only when wrapping the result.
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);
            String operationId = null;
            // Root detection uses the raw path, so only a literal "/" counts; a null path does
            // not.
            boolean rootFolderRequest = "/".equals(path);
            FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);

            FlrSessionListResult result;
            try {
                ListPathRequest request = new ListPathRequest().setUuid(sessionUuid).setPath(path)
                        .setListMode(targetListMode).setListFilter(targetListFilter)
                        .setStart(start).setLimit(limit);
                // Follows the same start, fetch and always-remove sequence as list, but uses the
                // filesystem listing calls instead of the virtual-mount ones.
                operationId = rtsItemRecoveryService.listFileSystem(request);
                result = rtsItemRecoveryService.getListFilesystemResult(sessionUuid, operationId);
            } finally {
                if (operationId != null) {
                    try {
                        rtsItemRecoveryService.removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
            // Paging defaults match list: a null start becomes 0 and a null limit 4000. No
            // database name is passed.
            return rtsItemRecoveryService.wrapListResult(result, Objects.isNull(start) ? 0: start,  Objects.isNull(limit) ? 4000: limit,
                    targetListFilter, rootFolderRequest, resolver, null, DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, viewType));
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public String search(SearchRequest request) throws RtsItemRecoveryException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotNull(request.getFilter(), "common.error.empty.value", "filter");

        try {
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(request.getSessionUuid());
            // The search path is converted with the request's view type, just like an incoming
            // list path.
            String path = RtsUtils.convertPath(request.getPath(), resolver, false, DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, request.getViewType()));

            TypedDataFilter filter = request.getFilter();
            // The result count is clamped into 1 to 100: 0, -5 or 250 all become 100, while 40 is
            // kept. The request's filter object is changed in place.
            if (filter.getCount() <= 0 || filter.getCount() > 100) {
                filter.setCount(100);
            }

            return rtsItemRecoveryService.search(request.getSessionUuid(), path, filter);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrExtendedInfoDto detectSourceVm(Long savepointId) throws RtsItemRecoveryException {
        ValidationUtils.assertValidId(savepointId, "common.error.empty.value", "savepointId");
        try {
            // Both the source VM and the transporter host are derived from the savepoint. Either
            // may be null, and the DTO then carries a null vid for it.
            VirtualMachine virtualMachine = rtsItemRecoveryService.detectSourceVm(savepointId);
            TransporterHost transporterHost = rtsItemRecoveryService.detectTransporterHost(savepointId);
            // Direct connect is reported as true only for a present transporter host whose
            // proxy-transporter flag is set.
            boolean transporterHasDirectConnectEnabled = transporterHost != null && transporterHost.getIsProxyTransporter();
            // The Windows flag is false when no VM was found. The VM type is set only for a found
            // VM, and toVmType leaves it null for an unknown OS type.
            FlrExtendedInfoDto dto = new FlrExtendedInfoDto(virtualMachine == null ? null : InventoryTypeService.toVid(virtualMachine),
                    transporterHost == null ? null : InventoryTypeService.toVid(transporterHost), null, virtualMachine != null && virtualMachine.isWindowsPlatform(), transporterHasDirectConnectEnabled);
            if(virtualMachine != null) {
                dto.setVmType(toVmType(virtualMachine.getOsType()));
            }
            return dto;
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrExtendedInfoDto detectSourceVmData(String vid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", "vid");
        try {
            // The inventory object for the vid is cast to VirtualMachine. A null result passes the
            // cast and yields a DTO with only the vid and a false Windows flag.
            VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.get(gr, vid);
            String credentialVid = null;
            String username = null;
            // The stored credential vid and username come only from a physical machine's discovery
            // item; other machine kinds leave both null.
            if(virtualMachine instanceof PhysicalMachine) {
                PhysicalDiscoveryItem di = gr.reattach(((PhysicalMachine) virtualMachine).getDiscoveryItem());
                if(di != null) {
                    credentialVid = di.getCredentialVid();
                    username = di.getUsername();
                }
            }

            // The transporter vid is null and direct connect false here, because only the source
            // itself is examined.
            return new FlrExtendedInfoDto(vid, null, null, virtualMachine != null && virtualMachine.isWindowsPlatform(), false)
                    .setCredentialVid(credentialVid)
                    .setUsername(username);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public String detectSourceVmIpAddress(String vid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", "vid");
        try {
            return rtsItemRecoveryService.detectSourceVmIpAddress(vid);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public void remove(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            OperationStatus status = rtsItemRecoveryService.getOperationState(sessionUuid, operationId);
            // A null status from the service becomes a null DTO, so callers must handle it.
            if(status == null) {
                return null;
            }
            // Copies id, state (converted to the API enum), reason, hint, progress and found count
            // one to one.
            return new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setReasonHint(status.getReasonHint())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound());

        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId, ApiConstants.RECOVERY_VIEW_TYPE viewType)
            throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            FlrSessionListResult result = rtsItemRecoveryService.getListResult(sessionUuid, operationId);
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);
            // Root detection uses the path stored with the result, not one supplied by the caller.
            boolean rootFolderRequest = "/".equals(result.getPath());
            // Search results go through the search wrapper. Other results are wrapped with fixed
            // paging (start 0, limit 4000), the NORMAL filter and no database name.
            if (result.isSearch()) {
                return wrapSearchListResult(result, resolver, DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, viewType));
            }
            return rtsItemRecoveryService.wrapListResult(result, 0, 4000, FlrConstants.LIST_FILTER.NORMAL, rootFolderRequest, resolver, null, DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, viewType));
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result, FilesystemObjectNameResolver resolver,
                                                                FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        // Search hits are wrapped as VirtualMountFsObject items built by itemDtoFactory, with
        // names resolved through the session's resolver.
        return FlrUtils.wrapSearchListResult(result, itemDtoFactory, VirtualMountFsObject.class, resolver, viewType);
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public String recover(FileRecoveryRequest request) throws RtsItemRecoveryException {
        try {
            // The agent session context is read from ephemeral data under the item recovery key.
            // Names are then resolved against the virtual mount session recorded in that context,
            // not against the agent session UUID itself.
            AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(context.getVirtualMountSessionContext().getUuid());
            FlrConstants.RECOVERY_VIEW_TYPE viewType = DtoHelperService.convertTo(FlrConstants.RECOVERY_VIEW_TYPE.class, request.getViewType());

            // For the file system tree view, a fresh list is filled below with the requested paths
            // plus their expansions. For other views the request's own path list is used directly.
            List<String> paths = viewType == FlrConstants.RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE ? new ArrayList<>(request.getPaths().size()) : request.getPaths();
            if(viewType == FlrConstants.RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE) {
                // Expanded partitions also need path objects, so a missing list is created first.
                if(request.getPathObjects() == null) {
                    request.setPathObjects(new ArrayList<>());
                }
                // Expand disk-level paths into the partitions that lie under them
                for (String path : request.getPaths()) {
                    paths.add(path);
                    // Example: a requested "//disk1" is kept, then matched as "/disk1". Map keys
                    // "//disk1/p1" and "/disk1/p2" both normalize under "/disk1/" and are added as
                    // "//disk1/p1" and "//disk1/p2". "/disk10" does not match, because the check
                    // needs an exact match or a following "/".
                    if (path.startsWith("//")) {
                        path = path.replace("//", "/");
                        Map<String, String> map = resolver.getDriveLetterToDiskPartNameMap();
                        for (String key : map.keySet()) {
                            String normalizedKey = key.replace("//", "/");
                            if (normalizedKey.equals(path) || normalizedKey.startsWith(path + "/")) {
                                // Matching keys always start with "/", so prefixing one more "/"
                                // makes every added partition path start with "//", like the
                                // requested disk path.
                                if (!key.startsWith("//")) {
                                    key = "/" + key;
                                }
                                paths.add(key);
                                // Each added partition is also recorded as a path object of type
                                // 3.
                                request.getPathObjects().add(new FileRecoverPathObjects().setPath(key).setType(Integer.valueOf(3)));
                            }
                        }
                    }
                }
            }

            // Converted paths are built in full before the request list is cleared. Outside the
            // tree view, `paths` is that same list, so clearing it first would lose the input.
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false, viewType));
            }
            // The request's path list is replaced in place, so the service receives the converted
            // paths in the same request object.
            request.getPaths().clear();
            request.getPaths().addAll(convertedPaths);
            return rtsItemRecoveryService.recover(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws RtsItemRecoveryException {
        ValidationUtils.assertNotNull(fsRequest, "common.error.empty.value", "fsRequest");
        ValidationUtils.assertNotEmpty(fsRequest.getFileSystemInfoRequests(), "common.error.empty.value", "fsRequest.fileSystemInfoRequests");
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        // There is no try block, so service exceptions are not rewrapped here.
        return rtsItemRecoveryService.convertOsPathToPartitionPath(sessionUuid, fsRequest);
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public boolean isNasTransporterOnboardRepository(Long spId) throws RtsItemRecoveryException {
        try {
            // A missing savepoint id leaves no repository to inspect, so the answer is false.
            if(spId == null) {
                return false;
            }
            BackupRepository backupRepository = backupRepositoryService.getBackupRepositoryBySavepoint(spId);
            TransporterHost th = backupRepository.getTransporterHost();
            // True only when the repository has a transporter host whose runtime version
            // identifies a NAS transporter, or whose runtime reports FreeBSD.
            return th != null && (DeployUtils.isNasTransporter(th.getRuntimeInfo().getVersion()) || th.getRuntimeInfo().isFreeBsd());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    private SessionInfoDto toDto(SessionInfo si) {
        // Session fields are copied one to one, with the type converted to the DTO enum. A session
        // without target info gets a null target.
        TargetInfo targetInfo = si.getTargetInfo();
        return new SessionInfoDto(
                si.getUuid(),
                DtoHelperService.convertTo(SessionInfoDto.TYPE.class, si.getType()),
                si.getSavepointUuid(),
                si.getDurationSeconds(),
                targetInfo == null ? null : new TargetInfoDto(targetInfo.getVid(), targetInfo.getName(), targetInfo.getAddress())
        );
    }

    static FlrExtendedInfoDto.TYPE toVmType(VirtualMachine.OS_TYPE osType) {
        // Null and UNKNOWN both map to null, so callers see no VM type instead of an unknown one.
        // Other values are converted through DtoHelperService.
        return osType == null || osType == VirtualMachine.OS_TYPE.UNKNOWN ? null : DtoHelperService.convertTo(FlrExtendedInfoDto.TYPE.class, osType);
    }
}
