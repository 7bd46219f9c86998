package com.company.product.services.deploy.windows.runner;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Runs a script on a Windows host without a remote shell: a small runner (a batch file that runs
 * the script and writes its exit code to a file) is uploaded next to the script over SMB, a
 * one-off Windows service starts it, and the exit code file is polled over SMB until it appears or
 * the timeout passes. The service is removed afterwards; the runner with deleteInstallRunner.
 */
public class InstallRunnerService {

    public static final String RUNNER_FILE_NAME = "install_runner.bat";
    public static final String EXIT_CODE_FILE_NAME = "install_runner.exitcode";

    private static final int DEFAULT_TIMEOUT_MILLIS = 10 * 60 * 1000;
    private static final long POLL_INTERVAL_MILLIS = 2000L;

    /**
     * Runs the script given as first argument and writes its exit code into the file given as
     * second argument (written under a temporary name first, so that a half-written code is never
     * read).
     */
    private static final String RUNNER_SCRIPT = "@echo off\r\n"
            + "call %1\r\n"
            + "echo %ERRORLEVEL%> \"%~2.tmp\"\r\n"
            + "move /Y \"%~2.tmp\" \"%~2\" > nul\r\n";

    private final Logger logger;
    private final Logger dumpLogger;
    private final SmbDeploymentService deploymentService;
    private final WindowsServiceControl serviceControl;

