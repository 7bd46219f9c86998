/*
 * Runs file-level recovery and filesystem listing on a target host by turning a user request into
 * a JSON script request, uploading helper scripts and executing them through the inherited
 * AbstractRecoveryService machinery. recover builds a RecoveryScriptRequest, then
 * recoverToLocation picks a Windows or Unix-like route from the proxy's or target's OS. When the
 * session is mounted to a proxy transporter, files are copied straight from the proxy to the
 * target instead of running scripts there. listFilesystem follows the same upload-and-execute
 * pattern with a ListScriptRequest, and getNumberWindowsDriveLetter runs a PowerShell command and
 * parses a count from its output. Script result codes become FileRecoveryServiceException, which
 * recover turns into an error RecoveryResponse instead of rethrowing.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.rts.core.recovery.ExecuteRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup rather than sharing one.
 */
@Component
@Scope("prototype")
public class FileRecoveryService extends AbstractRecoveryService {
    /**
     * Substring looked for inside an exception message, together with the IOException class name,
     * to spot OS permission failures in recover.
     */
    private static final String PERMISSION_DENINED = "Permission denied";
    /**
     * Get-PSDrive errors are silenced so an unused letter just skips the increment, and the count
     * is written as a single line behind a fixed marker that the pattern below extracts.
     */
    private static final String PS_DRIVE_LETTER_COUNT_SCRIPT = "& { $u=0; for($j=68;$j -le 90;$j++){ if(Get-PSDrive -Name ([char]$j) -PSProvider FileSystem -ErrorAction SilentlyContinue){$u++} }; Write-Output ('NKVDL=' + $u) }";
    /**
     * Multiline mode lets ^ and $ match each line, and the optional \r accepts CRLF endings, so an
     * output line "NKVDL=3\r" yields group "3".
     */
    private static final Pattern PS_DRIVE_LETTER_COUNT_PATTERN = Pattern.compile(
            "(?m)^NKVDL=(\\d+)\\r?$");
    /**
     * Timeout in seconds handed to executeCommand for the drive-letter count.
     */
    private static final int PS_DRIVE_LETTER_COUNT_TIMEOUT_SEC = 120;

    /**
     * Never throws: returns an empty RecoveryResponse on success and one built with true and a
     * message on any failure.
     */
    public RecoveryResponse recover(final AgentSessionContext context, final FileRecoveryRequest recoveryRequest) {
        getAlerter().l7info("services.rts.file.recovery.request", recoveryRequest);
        RecoveryResponse recoveryResponse = null;
        try {
            // The ExecuteRequest carries the single script request plus context, destination path
            // and overwrite behaviour, which the recoverTo* methods read back.
            ExecuteRequest executeRequest = new ExecuteRequest().addScriptRequest(
                            generateRecoveryRequest(context, recoveryRequest)).setContext(context).setPath(recoveryRequest.getPath()).
                setOverwriteBehaviour(recoveryRequest.getOverwriteBehaviour());
            // The script request is built before this switch, so it is generated even for a
            // recovery type that is then rejected here.
            switch (recoveryRequest.getRecoveryType()){
                case ORIGINAL:
                case CUSTOM:
                    ScriptResponse response = recoverToLocation(executeRequest);
                    checkScriptResponse(context, response);
                    break;
                default:
                    // Caught by the Throwable handler below, so the caller gets an error response
                    // with a null message.
                    throw new FeatureNotSupportedException("not supported recovery type " + recoveryRequest.getRecoveryType());
            }
        } catch (final RecoveryServerUnreachableException e){
            getAlerter().error(e);
            recoveryResponse = new RecoveryResponse(true, Utils.getDescription(e)).setInterrupted(true);
        } catch (FileRecoveryServiceException e){
            getAlerter().error(e);
            // Both the class name "java.io.IOException" and "Permission denied" must appear in the
            // message; then a localized credentials hint replaces the raw text.
            if(e.getMessage() != null && e.getMessage().contains(IOException.class.getName()) && e.getMessage().contains(PERMISSION_DENINED)) {
                recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.file.os.credentials.not.enough.permission"));
            } else {
                recoveryResponse = new RecoveryResponse(true, Utils.getDescription(e));
            }
        } catch (final Throwable t){
            getAlerter().error(t);
            recoveryResponse = new RecoveryResponse(true, null);
        }
        // recoveryResponse stays null only when no exception was caught.
        return recoveryResponse == null ? new RecoveryResponse() : recoveryResponse;
    }

