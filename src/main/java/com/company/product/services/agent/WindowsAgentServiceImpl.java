/*
 * Deploys, starts, probes, uses and removes a remote Windows agent service, moving files over the
 * host's C$ administrative share and running commands through a transporter obtained from the
 * universal plugin. checkPrerequisites and install both connect over SMB first; install then
 * fetches the 7z agent package, inspects existing services, runs host hooks, copies package
 * entries, scripts, a certificate and an id file into the agent folder, creates and starts the
 * service, probes it and may run checkservice.bat. A failed install dumps openport.log, runs
 * doCleanup and drops the volatile-object record it made. The command, upload and download methods
 * wrap cmd.exe, powershell.exe or a binary in an ExecuteCommandRequest with stop checks, output
 * streams and optional timeouts. The three service fields are shared state filled once by
 * createServices; uploadFileToAgentFolder uses deploymentService without calling it, so it needs
 * an earlier call on the same instance.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentServiceConstants.REASON;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.SmbDeploymentSession;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.VersionUtils;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means Spring builds a new instance for each lookup, so the lazily created
 * service fields below belong to one caller's instance and are not shared with instances obtained
 * separately.
 */
@Component ("WindowsAgentService")
@Scope ("prototype")
public class WindowsAgentServiceImpl implements AgentService {

    // Main log sink: progress messages, errors and downloaded log text go here, and its logger is
    // handed to WindowsServiceControlImpl and the plugin log service.
    @Autowired
    @Qualifier ("AlerterFlr")
    private Alerter alerter;

