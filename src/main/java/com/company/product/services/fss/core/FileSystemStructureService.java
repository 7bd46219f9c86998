/*
 * Collects a file-system structure snapshot from a remote machine by uploading a bundled script,
 * running it, logging its output and parsing that output into a FileSystemStructureStateResponse.
 * The transporter-host overload of prepareCollectAction drives every step through
 * TransporterDiscoveryService. The virtual-machine overloads use a ScriptExecution for Windows
 * guests and a direct SSH session for Linux guests. On every path a non-zero or missing exit code
 * becomes a response carrying a message rather than an exception, while other errors propagate.
 * getFileSystemStructureState reads a previously stored state back out of a savepoint's JSON
 * metadata.
 */
package com.company.product.services.fss.core;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.fss.model.FileSystemStructureStateMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.fss.FileSystemStructureStateResponse;
import com.company.product.services.job.run.processing.action.jobObject.fss.FileSystemStructureUtils;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FileSystemStructureService {
    /**
     * Only getWindowsStructure(VirtualMachine, ...) calls getObject. It uses the
     * transporter-backed execution for PHYSICAL jobs and the agent-backed one for all other
     * hypervisor types.
     */
    @Autowired
    @Qualifier("AgentScriptExecution")
    private ObjectFactory<ScriptExecution> agentScriptExecutionFactory;

    @Autowired
    @Qualifier("TransporterScriptExecution")
    private ObjectFactory<ScriptExecution> transporterScriptExecutionFactory;

    /**
     * Performs every remote step of the transporter-host path: folder creation, upload, command
     * execution, log download and folder deletion.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Passed to getProxyTransporterFromVm when getSshConnectionInfo resolves an optional SSH proxy
     * for a VM.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies both loggers given to SshCommunicationServiceImpl, while alerter below records the
     * script output.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    private static final String RESOURCE_BASE_FOLDER = "scripting/fss/";
    /**
     * Fixed Windows working folder; FSS_LOG is read from here after the script runs, so both
     * Windows paths create this folder before uploading.
     */
    private static final String TARGET_BASE_FOLDER = "c:\\acme_fss\\";

    private static final String FSS_PS1 = "filesystemstructure.ps1";
    private static final String FSS_BAT = "filesystemstructure.bat";

    private static final String FSS_SCRIPT_PS1 = RESOURCE_BASE_FOLDER + FSS_PS1;
    private static final String FSS_SCRIPT_SH = RESOURCE_BASE_FOLDER + "filesystemstructure.sh";
    private static final String FSS_SCRIPT_BAT = RESOURCE_BASE_FOLDER + FSS_BAT;

    private static final String TARGET_FSS_SCRIPT_PS1 = TARGET_BASE_FOLDER + FSS_PS1;
    /**
     * A bare file name: the transporter Linux path uploads under this name and then moves it into
     * TARGET_LINUX_BASE_FOLDER, while the SSH path uploads it straight into a mktemp directory.
     */
    private static final String TARGET_FSS_SCRIPT_SH = "filesystemstructure.sh";
    private static final String TARGET_FSS_SCRIPT_BAT = TARGET_BASE_FOLDER + FSS_BAT;
    private static final String FSS_LOG = TARGET_BASE_FOLDER + "filesystemstructure.log";
    /**
     * 10 * 60 * 1000 = 600000 milliseconds, i.e. ten minutes, applied as the SSH read timeout.
     */
    private static final int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;
    /**
     * Passed as the timeout argument to every TransporterDiscoveryService call in this class.
     */
    private static final int COMMAND_TIMEOUT = 86400;
    private static final String TARGET_LINUX_BASE_FOLDER = "/tmp/fss/";
    /**
     * The command prefixes below end in a space because a path is appended directly to them.
     */
    private static final String TRANSPORTER_SCRIPT_CREATE_FOLDER = "mkdir -p ";
    private static final String SCRIPT_CREATE_TMP_FOLDER = "mktemp -d";
    private static final String GRANT_700_PERMISSION = "chmod 700 ";
    private static final String RM = "rm -rf ";
    private static final String RMDIR = "rmdir /s /q ";
    /**
     * Prints TEMP when it is set, otherwise the .NET temp path; getTempPath trims the output and
     * appends VENDOR_FSS.
     */
    private static final String GET_TEMP_PATH_COMMAND = "if ($env:TEMP) { $env:TEMP } else { [System.IO.Path]::GetTempPath() }";
    private static final String VENDOR_FSS = "\\acme_fss\\";

    /**
     * Deserializes the savepoint metadata with the shared Gson instance and returns null when that
     * metadata parses to nothing.
     */
    public FileSystemStructureState getFileSystemStructureState(Savepoint sp) {
        FileSystemStructureStateMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), FileSystemStructureStateMetadata.class);
        return (metadata == null ? null : metadata.getFileSystemStructureState());
    }

    public FileSystemStructureStateResponse prepareCollectAction(TransporterHost transporterHost, Credential credential, ProgressListener pl, boolean isWindows) throws Exception {
        if (isWindows) {
            return getWindowsStructure(transporterHost, credential, pl);
        } else {
            return getLinuxStructure(transporterHost, credential, pl);
        }
    }

    /**
     * Transporter Windows flow: resolve a temp folder, upload both scripts, move them there and
     * run the batch file, then read FSS_LOG, delete both folders and parse only on exit code 0.
     */
    private FileSystemStructureStateResponse getWindowsStructure(TransporterHost transporterHost, Credential credential, ProgressListener pl)
            throws Exception {
        // Example: with TEMP printing C:\Users\svc\AppData\Local\Temp, this becomes
        // C:\Users\svc\AppData\Local\Temp\acme_fss\.
        final String targetWinBaseFolder = getTempPath(transporterHost, credential, pl);

        transporterDiscoveryService.createFolder(transporterHost, credential, targetWinBaseFolder, COMMAND_TIMEOUT, pl);
        transporterDiscoveryService.createFolder(transporterHost, credential, TARGET_BASE_FOLDER, COMMAND_TIMEOUT, pl);

        try (InputStream stream = StreamUtils.getResourceAsStream(FSS_SCRIPT_PS1)) {
            // Uploaded under their bare names; the command built below moves them from the working
            // directory into the temp folder.
            transporterDiscoveryService.uploadFile(transporterHost, credential, stream, FSS_PS1, pl);
        }

        try (InputStream stream = StreamUtils.getResourceAsStream(FSS_SCRIPT_BAT)) {
            transporterDiscoveryService.uploadFile(transporterHost, credential, stream, FSS_BAT, pl);
        }

        String scriptFile = targetWinBaseFolder + FSS_BAT;

        // With the example folder this runs move filesystemstructure.bat "...\Temp\acme_fss\" &&
        // move filesystemstructure.ps1 "...\Temp\acme_fss\" && cd .. &&
        // "...\Temp\acme_fss\filesystemstructure.bat". The quotes keep paths with spaces intact,
        // and && stops at the first failing step.
        String command = String.format("move %s \"%s\" && move %s \"%s\" && cd .. && \"%s\"", FSS_BAT, targetWinBaseFolder, FSS_PS1, targetWinBaseFolder, scriptFile);
        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            ExecuteCommandResponse executeCommandResponse = transporterDiscoveryService.executeCommand(transporterHost, credential, command, scriptOutput,
                    COMMAND_TIMEOUT, pl);

            // The parsed result comes from the log file in TARGET_BASE_FOLDER, not from the
            // command's captured output stream.
            String output = transporterDiscoveryService.downloadText(transporterHost, credential, FSS_LOG, COMMAND_TIMEOUT, pl);
            alerter.l7info("services.job.fss.script.output", output);

            // Deletion happens before the exit-code check, so both folders are removed after a
            // failed run too, though not if an earlier call throws.
            transporterDiscoveryService.deleteFolder(transporterHost, credential, TARGET_BASE_FOLDER, COMMAND_TIMEOUT, pl);
            transporterDiscoveryService.deleteFolder(transporterHost, credential, targetWinBaseFolder, COMMAND_TIMEOUT, pl);

            Integer exitCode = executeCommandResponse.getExitCode();
            // A null exit code counts as failure, and the message then reads "exit code: null".
            if (exitCode == null || exitCode != 0) {

                return new FileSystemStructureStateResponse("File System Structure script execution failed with exit code: " + exitCode);
            }

            return FileSystemStructureUtils.parseWindowsResponse(output);
        }
    }

    /**
     * Any Throwable, including I/O and command failures, is rewrapped as
     * TransporterDiscoveryServiceException.
     */
    private String getTempPath(TransporterHost transporterHost, Credential credential, StopListener stopListener) throws TransporterDiscoveryServiceException {
        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            transporterDiscoveryService.executePowershellCommand(transporterHost, credential, GET_TEMP_PATH_COMMAND, scriptOutput, COMMAND_TIMEOUT, stopListener);
            final String targetWinBaseFolder = scriptOutput.toString();
            return targetWinBaseFolder != null ? targetWinBaseFolder.trim().concat(VENDOR_FSS) : null;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Transporter Linux flow: the exit codes of the mkdir and chmod calls are not checked. The
     * discarded ByteArrayOutputStreams only absorb their output; the main command's output is
     * parsed.
     */
    private FileSystemStructureStateResponse getLinuxStructure(TransporterHost transporterHost, Credential credential, ProgressListener pl) throws Exception {

        ByteString script = getScript();

        transporterDiscoveryService.executeCommandLinux(transporterHost, credential,
                new String[]{"-c", TRANSPORTER_SCRIPT_CREATE_FOLDER + TARGET_LINUX_BASE_FOLDER},
                new ByteArrayOutputStream(),
                COMMAND_TIMEOUT, pl);

        transporterDiscoveryService.executeCommandLinux(transporterHost, credential,
                new String[]{"-c", GRANT_700_PERMISSION + TARGET_LINUX_BASE_FOLDER},
                new ByteArrayOutputStream(),
                COMMAND_TIMEOUT, pl);

        transporterDiscoveryService.uploadFile(transporterHost, credential, new ByteArrayInputStream(script.toByteArray()), TARGET_FSS_SCRIPT_SH, pl);

        String scriptFile = TARGET_LINUX_BASE_FOLDER + TARGET_FSS_SCRIPT_SH;

        // Expands to: mv filesystemstructure.sh /tmp/fss/ && chmod 700
        // /tmp/fss/filesystemstructure.sh && cd .. && nohup /tmp/fss/filesystemstructure.sh, so
        // the exit code reflects the first failing step.
        String command = String.format("mv %s %s && " + GRANT_700_PERMISSION + scriptFile + " && cd .. && nohup %s", TARGET_FSS_SCRIPT_SH, TARGET_LINUX_BASE_FOLDER, scriptFile);

        OutputStream stream = new ByteArrayOutputStream();
        ExecuteCommandResponse executeResponse = transporterDiscoveryService.executeCommandLinux(transporterHost, credential,
                new String[]{"-c", command},
                stream,
                COMMAND_TIMEOUT, pl);

        // Unlike the Windows path, the result is the command's captured stdout rather than a
        // downloaded log.
        String output = stream.toString();

        alerter.l7info("services.job.fss.script.output", output);

        // Cleanup runs before the exit-code check, so /tmp/fss/ is removed whether or not the
        // script succeeded.
        transporterDiscoveryService.deleteFolder(transporterHost, credential, TARGET_LINUX_BASE_FOLDER, COMMAND_TIMEOUT, pl);

        if (executeResponse.getExitCode() != 0) {
            return new FileSystemStructureStateResponse("File System Structure script execution failed with exit code: " + executeResponse.getExitCode());
        }

        return FileSystemStructureUtils.parseLinuxResponse(output);
    }

    /**
     * Delegates with the default SSH port 22.
     */
    public FileSystemStructureStateResponse prepareCollectAction(VirtualMachine vm, Credential credential, ProgressListener pl, JobObjectRunContext jobObjectRunContext, boolean isWindows) throws
            Exception {
        return prepareCollectAction(vm, credential, pl, jobObjectRunContext, isWindows, 22);
    }

    /**
     * sshPort and credential are used only by the Linux branch; the Windows branch authenticates
     * through the ScriptExecution initialised from the run context.
     */
    public FileSystemStructureStateResponse prepareCollectAction(VirtualMachine vm, Credential credential, ProgressListener pl, JobObjectRunContext jobObjectRunContext, boolean isWindows, int sshPort) throws
            Exception {
        if (isWindows) {
            return getWindowsStructure(vm, pl, jobObjectRunContext);
        } else {
            return getLinuxStructure(vm, credential, sshPort);
        }
    }

    private FileSystemStructureStateResponse getWindowsStructure(VirtualMachine vm, ProgressListener pl, JobObjectRunContext jobObjectRunContext) throws Exception {
        final ScriptExecution scriptExecution = jobObjectRunContext.getJob().getHvType() == CommonConstants.HvType.PHYSICAL ?
                transporterScriptExecutionFactory.getObject() : agentScriptExecutionFactory.getObject();
        // init must run before the folder, upload and program calls that follow, all of which pass
        // null as their second argument.
        scriptExecution.init(vm, jobObjectRunContext);

        scriptExecution.createFolder(vm, null, TARGET_BASE_FOLDER);

        try (InputStream stream = StreamUtils.getResourceAsStream(FSS_SCRIPT_PS1)) {
            scriptExecution.uploadFile(vm, null, stream, TARGET_FSS_SCRIPT_PS1);
        }

        try (InputStream stream = StreamUtils.getResourceAsStream(FSS_SCRIPT_BAT)) {
            scriptExecution.uploadFile(vm, null, stream, TARGET_FSS_SCRIPT_BAT);
        }

        // Runs the batch file with no arguments.
        Integer exitCode = scriptExecution.startProgramInGuest(vm, null, TARGET_FSS_SCRIPT_BAT, "", pl);

        // The log is downloaded and recorded before the exit code is checked, so output from a
        // failed run is still logged.
        final String result = scriptExecution.downloadFile(vm, null, FSS_LOG);
        alerter.l7info("services.job.fss.script.output", result);

        if (exitCode == null || exitCode != 0) {
            return new FileSystemStructureStateResponse("File System Structure script execution failed with exit code: " + exitCode);
        }

        // Reached only on success, so after a failure C:\acme_fss\ and its log remain in the
        // guest.
        scriptExecution.startProgramInGuest(vm, null, RMDIR + TARGET_BASE_FOLDER, "", pl);
        return FileSystemStructureUtils.parseWindowsResponse(result);
    }

    /**
     * SSH flow on one connection: verify sudo, make a private temp directory, upload the script,
     * run it with sudo, remove the directory and parse stdout.
     */
    private FileSystemStructureStateResponse getLinuxStructure(VirtualMachine vm, Credential credential, int sshPort) throws Exception {
        final ByteString script = getScript();
        SshConnectionInfo connectionInfo = getSshConnectionInfo(vm, credential, sshPort)
                .setReadTimeout(DEFAULT_READ_TIMEOUT);

        final ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
        final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerterDump.getLogger(), alerterDump.getLogger());

        // The finally block closes the SSH connection on every return path below.
        final Connection connection = ssh.connectToSsh(connectRequest);
        try {
            final ExecuteRequest.Builder execBuilder = new ExecuteRequest.Builder().setConnection(connection);
            // The single builder is reused. Each command below starts with reset() and then sets
            // only the wrap and sudo options it needs.
            ssh.configureBuilder(connectionInfo, execBuilder);

            // Make sure sudo elevation works before touching the guest
            ExecuteResponse sudoCheck = ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(true)
                    .setSudoMode(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD)
                    .setSudoPassword(credential.getPassword())
                    .setSecuritySensitiveCommand(true)
                    .build("true"));

            // Marked as insufficient permissions so callers can tell a failed elevation apart from
            // a failed script.
            if (sudoCheck.getExitCode() != 0) {
                return new FileSystemStructureStateResponse("FSS sudo elevation failed with exit code: " + sudoCheck.getExitCode()).setInsufficientPermissions(true);
            }

            ExecuteResponse executeResponse = ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(false)
                    .build(SCRIPT_CREATE_TMP_FOLDER));

            if (executeResponse.getExitCode() != 0) {
                return new FileSystemStructureStateResponse("FSS tmp path failed with exit code: " + executeResponse.getExitCode());
            }

            // mktemp prints the path with a trailing newline. For example, "/tmp/tmp.Ab12Cd\n"
            // becomes "/tmp/tmp.Ab12Cd/", so file names can be appended directly.
            String path = executeResponse.getResult().replaceAll("[\\r\\n]", "") + "/";

            // The exit codes of this chmod and the one after the upload are ignored.
            ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(false)
                    .build(GRANT_700_PERMISSION + path));

            final UploadStreamRequest uploadRequest = new UploadStreamRequest()
                    .setStream(new ByteArrayInputStream(script.toByteArray()))
                    .setUploadPath(path)
                    .setConnection(connection)
                    .setFileName(TARGET_FSS_SCRIPT_SH);
            ssh.uploadStream(uploadRequest);

            ssh.execCmd(execBuilder.reset().setUseCommandWrap(false)
                    .build(GRANT_700_PERMISSION + path + TARGET_FSS_SCRIPT_SH));


            // Invoking bash on the file under sudo runs the script as the elevated user, and its
            // stdout is what gets parsed.
            executeResponse = ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(true)
                    .setSudoMode(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD)
                    .setSudoPassword(credential.getPassword())
                    .build("bash " + path + TARGET_FSS_SCRIPT_SH));

            // Returning here skips the rm and the output logging; the finally block still closes
            // the connection.
            if (executeResponse.getExitCode() != 0) {
                return new FileSystemStructureStateResponse("FSS script execution failed with exit code: " + executeResponse.getExitCode());
            }

            // Runs without sudo, and its exit code is not checked.
            ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(false)
                    .build(FileSystemStructureService.RM + path));

            alerter.l7info("services.job.fss.script.output", executeResponse.getResult());

            return FileSystemStructureUtils.parseLinuxResponse(executeResponse.getResult());
        } finally {
            connection.close();
        }
    }

    /**
     * Uses username/password credentials when no private key is set, otherwise PKI credentials
     * that also carry the password. The host is the first entry of getIpAddresses, and the target
     * OS is always UBUNTU.
     */
    private SshConnectionInfo getSshConnectionInfo(VirtualMachine vm, Credential credential, int sshPort) throws Exception {
        EntranceCredentials cred;
        if (Objects.isNull(credential.getPrivateKey())) {
            cred = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
        } else {
            cred = new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername(), credential.getPassword());
        }

        TransporterHostProxyInfoDto transporterHostProxyInfo = null;
        // A proxy is attached only when the VM implements ProxyTransporterAware and resolves a
        // non-null transporter.
        if (vm instanceof ProxyTransporterAware) {
            TransporterHost proxy = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
            transporterHostProxyInfo = Objects.isNull(proxy) ? null : proxy.toTransporterHostProxyInfoDto();
        }

        return new SshConnectionInfo(vm.getIpAddresses().get(0), sshPort,
                SshConnectionInfo.TARGET_OS.UBUNTU,
                cred,
                transporterHostProxyInfo
        );
    }

    /**
     * Loads the shell script through the context class loader, decodes it as UTF-8 and re-encodes
     * it into a ByteString. Read failures surface as FileSystemStructureServiceException.
     */
    private static ByteString getScript() throws FileSystemStructureServiceException {
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(FileSystemStructureService.FSS_SCRIPT_SH)) {
            String script = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            return ByteString.copyFrom(script, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new FileSystemStructureServiceException(e);
        }
    }

}