    /**
     * getFiles runs twice per request: once for setFiles and again inside getFileTypes.
     */
    private RecoveryScriptRequest generateRecoveryRequest(final AgentSessionContext context,
                                                          final FileRecoveryRequest request){
        final RecoveryScriptRequest scriptRequest = new RecoveryScriptRequest();
        scriptRequest
                .setRecoveryType(request.getRecoveryType().name())
                .setOverwriteBehaviour(request.getOverwriteBehaviour().name())
                .setFiles(getFiles(context, request))
                .setFileTypes(getFileTypes(context, request))
                .setDebug(true)
                .setLogFile("script.log");
        // ORIGINAL adds disk mapping and mounted partitions; CUSTOM adds location, path and
        // possibly credentials; any other type adds nothing, as there is no default branch.
        switch (request.getRecoveryType()){
            case ORIGINAL:
                scriptRequest.setMapping(getDisks(context)).setMounted(getPartitions(context));
                break;
            case CUSTOM:
                // For non-Windows targets every backslash becomes a forward slash, e.g. "dir\sub"
                // becomes "dir/sub".
                scriptRequest.setLocation(request.getLocation().name()).setPath(context.isWindows() ? request.getPath()
                        : request.getPath().replace('\\', '/'));
                // Credentials are attached only when the custom location is CIFS.
                if(request.getLocation() == FileRecoveryRequest.LOCATION.CIFS) {
                    scriptRequest.setCredentials(getCredential(request.getCredentialDto()));
                }
                break;
        }
        scriptRequest.setScriptName("request.json");
        return scriptRequest;
    }

    /**
     * With a proxy mount the proxy transporter's OS decides the route; otherwise the target's OS
     * does.
     */
    private ScriptResponse recoverToLocation(final ExecuteRequest request) throws FileRecoveryServiceException {
        return  (request.getContext().isMountToProxyTransporter() ? 
                request.getContext().isProxyTransporterWindows() :
                request.getContext().isWindows()) ?
                recoverToWindows(request) : recoverToUnixLike(request);
    }

    private ScriptResponse recoverToWindows(final ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse response;
        try {
            // No scripts run in this branch; the file list is read from the script request and
            // copied from the proxy transporter to the target.
            if(request.getContext().isMountToProxyTransporter()) {
                //-----------------------
                //in case of VMAgent
                //-----------------------
                
                //this request contains paths only on proxy side - exactly what user has choosen for FLR: files, directories
                //List will contains only one object
                RecoveryScriptRequest scriptRequest = (RecoveryScriptRequest) request.getRequestList().get(0);
                
                // get(0) relies on recover having added exactly one script request.
                List<String> listUserSelectedFilePath = scriptRequest.getFiles();
                
                //prepare for windows copy to seperator char, for copy to UNIX all swap back 
                List<String> listUserSelectedFilePathFixed = new ArrayList<>();
                List<Integer> listSystemFilePathType = new ArrayList<>();
                // Builds parallel lists where entry i of the types belongs to file i; getFileTypes
                // must have at least as many entries as getFiles or get(i) throws.
                for (int i = 0; i < listUserSelectedFilePath.size(); i++) {
                    // "dir/a.txt" becomes "dir\a.txt" for the Windows copy.
                    String pathFixed = listUserSelectedFilePath.get(i).replace('/', '\\');
                    listUserSelectedFilePathFixed.add(pathFixed);
                    listSystemFilePathType.add(scriptRequest.getFileTypes().get(i));
                }
                
                TransporterHost targetVmAgent = request.getContext().getTransporterHost();
                TransporterHost sourceTransporter = request.getContext().getProxyTransporterHost();
                // The overwrite behaviour is converted to the FlrConstants enum before the
                // transfer.
                transferFileFromTransporterToVmAgent(sourceTransporter, targetVmAgent, listUserSelectedFilePathFixed, listSystemFilePathType,
                        request.getPath(),
                        DtoHelperService.convertTo(FlrConstants.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()));
                // A success response with exit code 0 is created so the check below treats the
                // transfer as succeeded.
                response = new ScriptResponse().setResponse(ExecuteCommandResponse.success(0));
            } else {
                //-----------------------
                //in case of Transporter
                //-----------------------

                request.addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_PS1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_BAT.getUploadResource().setSystemPath(WINDOWS_AGENT_PATH));
                // getCredential() must be non-null here; without a username an extra batch file
                // that moves the scripting files is uploaded.
                if(request.getContext().getCredential().getUsername() == null) {
                    request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
                }
                response = uploadAndExecuteScriptsWindows(request);
            }
            // Maps script result codes to FileRecoveryServiceException.
            checkScriptResponse(request.getContext(), response);
        } catch (final FileRecoveryServiceException e){
            // Rethrown as is so its message stays intact for the permission check in recover;
            // other throwables are logged and wrapped.
            throw e;
        } catch (final Throwable t){
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
        return response;
    }

