/*
 * Prepares and cleans up file indexing on a Windows guest VM, either through a ScriptExecution
 * that runs programs inside the guest or, when the request carries a transporter host, through
 * TransporterDiscoveryService commands. prepare uploads the list-disk batch and PowerShell scripts
 * into an indexing folder under the guest temp path, runs them, downloads their log and parses
 * each line into a volume DTO, then attaches the system folders to skip to every volume. cleanup
 * reads a numeric process ID from the cleanup log and kills that process, uploads and runs the
 * cleanup scripts, and deletes the indexing folder. Both operations rebuild the folder as the
 * trimmed temp path plus INDEXING_FOLDER, so they only meet when that path resolves the same way
 * each time. Most failures are alerted and turned into a failed response or an early return rather
 * than rethrown.
 */
package com.company.product.services.indexing.core.collect;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WindowsFileIndexingCollectService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Passed as the same numeric argument to every transporter call in this class.
     */
    private static final int DAY_IN_SECONDS = 86400;

    /**
     * Classpath folder that holds the bundled scripts; each *_RESOURCE constant is this prefix
     * plus a file name.
     */
    private static final String RESOURCE_BASE_FOLDER = "scripting/indexing/";

    /**
     * Followed directly by a process ID, so "1234" yields the command "taskkill /f /pid 1234".
     */
    private static final String TASK_KILL = "taskkill /f /pid ";

    /**
     * Appended to the trimmed guest temp path, which is expected to lack a trailing separator, so
     * "C:\Temp" becomes "C:\Temp\acme_indexing\".
     */
    private static final String INDEXING_FOLDER = "\\acme_indexing\\";

    private static final String LIST_DISK_PS1 = "listlabeldisk.ps1";

    private static final String LIST_DISK_BAT = "listlabeldisk.bat";

    private static final String LIST_DISK_LOG = "listlabeldisk.log";

    private static final String LIST_DISK_PS1_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_PS1;

    private static final String LIST_DISK_BAT_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_BAT;

    private static final String CLEANUP_PS1 = "cleanup.ps1";

    private static final String CLEANUP_BAT = "cleanup.bat";

    private static final String CLEANUP_LOG = "cleanup.log";

    private static final String CLEANUP_PS1_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_PS1;

    private static final String CLEANUP_BAT_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_BAT;

    /**
     * Always present in the skipped-folder list, even when reading the guest environment fails.
     */
    private static final List<String> DEFAULT_WINDOWS_SYSTEM_FOLDERS =
            Arrays.asList("Program Files", "Program Files (x86)", "Windows", "System Volume Information");

    /**
     * Guest environment variables whose values are read as paths; their drive prefixes are
     * stripped to extend the default system-folder list.
     */
    private static final String[] WINDOWS_ENVIRONMENT_VARIABLE_NAMES = {
            "ProgramFiles",
            "ProgramFiles(x86)",
            "ProgramW6432",
            "windir",
            "TEMP",
            "TMP",
    };

    /**
     * Captures four groups from one log line: the interface type, an optional single drive-letter
     * character, four colon-separated numbers used as the SCSI id (for example "0:0:1:0"), and the
     * device id that precedes a literal backslash and closing brace.
     */
    private static final String PATTERN_GET_DISK_INFO = "InterfaceType=(.*);.*DriveLetter=(.?);.*=(\\d+?:\\d+?:\\d+?:\\d+);.*DeviceId=(.*)\\\\}";

    private static final String DISK_TYPE_SCSI = "SCSI";

    /**
     * Resolved once when the class is initialized; it names the action when ScriptExecution
     * reports an exception.
     */
    private static final String ACTION_NAME = Lang.get("services.file.indexing.collect.title");

    /**
     * PowerShell that prints TEMP if it is set and otherwise the .NET temp path, so the
     * transporter path receives a folder even without TEMP.
     */
    private static final String GET_TEMP_PATH_COMMAND = "if ($env:TEMP) { $env:TEMP } else { [System.IO.Path]::GetTempPath() }";

    /**
     * Never throws for failures inside the try: every exception is turned into a failed
     * PrepareResponse, so the indexing flow continues.
     */
    public PrepareResponse prepare(final PrepareRequest request) throws Exception {
        VirtualMachine vm = request.getVm();

        try {
            alerter.l7info(Options.prefixedBy(vm),
                    "services.file.indexing.prepare.run");

            PrepareResponse result = prepareCollectAction(request);

            // Set a list of system folders to skip during indexing
            if (!result.isFailed()) {
                // Computed only after a successful prepare, and the same list instance is set on
                // every volume, so changes to one volume's list show in all of them.
                List<String> skippedFolders = getSystemFolders(request);
                for (FileIndexingDiskVolumeInfoDto disk : result.getDiskVolumeInfo()) {
                    disk.setSkippedFolders(skippedFolders);
                }
            }

            return result;
        } catch (RemoteException | ServiceConfigurationException |
                SmbDeploymentServiceException | AuthenticationMethodFailed | InvalidCredentialsException ex) {
            // Connection, configuration, deployment and credential errors go to ScriptExecution's
            // own handling; anything else falls to the generic alert below.
            request.getScriptExecution().processException(vm, ex, ACTION_NAME);
            return PrepareResponse.failed(ex);
        } catch (Exception ex) {
            alerter.error(ex); // do not break indexing flow but alert user
            return PrepareResponse.failed(ex);
        }
    }

    /**
     * Returns nothing and reports every failure through the alerter, so a failed cleanup never
     * stops the caller; it routes to cleanupViaTransporter when a transporter host is set.
     */
    public void cleanup(final CleanupRequest request) {
        VirtualMachine vm = request.getVm();
        alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.run.cleanup.vm");

        // Cast without a check: the request must carry a Credential, not just an Identifiable, or
        // a ClassCastException is caught and alerted below.
        Credential credential = (Credential) request.getCredential();
        StopListener stopListener = request.getStopListener();
        TransporterHost transporterHost = request.getTransporterHost();

        try {
            if (transporterHost != null) {
                alerter.l7info(Options.prefixedBy(vm),
                        "services.file.indexing.cleanup.via.transporter", transporterHost.getName());
                cleanupViaTransporter(transporterHost, credential, vm, stopListener);
                return;
            }

            ScriptExecution scriptExecution = request.getScriptExecution();

            String baseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);

            // Without a temp path the indexing folder cannot be located, so cleanup is skipped
            // with a warning rather than an error.
            if (Strings.isEmpty(baseFolder)) {
                alerter.l7warn(Options.prefixedBy(vm),
                        "services.file.indexing.cleanup.temp.path.unknown");
                return;
            }

            // Must produce the same folder that prepareCollectAction created, or the log, scripts
            // and deleteFolder call target a different location.
            String targetWinBaseFolder = baseFolder.trim().concat(INDEXING_FOLDER);

            // Attempt to kill the process whose ID is downloaded from a log file (if any)
            String processId = null;

            try {
                // Any download or parse failure, a missing log included, leaves processId null so
                // the kill step is skipped instead of aborting cleanup.
                processId = toProcessId(scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + CLEANUP_LOG));
            } catch (Throwable e) {
                // ignored; the kill step is skipped
            }

            // Only a purely numeric ID reaches the command line, so log content such as "done" or
            // an empty file never becomes a taskkill argument.
            if (!Strings.isEmpty(processId)) {
                String programPath = TASK_KILL + processId;

                // The exit code is only logged; a failed kill does not stop the cleanup scripts
                // from running.
                Integer exitCode = scriptExecution.startProgramInGuest(
                        vm,
                        credential,
                        programPath,
                        "",
                        stopListener);

                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.kill.process.action",
                        exitCode, processId);
            }

            // Upload the cleanup.bat/ps1 files
            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_BAT_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + CLEANUP_BAT);
            } catch (Exception e) {
                // Wraps the upload error with a localized message and the original cause; the
                // outer catch alerts it and skips running and deleting.
                throw new Exception(
                        Lang.get("services.file.indexing.cleanup.error.upload.cleanup.bat"),
                        e);
            }

            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_PS1_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + CLEANUP_PS1);
            } catch (Exception e) {
                throw new Exception(
                        Lang.get("services.file.indexing.cleanup.error.upload.cleanup.ps1"),
                        e);
            }

            // Runs cleanup.bat by full path inside the indexing folder, so it depends on both
            // uploads above having succeeded.
            Integer exitCode = scriptExecution.startProgramInGuest(
                    vm,
                    credential,
                    targetWinBaseFolder + CLEANUP_BAT,
                    "",
                    stopListener);

            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.action", exitCode);

            // Delete the uploaded files and empty folder
            scriptExecution.deleteFolder(vm, credential, targetWinBaseFolder);
        } catch (Exception e) {
            // Perform only in case of error - do not break indexing flow
            alerter.error(e);
        }
    }

    /**
     * Returns a list of system folders on the current guest. If it fails, the
     * default system folders will be returned.
     *
     * @param request Collect request.
     * @return see description.
     */
    private List<String> getSystemFolders(final PrepareRequest request) {
        ScriptExecution scriptExecution = request.getScriptExecution();
        TransporterHost transporterHost = request.getTransporterHost();
        Identifiable credential = request.getCredential();

        String[] variables = new String[0];
        try {
            String[] names = WINDOWS_ENVIRONMENT_VARIABLE_NAMES;
            // The transporter path needs a Credential cast, while ScriptExecution takes the
            // Identifiable; a failed cast is caught and alerted like any other error.
            variables =
                    transporterHost != null
                    ? transporterDiscoveryService.getEnvironmentalVariables(
                    transporterHost, (Credential) credential, names, DAY_IN_SECONDS, null)
                    : scriptExecution.readEnvironmentVariableInGuest(
                    request.getVm(), credential, names, null);
        } catch (Exception ex) { // don't break indexing flow
            alerter.error(ex);
        }

        return removeDiskLetterFromThePaths(variables);
    }

    /**
     * Removes disk letter from the paths.
     *
     * @param variables environmental variables.
     * @return modified variables.
     */
    private List<String> removeDiskLetterFromThePaths(final String[] variables) {
        // Three characters cover a drive letter, a colon and a backslash; the code checks only the
        // length, not the prefix itself.
        int systemFolderNameIndex = 3;
        List<String> result = new ArrayList<>(DEFAULT_WINDOWS_SYSTEM_FOLDERS);
        // A null array, which a reader may return, yields just the defaults.
        if (variables == null) {
            return result;
        }

        // A value of exactly three characters such as "C:\" passes the filter and adds an empty
        // string, while shorter values are dropped; duplicates are skipped with a linear contains
        // check.
        Arrays.stream(variables)
                .filter(variable -> variable.length() >= systemFolderNameIndex)
                .forEach(variable -> {
                    String systemFolderName = variable.substring(systemFolderNameIndex);
                    if (!result.contains(systemFolderName)) {
                        result.add(systemFolderName);
                    }
                });

        return result;
    }

    /**
     * Mirrors cleanup for a transporter host; every failure, including the temp-path lookup, is
     * alerted here and never thrown.
     */
    private void cleanupViaTransporter(TransporterHost transporterHost, Credential credential, VirtualMachine vm, StopListener stopListener) {
        try {
            // Throws when the PowerShell command reports failure, which lands in the outer catch
            // and skips the whole cleanup.
            String targetWinBaseFolder = getTempPath(transporterHost, credential, stopListener);

            // Attempt to kill the process whose ID is downloaded from a log file (if any)
            String processId = null;
            try {
                String cleanupLogPath = targetWinBaseFolder + CLEANUP_LOG;
                // As in cleanup, any failure reading or parsing the log leaves processId null so
                // the kill step is skipped.
                processId = toProcessId(transporterDiscoveryService.downloadText(transporterHost, credential, cleanupLogPath, DAY_IN_SECONDS, stopListener));
            } catch (Throwable e) {
                // ignored; the kill step is skipped
            }

            if (!Strings.isEmpty(processId)) {
                String programPath = TASK_KILL + processId;

                // The output stream is discarded; only the exit code is logged with the process
                // ID.
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost, credential,
                        programPath, new ByteArrayOutputStream(), DAY_IN_SECONDS, stopListener);

                alerter.l7info(
                        Options.prefixedBy(vm),
                        "services.file.indexing.kill.process.action",
                        response.getExitCode(),
                        processId);
            }

            // Upload the cleanup.bat/ps1 files
            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_BAT_RESOURCE)) {
                // Uploaded by bare file name, unlike the ScriptExecution path, so the file lands
                // in the transporter's working location and is moved into the indexing folder by
                // the command below.
                transporterDiscoveryService.uploadFile(transporterHost, credential, stream, CLEANUP_BAT, stopListener);
            } catch (Exception e) {
                throw new Exception(
                        Lang.get("services.file.indexing.cleanup.error.upload.cleanup.bat"),
                        e);
            }

            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_PS1_RESOURCE)) {
                transporterDiscoveryService.uploadFile(transporterHost, credential, stream, CLEANUP_PS1, stopListener);
            } catch (Exception e) {
                throw new Exception(
                        Lang.get("services.file.indexing.cleanup.error.upload.cleanup.ps1"),
                        e);
            }

            // Full path used to run the script after the move; it assumes targetWinBaseFolder
            // already exists from prepare.
            String cleanupBatFile = targetWinBaseFolder + CLEANUP_BAT;

            // Move the uploaded cleanup.bat/ps1 files into the indexing folder,
            // then execute cleanup.bat
            String command = String.format(
                    "move %s \"%s\" && move %s \"%s\" && cd .. && \"%s\"",
                    CLEANUP_BAT, targetWinBaseFolder, CLEANUP_PS1, targetWinBaseFolder, cleanupBatFile);

            Integer exitCode;

            // Output is captured so it can be logged alongside the script name after a successful
            // run.
            try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost, credential,
                        command, scriptOutput, DAY_IN_SECONDS, stopListener);

                exitCode = response.getExitCode();
                alerter.l7info("services.file.indexing.execute.script.file", 
                        CLEANUP_BAT, scriptOutput.toString());
                
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.action", exitCode);
            } catch (Exception e) {
                // Remove cleanup.bat/ps1 in case of error running the cleanup command
                String delCommand = String.format("del %s && del %s", CLEANUP_BAT, CLEANUP_PS1);
                // Best-effort removal of the two files from the working location when the combined
                // command throws; if this delete also throws, the outer catch alerts it and the
                // folder deletion below is skipped.
                transporterDiscoveryService.executeCommand(transporterHost, credential,
                        delCommand, new ByteArrayOutputStream(), DAY_IN_SECONDS, stopListener);
            }

            // Delete the uploaded files and empty folder
            transporterDiscoveryService.deleteFolder(transporterHost, credential, targetWinBaseFolder, DAY_IN_SECONDS, stopListener);
        } catch (Exception e) {
            // Perform only in case of error - do not break indexing flow
            alerter.error(e);
        }
    }

    /**
     * Returns the process ID read from a log file, or null if the content is not a numeric process ID.
     *
     * @param logContent content of the log file.
     * @return see description.
     */
    private static String toProcessId(final String logContent) {
        if (logContent == null) {
            return null;
        }
        String value = logContent.trim();
        return value.matches("\\d+") ? value : null;
    }

    /**
     * Returns the transporter's temp path plus INDEXING_FOLDER, rethrowing its own exceptions
     * unchanged and wrapping every other Throwable in a TransporterDiscoveryServiceException.
     */
    private String getTempPath(TransporterHost transporterHost, Credential credential, StopListener stopListener)
    throws TransporterDiscoveryServiceException
    {
        try {
            try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                ExecuteCommandResponse response = transporterDiscoveryService.executePowershellCommand(
                        transporterHost, credential, GET_TEMP_PATH_COMMAND, scriptOutput, DAY_IN_SECONDS, stopListener);

                // A null response is not treated as failure; the captured output is used as is.
                if (response != null && response.isFailed()) {
                    throw new TransporterDiscoveryServiceException(Lang.get("services.transporter.temp.path.failed",
                            response.getResult(), response.getExitCode()));
                }

                // ByteArrayOutputStream.toString never returns null, so empty output yields just
                // INDEXING_FOLDER rather than null or an empty string.
                String targetWinBaseFolder = scriptOutput.toString();
                return targetWinBaseFolder != null ? targetWinBaseFolder.trim().concat(INDEXING_FOLDER) : null;
            }
        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Delegates to the transporter variant when a host is set; otherwise creates the folder,
     * uploads both scripts, runs the batch file and parses its log.
     */
    private PrepareResponse prepareCollectAction(final PrepareRequest request) throws Exception {
        VirtualMachine vm = request.getVm();
        Identifiable credential = request.getCredential();
        StopListener stopListener = request.getStopListener();

        ScriptExecution scriptExecution = request.getScriptExecution();
        List<String> skippedScsiIdList = request.getSkippedScsiIdList();

        TransporterHost transporterHost = request.getTransporterHost();

        if (transporterHost != null) {
            alerter.l7info("services.file.indexing.prepare.via.transporter", transporterHost.getName());
            return prepareCollectActionViaTransporter(transporterHost, (Credential) credential, stopListener, vm, skippedScsiIdList);
        }

        // An empty temp path is reported as a failed response instead of an exception, so prepare
        // returns it without going through its catch blocks.
        String targetWinBaseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);

        if (Strings.isEmpty(targetWinBaseFolder)) {
            String reason = Lang.get("services.file.indexing.error.get.temp.folder", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        targetWinBaseFolder = targetWinBaseFolder.trim().concat(INDEXING_FOLDER);
        // Created before the uploads so both files can be written into it by full path.
        scriptExecution.createFolder(vm, credential, targetWinBaseFolder);

        // Upload the 2 list-disk files
        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_BAT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + LIST_DISK_BAT);
        } catch (Exception e) {
            // The thrown exception reaches prepare's generic catch, which alerts it and returns a
            // failed response.
            throw new Exception(
                    Lang.get("services.file.indexing.error.upload.list.disk.bat"),
                    e);
        }

        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_PS1_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + LIST_DISK_PS1);
        } catch (Exception e) {
            throw new Exception(
                    Lang.get("services.file.indexing.error.upload.list.disk.ps1"),
                    e);
        }

        // The exit code is only logged; success is judged by whether the log file below has
        // content.
        Integer exitCode = scriptExecution.startProgramInGuest(
                vm,
                credential,
                targetWinBaseFolder + LIST_DISK_BAT,
                "",
                stopListener);

        String listDiskInfo = null;

        try {
            // Any download failure leaves listDiskInfo null and takes the empty-result branch, so
            // a missing log becomes a failed response rather than an exception.
            listDiskInfo = scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + LIST_DISK_LOG);
        } catch (Throwable e) {
            // ignored; an empty result is reported below
        }

        if (Strings.isEmpty(listDiskInfo)) {
            String reason = Lang.get("services.file.indexing.error.get.drives", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        alerter.l7info("services.file.indexing.list.label.disk.action", exitCode, listDiskInfo);

        // Reads the skipped SCSI ids from the request again; this is the same source stored in
        // skippedScsiIdList above.
        return PrepareResponse.success(buildVolumeInfoPack(listDiskInfo, request.getSkippedScsiIdList()));
    }

    private PrepareResponse prepareCollectActionViaTransporter(TransporterHost transporterHost, Credential credential,
                                                               StopListener stopListener, VirtualMachine vm, List<String> skippedScsiIdList) throws Exception {
        // Unlike the temp-path failure branch below, a failed PowerShell call throws here and
        // reaches prepare's generic catch.
        String targetWinBaseFolder = getTempPath(transporterHost, credential, stopListener);

        if (Strings.isEmpty(targetWinBaseFolder)) {
            String reason = Lang.get("services.file.indexing.error.get.temp.folder", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        transporterDiscoveryService.createFolder(transporterHost, credential, targetWinBaseFolder, DAY_IN_SECONDS, stopListener);

        // Upload the 2 list-disk files
        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_BAT_RESOURCE)) {
            // Uploaded by bare file name to the transporter's working location; the command below
            // moves both files into the indexing folder before the batch file runs.
            transporterDiscoveryService.uploadFile(transporterHost, credential, stream,  LIST_DISK_BAT, stopListener);
        } catch (Exception e) {
            throw new Exception(
                    Lang.get("services.file.indexing.error.upload.list.disk.bat"),
                    e);
        }

        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_PS1_RESOURCE)) {
            transporterDiscoveryService.uploadFile(transporterHost, credential, stream, LIST_DISK_PS1, stopListener);
        } catch (Exception e) {
            throw new Exception(
                    Lang.get("services.file.indexing.error.upload.list.disk.ps1"),
                    e);
        }

        String scriptFile = targetWinBaseFolder + LIST_DISK_BAT;

        // Move the uploaded listlabeldisk.bat/ps1 files into the indexing folder,
        // then execute listlabeldisk.bat
        String command = String.format(
                "move %s \"%s\" && move %s \"%s\" && cd .. && \"%s\"",
                LIST_DISK_BAT, targetWinBaseFolder, LIST_DISK_PS1, targetWinBaseFolder, scriptFile);

        Integer exitCode;

        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            // Runs with the stop listener, like the other transporter calls in this method.
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(
                    transporterHost, credential, command, scriptOutput, DAY_IN_SECONDS, stopListener);

            exitCode = response.getExitCode();
            alerter.l7info("services.file.indexing.execute.script.file", scriptFile, scriptOutput.toString());
        }

        // The log is expected in the indexing folder, where the batch file writes it after the "cd
        // ..".
        final String logFileName = targetWinBaseFolder + LIST_DISK_LOG;
        // Unlike the ScriptExecution path, a download failure here is not caught and propagates to
        // prepare, which turns it into a failed response.
        final String listDiskInfo = transporterDiscoveryService.downloadText(
                transporterHost, credential, logFileName, DAY_IN_SECONDS, stopListener);

        if (Strings.isEmpty(listDiskInfo)) {
            String reason = Lang.get("services.file.indexing.error.get.drives", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        alerter.l7info("services.file.indexing.list.label.disk.action", exitCode, listDiskInfo);

        return PrepareResponse.success(buildVolumeInfoPack(listDiskInfo, skippedScsiIdList));
    }

    /**
     * Parses each line that matches PATTERN_GET_DISK_INFO into one DTO per drive label, keeping
     * log order; lines that do not match are ignored, and skippedScsiIdList must not be null.
     */
    static List<FileIndexingDiskVolumeInfoDto> buildVolumeInfoPack(String liskDiskInfoLog, List<String> skippedScsiIdList) {
        // Each log line carries the interface type, drive letter, SCSI address and device id of a volume
        String[] disksInfo = liskDiskInfoLog.trim().split("\r\n|\n");

        // Insertion order keeps volumes in log order, and the drive-label key means several lines
        // for one label produce a single DTO that keeps the first line's device id.
        Map<String, FileIndexingDiskVolumeInfoDto> volumeInfoPack = new LinkedHashMap<>();
        Set<String> skippedDriveLabels = new HashSet<>();
        Pattern patternGetDiskInfo = Pattern.compile(PATTERN_GET_DISK_INFO);

        for (String diskInfo : disksInfo) {
            if (Strings.isEmpty(diskInfo)) {
                continue;
            }

            Matcher matcher = patternGetDiskInfo.matcher(diskInfo);

            if (matcher.find()) {
                String interfaceType = matcher.group(1);
                // A line whose letter group captured nothing yields the label ":\", so every such
                // line shares one entry.
                String driveLabel = matcher.group(2) + ":\\";
                String scsiId = matcher.group(3);
                String deviceId = matcher.group(4);

                // The comparison is case-sensitive, and only SCSI disks are skipped; a skipped id
                // on another interface type is kept.
                if (interfaceType.equals(DISK_TYPE_SCSI) && skippedScsiIdList.contains(scsiId)) {
                    skippedDriveLabels.add(driveLabel);
                } else {
                    // Each new volume gets a fresh random UUID, so repeated parsing of the same
                    // log gives different identifiers.
                    volumeInfoPack.computeIfAbsent(driveLabel,
                            label -> new FileIndexingDiskVolumeInfoDto()
                                    .setUuid(UUID.randomUUID().toString())
                                    .setDriveLabel(label)
                                    .setDriveLetter(null)
                                    .setDriveUuid(deviceId));
                }
            }
        }

        // Removal happens after the loop, so a label is dropped even if an earlier non-skipped
        // line added it: lines "D" on "0:0:1:0" (skipped) and "D" on another interface leave no
        // "D:\" entry.
        volumeInfoPack.keySet().removeAll(skippedDriveLabels);

        // Copied into a new list so the caller does not hold a view backed by the map.
        return new ArrayList<>(volumeInfoPack.values());
    }
}
