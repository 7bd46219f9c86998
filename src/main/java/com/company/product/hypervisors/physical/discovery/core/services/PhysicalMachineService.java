/*
 * Discovers physical machines and keeps their stored inventory in step with what the host reports,
 * and also serves lookups and remote folder queries. Host facts are collected either through a
 * transporter agent or over a direct SSH session, checked against the selected OS family, and then
 * parsed by the Windows, Linux or AIX helper. discover validates the parsed response:
 * availability, disks, firmware and OS type, supported OS, platform, identity drift and duplicates
 * within the machine group. It then copies scalar facts onto the PhysicalMachine and merges the
 * disk, volume, CPU, NIC and video-adapter lists inside one gr.write block. Every public entry
 * point that can fail funnels its throwable through asDiscoveryException, so callers see a
 * PhysicalDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.services;

import ch.ethz.ssh2.Connection;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.GetPhysicalMachineInfoResponse;
import com.company.product.hypervisors.physical.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.DifferentPhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.DuplicatePhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.physical.discovery.core.exception.WrongPlatformException;
import com.company.product.hypervisors.physical.discovery.core.model.Cpu;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.Nic;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.VideoAdapter;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.util.AixPlatformHelper;
import com.company.product.hypervisors.physical.util.LinuxPlatformHelper;
import com.company.product.hypervisors.physical.util.PhysicalSettingRules;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.physical.util.WindowsPlatformHelper;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.nakivo.nbr.controller.utils.AixHostUtils;
import com.nakivo.nbr.controller.utils.LinuxHostUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PhysicalMachineService {
    /**
     * Sort key for getAllByDi, which returns the machines in ascending id order.
     */
    private static final String FIELD_ID = "id";
    @Autowired
    private GenericResolver gr;
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Evaluates to 600,000. The same limit is applied to the uploaded host-info script and to the
     * file-level command run over SSH.
     */
    private static final int MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT = 10 * 60 * 1000;

    @Transactional(readOnly = true)
    public PhysicalMachine getByDi(PhysicalDiscoveryItem di) {
        return gr.getSingleByAttribute(PhysicalMachine.class, null,
                new Object[]{"discoveryItem", di});
    }

    @Transactional(readOnly = true)
    public List<PhysicalMachine> getAllByDi(PhysicalDiscoveryItem di) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, Restriction.asc(FIELD_ID),
                new Object[]{"discoveryItem", di});
    }

    @Transactional(readOnly = true)
    public List<PhysicalMachine> getByMachineGroup(PhysicalMachineGroup physicalMachineGroup) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, null,
                new Object[]{"physicalMachineGroup", physicalMachineGroup});
    }

    @Transactional(readOnly = true)
    public GetPhysicalMachineInfoResponse getPhysicalMachineInfo(PhysicalDiscoveryItem di)
            throws PhysicalDiscoveryServiceException {
        try {
            PhysicalMachine pm = getByDi(di);
            return pm == null ? null
                    : new GetPhysicalMachineInfoResponse(InventoryTypeService.toVid(pm), pm.getCapacityKb());
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        }
    }

    /**
     * Returns every machine whose stored biosGuid matches the given value. This lookup has no
     * transactional annotation of its own.
     */
    public List<PhysicalMachine> getByBiosUuid(String biosUuid) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, null,
                new Object[]{"biosGuid", biosUuid});
    }

    /**
     * Returns every machine whose stored hostName matches the given value.
     */
    public List<PhysicalMachine> getByHostName(String hostName) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, null,
                new Object[]{"hostName", hostName});
    }

    /**
     * Resolves machines through their NICs rather than querying the machine table. The result
     * holds one entry per matching NIC and is not de-duplicated, so a machine with two NICs
     * carrying the same MAC appears twice.
     */
    public List<PhysicalMachine> getByMacAddress(String macAddress) {
        List<Nic> nics = gr.getMultipleByAttribute(Nic.class, null,
                new Object[]{"mac", macAddress});
        // A null or empty NIC result yields an immutable empty list instead of null.
        if (nics == null || nics.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<PhysicalMachine> pms = new ArrayList<>();
            for (Nic nic : nics) {
                pms.add(nic.getPhysicalMachine());
            }
            return pms;
        }
    }

    /**
     * Runs the full discovery pipeline for one machine. It collects host info, rejects unusable or
     * conflicting results, copies the scalar facts, and then rebuilds the child collections and
     * saves them. All checks run before anything is saved, so a rejected response leaves the
     * stored machine untouched.
     */
    public PhysicalMachine discover(DiscoverPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {
        try {
            // The request's machine may be detached, so it and its discovery item are reattached
            // before any lazy state is read.
            PhysicalMachine pm = gr.reattach(request.getPhysicalMachine());
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            // A pending create means this is the first discovery. That flag enables the
            // above-maximum OS check, skips checkDifferent, and skips the final state reset.
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            CollectHostInfoResponse collectHostInfoResponse = getHostInfo(pm);
            // A null response is turned into FeatureNotSupportedException here. The catch below
            // then wraps it as a discovery exception.
            if (collectHostInfoResponse == null) {
                throw new FeatureNotSupportedException("empty response during physical machine discovery");
            }
            // Logs the whole response together with whether its OS name counts as a workstation,
            // before any validation can reject it.
            alerter.l7info(Options.prefixedBy(pm), "physical.services.discovery.response",
                    collectHostInfoResponse.toString(),
                    PhysicalUtils.isPhysicalWorkstation(collectHostInfoResponse.getOsName()));
            // An unavailable response, or one with zero disks, is rejected. getFailureReason
            // supplies the most specific explanation available.
            if (!collectHostInfoResponse.isAvailable() || collectHostInfoResponse.getDisks().isEmpty()) {
                String errorMessage = Lang.get("physical.services.discovery.transporter.error",
                        getFailureReason(collectHostInfoResponse));
                throw new PhysicalDiscoveryServiceException(errorMessage);
            }
            // Missing BIOS type or OS type is reported as incomplete host info rather than as a
            // generic failure.
            if (!isFirmwareAndOsTypeComplete(collectHostInfoResponse)) {
                throw new PhysicalDiscoveryServiceException(Lang.get(
                        "physical.services.discovery.transporter.error",
                        Lang.get("physical.services.discovery.transporter.error.host.info.incomplete")));
            }
            // The supported-OS check runs only for items that use an existing agent and are not
            // yet confirmed. SSH-based items skip it entirely.
            if (di.getUseExistingAgent()) {
                if (!di.getConfirmed()) {
                    checkSupportedOs(isNew, collectHostInfoResponse.getOsName(), collectHostInfoResponse.getOsVersion());
                }
            }
            // The platform stored on the machine must agree with the collected OS name. For
            // example, a machine stored as non-Windows that reports a Windows OS name is rejected.
            if (pm.isWindowsPlatform() != PhysicalUtils.isWindowsPlatform(collectHostInfoResponse.getOsName())) {
                throw new WrongPlatformException();
            }
            // Only a machine discovered before has stored identity to compare against. New
            // machines skip straight to the group-wide duplicate check.
            if (!isNew) {
                checkDifferent(collectHostInfoResponse, pm);
            }
            // Runs for both new and existing machines, because another machine in the same group
            // may already carry this identity.
            checkUniqueness(collectHostInfoResponse, pm);
            // Overwrites the scalar facts with the collected values. The condition is reset to
            // NORMAL on every successful pass.
            pm.setOsName(collectHostInfoResponse.getOsName())
                    .setOsVersion(collectHostInfoResponse.getOsVersion())
                    .setOsDisplayVersion(collectHostInfoResponse.getOsDisplayVersion())
                    .setHostName(collectHostInfoResponse.getHostName())
                    .setBiosType(DtoHelperService.convertTo(PhysicalMachine.BIOS_TYPE.class,
                            collectHostInfoResponse.getBiosType()))
                    .setCpuArchitecture(DtoHelperService.convertTo(ApiConstants.ARCH.class,
                            collectHostInfoResponse.getCpuArchitecture()))
                    .setBiosGuid(collectHostInfoResponse.getBiosId())
                    .setMemorySize(collectHostInfoResponse.getMemorySize())
                    .setMemoryType(collectHostInfoResponse.getMemoryType())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // The instance returned by save is the one reattached inside the write block, where
            // the child lists are merged.
            PhysicalMachine finalPm = gr.save(pm);
            gr.write(() -> {
                PhysicalMachine localPm = gr.reattach(finalPm);
                // Only the disk half of the pair is stored on the machine. Volumes reach it
                // through each disk's own volume list, which updateStorage sets.
                Pair<List<Disk>, List<Volume>> pair = updateStorage(localPm.getDisks(), localPm.getVolumes(),
                        collectHostInfoResponse.getDisks(), collectHostInfoResponse.getVolumes(), localPm);
                localPm.setDisks(pair.getOne());
                // Must follow setDisks because capacity is derived from the disks. It converts KB
                // to bytes, for example 2,048 KB becomes 2,097,152.
                localPm.setSize(localPm.getCapacityKb() * 1024L);
                List<Cpu> cpus = updateCpu(localPm.getCpus(), collectHostInfoResponse.getCpus(), localPm);
                localPm.setCpus(cpus);
                // The core count is summed from the CPU list just set, so the order of these two
                // lines matters.
                localPm.setCoreCount(localPm.getCoreCountOfCpus());
                List<Nic> nics = updateNic(localPm.getNics(), collectHostInfoResponse.getNics(), localPm);
                localPm.setNics(nics);
                // The primary IP is derived from the NIC list just set. NICs without an IP were
                // skipped by updateNic, so they never contribute.
                localPm.setIpAddress(localPm.getIpAddressOfNics());
                List<VideoAdapter> videoAdapters = updateVideoAdapter(localPm.getVideoAdapters(), collectHostInfoResponse.getVideoAdapters(), localPm);
                localPm.setVideoAdapters(videoAdapters);
                gr.save(localPm);
            });
            // A previously discovered item that had left the OK state returns to OK once a full
            // discovery succeeds.
            if (!isNew && di.getStateInfo().getState() != Stateful.STATE.OK) {
                physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
            }
            // Reattaches again so the caller receives the machine with the children saved in the
            // write block.
            return gr.reattach(pm);
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        }
    }

    /**
     * Normalizes any failure into a PhysicalDiscoveryServiceException. An existing one passes
     * through unchanged, so re-wrapping in nested catch blocks does not stack causes. Any other
     * throwable becomes the cause of a new exception, including the specific exceptions raised in
     * discover unless they already are this type.
     */
    private static PhysicalDiscoveryServiceException asDiscoveryException(Throwable t) {
        if (t instanceof PhysicalDiscoveryServiceException discoveryException) {
            return discoveryException;
        }
        // An IOException whose message mentions a closed connection is reported with a localized
        // connection-lost text instead of the raw message.
        if (t instanceof IOException && t.getMessage() != null && t.getMessage().contains("this connection is closed")) {
            return new PhysicalDiscoveryServiceException(Lang.get("physical.services.discovery.connection.lost"), t);
        }
        return new PhysicalDiscoveryServiceException(t);
    }

    /**
     * Picks the collection path by the item's OS type. th is the transporter recorded on the
     * machine and proxyTransporter is the item's proxy. Both are passed down, although the SSH
     * path resolves its proxy again by itself.
     */
    public CollectHostInfoResponse getHostInfo(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        CollectHostInfoResponse response;
        try {
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            // The switch expression has no default, so it compiles only while TYPE has exactly
            // these constants. Adding a constant requires a branch here.
            response = switch (di.getType()) {
                case LINUX, AIX -> collectHostInfoForUnixLike(pm, th, di, proxyTransporter);
                case WINDOWS -> collectHostInfoForWindows(th, di, pm, proxyTransporter);
            };
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        }
        return response;
    }

    /**
     * Collects host info via {@link #getHostInfo} and validates that the response is usable, i.e. it is
     * available, contains at least one disk, and reports complete firmware/OS-type facts. Throws with a
     * concrete reason otherwise.
     */
    public CollectHostInfoResponse getValidatedHostInfo(PhysicalMachine pm)
            throws PhysicalDiscoveryServiceException {
        // Applies the same availability, disk and completeness rules as discover. Here, though, a
        // null response becomes a discovery exception with the generic reason, not
        // FeatureNotSupportedException.
        CollectHostInfoResponse response = getHostInfo(pm);
        // The null test comes first so that the later calls never dereference a null response.
        if (response == null || !response.isAvailable() || response.getDisks().isEmpty()
                || !isFirmwareAndOsTypeComplete(response)) {
            String reason = response == null
                    ? Lang.get("physical.services.discovery.transporter.error.other")
                    : getFailureReason(response);
            throw new PhysicalDiscoveryServiceException(
                    Lang.get("physical.services.discovery.transporter.error", reason));
        }
        return response;
    }

    /**
     * Host info is complete only when both the firmware (BIOS) type and the OS type were reported.
     */
    static boolean isFirmwareAndOsTypeComplete(CollectHostInfoResponse response) {
        return response.getBiosType() != null && response.getOsType() != null;
    }

    private CollectHostInfoResponse collectHostInfoForWindows(TransporterHost th, PhysicalDiscoveryItem di,
                                                              PhysicalMachine pm, TransporterHost proxyTransporterHost)
            throws TransporterDiscoveryServiceException, WrongPlatformException {
        // Windows hosts are always queried through the transporter agent; there is no SSH branch.
        // The family check runs on the raw text before parsing, so a mismatched host never reaches
        // the Windows parser.
        String result = transporterDiscoveryService.collectHostInfo(th, physicalDiscoveryItemService.getCredentials(di), proxyTransporterHost);
        checkCollectedOsFamily(pm, di, result);
        // Parser warnings are forwarded to the alerter with the machine as prefix instead of being
        // dropped.
        return WindowsPlatformHelper.parseHostInfoResponse(result,
                text -> alerter.warn(Options.prefixedBy(pm), text));
    }

    private CollectHostInfoResponse collectHostInfoForUnixLike(PhysicalMachine pm, TransporterHost th,
                                                               PhysicalDiscoveryItem di, TransporterHost proxyTransporterHost)
            throws PhysicalDiscoveryServiceException {
        try {
            // The workstation-detection skip indicators come from a system setting, which may be
            // absent. The normalized value is passed to both the agent and the SSH path.
            String skipIndicators = PhysicalSettingRules.normalizeSkipIndicators(
                    settingsService.getStringValue("system.physical.workstation.detection.skip.indicators", null));
            String rawResult;
            // Items flagged to use an existing agent go through the transporter. All others get a
            // temporary script uploaded over SSH.
            if (di.getUseExistingAgent()) {
                rawResult = transporterDiscoveryService.collectHostInfo(th, physicalDiscoveryItemService.getCredentials(di), proxyTransporterHost, skipIndicators);
            } else {
                rawResult = collectHostInfoForUnixLikeViaSsh(di, skipIndicators);
            }
            // Logs the raw output before the family check, so a rejected host's output still
            // appears in the log.
            alerter.l7info(Options.prefixedBy(pm), "physical.services.discovery.raw.output", rawResult);
            checkCollectedOsFamily(pm, di, rawResult);
            // Only AIX output goes to the AIX parser. LINUX is the only other type routed to this
            // method.
            return PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType())
                    ? AixPlatformHelper.parseHostInfoResponse(rawResult)
                    : LinuxPlatformHelper.parseHostInfoResponse(rawResult);
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        }
    }

    private void checkCollectedOsFamily(PhysicalMachine pm, PhysicalDiscoveryItem di, String rawOutput)
            throws WrongPlatformException {
        // Raises WrongPlatformException only when the output reveals a definite, different OS
        // family. An undetectable family passes this check.
        PhysicalDiscoveryItem.TYPE collectedFamily = findOsFamilyMismatch(di.getType(), rawOutput);
        if (collectedFamily != null) {
            alerter.l7warn(Options.prefixedBy(pm), "physical.services.discovery.os.family.mismatch",
                    collectedFamily, di.getType());
            throw new WrongPlatformException(Lang.get("physical.services.discovery.os.family.mismatch",
                    collectedFamily, di.getType()));
        }
    }

    /**
     * Returns the detected family only when it is known and differs from the selected one, and
     * null otherwise. For example, selected LINUX with output detected as AIX returns AIX, while
     * undetected output returns null.
     */
    static PhysicalDiscoveryItem.TYPE findOsFamilyMismatch(
            PhysicalDiscoveryItem.TYPE selectedType, String rawOutput) {
        PhysicalDiscoveryItem.TYPE collectedFamily = PhysicalUtils.detectCollectedOsFamily(rawOutput);
        return collectedFamily != null && collectedFamily != selectedType
                ? collectedFamily
                : null;
    }

    /**
     * Uploads the host-info script to /tmp, runs it with bash, or sh on AIX, deletes it, and
     * returns its output. The connection opened here is always closed in the finally block.
     */
    private String collectHostInfoForUnixLikeViaSsh(PhysicalDiscoveryItem di, String skipIndicators) throws Exception {
        Connection connection = null;
        try {
            // Both arguments to the factory are the same alerter logger.
            Logger logger = alerter.getLogger();
            Logger loggerDump = alerter.getLogger();
            EndpointInfo endpointInfo = new EndpointInfo()
                    .setCredentials(CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di)));
            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
            boolean isAix = PhysicalDiscoveryItem.TYPE.AIX.equals(di.getType());
            // A missing port on the discovery item falls back to 22.
            int sshPort = di.getSshPort() == null ? 22 : di.getSshPort();
            SshConnectionInfo connectionInfo = new SshConnectionInfo(di.getHost(), sshPort,
                    isAix ? SshConnectionInfo.TARGET_OS.AIX : SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), transporterHostProxyInfoDto);
            // Allows a single connection attempt.
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            // configureBuilder applies the connection's settings to the builder before any command
            // is built.
            ssh.configureBuilder(connectionInfo, builder);
            String script = LinuxHostUtils.getCollectHostInfoScriptText(null, isAix, skipIndicators);
            // The script text is streamed from memory as UTF-8. try-with-resources closes the
            // stream as soon as the upload returns.
            try (InputStream inputStream = new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))) {
                UploadStreamRequest uploadStreamRequest = new UploadStreamRequest().setConnection(connection)
                        .setStream(inputStream)
                        .setUploadPath("/tmp")
                        .setFileName(FilenameUtils.getName("collecthostinfo.sh"));
                ssh.uploadStream(uploadStreamRequest);
            }
            // Resolves to the same /tmp/collecthostinfo.sh that was uploaded just above, so the
            // directory and file name in both places must change together.
            String scriptPath = "/tmp" + "/" + "collecthostinfo.sh".replace("&", "\\&");
            final String executeScript = isAix ? "sh " : "bash ";
            // reset clears the builder before each command. Only the script run gets the extended
            // timeout, not the cleanup command.
            ExecuteRequest executeRequest = builder.reset()
                    .setMaxExecTimeout(MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT)
                    .build(executeScript + scriptPath);
            ExecuteResponse runResult = ssh.execCmd(executeRequest);
            // The script is removed before the output is returned, and the result of this removal
            // is not inspected.
            ssh.execCmd(builder.reset().build("rm -rf " + scriptPath));
            return runResult.getResult();
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        } finally {
            // A failure while closing is logged, not thrown, so it cannot hide the result or the
            // original exception.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Runs one file-level command directly over SSH without uploading anything. isExist reports
     * whether the command succeeded and the raw output is passed on for parsing.
     */
    private CollectFileLevelInfoResponse collectFileLevelInfoForUnixLikeViaSsh(PhysicalDiscoveryItem di, CollectFileLevelInfoRequest request)
            throws PhysicalDiscoveryServiceException {
        Connection connection = null;
        try {
            Logger logger = alerter.getLogger();
            Logger loggerDump = alerter.getLogger();
            EndpointInfo endpointInfo = new EndpointInfo()
                    .setCredentials(CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di)));
            // The OS target comes from the request's isAix flag, not from the item's type as in
            // the host-info SSH path.
            boolean isAix = request.isAix();
            SshConnectionInfo.TARGET_OS targetOs = isAix ? SshConnectionInfo.TARGET_OS.AIX : SshConnectionInfo.TARGET_OS.UBUNTU;
            // Create transporterHostProxyInfoDto
            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
            int sshPort = di.getSshPort() == null ? 22 : di.getSshPort();
            SshConnectionInfo connectionInfo = new SshConnectionInfo(di.getHost(), sshPort, targetOs,
                    endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            // The proxy info is set after construction here, whereas the host-info path passes it
            // to the constructor.
            connectionInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);
            // On Linux the command embeds the username and password. That is why the request below
            // is flagged as security-sensitive for the command but not for stdout.
            Credential credential = physicalDiscoveryItemService.getCredentials(di);
            String suPassword = credential.getPassword();
            String command = isAix ? AixHostUtils.getCollectFileLevelInfoScriptByString(request) :
                    LinuxHostUtils.getCollectFileLevelInfoScriptByString(credential.getUsername(), suPassword, request);
            ExecuteRequest executeRequest = builder.reset()
                    .setSecuritySensitiveCommand(true)
                    .setSecuritySensitiveStdout(false)
                    .setMaxExecTimeout(MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT)
                    .build(command);
            ExecuteResponse runResult = ssh.execCmd(executeRequest);
            // A failed command is reported as "not existing" rather than as an exception, and its
            // output is still returned.
            return new CollectFileLevelInfoResponse()
                    .setIsExist(runResult.isSuccess())
                    .setRawDataResult(runResult.getResult());
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        } finally {
            // Close failures are printed to standard error and swallowed.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }


    /**
     * Compares the collected identity with every other machine in the same group on three facts:
     * BIOS id, host name and first NIC MAC, all case-insensitive. Two or more matches mean a
     * duplicate. For example, the same host name and BIOS id with a different MAC gives 2 and is
     * rejected, while the same host name alone gives 1 and passes.
     */
    private void checkUniqueness(CollectHostInfoResponse collectHostInfo, PhysicalMachine pm) throws Exception {
        List<PhysicalMachine> pms = getByMachineGroup(pm.getPhysicalMachineGroup());
        for (PhysicalMachine existPm : pms) {
            int matchedRules = 0;
            String matchedFieldName = "";
            // Skips the machine being discovered, so re-discovering it never matches itself.
            if (existPm.getId().equals(pm.getId())) {
                continue;
            }
            // An empty collected BIOS id never counts as a match, even against a stored empty
            // value.
            if (StringUtils.isNotEmpty(collectHostInfo.getBiosId())
                    && collectHostInfo.getBiosId().equalsIgnoreCase(existPm.getBiosGuid())) {
                matchedRules++;
                matchedFieldName += "BIOS_ID";
            }
            if (StringUtils.isNotEmpty(collectHostInfo.getHostName())
                    && collectHostInfo.getHostName().equalsIgnoreCase(existPm.getHostName())) {
                matchedRules++;
                matchedFieldName = !matchedFieldName.isEmpty() ? matchedFieldName + " | HOSTNAME" : "HOSTNAME";
            }
            // The stored NICs are loaded inside a read closure on a reattached copy, because
            // existPm comes from a query and may be detached.
            if (!collectHostInfo.getNics().isEmpty()) {
                List<Nic> nics = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        PhysicalMachine localPm = gr.reattach(existPm);
                        return (T) gr.reattach(localPm.getNics());
                    }
                });
                if (!nics.isEmpty()) {
                    // Only the first NIC of each list is compared, in the order the lists are
                    // returned.
                    String firstExistingNicMac = nics.getFirst().getMac();
                    String firstCollectedNicMac = collectHostInfo.getNics().getFirst().getMac();
                    if (StringUtils.isNotEmpty(firstExistingNicMac)
                            && firstExistingNicMac.equalsIgnoreCase(firstCollectedNicMac)) {
                        matchedRules++;
                        matchedFieldName = !matchedFieldName.isEmpty() ? matchedFieldName + " | MAC_ADDRESS" : "MAC_ADDRESS";
                    }
                }
            }
            // matchedFieldName joins the matched facts with " | ", for example "BIOS_ID |
            // HOSTNAME", and only feeds the warning.
            if (matchedRules >= 2) {
                PhysicalDiscoveryItem existingDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        PhysicalMachine localPm = gr.reattach(existPm);
                        return (T) gr.reattach(localPm.getDiscoveryItem());
                    }
                });
                alerter.l7warn("physical.services.discovery.duplicated",
                        existingDi.getName(), matchedFieldName);
                // The warning is always logged. Discovery is blocked only while the
                // allow-duplicated setting is false, which is also its default.
                boolean allowDuplicated = settingsService.getBooleanValue("system.inventory.allow.duplicated",
                        false);
                if (!allowDuplicated) {
                    throw new DuplicatePhysicalMachineException(existingDi);
                }
            }
        }
    }

    /**
     * An unsupported OS name always fails. The above-maximum check applies only to new machines,
     * so an existing machine upgraded past the maximum can still be rediscovered. The
     * below-minimum check always applies.
     */
    public void checkSupportedOs(boolean isNew, String osName, String osVersion)
            throws OsNotSupportedException, AboveSupportedServerVersionException, BelowSupportedServerVersionException {
        if (!PhysicalUtils.isSupportedOs(osName)) {
            throw new OsNotSupportedException(osName);
        }
        if (isNew && PhysicalUtils.isAboveMaximumSupportedOsVersion(osName, osVersion)) {
            throw new AboveSupportedServerVersionException();
        }
        if (PhysicalUtils.isBelowMinimumSupportedOsVersion(osName, osVersion)) {
            throw new BelowSupportedServerVersionException();
        }
    }

    /**
     * Counts the stored identity facts (BIOS id, host name, first NIC MAC) that disagree with the
     * collected ones. Two or more disagreements mean a different machine. For example, a renamed
     * host alone gives 1 and passes, while a changed BIOS id plus a changed MAC gives 2 and
     * throws.
     */
    private void checkDifferent(CollectHostInfoResponse collectHostInfo, PhysicalMachine pm) throws Exception {
        int unmatchedRules = 0;
        String unmatchedInfo = "";
        // A fact counts only when a stored value exists. An empty stored BIOS id or host name
        // never adds to the count.
        if (StringUtils.isNotEmpty(pm.getBiosGuid()) && !pm.getBiosGuid().equalsIgnoreCase(collectHostInfo.getBiosId())) {
            unmatchedRules++;
            unmatchedInfo += Lang.get("physical.services.discovery.difference.bios",
                    collectHostInfo.getBiosId(), pm.getBiosGuid());
        }
        if (StringUtils.isNotEmpty(pm.getHostName())
                && !pm.getHostName().equalsIgnoreCase(collectHostInfo.getHostName())) {
            unmatchedRules++;
            // Each difference message is joined to the previous one with a newline, so the final
            // exception lists them one per line.
            if (!unmatchedInfo.isEmpty()) {
                unmatchedInfo += "\n";
            }
            unmatchedInfo += Lang.get("physical.services.discovery.difference.hostname",
                    collectHostInfo.getHostName(), pm.getHostName());
        }
        List<Nic> nics = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                PhysicalMachine localPm = gr.reattach(pm);
                return (T) gr.reattach(localPm.getNics());
            }
        });
        // The MAC rule applies only when both NIC lists are non-empty, and again compares only
        // their first entries.
        if (!collectHostInfo.getNics().isEmpty() && !nics.isEmpty()) {
            String firstExistingNicMac = nics.getFirst().getMac();
            String firstCollectedNicMac = collectHostInfo.getNics().getFirst().getMac();
            if (StringUtils.isNotEmpty(firstExistingNicMac) && !firstExistingNicMac.equalsIgnoreCase(firstCollectedNicMac)) {
                unmatchedRules++;
                if (!unmatchedInfo.isEmpty()) {
                    unmatchedInfo += "\n";
                }
                unmatchedInfo += Lang.get("physical.services.discovery.difference.mac",
                        firstCollectedNicMac, firstExistingNicMac);
            }
        }
        // The exception names the machine by host name or IP together with all collected
        // differences.
        if (unmatchedRules >= 2) {
            throw new DifferentPhysicalMachineException(Lang.get("physical.services.discovery.difference",
                    pm.getHostnameOrIp(), unmatchedInfo));
        }
    }

    /**
     * Chooses the most specific reason in this order: the response's own error message, then a
     * mapped transporter error, then the no-disk case, then incomplete host info, then a generic
     * text. For example, an available response with no disks and no errors yields the no-disk
     * text. An unavailable response with disks and no errors falls through to the completeness
     * check, and then to the generic text.
     */
    private String getFailureReason(CollectHostInfoResponse collectHostInfoResponse) {
        String failureReason;
        if (collectHostInfoResponse.getErrorMessage() != null) {
            failureReason = collectHostInfoResponse.getErrorMessage();
        } else if (collectHostInfoResponse.getTransporterError() != null) {
            // Transporter error codes without their own text share the generic reason.
            failureReason = switch (collectHostInfoResponse.getTransporterError()) {
                case HOST_UNREACHABLE -> Lang.get("physical.services.discovery.transporter.error.host.unreachable");
                case CONNECTION_REFUSED -> Lang.get("physical.services.discovery.transporter.error.connection.refused");
                case RESPONSE_ABSENT -> Lang.get("physical.services.discovery.transporter.error.response.absent");
                default -> Lang.get("physical.services.discovery.transporter.error.other");
            };
        } else if (collectHostInfoResponse.isAvailable() && collectHostInfoResponse.getDisks().isEmpty()) {
            failureReason = Lang.get("physical.services.discovery.transporter.error.response.no.disk");
        } else if (!isFirmwareAndOsTypeComplete(collectHostInfoResponse)) {
            failureReason = Lang.get("physical.services.discovery.transporter.error.host.info.incomplete");
        } else {
            failureReason = Lang.get("physical.services.discovery.transporter.error.other");
        }
        return failureReason;
    }

    /**
     * Merges collected disks and volumes into the stored lists, matching by uuid. Stored disks are
     * updated in place, unseen disks are appended, and persisted disks that were not seen are
     * removed. existingDisks is modified and returned as the first element; the second element is
     * every volume kept across all disks.
     */
    private Pair<List<Disk>, List<Volume>> updateStorage(List<Disk> existingDisks, List<Volume> existingVolumes,
                                                         List<CollectHostInfoResponse.Disk> collectedDisks, List<CollectHostInfoResponse.Volume> collectedVolumes, PhysicalMachine pm) {
        Map<String, Disk> existingDiskMap = new HashMap<>(existingDisks.size());
        Map<String, Volume> existingVolumeMap = new HashMap<>(existingDisks.size());
        List<Long> updatedList = new ArrayList<>();
        // Both maps are keyed by uuid. Later entries with the same uuid overwrite earlier ones.
        for (Disk existing : existingDisks) {
            existingDiskMap.put(existing.getUuid(), existing);
        }
        for (Volume existing : existingVolumes) {
            existingVolumeMap.put(existing.getUuid(), existing);
        }

        // Disks the collector flags as managed are dropped together with every volume on them. For
        // example, with managed disk A and plain disk B, only B and B's volumes are merged, so a
        // previously stored A is removed as stale.
        Set<String> nakivoManagedDiskIds = collectedDisks.stream()
                .filter(CollectHostInfoResponse.Disk::isNakivoManaged)
                .map(CollectHostInfoResponse.Disk::getId)
                .collect(Collectors.toSet());
        if (!nakivoManagedDiskIds.isEmpty()) {
            collectedDisks = collectedDisks.stream()
                    .filter(collectedDisk -> !collectedDisk.isNakivoManaged())
                    .collect(Collectors.toList());
            collectedVolumes = collectedVolumes.stream()
                    .filter(collectVolume -> !nakivoManagedDiskIds.contains(collectVolume.getDiskId()))
                    .collect(Collectors.toList());
        }

        // Logical volumes are gathered once across all disks and offered to every disk.
        // updateVolume keeps only those built on that disk or on one of its partitions.
        List<CollectHostInfoResponse.Volume> lvmVolumes = collectedVolumes.stream()
                .filter(v -> v.getType() != null && v.getType().equals(CollectHostInfoResponse.Volume.TYPE.LOGICAL))
                .collect(Collectors.toList());
        List<Volume> allVolumes = new ArrayList<>();
        for (CollectHostInfoResponse.Disk collectDisk : collectedDisks) {
            Disk disk;
            // A collected disk's id is matched against stored uuids. Matched ids go into
            // updatedList, which protects those disks from the stale sweep below.
            if (existingDiskMap.containsKey(collectDisk.getId())) {
                disk = existingDiskMap.get(collectDisk.getId());
                updatedList.add(disk.getId());
            } else {
                // A new disk starts with an empty volume list and has no id until it is saved.
                disk = new Disk().setVolumes(new ArrayList<>());
                existingDisks.add(disk);
            }
            disk.setUuid(collectDisk.getId())
                    .setType(DtoHelperService.convertTo(Disk.TYPE.class, collectDisk.getType()))
                    .setName(collectDisk.getName())
                    .setSize(collectDisk.getSize())
                    .setBootRecordType(collectDisk.getBootRecordType())
                    .setControllerType(DtoHelperService.convertTo(Disk.CONTROLLER_TYPE.class, collectDisk.getControllerType()))
                    .setIsCluster(collectDisk.isCluster())
                    .setSupported(!Disk.CONTROLLER_TYPE.USB.equals(disk.getControllerType()))
                    .setPhysicalMachine(pm);
            // A partition belongs to this disk only if its disk id is non-null and equals the
            // disk's collected id.
            List<CollectHostInfoResponse.Volume> diskCollectedVolumes = collectedVolumes.stream()
                    .filter(v -> v.getDiskId() != null && v.getDiskId().equals(collectDisk.getId()))
                    .collect(Collectors.toList());
            List<Volume> volumes = updateVolume(existingVolumeMap, diskCollectedVolumes, lvmVolumes, pm, disk);
            // Saving before updating the map gives the volumes their ids and makes them visible to
            // later disks. A logical volume spanning two disks is therefore found and reused on
            // the second disk rather than created twice.
            gr.save(volumes);
            for (Volume volume : volumes) {
                existingVolumeMap.put(volume.getUuid(), volume);
            }
            disk.setVolumes(volumes);
            allVolumes.addAll(volumes);
        }
        // Only persisted disks (non-null id) that were not matched are removed. Disks created in
        // this pass have no id yet and are kept.
        existingDisks.removeIf(staleDisk -> staleDisk.getId() != null
                && !updatedList.contains(staleDisk.getId()));
        return new ImmutablePair<>(existingDisks, allVolumes);
    }

    /**
     * Builds the volume list for one disk. It starts from every volume in the shared map, matches
     * or creates logical volumes built on the disk and its partitions, then matches or creates the
     * partitions themselves. Map entries with an id that this call did not match are dropped, so
     * the result keeps only what this disk touched, plus any entries still without an id.
     */
    private List<Volume> updateVolume(Map<String, Volume> existingVolumeMap, List<CollectHostInfoResponse.Volume> collectedVolumes,
                                      List<CollectHostInfoResponse.Volume> lvmVolumes, PhysicalMachine pm, Disk disk) {
        List<Long> updatedList = new ArrayList<>();
        List<Volume> existingVolumes = new ArrayList<>();
        for (Map.Entry<String, Volume> entry : existingVolumeMap.entrySet()) {
            existingVolumes.add(entry.getValue());
        }
        // First pass: a logical volume whose physical-volume list names this disk is matched or
        // created and filled in directly.
        for (CollectHostInfoResponse.Volume lvm : lvmVolumes) {
            if (lvm.getPhysicalVolumes().contains(disk.getName())) {
                Volume lvmVolume;
                if (existingVolumeMap.containsKey(lvm.getUuid())) {
                    lvmVolume = existingVolumeMap.get(lvm.getUuid());
                    updatedList.add(lvmVolume.getId());
                } else {
                    lvmVolume = new Volume();
                    existingVolumes.add(lvmVolume);
                }
                lvmVolume.setName(lvm.getName())
                        .setPath(lvm.getPath())
                        .setUuid(lvm.getUuid())
                        .setSize(lvm.getSize())
                        .setPhysicalMachine(pm)
                        .setFileSystem(lvm.getFileSystem())
                        .setIsBoot(lvm.isBoot())
                        .setType(DtoHelperService.convertTo(Volume.TYPE.class, lvm.getType()));
            }
        }
        // Second pass: each partition of this disk is matched by uuid or created, then named by
        // createVolumeName.
        for (CollectHostInfoResponse.Volume collectedVolume : collectedVolumes) {
            Volume volume;
            if (existingVolumeMap.containsKey(collectedVolume.getUuid())) {
                volume = existingVolumeMap.get(collectedVolume.getUuid());
                updatedList.add(volume.getId());
            } else {
                volume = new Volume();
                existingVolumes.add(volume);
            }
            String volumeName = createVolumeName(collectedVolume);
            // A partition that serves as a physical volume of a logical volume is marked as having
            // one, and that logical volume is ensured in the result.
            for (CollectHostInfoResponse.Volume lvm : lvmVolumes) {
                if (lvm.getPhysicalVolumes().contains(collectedVolume.getName())) {
                    volume.setHasLvmVolume(true);
                    Volume lvmVolume;
                    // A logical volume not yet in the map may already have been created in the
                    // first pass. The working list is searched by case-insensitive uuid before a
                    // new one is made, which prevents duplicates within one disk.
                    if (!existingVolumeMap.containsKey(lvm.getUuid())) {
                        lvmVolume = null;
                        for (Volume existingVolume : existingVolumes) {
                            if (existingVolume.getUuid() != null && existingVolume.getUuid().equalsIgnoreCase(lvm.getUuid())) {
                                lvmVolume = existingVolume;
                                break;
                            }
                        }
                        if (lvmVolume == null) {
                            lvmVolume = new Volume();
                            existingVolumes.add(lvmVolume);
                        }
                    } else {
                        lvmVolume = existingVolumeMap.get(lvm.getUuid());
                        updatedList.add(lvmVolume.getId());
                    }
                    lvmVolume.setName(lvm.getName())
                            .setPath(lvm.getPath())
                            .setUuid(lvm.getUuid())
                            .setSize(lvm.getSize())
                            .setPhysicalMachine(pm)
                            .setFileSystem(lvm.getFileSystem())
                            .setIsBoot(lvm.isBoot())
                            .setType(DtoHelperService.convertTo(Volume.TYPE.class, lvm.getType()));
                }
            }
            volume.setName(volumeName)
                    .setPath(collectedVolume.getPath())
                    .setUuid(collectedVolume.getUuid())
                    .setSize(collectedVolume.getSize())
                    .setFileSystem(collectedVolume.getFileSystem())
                    .setLayout(collectedVolume.getLayout())
                    .setPhysicalMachine(pm)
                    .setIsBoot(collectedVolume.isBoot())
                    .setType(DtoHelperService.convertTo(Volume.TYPE.class, collectedVolume.getType()))
                    .setVgName(collectedVolume.getVgName());
        }
        // Same stale rule as for disks: persisted volumes not matched in this call are dropped,
        // and new unsaved ones stay.
        existingVolumes.removeIf(staleVolume -> staleVolume.getId() != null
                && !updatedList.contains(staleVolume.getId()));
        return existingVolumes;
    }

    /**
     * Combines the name and the drive letter. For example, name "Data" with letter "E" gives "Data
     * (E)", letter "E" alone gives "E", and neither gives an empty string.
     */
    private String createVolumeName(CollectHostInfoResponse.Volume collectedVolume) {
        String volumeName = "";
        if (collectedVolume.getName() != null && !collectedVolume.getName().isEmpty()) {
            volumeName = collectedVolume.getName();
        }
        if (collectedVolume.getDriveLetter() != null && !collectedVolume.getDriveLetter().isEmpty()) {
            if (!volumeName.isEmpty()) {
                volumeName = volumeName + " (" + collectedVolume.getDriveLetter() + ")";
            } else {
                volumeName = collectedVolume.getDriveLetter();
            }
        }
        return volumeName;
    }

    /**
     * Matches CPUs by uuid, updates or appends them, then drops persisted CPUs that were not seen.
     * The input list is modified and returned.
     */
    private List<Cpu> updateCpu(List<Cpu> existingCpus, List<CollectHostInfoResponse.Cpu> collectedCpus, PhysicalMachine pm) {
        Map<String, Cpu> existingCpuMap = new HashMap<>(existingCpus.size());
        List<Long> updatedList = new ArrayList<>();
        for (Cpu existing : existingCpus) {
            existingCpuMap.put(existing.getUuid(), existing);
        }
        for (CollectHostInfoResponse.Cpu cpuInfo : collectedCpus) {
            Cpu cpu;
            if (existingCpuMap.containsKey(cpuInfo.getUuid())) {
                cpu = existingCpuMap.get(cpuInfo.getUuid());
                updatedList.add(cpu.getId());
            } else {
                cpu = new Cpu();
                existingCpus.add(cpu);
            }
            cpu.setModel(cpuInfo.getName())
                    .setCoreCount(cpuInfo.getCoreCount())
                    .setArchitecture(cpuInfo.getArchitecture())
                    .setUuid(cpuInfo.getUuid())
                    .setPhysicalMachine(pm);
        }
        existingCpus.removeIf(staleCpu -> staleCpu.getId() != null && !updatedList.contains(staleCpu.getId()));
        return existingCpus;
    }

    /**
     * Same merge pattern for NICs, but the index is built from stored MAC values while lookups use
     * the collected NIC's uuid. A stored NIC is therefore reused only when its MAC equals that
     * uuid; otherwise a new NIC is appended and the stored one is swept as stale.
     */
    private List<Nic> updateNic(List<Nic> existingNics, List<CollectHostInfoResponse.Nic> collectedNics, PhysicalMachine pm) {
        Map<String, Nic> existingNicMap = new HashMap<>(existingNics.size());
        List<Long> updatedList = new ArrayList<>();
        for (Nic existing : existingNics) {
            existingNicMap.put(existing.getMac(), existing);
        }
        for (CollectHostInfoResponse.Nic nicInfo : collectedNics) {
            // A stored NIC whose collected counterpart now has no IP is not matched, so the sweep
            // below removes it.
            if (nicInfo.getIp() == null || nicInfo.getIp().isEmpty()) {
                // NICs without an IP address are skipped
                continue;
            }
            Nic nic;
            if (existingNicMap.containsKey(nicInfo.getUuid())) {
                nic = existingNicMap.get(nicInfo.getUuid());
                updatedList.add(nic.getId());
            } else {
                nic = new Nic();
                existingNics.add(nic);
            }
            nic.setMac(nicInfo.getMac())
                    .setIp(nicInfo.getIp())
                    .setName(nicInfo.getName())
                    .setPhysicalMachine(pm);
        }
        existingNics.removeIf(staleNic -> staleNic.getId() != null && !updatedList.contains(staleNic.getId()));
        return existingNics;
    }

    /**
     * Matches adapters by device id, stored as the adapter's uuid. The vendor fills both the
     * vendor and the name, and a missing model is stored as an empty string.
     */
    private List<VideoAdapter> updateVideoAdapter(List<VideoAdapter> existingVideoAdapters, List<CollectHostInfoResponse.VideoAdapter> collectedVideoAdapters, PhysicalMachine pm) {
        Map<String, VideoAdapter> existingVideoAdapterMap = new HashMap<>(existingVideoAdapters.size());
        List<Long> updatedList = new ArrayList<>();
        for (VideoAdapter existing : existingVideoAdapters) {
            existingVideoAdapterMap.put(existing.getUuid(), existing);
        }
        for (CollectHostInfoResponse.VideoAdapter videoAdapterInfo : collectedVideoAdapters) {
            VideoAdapter videoAdapter;
            if (existingVideoAdapterMap.containsKey(videoAdapterInfo.getDeviceId())) {
                videoAdapter = existingVideoAdapterMap.get(videoAdapterInfo.getDeviceId());
                updatedList.add(videoAdapter.getId());
            } else {
                videoAdapter = new VideoAdapter();
                existingVideoAdapters.add(videoAdapter);
            }
            videoAdapter.setVendor(videoAdapterInfo.getVendor())
                    .setName(videoAdapterInfo.getVendor())
                    .setModel(videoAdapterInfo.getModel() == null ? "" : videoAdapterInfo.getModel())
                    .setSize(videoAdapterInfo.getMemorySize())
                    .setUuid(videoAdapterInfo.getDeviceId())
                    .setPhysicalMachine(pm);
        }
        existingVideoAdapters.removeIf(staleVideAdapter -> staleVideAdapter.getId() != null && !updatedList.contains(staleVideAdapter.getId()));
        return existingVideoAdapters;
    }

    @Transactional(readOnly = true)
    public int getDiscoveredPhysicalMachineCount() {
        // Counts every discovery item except those still pending creation, that is, those never
        // discovered successfully.
        int count = 0;
        List<PhysicalDiscoveryItem> allDi = gr.getAll(PhysicalDiscoveryItem.class);
        for (PhysicalDiscoveryItem di : allDi) {
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                continue;
            }
            count++;
        }
        return count;
    }

    @Transactional(readOnly = true)
    public boolean hasClusterDisk(PhysicalMachine pm) {
        // Reattaches first so the disk list can be read inside this read-only transaction.
        pm = gr.reattach(pm);
        return pm.hasClusterDisk();
    }

    /**
     * Lists the folders under path on the remote host and first converts the path to the target
     * OS's form. Unix paths gain a leading slash, with null meaning root. Windows paths get a
     * trailing backslash and forward slashes are turned into backslashes.
     */
    public FileLevelResponseDto getFolders(PhysicalMachine pm, PhysicalDiscoveryItem di, String path)
            throws PhysicalDiscoveryServiceException {
        try {
            PhysicalDiscoveryItem.TYPE type = di.getType();
            CollectFileLevelInfoRequest collectFileLevelInfoRequest = new CollectFileLevelInfoRequest()
                    .setPhysicalDiscoveryItemId(di.getId())
                    .setCommand(CollectFileLevelInfoRequest.COMMAND.LIST_FOLDER)
                    .setTargetFolder(path)
                    .setOsType(DtoHelperService.convertTo(CollectFileLevelInfoRequest.OS_TYPE.class, type));
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            FileLevelResponseDto fileLevelResponseDto;
            switch (type) {
                case LINUX:
                case AIX:
                    // For example, null becomes "/" and "home/user" becomes "/home/user".
                    path = path == null ? "/" : "/" + path;
                    collectFileLevelInfoRequest.setTargetFolder(path);
                    fileLevelResponseDto = collectFileLevelInfoForUnixLike(th, collectFileLevelInfoRequest, proxyTransporter);
                    break;
                case WINDOWS:
                    // A null Windows path stays null. For example, "C:/Users" becomes "C:\Users\",
                    // and "C:\" first becomes "C:\\" and then collapses to "C:\".
                    if (path != null) {
                        path = path + "\\";
                        path = path.replace("/", "\\");
                        path = path.replace("\\\\", "\\");
                    }
                    collectFileLevelInfoRequest.setTargetFolder(path);
                    fileLevelResponseDto = collectFileLevelInfoForWindows(th, collectFileLevelInfoRequest, proxyTransporter);
                    break;
                default:
                    // This branch is thrown inside the try, so callers receive it wrapped as a
                    // discovery exception.
                    throw new FeatureNotSupportedException("unsupported type: " + di.getType());
            }
            return fileLevelResponseDto;
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        }
    }

    private FileLevelResponseDto collectFileLevelInfoForUnixLike(TransporterHost th, CollectFileLevelInfoRequest request, TransporterHost proxyTransporterHost)
            throws PhysicalDiscoveryServiceException {
        // The discovery item is reloaded by the id carried in the request, not taken from the
        // caller.
        PhysicalDiscoveryItem di = physicalDiscoveryItemService.getById(request.getPhysicalDiscoveryItemId());
        Credential credential = physicalDiscoveryItemService.getCredentials(di);
        try {
            CollectFileLevelInfoResponse response;
            if (di.getUseExistingAgent()) {
                response = transporterDiscoveryService.collectFileLevelInfo(th, credential, proxyTransporterHost, request);
            } else {
                response = collectFileLevelInfoForUnixLikeViaSsh(di, request);
            }
            // The parser is chosen from the request's isAix flag, for both the agent and the SSH
            // response.
            return request.isAix() ? AixPlatformHelper.parseFileLevelInfoResponse(response, request)
                    : LinuxPlatformHelper.parseFileLevelInfoResponse(response, request);
        } catch (Throwable t) {
            throw asDiscoveryException(t);
        }
    }

    private FileLevelResponseDto collectFileLevelInfoForWindows(TransporterHost th,
                                                                CollectFileLevelInfoRequest request, TransporterHost proxyTransporterHost) throws TransporterDiscoveryServiceException {
        CollectFileLevelInfoResponse response;
        // Windows file-level queries always go through the transporter agent, using credentials of
        // the item reloaded by id.
        response = transporterDiscoveryService.collectFileLevelInfo(th,
                physicalDiscoveryItemService.getCredentials(physicalDiscoveryItemService
                        .getById(request.getPhysicalDiscoveryItemId())),
                proxyTransporterHost,
                request);
        return WindowsPlatformHelper.parseFileLevelInfoResponse(response, request);
    }

    /**
     * Asks whether folder exists on the machine. Every failure is logged and reported as false, so
     * callers cannot tell a missing folder from a failed query.
     */
    public boolean isFolderExist(PhysicalMachine pm, String folder) {
        try {
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            CollectFileLevelInfoRequest collectRequest = new CollectFileLevelInfoRequest()
                    .setPhysicalDiscoveryItemId(di.getId())
                    .setCommand(CollectFileLevelInfoRequest.COMMAND.CHECK_FOLDER)
                    .setOsType(DtoHelperService.convertTo(CollectFileLevelInfoRequest.OS_TYPE.class, di.getType()));
            return collectFileLevelInfo(pm, folder, di, collectRequest).isExist();
        } catch (Throwable t) {
            alerter.error(t);
        }
        return false;
    }

    /**
     * Shared by isFolderExist. It normalizes the folder as getFolders does but has no null branch,
     * so folder is expected to be non-null. Unlike getFolders, it lets exceptions escape
     * unwrapped.
     */
    private FileLevelResponseDto collectFileLevelInfo(final PhysicalMachine pm, String folder, final PhysicalDiscoveryItem di, final CollectFileLevelInfoRequest collectRequest) throws PhysicalTransporterHostServiceException, PhysicalDiscoveryServiceException, TransporterDiscoveryServiceException {
        TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
        TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
        FileLevelResponseDto dto;
        switch (di.getType()) {
            case LINUX:
            case AIX:
                folder = "/" + folder;
                collectRequest.setTargetFolder(folder);
                dto = collectFileLevelInfoForUnixLike(th, collectRequest, proxyTransporter);
                break;
            case WINDOWS:
                folder = folder + "\\";
                folder = folder.replace("/", "\\");
                folder = folder.replace("\\\\", "\\");
                collectRequest.setTargetFolder(folder);
                dto = collectFileLevelInfoForWindows(th, collectRequest, proxyTransporter);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported type: " + di.getType());
        }
        return dto;
    }

    /**
     * Returns where the given folder and volume are mounted. Only LINUX and AIX are handled; any
     * other type fails with FeatureNotSupportedException. Each failure is both logged and rethrown
     * as a discovery exception.
     */
    public String getMountedOn(PhysicalMachine pm, String folder, String volumeName) throws PhysicalDiscoveryServiceException {
        try {
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            PhysicalDiscoveryItem.TYPE type = di.getType();
            CollectFileLevelInfoRequest collectRequest = new CollectFileLevelInfoRequest()
                    .setPhysicalDiscoveryItemId(di.getId())
                    .setCommand(CollectFileLevelInfoRequest.COMMAND.GET_MOUNTED_ON)
                    .setOsType(DtoHelperService.convertTo(CollectFileLevelInfoRequest.OS_TYPE.class, type));
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            String mountedOn;
            switch (type) {
                case LINUX:
                case AIX:
                    folder = "/" + folder;
                    collectRequest.setTargetFolder(folder).setVolumeName(volumeName);
                    FileLevelResponseDto dto = collectFileLevelInfoForUnixLike(th, collectRequest, proxyTransporter);
                    mountedOn = dto.getMountedOn();
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported type: " + di.getType());
            }
            return mountedOn;
        } catch (Throwable t) {
            alerter.error(t);
            throw asDiscoveryException(t);
        }
    }

    /**
     * Only a machine group has child machines; any other parent yields an empty list.
     * excludedVidList must be non-null. Machines whose vid it contains are removed from the
     * queried list in place.
     */
    public List<PhysicalMachine> collectChildPhysicalMachines(Identifiable parent, List<String> excludedVidList) {
        List<PhysicalMachine> pmList;
        if (parent instanceof PhysicalMachineGroup) {
            PhysicalMachineGroup group = (PhysicalMachineGroup) parent;
            pmList = getByMachineGroup(group);
            if (!excludedVidList.isEmpty() && !pmList.isEmpty()) {
                pmList.removeIf(pm -> excludedVidList.contains(InventoryTypeService.toVid(pm)));
            }
        } else {
            pmList = Collections.emptyList();
        }
        return pmList;
    }

}