    public InstallRunnerService(Logger logger, Logger dumpLogger, SmbDeploymentService deploymentService, WindowsServiceControl serviceControl) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.deploymentService = deploymentService;
        this.serviceControl = serviceControl;
    }

    /**
     * Uploads the runner into the folder (an SMB path such as "smb://host/C$/folder/").
     */
    public void uploadInstallRunner(HostInfo hostInfo, String targetSmbFolder, StopListener stopListener) throws SmbDeploymentServiceException {
        try (InputStream in = new ByteArrayInputStream(RUNNER_SCRIPT.getBytes(StandardCharsets.US_ASCII))) {
            deploymentService.uploadFile(new UploadFileRequest(hostInfo, withSlash(targetSmbFolder) + RUNNER_FILE_NAME, in, stopListener));
            logger.info("Install runner uploaded to " + targetSmbFolder + " on " + hostInfo.getHost());
        } catch (SmbDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    /**
     * Removes the runner and its exit code file from the folder.
     */
    public void deleteInstallRunner(HostInfo hostInfo, String targetSmbFolder) throws SmbDeploymentServiceException {
        String folder = withSlash(targetSmbFolder);
        deploymentService.deleteFile(new DeleteFileRequest(hostInfo, new String[]{folder + RUNNER_FILE_NAME, folder + EXIT_CODE_FILE_NAME}));
    }

    /**
     * Runs the script through the runner uploaded to the request's target path and waits for its
     * exit code. SUCCESS carries the script's exit code; TIMEOUT when no code came in time;
     * FAILURE when the runner could not be started.
     */
    public RunScriptResponse runScript(RunScriptRequest request) throws SmbDeploymentServiceException {
        HostInfo hostInfo = request.getHostInfo();
        String folder = withSlash(request.getTargetPath());
        String exitCodeSmbPath = folder + EXIT_CODE_FILE_NAME;
        String localFolder = toLocalPath(folder);
        String serviceName = toServiceName(request.getProductName());
        int timeout = request.getTimeout() != null && request.getTimeout() > 0 ? request.getTimeout() : DEFAULT_TIMEOUT_MILLIS;

        if (deploymentService.checkFile(new CheckFileRequest(hostInfo, exitCodeSmbPath))) {
            deploymentService.deleteFile(new DeleteFileRequest(hostInfo, new String[]{exitCodeSmbPath}));
        }

        String binaryPath = "cmd.exe /c \"\"" + localFolder + RUNNER_FILE_NAME + "\" \"" + request.getScriptName() + "\" \""
                + localFolder + EXIT_CODE_FILE_NAME + "\"\"";
        dumpLogger.debug("Install runner command on " + hostInfo.getHost() + ": " + binaryPath);
        try {
            removeService(hostInfo, serviceName);
            serviceControl.createService(new CreateServiceRequest(hostInfo, serviceName, serviceName, binaryPath,
                    CreateServiceRequest.START_TYPE.DEMAND));
        } catch (WindowsServiceControlException e) {
            logger.warn("Install runner service cannot be created on " + hostInfo.getHost() + ": " + e.getMessage());
            return new RunScriptResponse(new ExitCodeInfo(ExitCodeInfo.RESULT.FAILURE, -1));
        }

        try {
            try {
                serviceControl.startService(new StartServiceRequest(hostInfo, serviceName));
            } catch (WindowsServiceControlException e) {
                // The runner is no service program: the service manager gives up waiting for it
                // to report, while the command it started goes on. The exit code file decides.
                logger.info("Install runner started on " + hostInfo.getHost() + " (" + e.getMessage() + ")");
            }
            return new RunScriptResponse(waitForExitCode(hostInfo, exitCodeSmbPath, timeout));
        } finally {
            removeService(hostInfo, serviceName);
        }
    }

    private ExitCodeInfo waitForExitCode(HostInfo hostInfo, String exitCodeSmbPath, int timeout) throws SmbDeploymentServiceException {
        long deadline = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < deadline) {
            if (deploymentService.checkFile(new CheckFileRequest(hostInfo, exitCodeSmbPath))) {
                byte[] content = deploymentService.downloadFileAsByteArray(new DownloadFileRequest(hostInfo, new String[]{exitCodeSmbPath}));
                String text = content == null ? "" : new String(content, StandardCharsets.US_ASCII).trim();
                try {
                    int code = Integer.parseInt(text);
                    logger.info("Install runner on " + hostInfo.getHost() + " finished with exit code " + code);
                    return new ExitCodeInfo(ExitCodeInfo.RESULT.SUCCESS, code);
                } catch (NumberFormatException e) {
                    logger.warn("Install runner on " + hostInfo.getHost() + " wrote no exit code: '" + text + "'");
                    return new ExitCodeInfo(ExitCodeInfo.RESULT.FAILURE, -1);
                }
            }
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new ExitCodeInfo(ExitCodeInfo.RESULT.FAILURE, -1);
            }
        }
        logger.warn("Install runner on " + hostInfo.getHost() + " did not finish within " + timeout + " ms");
        return new ExitCodeInfo(ExitCodeInfo.RESULT.TIMEOUT, -1);
    }

    private void removeService(HostInfo hostInfo, String serviceName) {
        try {
            serviceControl.deleteService(new DeleteServiceRequest(hostInfo, serviceName, true));
        } catch (WindowsServiceControlException e) {
            dumpLogger.debug("Install runner service " + serviceName + " not removed on " + hostInfo.getHost() + ": " + e.getMessage());
        }
    }

    /**
     * "smb://host/C$/folder/" (or "\\host\C$\folder\") on the host itself: "C:\folder\".
     */
    static String toLocalPath(String smbFolder) {
        String path = smbFolder.replace('\\', '/');
        if (path.startsWith("smb://")) {
            path = path.substring("smb://".length());
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        int hostEnd = path.indexOf('/');
        String rest = hostEnd < 0 ? "" : path.substring(hostEnd + 1);
        int shareEnd = rest.indexOf('/');
        String share = shareEnd < 0 ? rest : rest.substring(0, shareEnd);
        String inShare = shareEnd < 0 ? "" : rest.substring(shareEnd + 1);
        String drive = share.endsWith("$") ? share.substring(0, share.length() - 1) + ":" : share;
        String local = drive + "\\" + inShare.replace('/', '\\');
        return local.endsWith("\\") ? local : local + "\\";
    }

    private static String toServiceName(String productName) {
        String base = productName == null ? "Product" : productName.replaceAll("[^A-Za-z0-9]", "");
        return base + "InstallRunner";
    }

    private static String withSlash(String folder) {
        return folder.endsWith("/") || folder.endsWith("\\") ? folder : folder + "/";
    }
}
