package com.company.product.hypervisors.vme.transporter.core;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.transporter.core.call.DeployVmeTransporterRequest;
import com.company.product.hypervisors.vme.transporter.core.call.DetectOrInjectVmeTransporterKeyRequest;
import com.company.product.hypervisors.vme.transporter.core.call.RemoveVmeDeploymentInfoRequest;
import com.company.product.hypervisors.vme.transporter.core.model.VmeDeploymentInfo;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VmeTaskExecutionResult;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmeTransporterDeploymentService extends AbstractTransporterDeploymentService {

    private static final String INSTALLER_FILE_NAME = "transporter-linux-installer.sh";
    private static final String DEFAULT_INSTALLER_URL_TEMPLATE =
            "https://downloads.example/res/product/packages/%s/transporter-linux-installer.sh";

    private static final String INSTALL_SCRIPT_RESOURCE = "vme/transporter-install.sh";
    private static final String WRITE_KEY_SCRIPT_RESOURCE = "vme/transporter-write-key.sh";
    private static final String READ_KEY_SCRIPT_RESOURCE = "vme/transporter-read-key.sh";
    /**
     * Exact trimmed task output that parseBhsvcIdOutput treats as "no record"; any other output
     * must decode to a valid record.
     */
    private static final String NO_KEY_SENTINEL = "__NO_KEY__";

    /** Marker the task scripts print on a line describing why they aborted. */
    private static final String TASK_FAILURE_MARKER = "NKV-TASK-FAILED";

    /** Cap on the length of a task failure description, so an oversized message stays sane in logs/alerts. */
    private static final int MAX_REASON_LENGTH = 1024;

    /** Separator inserted between the task status and the extracted reason. */
    private static final String SEPARATOR = ", ";

    /** Marker prefixed to a reason whose start was cut off. */
    private static final String ELLIPSIS = "...";

    /** Below this budget a reason would be little more than the {@link #ELLIPSIS} marker, so it's dropped instead. */
    private static final int MIN_REASON_BUDGET = ELLIPSIS.length() + 1;

    private static final String UNINSTALL_SCRIPT_RESOURCE = "vme/transporter-uninstall.sh";

    /** Poll cadence while waiting for a transporter task. */
    private static final long POLL_INTERVAL_MS = 10_000L;

    /** Maximum time to wait for one transporter task so a wedged task can't hang the job. */
    private static final long DEPLOY_TIMEOUT_MS = 30L * 60_000L;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private UpdateCheckService updateCheckService;

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        // Unused: VmeTransporterDeploymentService deploys via VmeService tasks, not a host-VM lookup.
        return null;
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        // Unused: VmeTransporterDeploymentService deploys via VmeService tasks, not direct SSH.
        return null;
    }

    public DeployTransporterResponse deploy(DeployVmeTransporterRequest request) throws VmeTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        VmeService service = request.getVmeService();
        long serverId = request.getServerId();
        ProgressListener pl = request.getProgressListener();

        // Track whether the install committed anything to the host so a key-write failure can reverse it.
        boolean installed = false;
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start");

            transporterHostService.setProgress(th, 10);
            runInstallTask(service, serverId, pl);
            // Set only once the install task reported success. A failure inside runInstallTask
            // leaves nothing to roll back.
            installed = true;

            // Deploy always writes a fresh id and key without reading any existing bhsvc.id
            // record.
            byte[] key = injectKeyOnHost(service, serverId, pl, DeployUtils.generateId());

            // Progress jumps from 10 straight to 100; install and key write report nothing in
            // between.
            transporterHostService.setProgress(th, 100);
            DeployTransporterResponse response = new DeployTransporterResponse(
                    DeployTransporterResponse.RESULT.DEPLOYED, key, null);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish", response.toString());
            return response;
        } catch (Throwable t) {
            // All-or-nothing deploy: if the install already committed to the host but the key write
            // failed, reverse the install so the host is back to a clean state.
            if (installed) {
                // Rollback errors are swallowed inside, so the throwable wrapped below is always
                // the original deploy failure.
                uninstallAfterFailedDeploy(service, serverId);
            }
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed",
                    Utils.getDescription(t));
            // Every throwable, including Errors, reaches callers as this checked exception.
            throw new VmeTransporterDeploymentServiceException(t);
        }
    }

    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectVmeTransporterKeyRequest request) throws VmeTransporterDeploymentServiceException {
        VmeService service = request.getVmeService();
        long serverId = request.getServerId();
        ProgressListener pl = request.getProgressListener();

        try {
            alerter.l7info("vme.services.transporter.detect.inject.key", request.getHost(), request.isDetectOnly());

            byte[] idAndKey = readBhsvcId(service, serverId);

            // With injectAlways, an existing key is ignored and replaced, and detectOnly is not
            // consulted at all.
            if (!request.isInjectAlways()) {
                if (DeployUtils.containsIdAndKey(idAndKey)) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST,
                            DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)));
                }
                if (request.isDetectOnly()) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null);
                }
            }

            // Any existing record keeps its id, so the host identity survives a key rotation. A
            // new id is generated only when nothing was read.
            byte[] id = idAndKey != null ? DeployUtils.extractId(idAndKey) : DeployUtils.generateId();
            byte[] key = injectKeyOnHost(service, serverId, pl, id);

            return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED, DeployUtils.encodeHex(key));
        } catch (Throwable t) {
            throw new VmeTransporterDeploymentServiceException(t);
        }
    }

    public DetectOrInjectKeyResponse injectKey(TransporterHost th) throws VmeTransporterDeploymentServiceException {
        try {
            // Null when the host has no deployment info or VME hosts, or the first host lacks a
            // discovery item. The caller then gets a null response.
            RemoveVmeDeploymentInfoRequest target = resolveUninstallTarget(th);
            if (target == null) {
                return null;
            }
            // Closed on exit, so the service handed to detectOrInjectKey is only usable inside
            // this block.
            try (VmeService service = new VmeService(
                    target.getManagerHost(), target.getManagerPort(),
                    target.getManagerUsername(), target.getManagerPassword(),
                    null)) {
                Long serverId = findServerId(service, target.getHost());
                if (serverId == null) {
                    throw new VmeTransporterDeploymentServiceException(
                            "Host " + target.getHost() + " was not found on the manager");
                }
                return detectOrInjectKey(new DetectOrInjectVmeTransporterKeyRequest()
                        .setVmeService(service)
                        .setServerId(serverId)
                        .setHost(target.getHost())
                        .setInjectAlways(true));
            }
        } catch (VmeTransporterDeploymentServiceException ex) {
            // Rethrown as is so the host-not-found message is not buried as the cause of a second
            // wrapper.
            throw ex;
        } catch (Throwable t) {
            throw new VmeTransporterDeploymentServiceException(t);
        }
    }

    public void remove(RemoveVmeDeploymentInfoRequest request) throws VmeTransporterDeploymentServiceException {
        // A null request is a no-op, matching resolveUninstallTarget returning null when there is
        // nothing to remove.
        if (request == null) {
            return;
        }
        alerter.l7info("vme.services.transporter.deployment.destroy", request.getHost());
        try {
            try (VmeService service = new VmeService(
                    request.getManagerHost(), request.getManagerPort(),
                    request.getManagerUsername(), request.getManagerPassword(),
                    null)) {
                Long serverId = findServerId(service, request.getHost());
                // A host the manager no longer knows is treated as already removed: it is warned
                // about and not raised.
                if (serverId == null) {
                    alerter.l7warn("vme.services.transporter.deployment.host.not.found", request.getHost());
                    return;
                }
                runUninstallTask(service, serverId);
            }
        } catch (Throwable t) {
            throw new VmeTransporterDeploymentServiceException(t);
        }
    }

    public RemoveVmeDeploymentInfoRequest resolveUninstallTarget(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                VmeDeploymentInfo info = localTh.getVmeDeploymentInfo();
                if (info == null || info.getVmeHosts() == null || info.getVmeHosts().isEmpty()) {
                    return null;
                }
                // Only the first VME host of the deployment info is used; any others are ignored.
                VmeHost vmeHost = info.getVmeHosts().get(0);
                VmeDiscoveryItem di = vmeHost.getDiscoveryItem();
                if (di == null) {
                    return null;
                }
                return (T) new RemoveVmeDeploymentInfoRequest()
                        .setHost(vmeHost.getHostname())
                        .setManagerHost(di.getHost())
                        .setManagerPort(di.getPort())
                        .setManagerUsername(di.getUsername())
                        .setManagerPassword(di.getPassword());
            }
        });
    }

    // ==================== Deployment ====================

    private void runInstallTask(VmeService service, long serverId, ProgressListener pl) throws Exception {
        String script = buildInstallScript(resolveInstallerUrl());
        // The millisecond suffix keeps task names distinct across repeated runs against the same
        // server.
        String taskName = "nkv-deploy-transporter-" + serverId + "-" + System.currentTimeMillis();
        long taskId = service.createInlineScriptTask(taskName, script);
        try {
            long jobExecutionId = service.executeTaskOnServer(taskId, serverId);
            awaitTaskCompletion(service, jobExecutionId, serverId, "install");
        } finally {
            try {
                // Runs whether the task succeeded, failed or timed out. A delete failure is only
                // logged so it cannot hide the task's own outcome.
                service.deleteTask(taskId);
            } catch (Throwable t) {
                alerter.error(t);
                alerter.l7warn("vme.services.transporter.task.cleanup.failed", taskName);
            }
        }
    }

    /** Generates a fresh key for |id|, writes the |id| and key to the host, and returns the key. */
    private byte[] injectKeyOnHost(VmeService service, long serverId, ProgressListener pl,
                                   byte[] id) throws Exception {
        // A new key is derived from the id string and a freshly generated password on every call.
        byte[] key = EncryptionUtils.generatePresharedKey(
                DeployUtils.convertIdByteToString(id), DeployUtils.generatePassword());
        byte[] idAndKey = DeployUtils.concatIdAndKey(id, key);
        String script = loadScript(WRITE_KEY_SCRIPT_RESOURCE)
                .replace("@TRANSPORTER_DIR@", "/opt/acme/transporter")
                .replace("@BHSVC_ID_FILE@", "bhsvc.id")
                .replace("@BHSVC_ID_B64@", Base64.getEncoder().encodeToString(idAndKey));
        String taskName = "nkv-key-transporter-" + serverId + "-" + System.currentTimeMillis();
        long taskId = service.createInlineScriptTask(taskName, script);
        try {
            long jobExecutionId = service.executeTaskOnServer(taskId, serverId);
            awaitTaskCompletion(service, jobExecutionId, serverId, "key write");
        } finally {
            try {
                service.deleteTask(taskId);
            } catch (Throwable t) {
                alerter.error(t);
                alerter.l7warn("vme.services.transporter.task.cleanup.failed", taskName);
            }
        }
        // Returned only after the write task succeeded; any failure above propagates instead.
        return key;
    }

    /**
     * Parses the base64 {@code bhsvc.id} content emitted by the read task into the transporter state.
     * <p>
     * Any read that can't be classified fails fast: decoding it to {@code null} would make
     * {@link #injectKey} treat the transporter as "no key" and rotate the key, stranding the
     * transporter that still holds a key on disk. The only "no id/key" result is the
     * {@link #NO_KEY_SENTINEL} output of the read task.
     */
    static byte[] parseBhsvcIdOutput(String output, long serverId) throws VmeTransporterHostServiceException {
        if (StringUtils.isBlank(output)) {
            throw new VmeTransporterHostServiceException("Transporter key-read task on server " + serverId
                    + " returned no output; cannot determine the key (not rotating the existing one)");
        }
        // Trim before both checks so surrounding whitespace or a trailing newline in the task
        // output doesn't defeat the sentinel match or the decode.
        String trimmed = output.trim();
        if (NO_KEY_SENTINEL.equals(trimmed)) {
            return null;
        }
        byte[] content;
        try {
            // The MIME decoder skips line separators and other non-alphabet characters, so wrapped
            // base64 still decodes. Only malformed padding or data throws.
            content = Base64.getMimeDecoder().decode(trimmed);
        } catch (IllegalArgumentException ex) {
            throw new VmeTransporterHostServiceException("Transporter key-read task on server " + serverId
                    + " returned unrecognized output; cannot determine the key (not rotating the existing one)");
        }
        // Tested first so that a record carrying a key is returned whole rather than reduced to
        // its id.
        if (DeployUtils.containsIdAndKey(content)) {
            return content;
        }
        // An id-only record returns just the id. detectOrInjectKey then reuses it when writing a
        // new key.
        if (DeployUtils.containsId(content)) {
            return DeployUtils.extractId(content);
        }
        throw new VmeTransporterHostServiceException("Transporter bhsvc.id on server " + serverId
                + " holds neither an id nor a key; cannot determine the key (not rotating the existing one)");
    }

    /** Runs the key-read task on the host and parses the |bhsvc.id| content it prints. */
    private byte[] readBhsvcId(VmeService service, long serverId) throws Exception {
        String script = loadScript(READ_KEY_SCRIPT_RESOURCE)
                .replace("@TRANSPORTER_DIR@", "/opt/acme/transporter")
                .replace("@BHSVC_ID_FILE@", "bhsvc.id");
        String taskName = "nkv-readkey-transporter-" + serverId + "-" + System.currentTimeMillis();
        long taskId = service.createInlineScriptTask(taskName, script);
        try {
            long jobExecutionId = service.executeTaskOnServer(taskId, serverId);
            VmeTaskExecutionResult result = awaitTaskCompletion(service, jobExecutionId, serverId, "key read");
            return parseBhsvcIdOutput(result.getOutput(), serverId);
        } finally {
            try {
                service.deleteTask(taskId);
            } catch (Throwable t) {
                alerter.error(t);
                alerter.l7warn("vme.services.transporter.task.cleanup.failed", taskName);
            }
        }
    }

    private VmeTaskExecutionResult awaitTaskCompletion(VmeService service, long jobExecutionId,
                                                       long serverId, String taskDescription) throws Exception {
        // The deadline is per task, so a deploy running install then key write can wait up to 30
        // minutes for each.
        long deadline = System.currentTimeMillis() + DEPLOY_TIMEOUT_MS;
        while (true) {
            VmeTaskExecutionResult result = service.getTaskExecution(jobExecutionId);
            if (result.getState() == VmeTaskExecutionResult.State.SUCCESS) {
                return result;
            }
            if (result.getState() == VmeTaskExecutionResult.State.FAILED) {
                throw new VmeTransporterHostServiceException(
                        "Transporter " + taskDescription + " task failed on server " + serverId
                                + ": " + describe(result));
            }
            // Checked after the state so a task that finished right at the deadline still counts.
            // The sleep can overshoot the deadline by up to one poll interval.
            if (System.currentTimeMillis() >= deadline) {
                throw new VmeTransporterHostServiceException(
                        "Transporter " + taskDescription + " task timed out on server " + serverId);
            }
            // An interrupt surfaces as InterruptedException and ends the wait; callers wrap it
            // like any other failure.
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    /**
     * Builds the failure description: the task {@link VmeTaskExecutionResult#getJobStatus() status}
     * plus the most relevant reason the task result carries, bounded to {@link #MAX_REASON_LENGTH}.
     * The reason is an {@link #extractFailureMarker NKV-TASK-FAILED} line if the script emitted one;
     * otherwise the error, output or message is tailed so the freshest diagnostic survives the cap.
     */
    static String describe(VmeTaskExecutionResult result) {
        // A reason is only appended when the budget leaves room for more than the elision ellipsis;
        // otherwise the status alone, capped, is the whole message.
        String status = "status=" + result.getJobStatus();
        // Reserve room so status, separator and reason together never exceed MAX_REASON_LENGTH.
        // For example, "status=FAILED" is 13 chars, so budget = 1024 - 13 - 2 = 1009.
        int budget = MAX_REASON_LENGTH - status.length() - SEPARATOR.length();
        // MIN_REASON_BUDGET is 4. That also meets StringUtils.abbreviate's minimum width, which
        // extractFailureMarker relies on.
        if (budget < MIN_REASON_BUDGET) {
            return status.length() <= MAX_REASON_LENGTH ? status : status.substring(0, MAX_REASON_LENGTH);
        }
        // Preference order is a marker line in error, then in output, then the tail of error,
        // output and message.
        String reason = extractFailureMarker(result.getError(), budget);
        if (reason == null) {
            reason = extractFailureMarker(result.getOutput(), budget);
        }
        if (reason == null) {
            reason = tail(result.getError(), budget);
        }
        if (reason == null) {
            reason = tail(result.getOutput(), budget);
        }
        if (reason == null) {
            reason = tail(result.getMessage(), budget);
        }
        return reason == null ? status : status + SEPARATOR + reason;
    }

    /** Returns the last line containing {@link #TASK_FAILURE_MARKER} in {@code stream}, capped to {@code budget} chars from its start, or {@code null} if none. */
    static String extractFailureMarker(String stream, int budget) {
        if (StringUtils.isBlank(stream) || !stream.contains(TASK_FAILURE_MARKER)) {
            return null;
        }
        String marker = null;
        // \R splits on any line break, including \r\n. The last matching line wins, so the final
        // failure reported is kept.
        for (String line : stream.split("\\R")) {
            if (line.contains(TASK_FAILURE_MARKER)) {
                marker = line.trim();
            }
        }
        // abbreviate keeps the start of the marker line and ends it with "..." when it is longer
        // than budget. It throws for a budget below 4, which describe never passes.
        return StringUtils.isBlank(marker) ? null : StringUtils.abbreviate(marker, budget);
    }

    /** Returns the final {@code budget} characters of {@code stream}, prefixed with the elision {@link #ELLIPSIS} when it had to be cut and there is room, or {@code null} if the stream is blank or the budget is not positive. */
    static String tail(String stream, int budget) {
        if (StringUtils.isBlank(stream) || budget <= 0) {
            return null;
        }
        String trimmed = stream.trim();
        if (trimmed.length() <= budget) {
            return trimmed;
        }
        // Budgets of 3 or less get a bare suffix with no room for the ellipsis. With budget 10 and
        // 25 chars of text, the normal case yields "..." plus the last 7 chars.
        if (budget <= ELLIPSIS.length()) {
            return trimmed.substring(trimmed.length() - budget);
        }
        return ELLIPSIS + trimmed.substring(trimmed.length() - (budget - ELLIPSIS.length()));
    }

    /**
     * Best-effort rollback run after a key-write failure on an already-installed transporter. Errors
     * are swallowed (the original deploy failure is the one that matters) but logged and reported, so
     * a leftover half-installed transporter is never silent. Runs on the same VmeService session.
     */
    private void uninstallAfterFailedDeploy(VmeService service, long serverId) {
        try {
            runUninstallTask(service, serverId);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7warn("vme.services.transporter.deployment.cleanup.failed", String.valueOf(serverId));
        }
    }

    private void runUninstallTask(VmeService service, long serverId) throws Exception {
        String script = loadScript(UNINSTALL_SCRIPT_RESOURCE)
                .replace("@TRANSPORTER_DIR@", "/opt/acme/transporter")
                .replace("@UNINSTALL_SCRIPT@", "uninstall");
        String taskName = "nkv-uninstall-transporter-" + serverId + "-" + System.currentTimeMillis();
        long taskId = service.createInlineScriptTask(taskName, script);
        try {
            long jobExecutionId = service.executeTaskOnServer(taskId, serverId);
            awaitTaskCompletion(service, jobExecutionId, serverId, "uninstall");
        } finally {
            try {
                service.deleteTask(taskId);
            } catch (Throwable t) {
                alerter.error(t);
                alerter.l7warn("vme.services.transporter.task.cleanup.failed", taskName);
            }
        }
    }

    /** Resolves the host address to the VmeService server id, or {@code null} if not managed. Matches sshHost, server name, or any NIC IP. */
    private Long findServerId(VmeService service, String address) throws Exception {
        List<ServerDto> servers = service.listAllServers(null);
        for (ServerDto s : servers) {
            // Servers are checked in list order and the first match wins. Within a server, sshHost
            // and name are tried before NIC addresses.
            if (address.equals(s.getSshHost()) || address.equals(s.getName())) {
                return s.getId();
            }
            if (s.getInterfaces() != null) {
                for (NetworkInterfaceDto nic : s.getInterfaces()) {
                    if (address.equals(nic.getIpAddress())) {
                        return s.getId();
                    }
                }
            }
        }
        return null;
    }

    private String resolveInstallerUrl() {
        String version = VersionService.getProductVersion().getShortVersion();
        try {
            ProductUpdateCheckResponse updateInfo = updateCheckService.readProductUpdateInfo(false);
            Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> linkMap =
                    updateInfo.getProductVersionLinuxTransporterDownloadLinkMap();
            // Falls back to the default template when update info has no usable link for this
            // exact short version. Update-check failures are only logged.
            if (linkMap != null && linkMap.get(version) != null
                    && StringUtils.isNotEmpty(linkMap.get(version).getLink())) {
                return linkMap.get(version).getLink();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        alerter.l7warn("vme.services.transporter.deployment.installer.url.default", version);
        return String.format(DEFAULT_INSTALLER_URL_TEMPLATE, version);
    }

    private String buildInstallScript(String url) throws IOException {
        // The ###### pattern prints the number without grouping, so 9446 stays "9446" rather than
        // "9,446".
        String args = MessageFormat.format("-p {0,number,######} --eula-accept",
                9446);
        return loadScript(INSTALL_SCRIPT_RESOURCE)
                .replace("@INSTALLER_URL@", url)
                .replace("@INSTALLER_FILE@", INSTALLER_FILE_NAME)
                .replace("@INSTALL_ARGS@", args + " -s");
    }

    private static String loadScript(String resourcePath) throws IOException {
        // Normalizing CRLF to LF keeps the scripts runnable by a Unix shell even if the resource
        // was saved with Windows line endings.
        return StreamUtils.readResourceAsString(resourcePath).replace("\r\n", "\n");
    }
}