    /**
     * Mirrors recoverToWindows, but paths keep their separators and shell scripts are uploaded.
     */
    private ScriptResponse recoverToUnixLike(final ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse response;
        try {
            if(request.getContext().isMountToProxyTransporter()) {
                //-----------------------
                //in case of VMAgent
                //-----------------------
                
                RecoveryScriptRequest scriptRequest = (RecoveryScriptRequest) request.getRequestList().get(0);
                List<String> listSystemFilePath = scriptRequest.getFiles();
                List<Integer> listSystemFilePathType = new ArrayList<>();
                // Copies the type for each file by index, so the type list must be at least as
                // long as the file list.
                for (int i = 0; i < listSystemFilePath.size(); i++) {
                    listSystemFilePathType.add(scriptRequest.getFileTypes().get(i));
                }
                
                TransporterHost targetVmAgent = request.getContext().getTransporterHost();
                TransporterHost sourceTransporter = request.getContext().getProxyTransporterHost();
                transferFileFromTransporterToVmAgent(sourceTransporter, targetVmAgent, listSystemFilePath, listSystemFilePathType,
                        request.getPath(),
                        DtoHelperService.convertTo(FlrConstants.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()));
                response = new ScriptResponse().setResponse(ExecuteCommandResponse.success(0));
            } else {
                //-----------------------
                //in case of Transporter
                //-----------------------
                request.addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                       .addUploadResource(FileRecoveryUploadList.MOUNT_SH.getUploadResource());
                // Agent mode ("-s" at LINUX_AGENT_PATH) is used when there is no transporter VID,
                // no username, or the host is a VMAGENT; otherwise "-s --physical" at
                // LINUX_TRANSPORTER_PATH.
                if (request.getContext().getTransporterVid() == null
                        || request.getContext().getCredential().getUsername() == null
                        || request.getContext().getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT)
                ) {
                    request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource()
                            .addParameter("-s").setSystemPath(LINUX_AGENT_PATH));
                } else {
                    request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource()
                            .addParameter("-s --physical").setSystemPath(LINUX_TRANSPORTER_PATH));
                }
                // Without a username the helper that moves the scripting files is uploaded as
                // well.
                if(request.getContext().getCredential().getUsername() == null) {
                    request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
                }
                response = uploadAndExecuteScriptsUnixLike(request);
            }
            checkScriptResponse(request.getContext(), response);
        } catch (final FileRecoveryServiceException e){
            // Kept unwrapped for the same reason as in recoverToWindows.
            throw e;
        } catch (final Throwable t){
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
        return response;
    }

    /**
     * Converts each selected path by its item type; a DISK expands to all its partitions, so the
     * result can be longer than getPaths(), and item types not listed are dropped.
     */
    @SuppressWarnings("unchecked")
    private List<String> getFiles(final AgentSessionContext context, final FileRecoveryRequest request){
        List<String> result = new ArrayList<>();
        for(final String filePath : request.getPaths()){
            switch (RtsUtils.getItemType(filePath)){
                case FILE:
                    result.add(RtsUtils.convertPath(context, filePath));
                    break;
                case PARTITION:
                    result.add(RtsUtils.convertPartition(context, filePath));
                    break;
                case DISK:
                    for(final String partition : RtsUtils.convertDisk(context, filePath)){
                        result.add(partition);
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Uses only the size of getFiles; type i comes from getPathObjects().get(i), so a disk
     * expanding to 3 partitions needs at least 3 path objects.
     */
    private List<Integer> getFileTypes(final AgentSessionContext context, final FileRecoveryRequest request){
        List<Integer> result = new ArrayList<>();
        List<String> files = getFiles(context, request);
        for(int i=0;i<files.size();i++){
            result.add(request.getPathObjects().get(i).getType());
        }
        return result;
    }

    /**
     * Unlike recover, the OS is taken only from context.isWindows() with no proxy check.
     */
    public ListItemsResult listFilesystem(final AgentSessionContext context, final String path) throws FileRecoveryServiceException {
        final ExecuteRequest executeRequest = new ExecuteRequest().setContext(context).addScriptRequest(generateListRequest(path));
        ScriptResponse response = context.isWindows() ? listFilesystemWindows(executeRequest) : listFilesystemUnixLike(executeRequest);
        checkScriptResponse(context, response);
        // A failed response without an error code mapped above still ends in an exception here.
        if(response.isFailed()){
            throw new FileRecoveryServiceException();
        }
        // Data read as Strings; null or empty data becomes an empty list.
        List logs = response.getResult(String.class).getData();
        return  new ListItemsResult(
                logs != null && !logs.isEmpty() ? logs : Collections.emptyList());
    }

    /**
     * One trailing backslash is removed, so "C:\" is sent as "C:" and "C:\\" as "C:\".
     */
    private ListScriptRequest generateListRequest(final String path){
        return new ListScriptRequest()
                .setDebug(true)
                .setPath(path.endsWith("\\") ? path.substring(0, path.length()-1) : path)
                .setLogFile("script.log")
                .setScriptName("request.json");
    }

    private ScriptResponse listFilesystemWindows(final ExecuteRequest request) throws FileRecoveryServiceException {
        AgentSessionContext context = request.getContext();
        // The finally block below clears the running-script flag whether execution succeeds or
        // fails.
        checkRunningScript(context);
        final ScriptResponse response;
        try {
            request.addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_PS1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_BAT.getUploadResource().setSystemPath(WINDOWS_AGENT_PATH));
            if(request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
            }
            response = uploadAndExecuteScriptsWindows(request);
        } catch (final Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            context.setRunningScript(false);
        }
        return response;
    }

    private ScriptResponse listFilesystemUnixLike(final ExecuteRequest request) throws FileRecoveryServiceException {
        AgentSessionContext context = request.getContext();
        try {
            // The same agent or physical choice as in recoverToUnixLike decides both the script
            // parameter and its upload path.
            request.addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                   .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_SH.getUploadResource().addParameter(
                                context.getTransporterVid() == null || context.getCredential().getUsername() == null
                                        || context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT) ?
                                        ("-s") : ("-s --physical")
                   ).setSystemPath(context.getTransporterVid() == null
                           || context.getCredential().getUsername() == null
                           || context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT) ?
                                        LINUX_AGENT_PATH :
                                        LINUX_TRANSPORTER_PATH));
            // Without a username the move-files helper is also uploaded.
            if(request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
            }
            return uploadAndExecuteScriptsUnixLike(request);
        } catch (final Throwable t){
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    public int getNumberWindowsDriveLetter(
            final AgentSessionContext context
    ) throws FileRecoveryServiceException {
        // Counts the used file system drive letters D..Z through PowerShell, started from cmd.exe.
        final String buildWindowsDriveLetterCountCommand =
                "powershell.exe -NoProfile -NonInteractive -Command \""
                        + PS_DRIVE_LETTER_COUNT_SCRIPT
                        + "\"";
        // Standard output of the command is collected in memory and parsed once the command
        // returns.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Runs under the host info username and password, through cmd.exe /C, which starts
            // PowerShell.
            ExecuteCommandResponse response = executeCommand(
                    context.getTransporterHostProxyInfo(),
                    context.getTransporterHost(),
                    context.getHostInfo().getUsername(),
                    context.getHostInfo().getPassword(),
                    "cmd.exe",
                    new String[] { "/C", buildWindowsDriveLetterCountCommand },
                    outputStream,
                    PS_DRIVE_LETTER_COUNT_TIMEOUT_SEC);
            // Output is decoded as UTF-8 and trimmed before parsing.
            String output = new String(outputStream.toByteArray(), StandardCharsets.UTF_8).trim();
            Integer usedCount = parseDriveLetterCount(output);
            // An unparsable output is turned into an error from the response's status.
            if (usedCount == null) {
                throw buildDriveLetterCountFailure(context, response);
            }
            return usedCount.intValue();
        } catch (final FileRecoveryServiceException e) {
            throw e;
        } catch (final Throwable t) {
            // Any other error, including a NumberFormatException for an oversized count, is
            // wrapped.
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * The last marker line wins, e.g. "NKVDL=2\nNKVDL=5" gives 5; else output made only of digits,
     * such as "4", is used; anything else, including "", returns null.
     */
    private static Integer parseDriveLetterCount(
            final String output
    ) {
        Matcher matcher = PS_DRIVE_LETTER_COUNT_PATTERN.matcher(output);
        String count = null;
        while (matcher.find()) {
            count = matcher.group(1);
        }
        if (count == null && output.matches("\\d+")) {
            count = output;
        }
        return count == null ? null : Integer.valueOf(count);
    }

    /**
     * A response that is present and not ok gives a command-failed message with host, result and
     * exit code, the host being "" when absent; otherwise a generic PowerShell failure message.
     */
    private static FileRecoveryServiceException buildDriveLetterCountFailure(
            final AgentSessionContext context,
            final ExecuteCommandResponse response
    ) {
        if (response != null && !response.isOk()) {
            TransporterHost transporterHost = context.getTransporterHost();
            return new FileRecoveryServiceException(
                    Lang.get("services.rts.recovery.server.command.failed",
                            new Object[] {
                                    transporterHost == null ? "" : transporterHost.getHost(),
                                    response.getResult(),
                                    response.getExitCode()
                            }));
        }
        return new FileRecoveryServiceException(
                Lang.get("services.rts.recovery.server.can.not.run.powershell.command"));
    }

    /**
     * Runs the base check first; a null result passes, and a non-success code becomes an
     * exception.
     */
    @Override
    protected void checkScriptResponse(final AgentSessionContext context, final ScriptResponse scriptResponse)
            throws FileRecoveryServiceException {
        super.checkScriptResponse(context, scriptResponse);
        if(scriptResponse.getResult() != null) {
            final ScriptResponseData<Object> responseData = scriptResponse.getResult(Object.class);
            if(responseData.isSuccess()){ return; }
            switch (responseData.getCode()){
                // Code 3 maps to the localized location error.
                case 3:
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.location"));
                case 12: //Some warnings occurred
                    StringBuilder sb = new StringBuilder();
                    int n = 0;
                    for (String errMessage : responseData.getWarnings()) {
                        getAlerter().error(errMessage);
                        // Each warning is logged and joined by newlines, so ["a","b"] gives the
                        // message "a\nb".
                        sb.append((n++ > 0) ? '\n':"").append(errMessage);
                    }
                    throw new FileRecoveryServiceException(sb.toString());
                default:
                    // Any other code wraps the script's own message in a general localized error.
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error.argument", responseData.getMessage()));
            }
        }
    }

}
