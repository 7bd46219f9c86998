/*
 * Runs file-recovery scripts on a target host and collects their results. It uploads JSON requests
 * and script resources over an SMB share, an operating-system agent service, or a tenant's
 * transporter plugin when the session credential has no username. It then executes the scripts and
 * gathers the result JSON and log into a ScriptResponse that checkScriptResponse turns into
 * exceptions. The AgentSessionContext is the shared state: checkRunningScript claims its
 * running-script flag under the context lock, and the finally blocks or the script-removal methods
 * release it. The scripts-deployed flag lets Windows calls that keep their scripts skip uploading
 * them again. The class also sends stop signals, formats disk and partition mappings as
 * "key=value" strings, and copies files from a transporter to a VM agent in batches.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.file.recovery.RecoveryServerUnreachableException;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static com.company.product.services.flr.FlrConstants.MAXIMUM_SIZE_IN_BATCH;

/**
 * Base for recovery services: subclasses call the protected upload, execute and check helpers and
 * may override onScriptCompleted to act on a finished Windows script run.
 */
public abstract class AbstractRecoveryService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;
    @Autowired
    @Qualifier("AixAgentService")
    private AgentService aixAgentService;
    @Autowired
    private PluginService pluginService;

    /**
     * Not injected; getDeploymentService creates it the first time it is asked for and then keeps
     * that instance for this service object.
     */
    private SmbDeploymentService deploymentService;

    private static final String STOP_SIGNAL = "stop.signal";
    private static final String SMB_FOLDER = "smb://{0}/C$/acme_rts/";
    /**
     * Unix-like scripts go to either this agent folder or the transporter folder below;
     * getUnixLikeAgentFolderPath picks one per context.
     */
    protected static final String LINUX_AGENT_PATH = "/opt/acme/agent/scripts/";
    protected static final String LINUX_TRANSPORTER_PATH = "/opt/acme/transporter/scripts/";
    /**
     * Local Windows path of the same folder that SMB_FOLDER reaches over the C$ share.
     */
    protected static final String WINDOWS_AGENT_PATH = "c:\\acme_rts\\";
    protected static final String REQUEST_JSON = "request.json";
    private static final String RESULT_JSON = "result.json";
    protected static final String SCRIPT_LOG = "script.log";
    protected static final String ROBOCOPY_LOG = "robocopy.log";
    private static final String STOP_SIGNAL_RESOURCE = "scripting/rts/file/stop.signal";

    protected static final String CMD_EXE = "cmd.exe";
    private static final String BIN_SH = "/bin/sh";
    /**
     * Both commands are run through cmd.exe /C by removeScriptsWindows when the session has no
     * username, that is, when no SMB access is available.
     */
    private static final String REMOVE_RTS_FOLDER_CMD = "rmdir /s /q C:\\acme_rts";
    private static final String DELETE_RTS_FILES_CMD = "del movertsscriptingfiles.bat sendstopsignal.bat";

    private static final String SCRIPTS_FOLDER = "scripts";

    private static final String MOVE_RTS_SCRIPTING_FILES_SH = "movertsscriptingfiles.sh";
    private static final String ERROR_LOG = "error.log";
    private static final String FILERECOVERYSERVICE_SH = "filerecoveryservice.sh";
    private static final String MOUNT_SH = "mount.sh";
    private static final String JSON_SH = "json.sh";
    private static final String LISTFILESYSTEM_SH = "listfilesystem.sh";
    private static final String REMOVE_COMMAND = "rm";
    private static final String MOVE_RTS_SCRIPTING_FILES_BAT = "movertsscriptingfiles.bat";
    private static final String GRANT_FILE_PERMISSION = "Grant permission for %s";
    private static final String GRANT_EXEC_PERMISSION = "chmod 755";

    private static final String SEND_STOP_SIGNAL_SH = "sendstopsignal.sh";
    private static final String SEND_STOP_SIGNAL_BAT = "sendstopsignal.bat";
    private static final String REMOVE_TEMP_SCRIPT = "Remove temporary script.";

    /**
     * Disk-mapping keys may carry NUL characters; getDisks strips them when the context uses disk
     * mappings directly.
     */
    private static final String NULL_CHARACTER_UNICODE = "\0";

    /**
     * checkRunningScript sleeps this long between attempts to claim the context, so a waiting
     * caller checks about four times per second.
     */
    private static final long SCRIPT_WAIT_POLL_INTERVAL_MS = 250;
    /**
     * Canonical 8-4-4-4-12 hexadecimal UUID form. Only a context UUID in this form becomes a
     * session id that is appended to request, result, log and stop-signal file names.
     */
    private static final Pattern SCRIPT_SESSION_ID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * initialValue builds a universal plugin instance and returns its transporter service. A
     * PluginServiceException becomes an unchecked RuntimeException, so it surfaces from get() at
     * the first use of executeCommand, uploadFileViaAgent or the batched transfer.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
        @Override
        protected TransporterService initialValue() {
            try {
                // Plugin log output is routed to both the FLR alerter and the dump alerter.
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin =
                        (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    protected GenericResolver getResolver() {
        return gr;
    }

    protected Alerter getAlerter() {
        return alerter;
    }

    protected AgentService getWindowsAgentService() {
        return windowsAgentService;
    }

    /**
     * AIX gets the AIX agent service; every other value, including null, falls back to the Linux
     * agent service.
     */
    protected AgentService getUnixLikeAgentService(PhysicalConstants.OS_TYPE osType) {
        return PhysicalConstants.OS_TYPE.AIX.equals(osType) ? aixAgentService : linuxAgentService;
    }

    protected SmbDeploymentService getDeploymentService() {
        if (null == deploymentService) {
            deploymentService = new SmbDeploymentServiceImpl();
        }
        return deploymentService;
    }

    /**
     * When the credential has a username, the folder is prepared, requests are uploaded and
     * scripts are copied over SMB, and result.json and script.log are read back through the agent
     * service. Without a username, requests and scripts go through the transporter, and the result
     * is parsed from captured console output. Each resource marked for execution is run with
     * cmd.exe /C. SMB and generic failures are returned as a failed response rather than thrown.
     */
    protected ScriptResponse uploadAndExecuteScriptsWindows(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        boolean keepScripts = request.isKeepScripts();
        // Scripts are uploaded again unless the caller asked to keep them and an earlier call
        // already deployed them. For example, with keepScripts true, the first call uploads and
        // sets the flag, and a second call uploads only the new requests.
        boolean reuseDeployedScripts = keepScripts && context.isScriptsDeployed();
        // Captures the console output of every command run in this call; in the no-username branch
        // it is the only source of the result and log.
        try (OutputStream dumpStream = new ByteArrayOutputStream()) {
            if (request.getContext().getCredential().getUsername() != null) {
                // The folder must exist before uploads, and the old result.json is removed so a
                // run that writes no new result is not read with a previous run's data.
                createAgentFolder(context.getHostInfo());
                deleteResultFile(context.getHostInfo());
                uploadRequests(context, request.getRequestList());
                if (!reuseDeployedScripts) {
                    uploadScriptsWindows(context, request.getUploadResourceList());
                }
            } else {
                uploadRequestsViaAgent(context, request.getRequestList());
                if (!reuseDeployedScripts) {
                    uploadScriptsWindowsViaAgent(context, request.getUploadResourceList());
                }
            }
            // Marked as deployed before execution, so a failing script still leaves the flag set
            // while the scripts remain in place.
            if (keepScripts) {
                context.setScriptsDeployed(true);
            }
            for (UploadResource script : request.getUploadResourceList()) {
                if (script.isExecute()) {
                    getAlerter().l7info("services.rts.file.script.processing1", script.getName());
                    // /C makes cmd.exe run the script at its system path and then exit, so the
                    // call returns with the script's exit code.
                    String[] args = new String[]{"/C", script.getSystemPath()};
                    ExecuteCommandResponse response = executeCommand(context.getTransporterHostProxyInfo(), context.getTransporterHost(),
                            context.getHostInfo().getUsername(), context.getHostInfo().getPassword(), CMD_EXE, args, dumpStream);
                    String result, log;
                    if (context.getCredential().getUsername() != null) {
                        result = getFileContent(context, RESULT_JSON);
                        log = transferLog(context, SCRIPT_LOG);
                    } else {
                        String outputString = dumpStream.toString();
                        // The result JSON is pulled out of the console text by getJsonFromContent,
                        // and the whole captured text doubles as the log.
                        result = getJsonFromContent(outputString);
                        log = outputString;
                    }
                    // Each executed script overwrites these fields, so with several executable
                    // resources only the last script's log, result and response remain.
                    scriptResponse
                            .setLog(log)
                            .setResult(result)
                            .setResponse(response);

                    // On failure the robocopy log is streamed into the alerter for diagnosis; its
                    // returned summary text is not kept.
                    if (scriptResponse.isFailed()) {
                        transferLog(context, ROBOCOPY_LOG);
                    }
                }
            }
        } catch (SmbDeploymentServiceException | GenericException e) {
            // These failures do not propagate: the caller gets exit code 1 and the exception
            // message as the log, which checkScriptResponse later reports as a general error
            // rather than a timeout.
            scriptResponse
                    .setLog(e.getMessage())
                    .setResult("")
                    .setResponse(ExecuteCommandResponse.failed(1));
        } catch (FileRecoveryServiceException e) {
            getAlerter().error(e);
            // Already the declared exception type, so it is logged and rethrown unchanged; any
            // other Throwable is wrapped below.
            throw e;
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            // Errors from the hook are only logged, so the cleanup that follows always runs.
            try {
                onScriptCompleted(request, scriptResponse);
            } catch (Throwable t) {
                getAlerter().error(t);
            }
            // Kept scripts stay on the host and only the running flag is cleared; otherwise
            // removeScriptsWindows deletes them and clears both the deployed and running flags.
            if (keepScripts) {
                context.setRunningScript(false);
            } else {
                removeScriptsWindows(context);
            }
        }
        return scriptResponse;
    }

    /**
     * Hook called after script execution is completed and the result/log files are read.
     */
    protected void onScriptCompleted(ExecuteRequest request, ScriptResponse scriptResponse) {
        //NOP
    }

    /**
     * Copies each resource to the SMB folder under its own name. The size comes from available()
     * before the upload, so the logged figure is what the stream reported as readable at that
     * moment.
     */
    private void uploadScriptsWindows(AgentSessionContext context, List<UploadResource> scriptList) throws SmbDeploymentServiceException, IOException {
        HostInfo hostInfo = context.getHostInfo();
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        for (UploadResource script : scriptList) {
            String path = smbPath + script.getName();
            getAlerter().l7info("services.rts.file.script.upload", script.getResourcePath(), path);
            InputStream inputStream = StreamUtils.getUploadResourceStream(script.getResourcePath());
            int size = inputStream.available();
            getDeploymentService().uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
            getAlerter().l7info("services.rts.file.script.upload.data", script.getResourcePath(), size);
        }
    }

    /**
     * Uploads one classpath resource through the transporter plugin, using the resource name as
     * the target path. The folder name is used only in the log line. A missing transporter becomes
     * a GenericException with the transporter id.
     */
    private void uploadScriptsViaAgent(AgentSessionContext context, Credential credential, UploadResource script) throws GenericException, IOException {
        TransporterHost th = getTransporterFromContext(context);

        if (th == null) {
            throw new GenericException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        String scriptName = script.getName();
        String fullPath = script.getResourcePath();
        try (InputStream inputStream = StreamUtils.getResourceAsStream(fullPath)) {
            String folder = context.isWindows() ? "vmagent" : "agent";
            alerter.l7info("services.rts.file.script.upload", fullPath, folder + "/" + scriptName);
            int size = inputStream.available();
            uploadFileViaAgent(th, credential, inputStream, scriptName, null);
            alerter.l7info("services.rts.file.script.upload.data", fullPath, size);
        } catch (IOException t) {
            throw new IOException(t);
        }
    }

    /**
     * Uses a password-type credential with null username and password, so the transporter plugin
     * relies on its own access to the VM agent.
     */
    private void uploadScriptsWindowsViaAgent(AgentSessionContext context, List<UploadResource> scriptList) throws GenericException, IOException {
        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        StopListener stopListener = null;
        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            uploadScriptsViaAgent(context, credential, script);
            // The move script runs as soon as it is uploaded, with a relative path through the
            // Windows agent service. Resources listed before it are already on the host, and those
            // after it are not. A failure is logged and the loop continues.
            if (scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_BAT)) {
                getAlerter().l7info("services.rts.file.script.processing1", script.toString());
                try {
                    ExecuteCommandResponse response =
                            windowsAgentService.runCommand(context.getHostInfo(), ".\\" + scriptName, new String[0], stopListener);
                    getAlerter().l7info("services.rts.file.script.finish", MOVE_RTS_SCRIPTING_FILES_BAT, response.toString());
                } catch (AgentServiceException e) {
                    getAlerter().l7error("services.rts.file.script.finish", MOVE_RTS_SCRIPTING_FILES_BAT,
                            e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }
        }
    }

    /**
     * Same as the full overload with no execution timeout.
     */
    public ExecuteCommandResponse executeCommand(TransporterHost proxyTransporter, TransporterHost th, String username, String password, String scriptPath, String[] args, OutputStream outputStream) throws GenericException {
        return executeCommand(proxyTransporter, th, username, password, scriptPath, args, outputStream, null);
    }

    /**
     * Builds the plugin request for transporter th. Proxy details are attached only when a proxy
     * transporter is given, and the timeout is set even when it is null. The command runs through
     * the current tenant's transporter service.
     */
    public ExecuteCommandResponse executeCommand(TransporterHost proxyTransporter, TransporterHost th, String username, String password, String scriptPath, String[] args, OutputStream outputStream, Integer executeTimeout) throws GenericException {
        ExecuteCommandRequest request = new ExecuteCommandRequest(
                PluginDtoHelperService.toPluginType(th),
                username,
                password,
                scriptPath,
                args,
                outputStream,
                null);
        if (proxyTransporter != null) {
            request.getHostInfo().setTransporterHostProxyInfo(proxyTransporter.toTransporterHostProxyInfo());
        }
        request.setExecuteTimeout(executeTimeout);
        return pluginTransporterService.get().executeCommand(request);
    }

    /**
     * Fire-and-log variant without proxy or timeout: the response is only logged, and a
     * GenericException is logged at info level with its cause's message instead of being thrown.
     */
    public void executeCommand(TransporterHost th, String username, String password, String scriptPath, String[] args, OutputStream outputStream, String scriptName) {
        try {
            ExecuteCommandResponse response = executeCommand(null, th, username, password, scriptPath, args, outputStream);
            getAlerter().l7info("services.rts.file.script.finish", scriptName, response.toString());
        } catch (GenericException e) {
            getAlerter().l7info("services.rts.file.script.finish", scriptName,
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    /**
     * Uploads the scripts through the transporter in list order and runs chmod 755 on json.sh,
     * mount.sh and the move script right after each is uploaded. A second pass then runs the move
     * script, so it executes only once every resource in the list is on the host.
     */
    private void uploadScriptsUnixLikeViaAgent(AgentSessionContext context, List<UploadResource> scriptList) throws GenericException, IOException {
        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        TransporterHost th = getTransporterFromContext(context);

        if (th == null) {
            throw new GenericException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            uploadScriptsViaAgent(context, credential, script);
            if (scriptName.equalsIgnoreCase(JSON_SH) || scriptName.equalsIgnoreCase(MOUNT_SH) || scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_SH)) {
                getAlerter().info(String.format(GRANT_FILE_PERMISSION, script));
                // For example, mount.sh produces the arguments "-c" and "chmod 755 <agent
                // folder>mount.sh", run by /bin/sh.
                String[] args = new String[]{"-c", GRANT_EXEC_PERMISSION + " /opt/acme/agent/" + scriptName};
                executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);
            }
        }

        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            if (scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_SH)) {
                getAlerter().l7info("services.rts.file.script.processing1", scriptName);
                String[] args = new String[]{"/opt/acme/agent/" + scriptName};
                executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);
            }
        }
    }

    /**
     * A credential username selects the agent-service or transporter path; without one, everything
     * goes through the VM agent by way of the transporter plugin.
     */
    protected ScriptResponse uploadAndExecuteScriptsUnixLike(ExecuteRequest request) throws FileRecoveryServiceException {
        if (request.getContext().getCredential().getUsername() != null) {
            return uploadAndExecuteScriptsUnixLikeViaAgentOrTransporter(request);
        } else {
            return uploadAndExecuteScriptsUnixLikeViaVmAgent(request);
        }
    }

    /**
     * Claims the context first, so scripts from concurrent sessions do not overlap on the host. It
     * then uploads requests and scripts and runs each executable resource through /bin/sh with its
     * system path and "-s". Any failure is wrapped in FileRecoveryServiceException.
     */
    private ScriptResponse uploadAndExecuteScriptsUnixLikeViaVmAgent(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        checkRunningScript(context);
        try {
            uploadRequestsViaAgent(context, request.getRequestList());
            uploadScriptsUnixLikeViaAgent(context, request.getUploadResourceList());

            for (UploadResource script : request.getUploadResourceList()) {
                if (script.isExecute()) {
                    getAlerter().l7info("services.rts.file.script.processing1", script.getName());
                    String[] args = new String[]{script.getSystemPath(), "-s"};
                    // Each executed script gets a fresh output buffer, so its parsed result
                    // reflects only that script's console output.
                    OutputStream dumpStream = new ByteArrayOutputStream();
                    ExecuteCommandResponse response = executeCommand(context.getTransporterHostProxyInfo(), context.getTransporterHost(), null, null, BIN_SH, args, dumpStream);

                    String result, log;
                    if (context.getCredential().getUsername() != null) {
                        result = getFileContent(context, RESULT_JSON);
                        log = transferLog(context, SCRIPT_LOG);
                    } else {
                        String outputString = dumpStream.toString();
                        result = getJsonFromContent(outputString);
                        log = outputString;
                    }

                    scriptResponse
                            .setLog(log)
                            .setResult(result)
                            .setResponse(response);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            // Runs on success and on failure, deleting the temporary scripts and releasing the
            // running flag claimed above.
            removeScriptsLinux(context);
        }
        return scriptResponse;
    }

    /**
     * Works with a session id taken from the context UUID. The request, result and log files carry
     * that id, so runs against the same folder cannot read each other's files. The running flag is
     * always released at the end, but the uploaded scripts are not removed here.
     */
    private ScriptResponse uploadAndExecuteScriptsUnixLikeViaAgentOrTransporter(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        StopListener stopListener = null;

        checkRunningScript(context);
        String sessionId = getScriptSessionId(context);
        String resultName = getSessionFileName(RESULT_JSON, sessionId);
        String logName = getSessionFileName(SCRIPT_LOG, sessionId);
        try {
            // The caller's ScriptRequest objects are renamed in place before upload. For example,
            // with session id "123e4567-e89b-12d3-a456-426614174000", "request.json" becomes
            // "request-123e4567-e89b-12d3-a456-426614174000.json".
            for (ScriptRequest scriptRequest : request.getRequestList()) {
                scriptRequest
                        .setScriptName(getSessionFileName(scriptRequest.getScriptName(), sessionId))
                        .setLogFile(getSessionFileName(scriptRequest.getLogFile(), sessionId));
            }
            uploadRequests(context, request.getRequestList());

            for (UploadResource script : request.getUploadResourceList()) {

                // Each script is uploaded and, if executable, run before the next one is uploaded,
                // so a script can only rely on resources listed before it.
                String path = getUnixLikeAgentFolderPath(context) + script.getName();
                getAlerter().l7info("services.rts.file.script.upload", script.getResourcePath(), path);
                InputStream inputStream = StreamUtils.getUploadResourceStream(script.getResourcePath());
                int size = inputStream.available();
                AgentService agentService = getUnixLikeAgentService(context.getOsType());
                agentService.uploadStream(context.getHostInfo(), path, inputStream, null);
                getAlerter().l7info("services.rts.file.script.upload.data", script.getResourcePath(), size);

                if (script.isExecute()) {
                    // Without a valid session id no extra parameters are added, and the script
                    // uses its default unsuffixed file names, matching resultName and logName,
                    // which are unsuffixed too.
                    if (sessionId != null) {
                        script.addParameter("--request " + getSessionFileName(REQUEST_JSON, sessionId))
                                .addParameter("--result " + resultName)
                                .addParameter("--session " + sessionId);
                    }
                    getAlerter().l7info("services.rts.file.script.processing1", script.toString(true));
                    // A null stop listener is passed, so this call is not cancelled through a
                    // listener; stopping relies on sendStopSignal.
                    ExecuteCommandResponse response = agentService.runCommand(context.getHostInfo(), script.getSystemPath(), script.getParametersAsArray(), stopListener);
                    scriptResponse
                            .setLog(transferLog(context, logName))
                            .setResult(getFileContent(context, resultName))
                            .setResponse(response);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            context.setRunningScript(false);
        }

        return scriptResponse;
    }

    /**
     * Logs whatever log and result were collected, then chooses the exit-code check by the
     * operating system of the machine that holds the mount: the proxy transporter when the mount
     * is on it, otherwise the target host.
     */
    protected void checkScriptResponse(AgentSessionContext context, ScriptResponse scriptResponse)
            throws FileRecoveryServiceException {
        if (scriptResponse.getLog() != null) {
            getAlerter().info(scriptResponse.getLog());
        }
        if (scriptResponse.getResult() != null) {
            getAlerter().info(scriptResponse.getResult());
        }

        boolean isWindows = context.isMountToProxyTransporter() ? context.isProxyTransporterWindows() : context.isWindows();
        if (isWindows) {
            checkWindowsResponse(scriptResponse.getResponse());
        } else {
            checkUnixLikeResponse(scriptResponse.getResponse());
        }
    }

    /**
     * A null response is a general error. A failed response with exit code -1 becomes
     * RecoveryServerUnreachableException with the timeout message, and any other failed exit code
     * becomes a general error.
     */
    private void checkUnixLikeResponse(ExecuteCommandResponse response) throws FileRecoveryServiceException {
        if (response == null) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
        }
        if (response.isFailed()) {
            if (response.getExitCode().intValue() == -1) {
                throw new RecoveryServerUnreachableException(Lang.get("services.rts.timeout.error"));
            } else {
                throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
            }
        }
    }

    private void checkWindowsResponse(ExecuteCommandResponse response) throws FileRecoveryServiceException {
        if (response == null) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
        }
        if (response.isFailed()) {
            // Unboxes the exit code: -1 is treated as a timeout, and every other failing code,
            // such as the 1 produced for SMB failures, as a general error.
            switch (response.getExitCode()) {
                case -1:
                    throw new RecoveryServerUnreachableException(Lang.get("services.rts.timeout.error"));
                default:
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
            }
        }
    }

    /**
     * Reads a whole text file from the scripts folder. It returns "" for a null or empty name and
     * also when the download fails; the failure is only logged.
     */
    private String getFileContent(AgentSessionContext context, String fileName) {
        String logContent = "";
        StopListener stopListener = null;
        if (fileName != null && !"".equals(fileName)) {
            HostInfo hostInfo = context.getHostInfo();
            try {
                if (context.isWindows()) {
                    String downloadPath = MessageFormat.format(SMB_FOLDER + fileName, hostInfo.getHost());
                    logContent = getWindowsAgentService().downloadText(hostInfo, downloadPath, stopListener);
                } else {
                    String downloadPath = getUnixLikeAgentFolderPath(context) + fileName;
                    logContent = getUnixLikeAgentService(context.getOsType()).downloadText(hostInfo, downloadPath, stopListener);
                }
            } catch (Exception e) {
                getAlerter().error(e);
            }
        }
        return logContent;
    }

    /**
     * Streams the file into the alerter's INFO output and returns a localized message with the
     * file name and a human-readable byte count. On any failure, or when no name is given, it
     * returns a transfer-error message instead of throwing.
     */
    private String transferLog(AgentSessionContext context, String fileName) {
        StopListener stopListener = null;
        String errMsg;
        if (fileName != null && !"".equals(fileName)) {
            HostInfo hostInfo = context.getHostInfo();
            try (OutputStream os = getAlerter().getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                int transferred;
                if (context.isWindows()) {
                    String downloadPath = MessageFormat.format(SMB_FOLDER + fileName, hostInfo.getHost());
                    transferred = getWindowsAgentService().downloadToStream(hostInfo, downloadPath, os, stopListener);
                } else {
                    String downloadPath = getUnixLikeAgentFolderPath(context) + fileName;
                    transferred = getUnixLikeAgentService(context.getOsType()).downloadToStream(hostInfo, downloadPath, os, stopListener);
                }
                return Lang.get("services.rts.log.transferred", fileName, RenderingUtils.prettyBytes(Long.valueOf(transferred)));
            } catch (Exception e) {
                errMsg = e.getMessage();
                getAlerter().error(e);
            }
        } else {
            errMsg = Lang.get("services.rts.log.file.not.specified");
        }
        return Lang.get("services.rts.log.transfer.error", errMsg);
    }

    /**
     * Claims exclusive use of the context by setting its running flag. The check-and-set happens
     * under the context lock, while the sleep happens outside it so that the current holder can
     * take the lock to clear the flag.
     */
    protected void checkRunningScript(AgentSessionContext context) {
        boolean waited = false;
        boolean interrupted = false;
        while (true) {
            synchronized (context.getLOCK()) {
                if (!context.isRunningScript()) {
                    context.setRunningScript(true);
                    break;
                }
            }
            // The waiting message is logged once per call, not on every poll.
            if (!waited) {
                waited = true;
                getAlerter().l7info("services.rts.file.script.waiting.start", context.getHostInfo().getHost());
            }
            try {
                Thread.sleep(SCRIPT_WAIT_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt does not abort the wait; it is remembered, and the thread's
                // interrupt status is restored once the flag has been claimed.
                interrupted = true;
            }
        }
        if (waited) {
            getAlerter().l7info("services.rts.file.script.waiting.finish", context.getHostInfo().getHost());
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Turns the virtual mount's disk mapping into "key=value" strings and skips null keys; an
     * empty mapping yields an empty list. With disk mappings, NUL characters are stripped from the
     * key and the value is kept as is. Otherwise both sides are lowercased and passed through
     * RtsUtils.reverseDiskId.
     */
    protected List<String> getDisks(AgentSessionContext context) {
        List<String> result = new ArrayList<>();
        Map<String, String> diskMapping = RtsUtils.getDiskMapping(context.getVirtualMountSessionContext());
        if (!diskMapping.isEmpty()) {
            for (String tempKey : diskMapping.keySet()) {
                if (tempKey != null) {
                    String key, value;
                    if (context.isUseDiskMappings()) {
                        key = tempKey.contains(NULL_CHARACTER_UNICODE) ? tempKey.replace(NULL_CHARACTER_UNICODE, "") : tempKey;
                        value = diskMapping.get(tempKey);
                    } else {
                        key = RtsUtils.reverseDiskId(tempKey.toLowerCase());
                        value = RtsUtils.reverseDiskId(diskMapping.get(tempKey).toLowerCase());
                    }
                    result.add(key + "=" + value);
                }
            }
        }
        return result;
    }

    /**
     * One "key=value" string per mounted partition entry, in the map's iteration order; an empty
     * map yields an empty list.
     */
    protected List<String> getPartitions(AgentSessionContext context) {
        Map<String, String> partitionMapping = RtsUtils.getMountedPartitionsMapping(context.getVirtualMountSessionContext());
        List<String> result = new ArrayList<>();
        if (!partitionMapping.isEmpty()) {
            for (String key : partitionMapping.keySet()) {
                result.add(key + "=" + partitionMapping.get(key));
            }
        }
        return result;
    }

    /**
     * Serializes each request to UTF-8 JSON and uploads it under its bare file name. On Windows it
     * goes over SMB after making sure the folder exists; otherwise the OS agent service writes it
     * to the agent or transporter folder. Any failure is logged and wrapped.
     */
    protected void uploadRequests(AgentSessionContext context, List<ScriptRequest> scriptRequestList) throws FileRecoveryServiceException {
        try {
            for (ScriptRequest scriptRequest : scriptRequestList) {
                String requestName = scriptRequest.getScriptName();
                InputStream is = new ByteArrayInputStream(convertRequestToJson(scriptRequest).getBytes(StandardCharsets.UTF_8));

                String folder = context.isWindows() ? MessageFormat.format(SMB_FOLDER, context.getHostInfo().getHost()) : getUnixLikeAgentFolderPath(context);

                getAlerter().l7info("services.rts.file.request.upload", requestName, folder, is.available());
                HostInfo hostInfo = context.getHostInfo();
                // Strips any directory part with either separator; for example,
                // "scripts/request.json" is stored as "request.json" directly in the folder.
                requestName = FilenameUtils.getName(requestName);
                if (context.isWindows()) {
                    createAgentFolder(hostInfo);
                    getDeploymentService().uploadFile(new UploadFileRequest(hostInfo, folder + requestName, is, null));
                } else {
                    getUnixLikeAgentService(context.getOsType()).uploadStream(hostInfo, folder + requestName, is, null);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Uploads each request's JSON through the transporter plugin with a null username and
     * password, using the bare file name as the target path. A missing transporter fails the whole
     * upload.
     */
    protected void uploadRequestsViaAgent(AgentSessionContext context, List<ScriptRequest> scriptRequestList) throws FileRecoveryServiceException {
        try {
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);
            TransporterHost th = getTransporterFromContext(context);
            if (th == null) {
                throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find",
                        context.getTransporterVid()));
            }
            InputStream is = null;
            for (ScriptRequest scriptRequest : scriptRequestList) {
                String requestName = scriptRequest.getScriptName();

                is = new ByteArrayInputStream(convertRequestToJson(scriptRequest).getBytes(StandardCharsets.UTF_8));
                String folder = context.isWindows() ? "vmagent" : "agent";

                getAlerter().l7info("services.rts.file.request.upload", requestName, folder, is.available());
                requestName = FilenameUtils.getName(requestName);
                uploadFileViaAgent(th, credential, is, requestName, null);
            }
            if (is != null) {
                is.close();
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Wraps the stream in a plugin upload request aimed at the transporter. The stop check reports
     * true only when a listener is given and has been stopped, so a null listener never stops the
     * upload.
     */
    public void uploadFileViaAgent(TransporterHost th, Credential credential, InputStream sourceInputStream, String targetPath, StopListener stopListener) throws GenericException {
        TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(th, credential);
        com.company.product.api.plugin.features.transporter.call.UploadFileRequest request = new com.company.product.api.plugin.features.transporter.call.UploadFileRequest(
                transporterHostInfo,
                targetPath,
                sourceInputStream,
                ()->stopListener != null && stopListener.isStopped(),
                com.company.product.api.plugin.features.transporter.call.UploadFileRequest.TARGET.TRANSPORTER
        );
        pluginTransporterService.get().uploadFile(request);
    }

    /**
     * Creates the SMB scripts folder only when the check reports it missing.
     */
    private void createAgentFolder(HostInfo hostInfo) throws SmbDeploymentServiceException {
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        if (!getDeploymentService().checkFolder(new CheckFolderRequest(hostInfo, smbPath))) {
            getDeploymentService().createFolder(new CreateFolderRequest(hostInfo, smbPath));
        }
    }

    /**
     * A failed delete becomes a FileRecoveryServiceException whose localized message carries the
     * SMB path and the error description.
     */
    private void deleteResultFile(HostInfo hostInfo) throws FileRecoveryServiceException {
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost()) + RESULT_JSON;
        try {
            getDeploymentService().deleteFile(new DeleteFileRequest(hostInfo, new String[]{smbPath}));
        } catch (SmbDeploymentServiceException e) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.result.reset.error",
                    smbPath, Utils.getDescription(e)));
        }
    }

    /**
     * Jackson serializes the ScriptRequest's bean properties, including the script and log names
     * set earlier for session runs.
     */
    private String convertRequestToJson(ScriptRequest request) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(request);
    }

    /**
     * Only password credentials are supported; any other type throws FeatureNotSupportedException.
     * When the DTO's password equals the marker string compared below, the username and password
     * are loaded from the stored Credential with the DTO's id instead of being taken from the DTO.
     */
    protected com.company.product.api.plugin.misc.Credential getCredential(CredentialDto credentialDto) {
        switch (credentialDto.getType()) {
            case PASSWORD:
                if ("$FAKE_PASSWORD$".equals(credentialDto.getPassword())) {
                    Credential dbCredential = getResolver().get(Credential.class, credentialDto.getId());
                    return new com.company.product.api.plugin.misc.Credential(null, dbCredential.getUsername(), dbCredential.getPassword());
                } else {
                    return new com.company.product.api.plugin.misc.Credential(null, credentialDto.getUsername(), credentialDto.getPassword());
                }
            default:
                throw new FeatureNotSupportedException("not supported credentials type " + credentialDto.getType());
        }
    }

    /**
     * Asks a running script to stop by placing a signal file in its folder. On Windows an empty
     * stop.signal is created over SMB without a session suffix. On Unix-like hosts the bundled
     * signal resource is uploaded under a session-suffixed name, so a valid UUID "u" gives
     * "stop-u.signal".
     */
    public void sendStopSignal(AgentSessionContext context) throws FileRecoveryServiceException {
        getAlerter().l7info("services.rts.file.script.stop");
        HostInfo hostInfo = context.getHostInfo();
        if (context.isWindows()) {
            String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            String file = smbPath + STOP_SIGNAL;
            try {
                getDeploymentService().createEmptyFile(new CreateFileRequest(hostInfo, file));
            } catch (Throwable t) {
                throw new FileRecoveryServiceException(t);
            }
        } else {
            try {
                String path = getUnixLikeAgentFolderPath(context) + getSessionFileName(STOP_SIGNAL, getScriptSessionId(context));
                try (InputStream inputStream = StreamUtils.getResourceAsStream(STOP_SIGNAL_RESOURCE)) {
                    getUnixLikeAgentService(context.getOsType()).uploadStream(context.getHostInfo(), path, inputStream, null);
                }
            } catch (AgentServiceException | IOException e) {
                throw new FileRecoveryServiceException(e);
            }
        }
    }

    /**
     * Stops a script through the transporter when SMB and agent access are not used. The signal
     * resource is listed first, so it is already uploaded when the OS-specific sender script runs.
     * Upload failures are thrown, while failures to run the sender are only logged.
     */
    public void sendStopSignalViaVmAgent(AgentSessionContext context) throws FileRecoveryServiceException {
        alerter.l7info("services.rts.file.script.stop");
        StopListener stopListener = null;
        ExecuteRequest executeRequest = new ExecuteRequest().addUploadResource(FileRecoveryUploadList.STOP_SIGNAL.getUploadResource());
        if (context.isWindows()) {
            executeRequest.addUploadResource(FileRecoveryUploadList.SEND_STOP_SIGNAL_BAT.getUploadResource());
        } else {
            executeRequest.addUploadResource(FileRecoveryUploadList.SEND_STOP_SIGNAL_SH.getUploadResource());
        }
        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        TransporterHost th = getTransporterFromContext(context);
        if (th == null) {
            throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }
        List<UploadResource> scriptList = executeRequest.getUploadResourceList();
        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            try {
                uploadScriptsViaAgent(context, credential, script);
            } catch (IOException | GenericException t) {
                throw new FileRecoveryServiceException(t);
            }
            if (context.isWindows()) {
                if (scriptName.equalsIgnoreCase(SEND_STOP_SIGNAL_BAT)) {
                    alerter.l7info("services.rts.file.script.processing1", script.getName());
                    try {
                        ExecuteCommandResponse response = windowsAgentService.runCommand(context.getHostInfo(), ".\\" + scriptName, new String[0], stopListener);
                        alerter.l7info("services.rts.file.script.finish", SEND_STOP_SIGNAL_BAT, response.toString());
                    } catch (AgentServiceException e) {
                        alerter.l7info("services.rts.file.script.finish", SEND_STOP_SIGNAL_BAT,
                                e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    }
                }
            } else {
                // The uploaded shell script is first made executable with chmod 755 and then run
                // by /bin/sh from the agent folder.
                if (scriptName.equalsIgnoreCase(SEND_STOP_SIGNAL_SH)) {
                    alerter.info(String.format(GRANT_FILE_PERMISSION, scriptName));
                    String[] args = new String[]{"-c", GRANT_EXEC_PERMISSION + " /opt/acme/agent/" + SEND_STOP_SIGNAL_SH};
                    executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);

                    alerter.l7info("services.rts.file.script.processing1", scriptName);
                    args = new String[]{"/opt/acme/agent/" + SEND_STOP_SIGNAL_SH};
                    executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);
                }
            }
        }
    }

    /**
     * With a username, the whole SMB scripts folder is deleted and errors are only logged. Without
     * one, the rmdir and del commands run through cmd.exe on the transporter. If the transporter
     * cannot be found, only the running flag is cleared, and the deployed flag keeps its value.
     */
    private void removeScriptsWindows(AgentSessionContext context) {
        if (context.getCredential().getUsername() != null) {
            HostInfo hostInfo = context.getHostInfo();
            String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            try {
                getDeploymentService().deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
            } catch (Throwable t) {
                getAlerter().error(t);
            }
        } else {
            TransporterHost th = getTransporterFromContext(context);
            if (th == null) {
                alerter.l7error("services.inventory.cannot.find", context.getTransporterVid());
                context.setRunningScript(false);
                return;
            }
            String[] commands = {REMOVE_RTS_FOLDER_CMD, DELETE_RTS_FILES_CMD};
            for (String command : commands) {
                String[] args = new String[]{"/C", command};
                executeCommand(th, null, null, CMD_EXE, args, new ByteArrayOutputStream(), command);
            }
        }
        context.setScriptsDeployed(false);
        context.setRunningScript(false);
    }

    /**
     * Deletes the move script and the known script, request, result and log files with one rm
     * command through /bin/sh. The paths are relative, so they resolve against the directory the
     * command runs in. The running flag is cleared even when the transporter is missing.
     */
    private void removeScriptsLinux(AgentSessionContext context) {
        TransporterHost th = getTransporterFromContext(context);

        if (th == null) {
            alerter.l7error("services.inventory.cannot.find", context.getTransporterVid());
            context.setRunningScript(false);
            return;
        }
        alerter.info(REMOVE_TEMP_SCRIPT);
        String command = REMOVE_COMMAND +
                " " + MOVE_RTS_SCRIPTING_FILES_SH +
                " " + SCRIPTS_FOLDER + "/" + SCRIPT_LOG +
                " " + SCRIPTS_FOLDER + "/" + RESULT_JSON +
                " " + SCRIPTS_FOLDER + "/" + ERROR_LOG +
                " " + SCRIPTS_FOLDER + "/" + FILERECOVERYSERVICE_SH +
                " " + SCRIPTS_FOLDER + "/" + MOUNT_SH +
                " " + SCRIPTS_FOLDER + "/" + JSON_SH +
                " " + SCRIPTS_FOLDER + "/" + REQUEST_JSON +
                " " + SCRIPTS_FOLDER + "/" + LISTFILESYSTEM_SH;
        String[] args = new String[]{"-c", command};
        executeCommand(th, null, null, BIN_SH, args, new ByteArrayOutputStream(), REMOVE_COMMAND);

        context.setRunningScript(false);
    }

    private String getUnixLikeAgentFolderPath(AgentSessionContext context) {
        // The agent folder is used when there is no transporter id, no credential username, or the
        // transporter is a VM agent; only a username-based session on a regular transporter uses
        // the transporter folder.
        if (context.getTransporterVid() == null || context.getCredential().getUsername() == null || context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT)) {
            return LINUX_AGENT_PATH;
        } else {
            return LINUX_TRANSPORTER_PATH;
        }
    }

    /**
     * Any UUID not in canonical form, including null, yields null, which turns off every session
     * suffix.
     */
    private static String getScriptSessionId(AgentSessionContext context) {
        String uuid = context.getUuid();
        return uuid != null && SCRIPT_SESSION_ID_PATTERN.matcher(uuid).matches() ? uuid : null;
    }

    /**
     * Inserts "-" and the session id before the last dot: "result.json" with id "u" becomes
     * "result-u.json", and a name without a dot such as "log" becomes "log-u". A null name or id
     * returns the name unchanged.
     */
    private static String getSessionFileName(String fileName, String sessionId) {
        if (fileName == null || sessionId == null) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0
                ? fileName + "-" + sessionId
                : fileName.substring(0, dot) + "-" + sessionId + fileName.substring(dot);
    }

    /**
     * Prefers the current inventory record for the transporter id. If that item no longer exists,
     * it falls back to the copy held by the context, which may be null, so callers check the
     * result.
     */
    private TransporterHost getTransporterFromContext(AgentSessionContext context) {
        TransporterHost th;
        try {
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException e) {
            th = context.getTransporterHost();
        }
        return th;
    }

    private String getJsonFromContent(String content) {
        // Matches from an opening brace that reaches a "code" key, with no other brace in between,
        // up to the last closing brace on that key's line, because "." does not cross line breaks.
        // For example, text ending in {"code":0,"msg":"ok"} returns that object, and text without
        // such a match returns "".
        final Pattern pattern = Pattern.compile("\\{[^{}]*\\\"code\\\".*}");
        final Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(0);
        } else {
            return "";
        }
    }

    /**
     * Resolves both hosts into plugin host info and copies the files in batches. Any failure is
     * logged and rethrown as TransporterDiscoveryServiceException.
     */
    protected void transferFileFromTransporterToVmAgent(TransporterHost sourceTransporter, TransporterHost targetVmAgent, List<String> systemFilePaths,
                                                        List<Integer> systemFilePathTypes, String recoveryPath, FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour)
            throws TransporterDiscoveryServiceException {
        try {
            TransporterHostInfo sourceTransporterHostInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
            TransporterHostInfo targetVmAgentHostInfo = PluginDtoHelperService.toPluginType(gr, targetVmAgent);
            processTransferFileInBatches(sourceTransporterHostInfo, targetVmAgentHostInfo, systemFilePaths, systemFilePathTypes, recoveryPath, overwriteBehaviour);
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    private void processTransferFileInBatches(TransporterHostInfo sourceTransporter, TransporterHostInfo targetVmAgent, List<String> systemFilePaths,
                                              List<Integer> systemFilePathTypes, String recoveryPath, FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour) throws GenericException {
        // Paths and their types are sent in matching sublist slices, so the types list must be at
        // least as long as the paths list. For example, 250 paths with a batch size of 100 give
        // calls for [0,100), [100,200) and [200,250); an empty list sends nothing.
        int batchSize = MAXIMUM_SIZE_IN_BATCH;
        int totalFilePaths = systemFilePaths.size();
        for (int i = 0; i < totalFilePaths; i += batchSize) {
            int endIndex = Math.min(i + batchSize, totalFilePaths);
            List<String> systemFilePathsBatch = systemFilePaths.subList(i, endIndex);
            List<Integer> systemFilePathTypesBatch = systemFilePathTypes.subList(i, endIndex);
            pluginTransporterService.get().transferFileFromTransporterToVmAgent(new FlrCopyFileFromTransporterToVmAgentRequest(sourceTransporter, targetVmAgent, systemFilePathsBatch, systemFilePathTypesBatch, recoveryPath, overwriteBehaviour));
        }
    }
}
