/*
 * Shared helpers for scan server operations. They compare a stored agent session context with a
 * new create-agent request by retainability, endpoint and credentials. They also look up scan
 * servers and credentials through the generic resolver and forward session bookkeeping to the
 * holder registry. Lookups wrapped by getScanServer and getCredential rethrow failures as
 * ScanServerServiceException. The credential comparison, source VM detection and name lookup
 * instead log the failure through the alerter and return a fallback value.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.core.operations.DetectSourceVmOperation;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractScanServerOperation {

    // Groups: drive letter, colon, remainder of the path
    static final String PATTERN_GET_DRIVE_LETTER_FROM_INFECTED_FILES = "([A-Z])(:)(.+)";

    /**
     * Errors caught in isCredentialDifferent, detectSourceVm and getScanServerNameById are
     * reported here instead of propagating to the caller.
     */
    @Autowired
    @Qualifier("AlerterRansomwareDetection")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected DetectSourceVmOperation detectSourceVmOperation;

    /**
     * Holds the running-server map and per-session state; every holder method at the end of this
     * class only forwards to it.
     */
    @Autowired
    protected ScanServerHolderRegistry holderRegistry;

    /**
     * Uses equals rather than == on the boxed Long, so any instance with the default id value
     * matches; null is never the default.
     */
    static boolean isDefaultScanServer(Long scanServerId) {
        return scanServerId != null && scanServerId.equals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT);
    }

    /**
     * True only when there is no transporter VID, host info is present, the OS is Linux or
     * Windows, and neither the host info nor the context carries transporter proxy info. For
     * example, a Linux host with proxy info on the context gives false.
     */
    static boolean isRetainable(AgentSessionContext context) {

        HostInfo hostInfo = context.getHostInfo();

        return context.getTransporterVid() == null
            && hostInfo != null
            && (HostInfo.OS_TYPE.LINUX.equals(hostInfo.getOsType()) || isWindowsAgent(context))
            && hostInfo.getTransporterHostProxyInfoDto() == null
            && context.getTransporterHostProxyInfo() == null
            ;
    }

    static boolean isWindowsAgent(AgentSessionContext context) {

        HostInfo hostInfo = context.getHostInfo();

        return hostInfo != null && HostInfo.OS_TYPE.WINDOWS.equals(hostInfo.getOsType());
    }

    static boolean isSameEndpoint(AgentSessionContext context, CreateAgentRequest request) {

        // Windows agents are matched by address only; other agents also by port
        String hostAddressContext = context.getIpAddress() == null ? null : context.getIpAddress().toLowerCase(Locale.ROOT);
        String hostAddressRequest = request.getIpAddress() == null ? null : request.getIpAddress().toLowerCase(Locale.ROOT);

        // Addresses are lowercased with Locale.ROOT, so the match ignores case regardless of the
        // default locale, and two null addresses count as equal. For example, "Host-A" on port 445
        // and "host-a" on port 6162 match for a Windows context but not for a Linux one.
        return Objects.equals(hostAddressContext, hostAddressRequest)
            && (isWindowsAgent(context) || Objects.equals(context.getPort(), request.getPort()));
    }

    /**
     * Leans toward "different": a request without a credential, a stored id that no longer
     * resolves, or any Throwable (logged) all return true.
     */
    boolean isCredentialDifferent(AgentSessionContext context, CreateAgentRequest request) {
        try {
            CredentialDto currentCredential = request.getCredential() == null ? null : resolveCredential(request.getCredential());

            return currentCredential == null || isChanged(context.getCredential(), currentCredential);

        } catch (Throwable t) {
            alerter.error(t);
            return true;
        }
    }

    /**
     * Precondition: credentialDto is non-null. A DTO without an id is returned as given. With an
     * id, the DTO is rebuilt from the stored entity, so the request's own fields are discarded; a
     * missing entity yields null.
     */
    CredentialDto resolveCredential(CredentialDto credentialDto) throws ScanServerServiceException {
        if (credentialDto.getId() == null) {
            return credentialDto;
        }
        Credential credential = getCredential(credentialDto.getId());

        return credential == null
            ? null
            : buildCredentialDto(credential, null, null)
            ;
    }

    public ScanServer getScanServer(Long id) throws ScanServerServiceException {
        try {
            return gr.get(ScanServer.class, id);
        } catch (Exception e) {
            throw new ScanServerServiceException(e);
        }
    }


    /**
     * Checks in order: type, then for private keys only username and key, otherwise username and
     * password. Non-key credentials need non-null type, username and password on the old side,
     * since equals is called on them.
     */
    boolean isChanged(
        CredentialDto oldCredential, CredentialDto currentCredential
    ) throws ScanServerServiceException {

        ApiConstants.CREDENTIAL_TYPE oldCredentialType = oldCredential.getType();
        String oldUsername = oldCredential.getUsername();
        String oldPassword = oldCredential.getPassword();

        ApiConstants.CREDENTIAL_TYPE currentCredentialType = currentCredential.getType();
        String currentUsername = currentCredential.getUsername();
        String currentPassword = currentCredential.getPassword();

        Long currentCredentialId = currentCredential.getId();

        if (!oldCredentialType.equals(currentCredentialType)) {
            return true;
        }

        if (currentCredentialType.equals(ApiConstants.CREDENTIAL_TYPE.PRIVATE_KEY)) {
            return !(oldUsername.equals(currentUsername)
                && oldCredential.getPrivateKey().equals(currentCredential.getPrivateKey()));
        }

        // With an id, the placeholder password stands for the stored secret, which is loaded
        // before comparing so that an unchanged saved credential is not reported as changed. If
        // the entity is gone, the placeholder itself is compared.
        if (currentCredentialId != null && "$FAKE_PASSWORD$".equals(currentPassword)) {
            Credential credentials = getCredential(currentCredentialId);
            if (credentials != null) {
                currentPassword = credentials.getPassword();
            }
        }

        return !(oldUsername.equals(currentUsername) && oldPassword.equals(currentPassword));
    }

    /**
     * The cast throws ClassCastException if something other than an AgentSessionContext is stored
     * under this uuid in that ephemeral namespace.
     */
    AgentSessionContext getAgentSessionContext(String agentSessionUuid) {
        return (AgentSessionContext) ephemeralDataService.get(
            "ITEM_RECOVERY_SERVICE",
            agentSessionUuid
        );
    }

    Credential getCredential(Long id) throws ScanServerServiceException {
        try {
            return gr.get(Credential.class, id);
        } catch (Exception e) {
            throw new ScanServerServiceException(e);
        }
    }

    /**
     * Only PASSWORD and PRIVATE_KEY pass; a null type also fails, because equals on the constant
     * returns false for null.
     */
    void assertScanServerCredentialType(CommonConstants.CREDENTIAL_TYPE type) {

        if (!CommonConstants.CREDENTIAL_TYPE.PASSWORD.equals(type)
            && !CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(type)) {
            throw new IllegalArgumentException(Lang.get("services.scanserver.error.credential.type.not.supported"));
        }
    }

    /**
     * A non-null entity wins: the username and password arguments are ignored and every field is
     * copied, with the type converted to the API enum. Only without an entity is a PASSWORD-type
     * DTO built from the arguments; resolveCredential always passes null arguments.
     */
    CredentialDto buildCredentialDto(Credential credentials, String username, String password) {
        CredentialDto credentialDto = new CredentialDto();
        if (credentials != null) {
            credentialDto
                .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credentials.getType()))
                .setUsername(credentials.getUsername())
                .setPassword(credentials.getPassword())
                .setPrivateKey(credentials.getPrivateKey())
                .setPrivateKeyFileName(credentials.getPrivateKeyFileName())
                .setKeyPassword(credentials.getKeyPassword())
                .setDescription(credentials.getDescription());
        } else {
            // pass directly username and password
            credentialDto
                .setType(ApiConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        }
        return credentialDto;
    }

    /**
     * Null-safe; only INFECTED counts as detected.
     */
    boolean isMalwareDetected(ScanDiskResponse.SCAN_RESULT_TYPE type) {
        return type != null
            && type.equals(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED);
    }

    /**
     * A null mount path returns null without calling the resolver.
     */
    String getDiskNameByMountPath(FilesystemObjectNameResolver fs, String mountPath) {
        return mountPath == null ? null : fs.diskToPath(mountPath);
    }

    /**
     * Null when detection failed, no VM was found, or the VM has no OS type; otherwise the OS
     * enum's toString text.
     */
    String getBackupObjectOs(Long savepointId) {
        VirtualMachine vm = detectSourceVm(savepointId);
        return vm != null && vm.getOsType() != null ? vm.getOsType().toString() : null;
    }

    /**
     * Any Throwable from detection, including errors, is logged and turned into null, so callers
     * must handle null.
     */
    public VirtualMachine detectSourceVm(Long savepointId) {
        try {
            return detectSourceVmOperation.run(savepointId);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * The default id returns the fixed label "Default" without a lookup. A failed lookup is logged
     * and, like a missing server, yields null.
     */
    public String getScanServerNameById(Long scanServerId) {
        if (isDefaultScanServer(scanServerId)) {
            return "Default";
        }
        String scanServerName = null;
        ScanServer scanServer;
        try {
            scanServer = getScanServer(scanServerId);
            scanServerName = scanServer == null ? null : scanServer.getName();
        } catch (ScanServerServiceException e) {
            alerter.error(e);
        }
        return scanServerName;
    }
    
    /**
     * Unlike getScanServerNameById, lookup failures propagate here; a missing server gives false.
     */
    public boolean isWindowsScanServer(Long scanServerId) throws ScanServerServiceException{
           
        ScanServer scanServer = getScanServer(scanServerId);
        
        return scanServer != null &&  CommonConstants.PLATFORM.WINDOWS.equals(scanServer.getPlatform());
    }

    Map<Long, ScanServerHolderDetail> getScanServerRunningMap() {
        return holderRegistry.getScanServerRunningMap();
    }

    ScanServerHolderDetail getScanServerHolderDetail(Long scanServerId) {
        return holderRegistry.getScanServerHolderDetail(scanServerId);
    }

    void removeScanServerHolderDetail(Long scanServerId) {
        holderRegistry.removeScanServerHolderDetail(scanServerId);
    }

    /**
     * Session state for the server lives in the shared registry, so every operation autowired with
     * the same registry sees the change.
     */
    void onSessionStartScanning(Long scanServerId, String sessionUuid, Savepoint savepoint) {
        holderRegistry.onSessionStartScanning(scanServerId, sessionUuid, savepoint);
    }

    void onSessionCompleteScanning(Long scanServerId, String sessionUuid, Savepoint savepoint) {
        holderRegistry.onSessionCompleteScanning(scanServerId, sessionUuid, savepoint);
    }
}
