package com.company.product.services.transporter.core;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.operation.CheckTransporterAvailabilityOperation;
import com.company.product.services.transporter.core.operation.DiscoverTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterLockingOperation;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.transporter.core.operation.PrepareActiveDirectConnectTransporterPackageOperation;
import com.company.product.services.transporter.core.operation.RemoveTransporterOperation;
import com.company.product.services.transporter.core.operation.RestartLocalTransporterOperation;
import com.company.product.services.transporter.core.universal.operation.UniversalTransporterServiceIntegration;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entry point of the transporter services: adding, discovering and removing transporters,
 * availability and locking, power state, and the load that jobs and sessions take on them.
 */
@Service
public class TransporterService {

    private static final int TRANSPORTER_PORT = 9446;

    private static final int COMMAND_TIMEOUT_SECONDS = 60;

    private static final Map<TransporterHost.TYPE, CommonConstants.HvType> INTEGRATION_KEYS = new EnumMap<>(TransporterHost.TYPE.class);

    static {
        INTEGRATION_KEYS.put(TransporterHost.TYPE.PHYSICAL, CommonConstants.HvType.PHYSICAL);
        INTEGRATION_KEYS.put(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON, CommonConstants.HvType.VMWARE);
        INTEGRATION_KEYS.put(TransporterHost.TYPE.AWS, CommonConstants.HvType.AWS);
        INTEGRATION_KEYS.put(TransporterHost.TYPE.NUTANIX, CommonConstants.HvType.NUTANIX);
        INTEGRATION_KEYS.put(TransporterHost.TYPE.PROXMOX, CommonConstants.HvType.PROXMOX);
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private DiscoverTransporterOperation discoverTransporterOperation;

    @Autowired
    private RemoveTransporterOperation removeTransporterOperation;

    @Autowired
    private ManageTransporterLockingOperation manageTransporterLockingOperation;

    @Autowired
    private CheckTransporterAvailabilityOperation checkTransporterAvailabilityOperation;

    @Autowired
    private RestartLocalTransporterOperation restartLocalTransporterOperation;

    @Autowired
    private PrepareActiveDirectConnectTransporterPackageOperation prepareActiveDirectConnectTransporterPackageOperation;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private UniversalTransporterServiceIntegration universalTransporterServiceIntegration;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Transporters being powered off at the moment, by id.
     */
    private final Set<Long> poweringOff = ConcurrentHashMap.newKeySet();

    /* Discovery, addition and removal */

    /**
     * Discovers the transporter; asynchronous requests are queued and return at once.
     */
    public void discover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.transporter.discovery.task", request.getTransporterHost().getName()),
                    BasicAccountInfo.createSystem(), factory -> {
                        try {
                            discoverTransporterOperation.discover(request);
                            request.success();
                        } catch (Throwable t) {
                            alerter.error(t);
                            request.failure(t);
                        }
                    });
        } else {
            discoverTransporterOperation.discover(request);
        }
    }

    public void injectKeyAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {
        discoverTransporterOperation.injectKeyAndDiscover(request);
    }

    /**
     * Deploys the transporter on its host, then discovers it.
     */
    public void deployAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {
        discoverTransporterOperation.deployAndDiscover(request);
    }

    /**
     * Reads the key of the transporter installed on its host, or puts one there when it has none.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceException {
        try {
            return getIntegration(th).detectOrInjectKey(th, proxyTransporterHost);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Looks for a transporter key on a host that has no transporter record yet, through the
     * integration of the transporter type the request names.
     */
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceException {
        try {
            return getIntegration(new TransporterHost().setType(request.getType())).detectTransporterKeyOnHost(request);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Whether a transporter found on a physical machine may serve it: the local transporter and
     * the appliances of hypervisors may not.
     */
    public boolean canBeUsedForPhysical(TransporterHost th) {
        if (Boolean.TRUE.equals(th.getLocal())) {
            return false;
        }
        return th.getType() == null
                || TransporterHost.TYPE.PHYSICAL == th.getType()
                || TransporterHost.TYPE.UNIVERSAL == th.getType()
                || TransporterHost.TYPE.GENERIC == th.getType();
    }

    /**
     * Adds a transporter installed on a host, or with an id, edits that one. The transporter is
     * discovered afterwards.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse add(AddTransporterRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = request.getId() == null ? null : gr.get(TransporterHost.class, request.getId());
            boolean isNew = th == null;
            if (isNew) {
                th = new TransporterHost()
                        .setType(request.getType() == null ? TransporterHost.TYPE.GENERIC : request.getType())
                        .setStateInfo(StateInfo.createAfterInitialCreationState())
                        .setRuntimeInfo(new RuntimeInfo().setUuid(request.getUuid()).setKey(request.getPreSharedKey())
                                .setVersion(request.getTransporterVersion()))
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            } else {
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                if (request.getPreSharedKey() != null) {
                    th.getRuntimeInfo().setKey(request.getPreSharedKey());
                }
            }
            th.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setInternalIp(request.getInternalIp())
                    .setInternalPort(request.getInternalPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateStartTime(request.getDisableDebugLoggingDateStartTime())
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone())
                    .setDirectConnectType(request.getDirectConnectType())
                    .setDirectConnectStatus(request.getDirectConnectStatus())
                    .setIsProxyTransporter(request.getProxyTransporter())
                    .setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability())
                    .setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability())
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getMonitorAddressChanges())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            if (isNew) {
                th.applyEditChanges();
            }
            th = gr.save(th);
            alerter.l7info(isNew ? "services.transporter.created" : "services.transporter.updated", th.getName(), th.toString());
            if (isNew) {
                alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            }
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Removes the transporter; asynchronous requests are queued and return at once.
     */
    public void remove(final RemoveTransporterRequest request) throws TransporterServiceException {
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.transporter.removal.task", request.getInstance().getName()),
                    BasicAccountInfo.createSystem(), factory -> {
                        try {
                            removeTransporterOperation.run(request);
                            request.success();
                        } catch (Throwable t) {
                            alerter.error(t);
                            request.failure(t);
                        }
                    });
        } else {
            removeTransporterOperation.run(request);
        }
    }

    public OperationCheckResponse canRemove(CanRemoveTransporterRequest request) throws TransporterServiceException {
        return removeTransporterOperation.canRun(request);
    }

    /**
     * Probes the host for a transporter answering with the key; the response names the
     * registered transporter of the uuid it reports, if any.
     */
    public DetectTransporterOnHostResponse detectTransporterOnHost(DetectTransporterOnHostRequest request) throws TransporterServiceException {
        try {
            TransporterHost probe = new TransporterHost()
                    .setName(request.getHost())
                    .setHost(request.getHost())
                    .setPort(TRANSPORTER_PORT)
                    .setRuntimeInfo(new RuntimeInfo().setKey(request.getKey()));
            ProbeTransporterRequest.ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder();
            if (request.isQuickDetection()) {
                builder.retries(0);
            }
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(probe, request.getProxyTransporterHost(), builder);
            DetectTransporterOnHostResponse result = new DetectTransporterOnHostResponse()
                    .setPresentOnHost(response != null && response.isAvailable());
            if (result.isPresentOnHost()) {
                result.setVersion(response.getVersion())
                        .setTransporterHost(transporterHostService.getByUuid(response.getUuid()));
            }
            return result;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public PingTransporterResponse ping(TransporterHostInfo hostInfo, String masterPassword) throws TransporterServiceException {
        return discoverTransporterOperation.ping(hostInfo, masterPassword);
    }

    public PingWithKeyResponse pingWithKey(TransporterHostInfo hostInfo) {
        return discoverTransporterOperation.pingWithKey(hostInfo);
    }

    public boolean restartLocalTransporter() throws TransporterServiceException {
        return restartLocalTransporterOperation.run();
    }

    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceException {
        try {
            getIntegration(th).refreshTransporterInfo(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /* Settings */

    public boolean isPresharedKeyEnabled() {
        return Boolean.TRUE.equals(settingsService.getBooleanValue("system.transporter.enforce.usage.of.preshared.key", false));
    }

    public boolean isAllowAnyCertificate() {
        return Boolean.TRUE.equals(settingsService.getBooleanValue("system.transporter.accept.all.transporter.certificate", false));
    }

    /**
     * The time zone of debug logging periods that name none: the director's.
     */
    public String getDefaultDisableDebugLoggingTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Whether a debug logging period ending on the date (at the start time of day, in the time
     * zone) is over. No date means no period, which is not expired.
     */
    public Boolean isExpiredDebugLogging(DateTime date, java.sql.Time startTime, String timezone) {
        if (date == null) {
            return false;
        }
        DateTimeZone zone = DateTimeZone.forID(timezone != null ? timezone : getDefaultDisableDebugLoggingTimezone());
        DateTime end = date.withZone(zone);
        if (startTime != null) {
            java.time.LocalTime time = startTime.toLocalTime();
            end = end.withTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
        }
        return end.isBefore(DateTime.now(zone));
    }

    /* Lookups */

    public Collection<TransporterHost> getAllTransporters() {
        return gr.getAllSortedByName(TransporterHost.class);
    }

    public TransporterHost getByVid(String vid) {
        return InventoryUtils.get(gr, vid);
    }

    /**
     * The VM agent of the VM, null when it has none.
     */
    public TransporterHost getByVmVid(String vmVid) {
        return gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", vmVid);
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public TransporterHost getLocalTransporter() {
        return gr.getSingleByAttribute(TransporterHost.class, null, "local", true, "masterTenantVid", null);
    }

    /**
     * The transporters that wait for deployment or are being deployed.
     */
    public Collection<TransporterHost> getDeployingTransporters() {
        return gr.getAll(TransporterHost.class).stream()
                .filter(th -> th.getStateInfo() != null
                        && (th.getStateInfo().getChangeStatus() == StateInfo.CHANGE_STATUS.DEPLOY_PENDING
                        || th.getStateInfo().getStatus() == StateInfo.STATUS.DEPLOYING))
                .collect(Collectors.toList());
    }

    public int getDirectConnectTransportersCount() {
        return gr.getInstanceCount(TransporterHost.class, null, "directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE);
    }

    /**
     * Configured once a transporter other than the local one exists, or the local one works.
     */
    public boolean isConfigured() {
        return gr.getAll(TransporterHost.class).stream()
                .anyMatch(th -> !Boolean.TRUE.equals(th.getLocal()) || th.getState() == Stateful.STATE.OK);
    }

    public TransporterHost getVmAgentOnHost(String host) throws TransporterServiceException {
        try {
            TransporterHost agent = transporterHostService.getVmAgentByHost(host);
            if (agent != null) {
                return agent;
            }
            for (TransporterServiceIntegration integration : getIntegrations()) {
                agent = integration.getVmAgentOnHost(host);
                if (agent != null) {
                    return agent;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Whether a VM agent is registered for the host.
     */
    public boolean checkVmAgentExistingOnHost(String host, TransporterHost proxyTransporterHost) throws TransporterServiceException {
        try {
            return transporterHostService.getVmAgentByHost(host) != null;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * The VM agent of the host; when none is registered for the address, the VM agent whose VM
     * has the name.
     */
    public TransporterHost getVmAgentOnHost(String host, String vmName, CredentialDto credential) throws TransporterServiceException {
        TransporterHost agent = getVmAgentOnHost(host);
        if (agent != null || vmName == null) {
            return agent;
        }
        return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.VMAGENT).stream()
                .filter(th -> th.getVmVid() != null && vmName.equals(th.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The transporters of the list whose public address and port another transporter, outside
     * the tenant's, already uses.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<InvalidTransporterPublicIpDto> checkValidPublicIpPort(Long tenantId, List<TransporterHostDto> transporters) {
        List<InvalidTransporterPublicIpDto> invalid = new ArrayList<>();
        List<TransporterHost> others = gr.getAll(TransporterHost.class).stream()
                .filter(th -> tenantId == null || th.getTenants() == null
                        || th.getTenants().stream().noneMatch(tenant -> Objects.equals(tenant.getId(), tenantId)))
                .collect(Collectors.toList());
        for (TransporterHostDto dto : transporters) {
            if (dto == null || StringUtils.isEmpty(dto.getPublicIp())) {
                continue;
            }
            boolean used = others.stream().anyMatch(th -> !Objects.equals(th.getId(), dto.getId())
                    && th.samePublicIpAndPort(dto.getPublicIp(), dto.getPublicPort()));
            if (used) {
                invalid.add(new InvalidTransporterPublicIpDto()
                        .setTransporterVid(dto.getVid())
                        .setTransporterName(dto.getName())
                        .setPublicIp(dto.getPublicIp())
                        .setPublicPort(dto.getPublicPort()));
            }
        }
        return invalid;
    }

    /**
     * Whether the Java transporter is installed next to the transporter of the Windows host.
     */
    public boolean checkJavaTransporterIsExists(TransporterHost th, Credential credential, StopListener stopListener) throws TransporterServiceException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(th, credential,
                    "dir /B \"%CD%\\java\\transporter*.jar\"", output, COMMAND_TIMEOUT_SECONDS, stopListener);
            return response.getExitCode() != null && response.getExitCode() == 0;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /* Availability and locking */

    public boolean isTransporterAvailable(TransporterHost th, TransporterHost proxy) throws TransporterServiceException {
        return checkTransporterAvailabilityOperation.isTransporterAvailable(th, proxy);
    }

    public TransporterAvailableForResponse isTransporterAvailableFor(TransporterAvailableForJobsRequest request) throws TransporterServiceException {
        return checkTransporterAvailabilityOperation.isTransporterAvailableFor(request);
    }

    public TransporterConstants.TRANSPORTER_CONNECTION_ERROR getTransporterConnectionError(TransporterHost th) {
        return checkTransporterAvailabilityOperation.getConnectionError(th);
    }

    public LockContainer lockTransporterForProcessing(LockTransporterForProcessingRequest request) throws TransporterServiceException {
        return manageTransporterLockingOperation.lockTransporterForProcessing(request);
    }

    public void unlock(LockContainer lockContainer) {
        manageTransporterLockingOperation.unlock(lockContainer);
    }

    /* Power state */

    /**
     * Powers on a transporter VM that the product powered off. Other transporters are left as
     * they are.
     */
    public void powerOnTransporter(TransporterHost th) throws TransporterServiceException {
        try {
            TransporterHost local = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.reattach(th);
                }
            });
            if (Boolean.TRUE.equals(local.getStateInfo().getWasAutoPoweredOff())) {
                getIntegration(local).powerOn(local);
                gr.write(() -> gr.reattach(local).getStateInfo().setWasAutoPoweredOff(false));
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Powers off a transporter VM that no job uses, remembering that the product did so.
     */
    public void powerOffTransporter(TransporterHost th) throws TransporterServiceException {
        poweringOff.add(th.getId());
        try {
            getIntegration(th).powerOff(th);
            gr.write(() -> gr.reattach(th).getStateInfo().setWasAutoPoweredOff(true));
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            poweringOff.remove(th.getId());
        }
    }

    public boolean isPoweringOff(TransporterHost th) {
        return poweringOff.contains(th.getId());
    }

    /* Active direct connect installer */

    public String prepareActiveDirectConnectInstallerForDownload(PrepareActiveDirectConnectInstallerForDownloadRequest request) throws TransporterServiceException {
        return prepareActiveDirectConnectTransporterPackageOperation.run(request);
    }

    public File getActiveDirectConnectInstaller(String uuid) throws TransporterServiceException {
        return prepareActiveDirectConnectTransporterPackageOperation.get(uuid);
    }

    /* Load */

    public RegisterJobRunResponse registerJobRun(RegisterJobRunRequest request) {
        return new RegisterJobRunResponse(transporterLoadManagerService.register(request.getJob(), request.getRequestDescriptions()));
    }

    public void unregisterJobRun(Job job) {
        transporterLoadManagerService.unregister(job);
    }

    public AssignTransporterLoadResponse assignTransporterJobLoad(AssignTransporterJobLoadRequest request) throws TransporterServiceException {
        if (!request.isValid()) {
            return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.ERROR, null, null);
        }
        try {
            return transporterLoadManagerService.assign(request.getLoadResult().getRequestId(), request.getLoadResult().getRequestDescription(),
                    request.getRequestedLoad(), request.getWaitingTimeoutSeconds(), request.getStopListener(),
                    request.isRecoveryJob(), request.isReturnImmediatelyIfBlocked(), request.getBeforeWaitStartCallback());
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public AssignTransporterLoadResponse assignTransporterNonJobLoad(AssignTransporterNonJobLoadRequest request) throws TransporterServiceException {
        try {
            return transporterLoadManagerService.assign(null, request.getRequestDescription(), request.getRequestedLoad(),
                    request.getWaitingTimeoutSeconds(), request.getStopListener(), request.isUseAdditionalLoadFactor(), false, null);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public void removeTransporterLoad(RemoveTransporterLoadRequest request) {
        transporterLoadManagerService.release(request.getRequestId());
    }

    public void cancelWaitingTransporterLoadRequest(Long requestId) {
        transporterLoadManagerService.cancelWaiting(requestId);
    }

    /**
     * Ends the waits of the job's load requests; with item ids, only those for the items.
     */
    public void cancelAllWaitingTransporterLoadRequests(Job job, Collection<Long> itemIds) {
        transporterLoadManagerService.cancelAllWaiting(job, itemIds);
    }

    public TransporterLoadResponse getTransporterLoadStats(TransporterHost th) {
        return new TransporterLoadResponse(th != null && th.getId() != null,
                th == null || th.getId() == null ? 0 : transporterLoadManagerService.getLoad(th.getId(), false).getTotalLoad());
    }

    public TransporterListLoadResponse getTransporterLoadStats(List<TransporterHost> transporters) {
        return new TransporterListLoadResponse(transporters.stream()
                .map(th -> th == null ? null : transporterLoadManagerService.getLoad(th.getId(), false))
                .collect(Collectors.toList()));
    }

    public TransporterListLoadResponse getTransporterPendingLoadStats(List<TransporterHost> transporters) {
        return new TransporterListLoadResponse(transporters.stream()
                .map(th -> th == null ? null : transporterLoadManagerService.getLoad(th.getId(), true))
                .collect(Collectors.toList()));
    }

    /**
     * The integration that manages the transporter: that of the hypervisor the transporter type
     * belongs to; universal, generic transporters and VM agents are managed by the universal
     * transporter integration.
     */
    public TransporterServiceIntegration getIntegration(TransporterHost th) {
        CommonConstants.HvType key = getIntegrationKey(th);
        TransporterServiceIntegration integration = key == null ? null
                : integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).get(key);
        return integration != null ? integration : universalTransporterServiceIntegration;
    }

    /**
     * The hypervisor type whose integrations serve the transporter; null for universal, generic
     * transporters and VM agents.
     */
    public static CommonConstants.HvType getIntegrationKey(TransporterHost th) {
        return th.getType() == null ? null : INTEGRATION_KEYS.get(th.getType());
    }

    private Collection<TransporterServiceIntegration> getIntegrations() {
        return integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).getIntegrations();
    }
}