    // Receives streamed command output: runCommand and runBinary write the remote process output
    // into an INFO stream taken from this alerter.
    @Autowired
    @Qualifier ("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private PluginService pluginService;

    // Supplies the Windows x86 7z agent package file that install unpacks onto the target host.
    @Autowired
    private PackageStorageService packageStorageService;

    // Records the deployed agent as a volatile object when install is asked to clean up on
    // failure, and later reports its removal or marks it obsolete.
    @Autowired
    private VolatileObjectService volatileObjectService;

    // Read only by injectedScriptTimeout, which tolerates it being null and returns no override in
    // that case.
    @Autowired
    @Qualifier ("SettingsService")
    private SettingsService settingsService;

    /**
     * Optional {@link AgentHostHook} implementations, read in order through
     * {@link ObjectProvider#orderedStream()}. When no bean implements the
     * contract the stream is empty and no hook runs.
     */
    @Autowired
    private ObjectProvider<AgentHostHook> hostHooks;

    // Null until createServices runs; used to query, create, start and delete the agent Windows
    // service.
    private WindowsServiceControl windowsServiceControl;

    // Null until createServices runs; performs the SMB connection check, free-space query, folder
    // work, uploads and downloads.
    private SmbDeploymentService deploymentService;

    // Null until createServices runs, and its null value is the marker createServices tests before
    // building the three services together.
    private TransporterService transporterService;

    // Read once when the class loads and embedded in every install path built below, so the folder
    // layout follows the product name of the running version.
    private static final String PRODUCT_NAME = VersionService.getProductVersion().getProductName();

    // Subfolder names under the product folder; install checks the vmagent folder together with
    // the bhsvc service to choose the agent port.
    private static final String PATH_WINDOWS_AGENT      = "agent";
    private static final String PATH_WINDOWS_VM_AGENT   = "vmagent";

    private static final String BASE_PATH          = "Program Files/" + PRODUCT_NAME + "/agent/";
    private static final String AGENT_BASE_FOLDER  = "c:/" + BASE_PATH;
    // MessageFormat template for the service command line: {0} is the agent folder, {1} the
    // executable, {2} the port. With "c:/Program Files/P/agent/", "bhsvc.exe" and "9445" it yields
    // "c:/Program Files/P/agent/bhsvc.exe" 9445 followed by the quoted openport.bat and
    // closeport.bat paths.
    private static final String SERVICE_PATH_TEMPLATE = "\"{0}{1}\" {2} \"{0}openport.bat\" \"{0}closeport.bat\"";
    // The outer pair of quotes wraps the whole /C command, because cmd.exe strips the first and
    // last quote of such a line; that keeps the quoted script path intact. {1} becomes the
    // application type passed to checkservice.bat.
    private static final String CHECK_SERVICE_CMD_TEMPLATE = "\"\"{0}checkservice.bat\" {1}\"";

    private static final String AGENT_RESOURCE_BASE_FOLDER      = "scripting/agent/";
    // Root of the C$ share on the host given as {0}; the other SMB paths append BASE_PATH to it.
    private static final String SMB_FOLDER                      = "smb://{0}/C$/";
    // Log files the remote scripts leave in the agent folder; dumpToLog copies their text into the
    // main log after checkservice or a failed install.
    private static final String CHECK_SERVICE_LOG               = "checkservice.log";
    private static final String OPEN_PORT_LOG                   = "openport.log";

    // Any script path containing this folder name gets the long execution timeout, whatever the
    // file name.
    private static final String EXCHANGE_FOLDER_NAME = "vendor_exchange";
    // In seconds (86400), matching the unit runCommand(AgentExecuteCommandRequest) uses when it
    // converts hours with * 60 * 60 before setExecuteTimeout.
    private static final int SCRIPT_EXECUTE_TIMEOUT = 24 * 60 * 60; // 24 hours
    // Package-private; cleanupForShutdown passes it as the maximum wait for the service to be
    // absent, instead of the retries and sleeps doCleanup uses.
    static final int SHUTDOWN_SERVICE_DELETE_WAIT_MILLIS = 10_000; // 10 seconds

    private static final String SQL_FOLDER_NAME = "vendor_sql";
    // Script file-name prefixes that, under the vendor_sql folder, get the long execution timeout;
    // matching is by startsWith on the name after the last slash or backslash.
    private static final String[] LONG_RUNNING_SQL_SCRIPTS = new String[]{
            "recoverdatabase",
            "exportdatabase",
            "recovertables",
            "exporttables"
    };
    // Resource scripts copied into the agent folder after token replacement; openport.ps1 is kept
    // apart because install also rewrites the port inside it.
    private static final String[] AGENT_SCRIPTS = new String[] { "openport.bat", "closeport.bat", "closeport.ps1", "checkservice.bat", "checkservice.ps1" };
    private static final String OPEN_PORT = "openport.ps1";
    
    private static final String CMD_EXE          = "cmd.exe";
    private static final String POWERSHELL_EXE   = "powershell.exe";
    private static final String BH_LOGS = "bh-logs";
    private static final String LOG_FOLDER = SMB_FOLDER + BASE_PATH + BH_LOGS + "/";
    private static final String[] AGENT_LOGS = { "flr.log", "bhsvc.log" };
    // Passed as the last argument of the CreateServiceRequest built in startAgentService.
    private static final int INSTALL_AGENT_TIMEOUT = 15000;

    // Fail-fast check before an install: stop flag, SMB connection and free space on the C$ share
    // against the fixed Windows minimum from RemoteDeployConstants.
    @Override
    public void checkPrerequisites(Credential credential, Integer sshPort, StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();

            // Stays null for a direct connection; when the credential names a transporter proxy,
            // its settings are copied into the DTO form the SMB requests expect.
            TransporterHostProxyInfoDto hostProxyInfoDto = null;
            if (credential.getTransporterHostProxyInfo() != null) {
                TransporterHostProxyInfo proxyInfo = credential.getTransporterHostProxyInfo();
                hostProxyInfoDto = new TransporterHostProxyInfoDto(
                        proxyInfo.getProxyHost(),
                        proxyInfo.getProxyPort(),
                        proxyInfo.getKey(),
                        proxyInfo.getFingerprint(),
                        proxyInfo.getUuid(),
                        proxyInfo.isActiveDirectConnect(),
                        proxyInfo.getInternalPort(),
                        proxyInfo.isSupportsBottleneckDetection());
            }

            // The response reports which host was reached; that host, not the credential's list,
            // is used for the free-space path below.
            CheckConnectionResponse response = this.deploymentService.checkConnection(
                    new CheckConnectionRequest(credential.getHosts(),
                            credential.getUsername(),
                            credential.getPassword(),
                            hostProxyInfoDto));

            if (!response.isConnected()) {
                // The casts make each value a separate vararg element of the localized message.
                alerter.l7error("services.agent.failure.connection.reason", (Object)response.getHost(), (Object)response.getReason());
                throw new AgentServiceException(Lang.get("services.agent.failure.connection"), toAgentException(response.getReason()));
            }

            assertNotStopped(stopListener);

            HostInfo hostInfo = toHostInfo(credential, response.getHost(), hostProxyInfoDto);

            String smbPath = MessageFormat.format(WindowsAgentServiceImpl.SMB_FOLDER, hostInfo.getHost());

            long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, smbPath));
            // Compared against the constant's int value; any smaller byte count fails with the
            // FREE_SPACE reason.
            if (freeSpace < RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES.intValue()) {
                throw new AgentServiceException(REASON.FREE_SPACE);
            }
        } catch (Throwable t) {
            // Every failure leaves as AgentServiceException; one that already had a reason keeps
            // it, any other exception is wrapped without one.
            if (t instanceof AgentServiceException se) {
                throw new AgentServiceException(t, se.getReason());
            } else {
                throw new AgentServiceException(t);
            }
        }
    }

    // Same steps as the other overload, except the free-space threshold comes from the caller; a
    // null threshold fails on unboxing and is wrapped like any other error.
    @Override
    public void checkPrerequisites(Credential credential,
                                   Integer sshPort,
                                   Long freeSpaceRequirement,
                                   StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();

            TransporterHostProxyInfoDto hostProxyInfoDto = null;
            if (credential.getTransporterHostProxyInfo() != null) {
                TransporterHostProxyInfo proxyInfo = credential.getTransporterHostProxyInfo();
                hostProxyInfoDto = new TransporterHostProxyInfoDto(
                        proxyInfo.getProxyHost(),
                        proxyInfo.getProxyPort(),
                        proxyInfo.getKey(),
                        proxyInfo.getFingerprint(),
                        proxyInfo.getUuid(),
                        proxyInfo.isActiveDirectConnect(),
                        proxyInfo.getInternalPort(),
                        proxyInfo.isSupportsBottleneckDetection());
            }

            CheckConnectionResponse response = deploymentService.checkConnection(
                    new CheckConnectionRequest(
                            credential.getHosts(),
                            credential.getUsername(),
                            credential.getPassword(),
                            hostProxyInfoDto));

            if (!response.isConnected()) {
                alerter.l7error("services.agent.failure.connection.reason",
                        response.getHost(), response.getReason());
                throw new AgentServiceException(
                        Lang.get("services.agent.failure.connection"),
                        toAgentException(response.getReason()));
            }

            assertNotStopped(stopListener);

            HostInfo hostInfo = toHostInfo(credential, response.getHost(), hostProxyInfoDto);

            String smbPath = MessageFormat.format(WindowsAgentServiceImpl.SMB_FOLDER, hostInfo.getHost());

            long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, smbPath));

            if (freeSpace < freeSpaceRequirement) {
                throw new AgentServiceException(REASON.FREE_SPACE);
            }
        } catch (Throwable t) {
            if (t instanceof AgentServiceException se) {
                throw new AgentServiceException(t, se.getReason());
            } else {
                throw new AgentServiceException(t);
            }
        }
    }

    // Defaults: no checkservice run, and an existing running agent is replaced rather than
    // reported as ALREADY_EXISTS.
    @Override
    public HostInfo install(Credential credential, Integer port, StopListener stopListener) throws AgentServiceException {
        return install(credential, port, false, true, stopListener);
    }

    @Override
    public HostInfo install(Credential credential, Integer port, boolean useCheckService, boolean deleteIfExist, StopListener stopListener) throws AgentServiceException {
        // Packs the arguments into an AgentInstallRequest so both shorter overloads end in the
        // same request-based install.
        AgentInstallRequest request = new AgentInstallRequest()
                .setCredential(credential)
                .setPort(port)
                .setStopListener(stopListener)
                .setUseCheckService(useCheckService)
                .setDeleteIfExists(deleteIfExist);
        return install(request);
    }

    // Returns a HostInfo carrying the host, credentials, chosen port, certificate fingerprint and
    // agent key, which later calls use to reach the agent.
    @Override
    public HostInfo install(final AgentInstallRequest request) throws AgentServiceException {
        HostInfo hostInfo = null;
        // Read before the try so the catch block can decide whether to drop the volatile-object
        // record.
        boolean runCleanupOnFailures = request.isRunCleanupOnFailures();
        AgentSessionContext context = request.getContext();
        // Fast service polling only when the context asks for it; null keeps the default polling
        Integer servicePollMillis = toServicePollMillis(context != null && context.isFastServicePolling());

        try {
            createServices();
            Credential credential = request.getCredential();

            // The package is always the Windows x86 7z archive, whatever the target host's
            // architecture.
            GetPackageRequest agentPackageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z);

            // Fetched before any remote work, so a missing package fails without touching the
            // host.
            GetPackageResponse packageResponse = packageStorageService.getPackage(agentPackageRequest);

            TransporterHostProxyInfoDto hostProxyInfoDto = null;
            if (credential.getTransporterHostProxyInfo() != null) {
                TransporterHostProxyInfo proxyInfo = credential.getTransporterHostProxyInfo();
                hostProxyInfoDto = new TransporterHostProxyInfoDto(
                        proxyInfo.getProxyHost(),
                        proxyInfo.getProxyPort(),
                        proxyInfo.getKey(),
                        proxyInfo.getFingerprint(),
                        proxyInfo.getUuid(),
                        proxyInfo.isActiveDirectConnect(),
                        proxyInfo.getInternalPort(),
                        proxyInfo.isSupportsBottleneckDetection());
            }

            CheckConnectionResponse connectionResponse = this.deploymentService.checkConnection(
                    new CheckConnectionRequest(credential.getHosts(),
                            credential.getUsername(),
                            credential.getPassword(),
                            hostProxyInfoDto));

            // A null response counts as a failed connection and carries no reason; otherwise the
            // SMB reason is mapped to an agent reason.
            if (connectionResponse == null || !connectionResponse.isConnected()) {
                throw new AgentServiceException(Lang.get("services.agent.failure.connection"), connectionResponse == null ? null : toAgentException(connectionResponse.getReason()));
            }

            assertNotStopped(request.getStopListener());

            String targetHost = connectionResponse.getHost();
            File packageFile = packageResponse.getPackageFile();
            alerter.l7info("services.agent.install", packageFile.getName(), targetHost);

            // From here on hostInfo is non-null, which tells the catch block to dump openport.log
            // and run doCleanup on failure; before this point a failure leaves the host untouched.
            hostInfo = new HostInfo(targetHost, credential.getUsername(), credential.getPassword(), hostProxyInfoDto, HostInfo.OS_TYPE.WINDOWS);

            String targetFolderSmb = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", hostInfo.getHost(), PRODUCT_NAME);
            String agentFolderSmb = targetFolderSmb + WindowsAgentServiceImpl.PATH_WINDOWS_AGENT + "/";
            String vmAgentFolderSmb = targetFolderSmb + WindowsAgentServiceImpl.PATH_WINDOWS_VM_AGENT + "/";

            // The agent service state is read before the hooks; the result is reused unless a hook
            // reports a change.
            QueryServiceStatusRequest queryAgentStatusRequest = new QueryServiceStatusRequest(hostInfo, AgentServiceConstants.SERVICE_NAME);
            QueryServiceStatusResponse queryServiceResponse = this.windowsServiceControl.queryServiceStatus(queryAgentStatusRequest);

            // Pre-install hooks run only for direct connections; when a hook changed the
            // host state, the agent service status is queried again.
            if (hostProxyInfoDto == null) {
                // Nulling hostInfo on a hook failure keeps the catch block from running cleanup
                // against a host the hooks reported busy or failed on.
                try {
                    boolean hookRequestsRecheck = runBeforeInstallHooks(targetHost, request.getStopListener());
                    if (hookRequestsRecheck) {
                        queryServiceResponse = this.windowsServiceControl.queryServiceStatus(queryAgentStatusRequest);
                    }
                } catch (AgentServiceException | WindowsServiceControlException | RuntimeException e) {
                    hostInfo = null;
                    throw e;
                }
            }

            // An agent service that is installed but not running is not treated as existing, so it
            // is replaced without needing deleteIfExists.
            boolean isExistAgent = queryServiceResponse.isInstalled() && queryServiceResponse.isRunning();
            if (isExistAgent) {
                // Without deleteIfExists a running agent fails the install; hostInfo is nulled
                // first so the catch block does not remove that running agent.
                if (!request.isDeleteIfExists()) {
                    hostInfo = null;
                    throw new AgentServiceException(REASON.ALREADY_EXISTS);
                }
            }

            // The second query reuses queryServiceResponse for the bhsvc service, which together
            // with the vmagent folder marks an existing VM agent.
            QueryServiceStatusRequest queryVmAgentStatusRequest = new QueryServiceStatusRequest(hostInfo, "bhsvc");
            queryServiceResponse = this.windowsServiceControl.queryServiceStatus(queryVmAgentStatusRequest);

            // The && chain short-circuits, so the SMB folder check runs only when bhsvc is both
            // installed and running.
            boolean isExistVmAgent = queryServiceResponse.isInstalled() && queryServiceResponse.isRunning() &&
                    this.deploymentService.checkFolder(new CheckFolderRequest(hostInfo, vmAgentFolderSmb));

            // 9444 when a VM agent exists, otherwise 9445; this port goes into openport.ps1 and
            // the service command line built below.
            hostInfo.setPort(isExistVmAgent ? 9444 : 9445);

            try {
                // Removes files from an earlier agent; if that fails, doCleanup deletes the
                // service and retries the folder removal before the new files are copied.
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, agentFolderSmb));
            } catch (SmbDeploymentServiceException e) {
                // agent is not installed or something wrong with service/files, try to cleanup
                doCleanup(hostInfo, servicePollMillis);
            }

            // Recorded after the old files are gone and before new ones are written, so a failure
            // from here on can be traced to this context's uuid.
            if (runCleanupOnFailures) {
                createAgentVolatileObject(context, hostInfo);
            }

            CertificatePair pair;
            byte[] idAndKey;
            // The session is closed by try-with-resources before the service is created, so the
            // copied files are complete when the service starts.
            try (SmbDeploymentSession session = deploymentService.openSession(hostInfo)) {
                // The product folder is created before the agent folder inside it.
                session.createFolder(targetFolderSmb);
                session.createFolder(agentFolderSmb);

                // Stop is checked per archive entry, so a stop request ends a long copy between
                // files; directory entries become folders and file entries are streamed straight
                // from the archive.
                SevenZipUtils.processAllEntries(packageFile, (archiveFile, entry) -> {
                    assertNotStopped(request.getStopListener());
                    final String entryName = entry.getName();
                    String entryPath = agentFolderSmb + entryName;
                    alerter.l7info("services.agent.file.copy", entry.getName(), entryPath, entry.getSize());

                    if (entry.isDirectory()) {
                        session.createFolder(entryPath);
                    } else {
                        try (InputStream sourceStream = new BufferedInputStream(archiveFile.getInputStream(entry))) {
                            session.uploadFile(entryPath, sourceStream, request.getStopListener());
                        }
                    }
                });

                // Each script is read from the classpath as UTF-8, its version tokens replaced,
                // and written back as UTF-8 bytes.
                for (String fileName : WindowsAgentServiceImpl.AGENT_SCRIPTS) {
                    assertNotStopped(request.getStopListener());
                    String smbPath = agentFolderSmb + fileName;
                    String content = IOUtils.toString(StreamUtils.getResourceAsStream(AGENT_RESOURCE_BASE_FOLDER + fileName), StandardCharsets.UTF_8);
                    content = VersionUtils.replaceTokens(content);

                    alerter.l7info("services.agent.file.copy", fileName, smbPath, content.length());
                    session.uploadFile(smbPath, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), request.getStopListener());
                }

                {
                    String smbPath = agentFolderSmb + OPEN_PORT;
                    String content = IOUtils.toString(StreamUtils.getResourceAsStream(AGENT_RESOURCE_BASE_FOLDER + OPEN_PORT), StandardCharsets.UTF_8);
                    content = VersionUtils.replaceTokens(content);
                    // Plain text replacement of every occurrence of "9445" in the script with the
                    // chosen port; for port 9445 the content is unchanged, for 9444 each
                    // occurrence becomes 9444.
                    content = content.replace(String.valueOf(9445), String.valueOf(hostInfo.getPort()));

                    alerter.l7info("services.agent.file.copy", OPEN_PORT, smbPath, content.length());
                    session.uploadFile(smbPath, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), request.getStopListener());
                }

                // The PEM is uploaded inside the session, while the fingerprint is kept and stored
                // in hostInfo once the session is closed.
                pair = DeployUtils.generateCertificate(AgentServiceConstants.SERVICE_NAME, AgentServiceConstants.SERVICE_NAME);

                {
                    String smbPath = agentFolderSmb + "certificate.pem";
                    alerter.l7info("services.agent.file.copy", "certificate.pem", smbPath, pair.getPem().length());
                    session.uploadFile(smbPath, new ByteArrayInputStream(pair.getPem().getBytes()), request.getStopListener());
                }

                // The generated bytes are uploaded as bhsvc.id, and the key extracted from them is
                // stored in hostInfo for later connections.
                idAndKey = DeployUtils.generateIdAndKey();

                {
                    String agentIdentifierFile = agentFolderSmb + "bhsvc.id";
                    alerter.l7info("services.agent.file.copy", "bhsvc.id", agentIdentifierFile, idAndKey.length);
                    session.uploadFile(agentIdentifierFile, new ByteArrayInputStream(idAndKey), request.getStopListener());
                }
            }

            assertNotStopped(request.getStopListener());

            hostInfo.setFingerprint(pair.getFingerprint());
            hostInfo.setKey(DeployUtils.extractKey(idAndKey));

            // With base folder "c:/Program Files/P/agent/" and port 9445 this is the quoted
            // bhsvc.exe path, 9445, then the quoted openport.bat and closeport.bat paths.
            String servicePath = MessageFormat.format(SERVICE_PATH_TEMPLATE, AGENT_BASE_FOLDER, "bhsvc.exe", hostInfo.getPort().toString());

            assertNotStopped(request.getStopListener());

            // Any failure creating or starting the service is reported with the SERVICE_TIMEOUT
            // reason, whatever its cause.
            try {
                alerter.l7info("services.agent.install.service.start", packageFile.getName(), targetHost);
                // create and start service
                startAgentService(hostInfo, servicePath, servicePollMillis);

            } catch (Throwable t) {
                throw new AgentServiceException(t, REASON.SERVICE_TIMEOUT);
            }

            assertNotStopped(request.getStopListener());

            // testConnection throws TCP9445_BLOCKED itself when the probe never succeeds; this
            // check turns a false result into SERVICE_NOT_STARTED.
            if (!testConnection(hostInfo, request.getStopListener(), request.isSkipRetries())) {
                throw new AgentServiceException(Lang.get("services.agent.install.failed", targetHost), REASON.SERVICE_NOT_STARTED);
            }

            // checkservice.bat runs only on request, with the application type from the request,
            // and its exit code can fail an otherwise working install.
            if (request.isUseCheckService()) {
                checkRequirements(hostInfo, request.getAppType(), request.getStopListener());
            }

            alerter.l7info("services.agent.install.done", packageFile.getName(), targetHost);

            return hostInfo;
        } catch (Throwable t) {
            String deployFailure = null;
            // SMB failures get a localized message naming the host; it is logged now and becomes
            // the message of the exception thrown below.
            if (t instanceof SmbDeploymentServiceException) {
                deployFailure = Lang.get("services.agent.install.deploy.failed", hostInfo.getHost(), Utils.getMessage(t));
                alerter.error(deployFailure);
            }
            // Log dump and cleanup errors are swallowed so the original failure is the one
            // rethrown.
            if (hostInfo != null) {
                try {
                    dumpToLog(hostInfo, OPEN_PORT_LOG, request.getStopListener());
                } catch (Throwable ignored) {
                }
                try {
                    doCleanup(hostInfo, servicePollMillis);
                } catch (Throwable ignored) {
                }
            }
            // The record is removed only when cleanup on failure was requested and the context
            // holds a recorded object.
            if (runCleanupOnFailures && context.getAgentVolatileObject() != null) {
                removeAgentVolatileObject(context);
            }

            // Rethrow keeps an existing reason, gives SMB failures the GENERIC reason with the
            // message built above, and wraps anything else without one.
            if (t instanceof AgentServiceException e) {
                throw new AgentServiceException(t, e.getReason());
            } else if (t instanceof SmbDeploymentServiceException e) {
                throw new AgentServiceException(deployFailure, t, REASON.GENERIC);
            } else {
                throw new AgentServiceException(t);
            }
        }
    }

    // Builds the record with the host, credentials and Windows flag, keyed by the context uuid,
    // and keeps the request on the context so removal or obsolete marking can refer to it; any
    // failure is logged and rethrown as RtsItemRecoveryServiceException, which the install catch
    // wraps.
    private void createAgentVolatileObject(AgentSessionContext context, HostInfo hostInfo) throws RtsItemRecoveryServiceException {
        try {
            VolatileObjectInfo volatileInfo = new AgentVolatileObjectInfo()
                    .setHost(hostInfo.getHost())
                    .setUsername(hostInfo.getUsername())
                    .setPassword(hostInfo.getPassword())
                    .setWindows(true);
            ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectInfo(volatileInfo)
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());
            volatileObjectService.create(request);
            context.setAgentVolatileObject(request);
        } catch (Throwable th) {
            alerter.error(th);
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    // A removal failure falls back to marking the stored object obsolete; a
    // VolatileObjectServiceException from that fallback is logged, and the first error is logged
    // after it.
    private void removeAgentVolatileObject(AgentSessionContext context) {
        try {
            ReportObjectRemovedRequest request = new ReportObjectRemovedRequest()
                .setHvType(CommonConstants.HvType.NONE)
                .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                .setObjectType(ResourceConstants.TYPE.AGENT)
                .setObjectIdentifier(context.getUuid());
            volatileObjectService.reportRemoval(request);
        } catch (Throwable th) {
            MarkObsoleteRequest request = new MarkObsoleteRequest().setObjects(Collections.singletonList(context.getAgentVolatileObject()));
            try {
                volatileObjectService.markObsolete(request);
            } catch (VolatileObjectServiceException ex) {
                alerter.error(ex);
            }
            alerter.error(th);
        }

    }

    // Streams each file named in AGENT_LOGS from the bh-logs folder into an INFO stream of the
    // main log; a failure on one file is logged and the next file is still tried.
    private void downloadAgentLogs(HostInfo hostInfo, StopListener stopListener) {
        alerter.l7info("services.agent.download.agent.logs", hostInfo.getHost());
        String logFolder = MessageFormat.format(LOG_FOLDER, hostInfo.getHost());

        for (String logName : AGENT_LOGS) {
            String log = logFolder + logName;
            alerter.l7info("services.agent.agent.log.content", logName, hostInfo.getHost());
            try (OutputStream os = alerter.getOutputStream(SEVERITY.INFO)) {
                downloadToStream(hostInfo, log, os, stopListener);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Runs every registered {@link AgentHostHook#beforeInstall} in order. If any hook reports
     * a change, the hooks are run once more; a change on that second pass means the host is
     * busy and fails the install.
     *
     * @return {@code true} if the first pass changed host state and the second one did not
     */
    boolean runBeforeInstallHooks(String host, StopListener stopListener) throws AgentServiceException {
        // A null provider, as when the object is built outside Spring, gives an empty list, so the
        // loop ends on its first pass and returns false.
        List<AgentHostHook> hooks = (hostHooks == null)
                ? Collections.emptyList()
                : hostHooks.orderedStream().toList();
        int iteration = 0;
        while (true) {
            boolean changed = false;
            for (AgentHostHook hook : hooks) {
                // The non-short-circuit |= makes every hook run on a pass, even after an earlier
                // one reported a change.
                changed |= hook.beforeInstall(host, true, stopListener);
            }
            if (!changed) {
                // No change on the first pass (iteration 0) returns false; no change on the second
                // pass (iteration 1) returns true so the caller queries the service again.
                return iteration > 0;
            }
            // Trace: a change on pass 0 moves iteration to 1 and loops; a change on pass 1 finds 1
            // >= 1 and throws the host-busy error, so at most two passes run.
            if (iteration++ >= 1) {
                throw new AgentServiceException(
                        Lang.get("services.agent.install.host.busy", host),
                        REASON.GENERIC);
            }
        }
    }

    // Runs the full cleanup with the default service polling interval.
    @Override
    public void cleanup(HostInfo hostInfo) throws AgentServiceException {
        doCleanup(hostInfo, null);
    }

    // Lighter uninstall for shutdown: no log download, no sleeps and a single service deletion
    // that must see the service absent within the shutdown wait; any error is wrapped.
    @Override
    public void cleanupForShutdown(HostInfo hostInfo) throws AgentServiceException {
        String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", hostInfo.getHost(), PRODUCT_NAME);
        String agentFolder = targetFolder + WindowsAgentServiceImpl.PATH_WINDOWS_AGENT + "/";

        try {
            createServices();

            alerter.l7info("services.agent.uninstall", hostInfo.getHost());
            windowsServiceControl.deleteService(toDeleteServiceRequest(hostInfo, null)
                    .setRequireAbsent(true)
                    .setMaxWaitMillis(WindowsAgentServiceImpl.SHUTDOWN_SERVICE_DELETE_WAIT_MILLIS));
            deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, agentFolder));

            // The product folder goes only when empty, so a vmagent folder beside the agent folder
            // keeps it in place.
            if (deploymentService.checkEmptyFolder(new CheckFolderRequest(hostInfo, targetFolder))) {
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolder));
            }

            alerter.l7info("services.agent.uninstall.done", hostInfo.getHost());
        } catch (Exception e) {
            throw new AgentServiceException(e);
        }
    }

    // Maps fastServicePolling to a 2000 ms service poll interval, or null for the default, and
    // runs the full cleanup.
    @Override
    public void cleanup(HostInfo hostInfo, boolean downloadLogs, boolean fastServicePolling) throws AgentServiceException {
        doCleanup(hostInfo, toServicePollMillis(fastServicePolling));
    }

    // Sequence: download agent logs, delete the service with one retry after 15 s, wait 3 s,
    // delete the agent folder with one retry after 15 s, then in finally retry the service delete
    // if needed and drop an empty product folder.
    private void doCleanup(HostInfo hostInfo, Integer servicePollMillis) throws AgentServiceException {
        String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", hostInfo.getHost(), PRODUCT_NAME);
        String agentFolder = targetFolder + WindowsAgentServiceImpl.PATH_WINDOWS_AGENT + "/";
        // Set when the first service deletion failed, so finally makes one more attempt even if
        // the second one threw.
        boolean retryDeleteService = false;
        try {
            createServices();
            // Logs are fetched first, while the agent folder and its bh-logs files still exist.
            downloadAgentLogs(hostInfo, null);
            alerter.l7info("services.agent.uninstall", hostInfo.getHost());
            try {
                windowsServiceControl.deleteService(toDeleteServiceRequest(hostInfo, servicePollMillis));
            } catch (Exception e) {
                // first delete failed: wait and try once more, and again in finally
                retryDeleteService = true;
                alerter.error(e);
                // If the second attempt also throws, the outer catch wraps it and finally makes
                // the third attempt.
                Thread.sleep(15000L);
                windowsServiceControl.deleteService(toDeleteServiceRequest(hostInfo, servicePollMillis));
            }
            try {
                // A failure after the 15 s retry only logs a warning, so the uninstall still
                // reports done with the folder left behind.
                Thread.sleep(3000L);
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, agentFolder));
            } catch (Exception e) {
                Thread.sleep(15000L);
                try {
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, agentFolder));
                } catch (Throwable t) {
                    alerter.l7warn("services.agent.uninstall.folder.left", hostInfo.getHost(), Utils.getDescription(t));
                }
            }
            alerter.l7info("services.agent.uninstall.done", hostInfo.getHost());
        } catch (Exception e) {
            // Interrupts from the sleeps and failures of the second service delete are wrapped
            // here, after finally has run.
            throw new AgentServiceException(e);
        } finally {
            // Delete the service once more if the first attempt failed, then remove the
            // product folder when it is left empty.
            if (retryDeleteService) {
                try {
                    windowsServiceControl.deleteService(toDeleteServiceRequest(hostInfo, servicePollMillis));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Errors from this step are swallowed so they cannot replace an exception already
            // leaving the method.
            try {
                if (deploymentService.checkEmptyFolder(new CheckFolderRequest(hostInfo, targetFolder))) {
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolder));
                }
            } catch (SmbDeploymentServiceException e) {
            }
        }
    }

    /**
     * Creates the agent Windows service with demand start and starts it. When
     * {@code servicePollMillis} is null the requests keep their default polling interval.
     */
    void startAgentService(HostInfo hostInfo, String servicePath, Integer servicePollMillis) throws WindowsServiceControlException {
        CreateServiceRequest createServiceRequest = new CreateServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, AgentServiceConstants.SERVICE_NAME, servicePath, CreateServiceRequest.START_TYPE.DEMAND, null, null, INSTALL_AGENT_TIMEOUT);
        // Null keeps the request's default poll interval; fast polling sets 2000 ms on both
        // requests.
        createServiceRequest.setPollIntervalMillis(servicePollMillis);
        windowsServiceControl.createService(createServiceRequest);

        // The service is started only after createService returns, since it has to exist first.
        StartServiceRequest startServiceRequest = new StartServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME);
        startServiceRequest.setPollIntervalMillis(servicePollMillis);
        windowsServiceControl.startService(startServiceRequest);
    }

    // Builds the delete request for the agent service name; cleanupForShutdown adds requireAbsent
    // and a maximum wait on top of it.
    private static DeleteServiceRequest toDeleteServiceRequest(HostInfo hostInfo, Integer servicePollMillis) {
        DeleteServiceRequest request = new DeleteServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, true);
        request.setPollIntervalMillis(servicePollMillis);
        return request;
    }

    // true gives 2000, false gives null, and null leaves every service request at its default
    // polling.
    private static Integer toServicePollMillis(boolean fastServicePolling) {
        return fastServicePolling ? Integer.valueOf(2000) : null;
    }

    // Runs the script through cmd.exe /C with output sent to the dump log; the stop supplier reads
    // the listener when the transporter calls it, and the dump stream is closed in finally with
    // close errors logged.
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, StopListener stopListener) throws AgentServiceException {
        OutputStream dumpStream = null;
        try {
            assertNotStopped(stopListener);
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            dumpStream = alerterDump.getOutputStream(SEVERITY.INFO);

            ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE, new String[]{"/C", scriptPath}, dumpStream, () -> stopListener != null && stopListener.isStopped());
            // A path containing vendor_exchange, or a vendor_sql script starting with one of the
            // listed prefixes, gets 86400 s or the configured override; other paths pass null.
            request.setExecuteTimeout(longRunningScriptTimeout(scriptPath, injectedScriptTimeout()));

            ExecuteCommandResponse response = transporterService.executeCommand(request);

            alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());
            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        } finally {
            if (dumpStream != null) {
                try {
                    dumpStream.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    @Override
    public String[] getEnvironmentalVariables(HostInfo hostInfo, String[] names, StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();


            // For names ["TEMP", "PATH"] this builds the PowerShell expression "${env:TEMP},
            // ${env:PATH}", which prints one value per line.
            StringBuilder sb = new StringBuilder();
            for (String name : names) {
                // The separator goes before every name after the first; an empty names array
                // leaves the expression empty.
                if (!sb.isEmpty()) {
                    sb.append(", ");
                }
                sb.append("${env:").append(name).append("}");
            }
            String scriptPath = sb.toString();

            // Output is captured in memory and split on CRLF, so entry i of the result matches
            // names[i] when each value is a single line.
            try (OutputStream scriptOutput = new ByteArrayOutputStream()){
                ExecuteCommandResponse response = runCommand(hostInfo, POWERSHELL_EXE, scriptPath, null, scriptOutput, stopListener);
                // A failed run throws inside the inner try, so it is logged and null is returned;
                // only stop and createServices errors reach the caller as exceptions.
                if (response != null && response.isFailed()) {
                    throw new AgentServiceException(Lang.get("services.agent.environmental.variables.failed", response.getResult(), response.getExitCode()), REASON.GENERIC);
                }
                String paths = scriptOutput.toString();
                return paths.split("\\r\\n");
            } catch (Throwable t) {
                alerter.error(t);
                return null;
            }
        } catch (Exception e) {
            throw new AgentServiceException(e);
        }
    }

    // The arguments follow "/C" and the script path; with null arguments ArrayUtils.addAll returns
    // a copy of the first array, so only the script runs.
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, String[] arguments, StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();

            // The dump stream is closed by try-with-resources; any failure is logged here and then
            // wrapped by the outer catch.
            try (OutputStream dumpStream = alerterDump.getOutputStream(SEVERITY.INFO)) {
                return runCommand(hostInfo, CMD_EXE, scriptPath, arguments, dumpStream, stopListener);
            } catch (Throwable t) {
                alerter.error(t);
                throw t;
            }
        } catch (Throwable e) {
            throw new AgentServiceException(e);
        }
    }

    // Output goes to the caller's stream, and no execution timeout is set on the request.
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, OutputStream outputStream, StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE, new String[]{"/C", scriptPath}, outputStream, () -> stopListener != null && stopListener.isStopped());

            ExecuteCommandResponse response = transporterService.executeCommand(request);

            alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());
            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    // The binary is launched directly with the given arguments, without cmd.exe; output goes to
    // the dump log and no timeout is set.
    @Override
    public ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, String[] arguments, StopListener stopListener) throws AgentServiceException {
        OutputStream dumpStream = null;
        try {
            assertNotStopped(stopListener);
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            dumpStream = alerterDump.getOutputStream(SEVERITY.INFO);

            ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), binaryPath, arguments, dumpStream, () -> stopListener != null && stopListener.isStopped());

            ExecuteCommandResponse response = transporterService.executeCommand(request);

            alerter.l7info("services.agent.execute.args.result", binaryPath, response.isOk(), response.getExitCode());
            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        } finally {
            if (dumpStream != null) {
                try {
                    dumpStream.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Build cmd.exe argv for a Transporter-dispatched command. When {@code disableDelayedExpansion}
     * is set, {@code /V:OFF} is added so that "!" in the command is not expanded against the
     * environment.
     */
    static String[] buildCmdArguments(String command, boolean disableDelayedExpansion) {
        // Example: ("echo a!b", true) gives ["/V:OFF", "/C", "echo a!b"], while false gives ["/C",
        // "echo a!b"].
        return disableDelayedExpansion
                ? new String[]{"/V:OFF", "/C", command}
                : new String[]{"/C", command};
    }

    // Combines the request's host, script, output stream, stop listener and delayed-expansion flag
    // into one cmd.exe call.
    @Override
    public ExecuteCommandResponse runCommand(AgentExecuteCommandRequest agentExecuteCommandRequest) throws AgentServiceException {
        try {
            StopListener stopListener = agentExecuteCommandRequest.getStopListener();
            assertNotStopped(stopListener);
            HostInfo hostInfo = agentExecuteCommandRequest.getHostInfo();
            String scriptPath = agentExecuteCommandRequest.getScriptPath();
            Integer timeout = agentExecuteCommandRequest.getTimeout();

            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE, buildCmdArguments(scriptPath, agentExecuteCommandRequest.isDisableDelayedExpansion()), agentExecuteCommandRequest.getOutputStream(), () -> stopListener != null && stopListener.isStopped());

            if (timeout != null) {
                // The request timeout is in hours and is converted to seconds, e.g. 2 becomes
                // 7200; a null timeout leaves the request's default.
                int timeoutSeconds = timeout * 60 * 60;
                request.setExecuteTimeout(timeoutSeconds);
            }

            ExecuteCommandResponse response = transporterService.executeCommand(request);

            alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());

            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    // Runs powershell.exe with the same "/C" and script arguments the cmd.exe variants use,
    // writing output to the caller's stream with no timeout.
    @Override
    public ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, String scriptPath, OutputStream outputStream, StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), POWERSHELL_EXE, new String[]{"/C", scriptPath}, outputStream, () -> stopListener != null && stopListener.isStopped());

            ExecuteCommandResponse response = transporterService.executeCommand(request);

            alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());
            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    // Uploads through the transporter rather than SMB, so it goes to the running agent using the
    // host info built from hostInfo.
    @Override
    public void uploadStream(HostInfo hostInfo, String path, InputStream inputStream, StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            UploadFileRequest request = new UploadFileRequest(transporterHostInfo, path, inputStream, () -> stopListener != null && stopListener.isStopped());

            transporterService.uploadFile(request);
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    @Override
    public String downloadText(HostInfo hostInfo, String path, StopListener stopListener) throws AgentServiceException {
        try {
            assertNotStopped(stopListener);
            createServices();

            String fileContent = null;
            // A null or empty path returns null without contacting the host.
            if (path != null && !path.isEmpty()) {
                try {
                    String[] result = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, stopListener, path));
                    // Only the first element of the download result is used.
                    fileContent = result[0]; // file contents
                } catch (Exception e) {
                    // This exception is wrapped once more by the outer catch.
                    throw new AgentServiceException(e);
                }
            }
            return fileContent;
        } catch (Throwable e) {
            throw new AgentServiceException(e);
        }
    }

    // Returns the value from the SMB download, or -1 for a null or empty path; unlike downloadText
    // it does not check the stop listener.
    @Override
    public int downloadToStream(HostInfo hostInfo, String path, OutputStream os, StopListener stopListener) throws AgentServiceException {
        try {
            createServices();

            if (path != null && !path.isEmpty()) {
                return deploymentService.downloadFileToOutputStream(new DownloadFileRequest(hostInfo, stopListener, path), os);
            } else {
                return -1;
            }
        } catch (Exception e) {
            throw new AgentServiceException(e);
        }
    }

    // Probes the transporter once when skipRetries is set, otherwise up to four times; before each
    // retry it sleeps 15 s, checks stop, and sleeps 15 s again.
    private boolean testConnection(HostInfo hostInfo, StopListener stopListener, boolean skipRetries) throws AgentServiceException {
        try {
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            ProbeTransporterResponse response;

            int n = 0;
            // Trace without skipRetries: probe at n=0, then n++ < 3 holds for n = 0, 1, 2, giving
            // probes at n = 1, 2 and 3; after the fourth failure 3 < 3 ends the loop.
            int maxRetry = skipRetries ? 0 : 3;
            alerter.l7info("services.agent.ping.start", transporterHostInfo.getHost(), transporterHostInfo.getPort() + "");
            do {
                assertNotStopped(stopListener);
                if (n > 0) {
                    try {
                        // An interrupt during the pause is logged and the retry continues.
                        Thread.sleep(15000L);
                    } catch (InterruptedException e) {
                        alerter.error(e);
                    }

                    assertNotStopped(stopListener);

                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException e) {
                        alerter.error(e);
                    }
                }


                response = transporterService.probeTransporter(ProbeTransporterRequest.builder().transporter(transporterHostInfo).build());
                if (response.isAvailable()) {
                    // The first successful probe logs the remote OS and version and returns true
                    // at once.
                    alerter.l7info("services.agent.ping.success", transporterHostInfo.getHost(), transporterHostInfo.getPort() + "", response.getCapabilityInfo().getOs(), response.getVersion());
                    return true;
                } else {
                    alerter.l7error("services.agent.ping.failed", transporterHostInfo.getHost(), transporterHostInfo.getPort() + "", response.getError());
                }
            } while (n++ < maxRetry && !response.isAvailable());

            // Reached after the last failed probe, and reported with the TCP9445_BLOCKED reason.
            if (!response.isAvailable()) {
                throw new AgentServiceException(REASON.TCP9445_BLOCKED);
            }

            return false;
        } catch (GenericException e) {
            // Transporter errors are logged with their message and class name, then wrapped
            // without a reason.
            alerter.l7error("services.agent.ping.exception", e.getMessage(), e.getClass().getSimpleName());
            throw new AgentServiceException(e);
        }
    }

    // Maps each SMB connection failure reason to the agent reason of the same meaning;
    // INVALID_OS_CONFIGURATION has none and becomes GENERIC.
    private AgentServiceConstants.REASON toAgentException(final CheckConnectionResponse.REASON reason) {
        return switch (reason) {
            case INVALID_CREDENTIAL -> REASON.INVALID_CREDENTIAL;
            case CONNECTION_TIMEOUT -> REASON.CONNECTION_TIMEOUT;
            case SMB2REQUIRED -> REASON.SMB2_REQUIRED;
            case SHARES_DISABLED -> REASON.SHARES_DISABLED;
            case ACCESS_DENIED -> REASON.ACCESS_DENIED;
            case INVALID_OS_CONFIGURATION -> AgentServiceConstants.REASON.GENERIC;
        };
    }

    // Runs checkservice.bat with the application type; a failure to run it is only logged,
    // checkservice.log is dumped in finally either way, and only a failed response has its exit
    // code turned into an exception.
    private void checkRequirements(HostInfo hostInfo, String appType, StopListener stopListener) throws AgentServiceException {
        ExecuteCommandResponse response = null;
        try {
            // With base folder "c:/Program Files/P/agent/" and type APP the command is the quoted
            // checkservice.bat path followed by APP, wrapped in one outer pair of quotes.
            response = runCommand(hostInfo, MessageFormat.format(CHECK_SERVICE_CMD_TEMPLATE, AGENT_BASE_FOLDER, appType), stopListener);
        } catch (AgentServiceException e) {
            alerter.error(e);
        } finally {
            dumpToLog(hostInfo, CHECK_SERVICE_LOG, stopListener);
        }
        if (response != null && response.isFailed()) {
            checkServiceExitCode(response.getExitCode());
        }
    }

    // Exit code 0 passes; codes 1 to 15 map to the listed reasons, 6 and 1326 both to
    // USER_NOT_ADMIN, 7 to 9 to FIREWALL_ENABLED, and any other code to GENERIC.
    private void checkServiceExitCode(Integer exitCode) throws AgentServiceException {
        switch (exitCode) {
            case 0 -> {} // No errors
            case 1 -> throw new AgentServiceException(REASON.MSISCSI_NOT_INSTALLED);
            case 2 -> throw new AgentServiceException(REASON.MSISCSI_NOT_RUN);
            case 3 -> throw new AgentServiceException(REASON.MSISCSI_DETECTION_ERROR);
            case 4 -> throw new AgentServiceException(REASON.NET_NOT_FOUND);
            case 5 -> throw new AgentServiceException(REASON.NET_DETECTION_ERROR);
            case 6, 1326 -> throw new AgentServiceException(REASON.USER_NOT_ADMIN);
            case 7, 8, 9 -> throw new AgentServiceException(REASON.FIREWALL_ENABLED);
            case 10 -> throw new AgentServiceException(REASON.POWERSHELL_2_REQUIRED);
            case 11 -> throw new AgentServiceException(REASON.NET_ACCESS_DENIED);
            case 12 -> throw new AgentServiceException(REASON.MSADWS_NOT_INSTALLED);
            case 13 -> throw new AgentServiceException(REASON.MSADWS_NOT_RUN);
            case 14 -> throw new AgentServiceException(REASON.MSADWS_DETECTION_ERROR);
            case 15 -> throw new AgentServiceException(REASON.UNSUPPORTED_OS);
            case 1330 -> throw new AgentServiceException(REASON.WINDOWS_ERROR_1330);
            case 1385 -> throw new AgentServiceException(REASON.LOGON_TYPE_NOT_GRANTED);
            default -> throw new AgentServiceException(REASON.GENERIC);
        }
    }

    private void dumpToLog(HostInfo hostInfo, String logFile, StopListener stopListener) {
        String logContent = null;
        try {
            String smbPath = MessageFormat.format(WindowsAgentServiceImpl.SMB_FOLDER, hostInfo.getHost());
            logContent = downloadText(hostInfo, smbPath + BASE_PATH + logFile, stopListener);
        } catch (AgentServiceException e) {
        }
        if (logContent != null) {
            alerter.l7info(logContent);
        }
    }

    // Examples: "c:\\x\\vendor_sql\\recoverdatabase.bat" takes the name after the last backslash,
    // which starts with "recoverdatabase", so it gets 86400; "c:/x/vendor_sql/backup.bat" gets
    // null; any path containing vendor_exchange gets 86400. The contains and startsWith checks are
    // case-sensitive.
    static Integer longRunningScriptTimeout(String scriptPath) {
        if (scriptPath == null) {
            return null;
        }
        if (scriptPath.contains(EXCHANGE_FOLDER_NAME)) {
            return SCRIPT_EXECUTE_TIMEOUT;
        }
        if (!scriptPath.contains(SQL_FOLDER_NAME)) {
            return null;
        }
        int sep = Math.max(scriptPath.lastIndexOf('/'), scriptPath.lastIndexOf('\\'));
        String name = (sep < 0) ? scriptPath : scriptPath.substring(sep + 1);
        for (String script : LONG_RUNNING_SQL_SCRIPTS) {
            if (name.startsWith(script)) {
                return SCRIPT_EXECUTE_TIMEOUT;
            }
        }
        return null;
    }

    /**
     * Special-case timeout for long-running scripts; the configured value from
     * {@link #injectedScriptTimeout} wins when a special-case timeout applies.
     */
    static Integer longRunningScriptTimeout(String scriptPath, Integer injectedTimeout) {
        // The configured value replaces the long timeout only where one applies: an exchange
        // script with 3600 configured gets 3600, while an unrelated script with 3600 configured
        // still gets null.
        Integer timeout = longRunningScriptTimeout(scriptPath);
        return (timeout != null && injectedTimeout != null) ? injectedTimeout : timeout;
    }

    /**
     * Configured script execution timeout in seconds from
     * {@code system.transporter.agent.injection.script.timeout.seconds}, or null when it is not
     * positive or cannot be read, so that the static {@link #SCRIPT_EXECUTE_TIMEOUT} is used.
     */
    Integer injectedScriptTimeout() {
        if (settingsService == null) {
            return null;
        }
        try {
            Integer seconds = settingsService.getIntegerValue(
                    "system.transporter.agent.injection.script.timeout.seconds", 0);
            // The default of 0 and any negative setting both give null, so the fixed 86400 s
            // applies.
            return (seconds != null && seconds > 0) ? seconds : null;
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    // Shared by getEnvironmentalVariables with powershell.exe and by the argument overload of
    // runCommand with cmd.exe; for script "x.bat" and arguments ["a", "b"] the argv is ["/C",
    // "x.bat", "a", "b"]. The output stream belongs to the caller.
    private ExecuteCommandResponse runCommand(HostInfo hostInfo, String executable, String scriptPath, String[] arguments, OutputStream scriptOutput, StopListener stopListener) throws AgentServiceException {
        try {
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            String[] args = ArrayUtils.addAll(new String[] {"/C", scriptPath}, arguments);

            ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), executable, args, scriptOutput, () -> stopListener != null && stopListener.isStopped());
            request.setExecuteTimeout(longRunningScriptTimeout(scriptPath, injectedScriptTimeout()));
            ExecuteCommandResponse response = transporterService.executeCommand(request);

            alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());
            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    // Copies a local file into the agent folder over SMB under its own name; available() is used
    // only for the size in the log message, and any failure is wrapped as
    // SmbDeploymentServiceException.
    @Override
    public void uploadFileToAgentFolder(final HostInfo hostInfo, final File file, final StopListener stopListener) throws SmbDeploymentServiceException {
        String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", hostInfo.getHost(), PRODUCT_NAME);
        String agentFolder = targetFolder + WindowsAgentServiceImpl.PATH_WINDOWS_AGENT + "/";

        String smbPath = agentFolder + file.getName();

        try (InputStream inputStream = new FileInputStream(file)) {
            alerter.l7info("services.agent.file.copy", file.getName(), smbPath, inputStream.available());
            deploymentService.uploadFile(new com.company.product.services.deploy.smb.call.request.UploadFileRequest(hostInfo, smbPath, inputStream, stopListener));

        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    // A null listener counts as not stopped; a stopped one raises the STOPPED reason, which the
    // outer catch blocks keep when they rewrap.
    private void assertNotStopped(@N StopListener stopListener) throws AgentServiceException {
        if (stopListener != null && stopListener.isStopped()) {
            throw new AgentServiceException(REASON.STOPPED);
        }
    }

    // Builds all three remote services together the first time; a plugin creation failure is
    // rethrown unchecked, which callers catching only GenericException let through.
    private void createServices() {
        if (this.transporterService == null) {
            final UniversalPlugin universalPlugin;
            try {
                universalPlugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, new PluginLogServiceImpl(alerter, alerterDump));
            } catch (PluginServiceException e) {
                throw new RuntimeException(e);
            }
            this.transporterService = universalPlugin.getTransporterService();
            this.deploymentService = new SmbDeploymentServiceImpl();
            this.windowsServiceControl = new WindowsServiceControlImpl(alerter.getLogger(), alerterDump.getLogger());
        }
    }

    // Builds a Windows HostInfo for the host that answered the connection check, with the
    // credential's user and password; no port is set.
    private static @NonNull HostInfo toHostInfo(Credential credential, final String host, final TransporterHostProxyInfoDto hostProxyInfoDto) {
        return new HostInfo(
                host,
                credential.getUsername(),
                credential.getPassword(),
                hostProxyInfoDto,
                HostInfo.OS_TYPE.WINDOWS);
    }

}
