/*
 * Exposes scan server management as remote, permission-checked API methods that convert between
 * API DTOs and the ScanServer model, and delegate persistence and antivirus testing to
 * ScanServerService and ScanServerHelperService. Listing, reading, saving and removal go through
 * getScanServer or getScanServers. checkScanServerDuplicated is shared by save and
 * testAntivirusAvailable to reject a name or host already used by another server. Passwords leave
 * the facade only as the "$FAKE_PASSWORD$" placeholder from toDto(ScanServer).
 * testAntivirusAvailable swaps that placeholder back for the stored password when the client
 * returns it unchanged. Every public method wraps any failure in ScanServerManagementException.
 */
package com.company.product.services.ransomware.scanserver.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.scanserver.ScanServerManagement;
import com.company.product.api.services.scanserver.ScanServerManagementException;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.api.services.scanserver.dto.ScanServerDto;
import com.company.product.api.services.scanserver.dto.ScanServerShortDto;
import com.company.product.api.services.scanserver.dto.SourceObjectDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableRequestDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerFilter;
import com.company.product.services.ransomware.scanserver.core.ScanServerHelperService;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service @RemotingApiAction(ScanServerManagement.class)
public class ScanServerFacade implements ScanServerManagement {

    /**
     * Injected by Spring; every dependency below is field-injected and shared by all requests to
     * this singleton.
     */
    @Autowired private GenericResolver gr;
    @Autowired private ScanServerService scanServerService;
    @Autowired private DtoHelperService dtoHelperService;
    @Autowired private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired private ScanServerHelperService scanServerHelperService;

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_RANSOMWARE_SCAN_SERVER")
    public ListResponse<ScanServerShortDto> list(ListRequest request) throws ScanServerManagementException {
        try {
            // The page of servers comes from the request's filter, or from the default ID-sorted
            // filter when the request or its filter is null.
            List<ScanServerShortDto> dtoList = toDto(getScanServers(request));
            // The total is the count of all ScanServer instances, not of the filtered result, so a
            // client filtering to 2 of 10 servers still sees a total of 10.
            return new ListResponse<>(dtoList, gr.getInstanceCount(ScanServer.class).intValue());
        } catch(Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RANSOMWARE_SCAN_SERVER")
    public ScanServerDto get(Long id) throws ScanServerManagementException {
        try {
            // getScanServer delegates to ScanServerService; any lookup failure is wrapped below
            // like every other exception.
            ScanServer scanServer = getScanServer(id);

            return toDto(scanServer);
        } catch(Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    @Override @RemotingApiMethod @Secured("PERMISSION_MANAGE_RANSOMWARE_SCAN_SERVER")
    public Long save(final ScanServerDto scanServerDto) throws ScanServerManagementException {
        try {
            // The DTO's getters run before the assertNotNull on the DTO itself, so a null argument
            // surfaces as a wrapped exception from the first getter, not as the validation
            // message.
            Long id = scanServerDto.getId();
            String host = scanServerDto.getHost();
            String name = scanServerDto.getName();
            ApiConstants.PLATFORM platform = scanServerDto.getPlatform();
            Integer loadFactor = scanServerDto.getLoadFactor();

            ValidationUtils.assertNotNull(scanServerDto, "common.error.empty.value", "scanServerDto");
            // A null id means a new server, while a non-null id must pass assertNullOrValidId and
            // marks an edit.
            ValidationUtils.assertNullOrValidId(id, "common.error.empty.value", "scanServerDto.id");
            ValidationUtils.assertNotEmpty(name, "common.error.empty.value", "scanServerDto.name");
            ValidationUtils.assertNotNull(platform, "common.error.empty.value", "scanServerDto.platform");
            ValidationUtils.assertNotEmpty(host, "common.error.empty.value", "scanServerDto.host");
            ValidationUtils.assertNotNull(loadFactor, "common.error.empty.value", "scanServerDto.loadFactor");

            Integer sshPort = scanServerDto.getSshPort();
            // SSH port is required only for Linux and must lie in 1..65535; for other platforms
            // the supplied port is ignored and later replaced by null.
            if (ApiConstants.PLATFORM.LINUX.equals(platform)) {
                ValidationUtils.assertNotNull(sshPort, "common.error.empty.value", "scanServerDto.sshPort");
                ValidationUtils.assertInRange(sshPort, 1, 65535, "common.error.valid.number.range", "SSH Port");
            }

            // The duplicate name/host check runs only when editing, so a new server with a
            // clashing name or host reaches scanServerService.save unchecked here.
            if (id != null) {
                String serverDuplicatedMessage = checkScanServerDuplicated(id, host, name);
                if (serverDuplicatedMessage != null) {
                    throw new ScanServerManagementException(serverDuplicatedMessage);
                }
            }

            // The API platform enum is converted to the CommonConstants platform; the credential
            // DTO is passed through as received, placeholder password included.
            SaveScanServerRequest request = new SaveScanServerRequest()
                    .setId(id)
                    .setName(name)
                    .setPlatform(DtoHelperService.convertTo(CommonConstants.PLATFORM.class, platform))
                    .setHost(host)
                    .setCredential(scanServerDto.getCredential())
                    .setLoadFactor(loadFactor)
                    .setSshPort(ApiConstants.PLATFORM.LINUX.equals(platform) ? sshPort : null);
            // Returns the id the service assigns or keeps for the saved server.
            return scanServerService.save(request);
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    @Override @RemotingApiMethod @Secured("PERMISSION_EDIT_RANSOMWARE_SCAN_SERVER")
    public OperationCheckResponseDto canRemove(Long id) throws ScanServerManagementException {
        try {
            // Rejects null or invalid ids before any lookup.
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
            ScanServer scanServer = getScanServer(id);
            // One-element array acts as a holder so the lambda passed to gr.read can hand its
            // result back, since a lambda cannot assign a captured local variable.
            OperationCheckResponseDto[] responseDto = new OperationCheckResponseDto[1];
            gr.read(() -> {
                // The service's blocking items and owning job are turned into the DTO inside the
                // same gr.read callback that produced them.
                OperationCheckResponse response = scanServerService.canRemove(scanServer);
                responseDto[0] = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            });
            return responseDto[0];
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    @Override @RemotingApiMethod @Secured("PERMISSION_EDIT_RANSOMWARE_SCAN_SERVER")
    public void remove(final Long id) throws ScanServerManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
            ScanServer scanServer = getScanServer(id);
            // Catches Throwable rather than Exception, so errors as well as exceptions reach the
            // client as ScanServerManagementException.
            scanServerService.remove(scanServer);
        } catch (final Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @Override @RemotingApiMethod @Secured("PERMISSION_MANAGE_RANSOMWARE_SCAN_SERVER")
    public TestAntivirusAvailableResponseDto testAntivirusAvailable(TestAntivirusAvailableRequestDto requestDto) throws ScanServerManagementException {
        // These reads happen outside the try block, so a null request or a missing
        // CreateAgentRequest or credential fails without being wrapped in
        // ScanServerManagementException.
        Long scanServerId = requestDto.getScanServerId();
        CreateAgentRequest createAgentRequest = requestDto.getCreateAgentRequest();
        CredentialDto credential = createAgentRequest.getCredential();
        try {
            // The port may be null here; when a Linux transporter is found it can be filled in
            // from the discovery item further down.
            ValidationUtils.assertNullOrInRange(createAgentRequest.getPort(), 1, 65535, "common.error.valid.number.range", "SSH Port");
            // A name or host clash is reported as an unsuccessful response with the reason text
            // rather than as an exception, so the client can display it.
            String serverDuplicatedMessage = checkScanServerDuplicated(scanServerId, createAgentRequest.getIpAddress(), requestDto.getScanServerName());
            if (serverDuplicatedMessage != null) {
                return new TestAntivirusAvailableResponseDto()
                        .setSuccess(false)
                        .setReason(serverDuplicatedMessage)
                        .setRequestUuid(requestDto.getRequestUuid());
            }

            Long credentialId = credential.getId();
            // Whether a transporter already runs on the target address decides where credentials
            // and port come from.
            TransporterHost th = physicalTransporterHostService.getPhysicalTransporterByHost(createAgentRequest.getIpAddress());
            if (th == null) {
                //no transporter on the host: a username is required
                ValidationUtils.assertNotEmpty(credential.getUsername(), "common.error.empty.value", "username");
                //editing scan server host using username & password, no credential change need to get password from DB
                if (scanServerId != null && credentialId == null && "$FAKE_PASSWORD$".equals(credential.getPassword())) {
                    ScanServer scanServer = getScanServer(scanServerId);
                    credential.setPassword(scanServer.getPassword());
                }
            } else {
                // Input counts as supplied when either a stored credential id or a non-empty
                // username is present; only when both are missing are the discovery item's own
                // credentials used.
                boolean hasInputCredential = credentialId != null || !StringUtils.isEmpty(credential.getUsername());
                PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
                PhysicalMachine pm = deploymentInfo.getPhysicalMachine();
                // The discovery item is reattached through gr before its credentials and SSH port
                // are read from it.
                PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
                if (!hasInputCredential) {
                    Credential credentials = physicalDiscoveryItemService.getCredentials(di);
                    // Copies every credential field, including key material, into a new
                    // CredentialDto and replaces the request's credential with it.
                    CredentialDto credentialDto = new CredentialDto()
                            .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credentials.getType()))
                            .setUsername(credentials.getUsername())
                            .setPassword(credentials.getPassword())
                            .setPrivateKey(credentials.getPrivateKey())
                            .setKeyPassword(credentials.getKeyPassword())
                            .setPrivateKeyFileName(credentials.getPrivateKeyFileName());
                    createAgentRequest.setCredential(credentialDto);
                }
                // An explicit port wins; only a Linux transporter with no port falls back to the
                // discovery item's SSH port.
                if (th.isLinuxTransporter() && createAgentRequest.getPort() == null) {
                    createAgentRequest.setPort(di.getSshPort());
                }
            }
            // Builds the internal agent-creation request; the transporter VID is null when no
            // transporter exists, and cleanup on failure, Linux agent install and fast service
            // polling are always switched on.
            com.company.product.services.rts.rts.core.call.CreateAgentRequest createRequest = new com.company.product.services.rts.rts.core.call.CreateAgentRequest()
                    .setTransporterVid(th == null ? null : InventoryTypeService.toVid(th))
                    .setCredential(createAgentRequest.getCredential())
                    .setVid(createAgentRequest.getVid())
                    .setIpAddress(createAgentRequest.getIpAddress())
                    .setPort(createAgentRequest.getPort())
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setIsSourceWindows(createAgentRequest.getIsSourceWindows())
                    .setCreateSnapshot(createAgentRequest.getCreateSnapshot())
                    .setAppType(convertAppType(createAgentRequest.getAppType()))
                    .setRunCleanupOnFailures(true)
                    .setTryInstallAgentLinux(true)
                    .setFastServicePolling(true);
            // setNeedCorrectPlatform(true) is always set here; testMalwareDetectionSettings builds
            // its requests through the service instead.
            TestAntivirusAvailableRequest request = new TestAntivirusAvailableRequest()
                    .setScanServerId(scanServerId)
                    .setCreateAgentRequest(createRequest)
                    .setNeedCorrectPlatform(true);

            TestAntivirusAvailableResponse response = scanServerService.testAntivirusAvailable(request);
            // The request UUID from the caller is echoed back so the client can match the response
            // to its request.
            return toDto(response)
                    .setRequestUuid(requestDto.getRequestUuid());
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @Override @RemotingApiMethod @Secured("PERMISSION_MANAGE_RANSOMWARE_SCAN_SERVER")
    @Transactional(readOnly = true)
    public List<TestAntivirusAvailableResponseDto> testMalwareDetectionSettings(MalwareDetectionDto dto) throws ScanServerManagementException {
        List<TestAntivirusAvailableResponse> responses = new ArrayList<>();
        List<TestAntivirusAvailableRequest> requests = new ArrayList<>();

        String connectedIpAddress = dto.getConnectedIpAddress();
        String connectedAgentSession = dto.getConnectedAgentSession();
        Long scanServerId = dto.getScanServerId();

        try {
            // Each source object yields one test request built by the service from its source and
            // savepoint VIDs, the chosen scan server and the connected address.
            for (SourceObjectDto sourceObjectDto : dto.getSourceObjectDtos()) {
                String sourceVid = sourceObjectDto.getSourceVid();
                String savepointVid = sourceObjectDto.getSavepointVid();
                TestAntivirusAvailableRequest request = scanServerService
                        .createTestAntivirusAvailableRequest(sourceVid, savepointVid, scanServerId,
                                connectedIpAddress, false);
                com.company.product.services.rts.rts.core.call.CreateAgentRequest createAgentRequest = request.getCreateAgentRequest();
                // When the service returns no agent request, the already connected agent session
                // is tested instead and the method returns at once with that one response,
                // skipping any remaining source objects and the requests gathered so far.
                if (createAgentRequest == null) {
                    responses.add(scanServerHelperService.testAntivirusAvailable(connectedAgentSession, null));
                    return responses.stream().map(this::toDto).collect(Collectors.toList());
                }
                // Requests are kept per IP address, the first one for a host wins: sources on
                // hosts A, A and B produce two requests, one for A and one for B.
                if (!isExistingHost(requests, createAgentRequest.getIpAddress())) {
                    requests.add(request);
                }
            }

            // All deduplicated requests go to the service in one call, and each response is mapped
            // to a DTO in the order returned.
            responses = scanServerService.testMalwareDetectionSettings(requests);
            return responses.stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @Override @RemotingApiMethod @Transactional(readOnly = true) @Secured("PERMISSION_MANAGE_RANSOMWARE_SCAN_SERVER")
    public boolean hasScanServers() throws ScanServerManagementException {
        try {
            // True as soon as at least one ScanServer instance exists, regardless of any filter.
            return gr.getInstanceCount(ScanServer.class).intValue() > 0;
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    //------------ private methods -------------------------------

    private ScanServer getScanServer(Long id) throws ScanServerServiceException {
        return scanServerService.getScanServer(id);
    }

    /**
     * Returns null when neither the name nor the host is used by another server, otherwise a
     * reason description; the server with the given id is excluded so an edit does not clash with
     * itself.
     */
    private String checkScanServerDuplicated(Long scanServerId, String scanServerHost, String scanServerName) throws ScanServerManagementException {
        String message = null;
        try {
            // A null request loads every server through the default ID-sorted filter.
            List<ScanServer> scanServers = getScanServers(null);

            if (scanServers.isEmpty()){
                return null;
            }

            // With a null scanServerId, getId().equals(null) is false for every stored server, so
            // every server counts for a new one; matching is exact and case-sensitive.
            boolean isDisplayNameExisting = scanServers.stream().anyMatch(scanServer -> !scanServer.getId().equals(scanServerId) && scanServer.getName().equals(scanServerName));
            if (isDisplayNameExisting) {
                message = ScanServerServiceConstants.REASON.DISPLAY_NAME_EXITS.getDescription();
            }

            boolean isHostExisting = scanServers.stream().anyMatch(scanServer -> !scanServer.getId().equals(scanServerId) && scanServer.getHost().equals(scanServerHost));
            if (isHostExisting) {
                message = ScanServerServiceConstants.REASON.HOST_EXITS.getDescription();
            }

            return message;
        }catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    private List<ScanServer> getScanServers(ListRequest request) throws ScanServerServiceException {
        try {
            // A caller filter is used as given; otherwise results are sorted by
            // ScanServerFilter.ID.
            DataFilter filter = request != null && request.getFilter() != null
                    ? request.getFilter()
                    : DataFilter.createSortedBy(ScanServerFilter.ID);

            // The UI filter is converted into criteria for ScanServerFilter before the generic
            // list query.
            ListResult list = gr.getList(ScanServer.class, FilterUtils.convertCriteria(ScanServerFilter.class, filter));

            return list.getList();
        } catch(Exception e) {
            // Failures are wrapped as ScanServerServiceException, which the public callers wrap
            // again as ScanServerManagementException.
            throw new ScanServerServiceException(e);
        }
    }

    private FlrConstants.APP_TYPE convertAppType(ApiConstants.RECOVERY_APP_TYPE appType) {
        // A null app type maps to APP_TYPE.NONE; any other value is converted by DtoHelperService.
        return Objects.nonNull(appType) ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, appType) : FlrConstants.APP_TYPE.NONE;
    }

    private boolean isExistingHost(List<TestAntivirusAvailableRequest> requests, String host) {
        // Compares IP addresses with String.equals, so the same host written in two different
        // forms counts as two hosts.
        return requests.stream().anyMatch(request -> request.getCreateAgentRequest().getIpAddress().equals(host));
    }

    private TestAntivirusAvailableResponseDto toDto(TestAntivirusAvailableResponse testAntivirusAvailable) {
        // Copies only success, reason and agent session UUID; testAntivirusAvailable adds the
        // request UUID afterwards.
        return new TestAntivirusAvailableResponseDto()
                .setSuccess(testAntivirusAvailable.isSuccess())
                .setReason(testAntivirusAvailable.getReason())
                .setAgentSessionUuid(testAntivirusAvailable.getAgentSessionUuid());
    }

    private List<ScanServerShortDto> toDto(List<ScanServer> list) {
        // Null and empty input both yield Collections.emptyList(), which cannot be modified.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }

        // The short DTO carries only id, name, host and platform; credentials, load factor and
        // port are left out of list results.
        List<ScanServerShortDto> dtoList = new ArrayList<>(list.size());


        for(ScanServer scanServer : list) {
            ScanServerShortDto dto = new ScanServerShortDto()
                    .setId(scanServer.getId())
                    .setName(scanServer.getName())
                    .setHost(scanServer.getHost())
                    .setPlatform(DtoHelperService.convertTo(ApiConstants.PLATFORM.class, scanServer.getPlatform()));
            dtoList.add(dto);
        }

        return dtoList;
    }

    private ScanServerDto toDto(ScanServer scanServer) {
        // The real password never leaves the facade: the placeholder set here is what
        // testAntivirusAvailable recognises and replaces with the stored password.
        CredentialDto credentialDto = new CredentialDto();
        credentialDto.setId(scanServer.getCredentialId())
                .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, scanServer.getType()))
                .setUsername(scanServer.getUsername())
                .setPassword("$FAKE_PASSWORD$");
        // Unlike the short list DTO, this carries the credential, load factor and SSH port needed
        // to edit the server.
        return new ScanServerDto()
                .setId(scanServer.getId())
                .setName(scanServer.getName())
                .setPlatform(DtoHelperService.convertTo(ApiConstants.PLATFORM.class, scanServer.getPlatform()))
                .setHost(scanServer.getHost())
                .setCredential(credentialDto)
                .setLoadFactor(scanServer.getLoadFactor())
                .setSshPort(scanServer.getSshPort());
    }

}
