package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.SmbDeploymentSession;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.windows.runner.InstallRunnerService;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.slf4j.Logger;

/**
 * The Windows (CIFS) side of PackageDeploymentServiceImpl: files go over the administrative shares
 * (SMB), and installers and scripts run on the host through the install runner, a one-off Windows
 * service started through the service control manager.
 */
class WindowsPackageDeployment {

    /**
     * The folder a transporter is looked for in when the caller names none, as on Linux
     * (/opt/examplevendor/transporter).
     */
    static final String DETECT_FOLDER = "C:\\Program Files\\examplevendor\\Transporter\\";

    static final String ID_FILE_NAME = "bhsvc.id";

    static final String SERVICE_NAME = "bhsvc";

    static final String SERVICE_EXE = "bhsvc.exe";

    /**
     * The installation script a package may carry; it is run silently when present.
     */
    static final String INSTALL_SCRIPT = "install.bat";

    private static final String STAGING_ROOT = "C:\\Windows\\Temp\\";

    private static final String OS_VERSION_FILE = "osversion.txt";

    private static final int INSTALL_TIMEOUT_MILLIS = 30 * 60 * 1000;

    private static final int DETECT_TIMEOUT_MILLIS = 5 * 60 * 1000;

    private final Logger logger;

    private final SmbDeploymentService smb;

    private final WindowsServiceControl serviceControl;

    private final InstallRunnerService runner;

    WindowsPackageDeployment(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.smb = new SmbDeploymentServiceImpl();
        this.serviceControl = new WindowsServiceControlImpl(logger, dumpLogger);
        this.runner = new InstallRunnerService(logger, dumpLogger, smb, serviceControl);
    }

    DeployPackageResponse deploy(DeployPackageRequest request) throws Exception {
        EndpointInfo endpoint = request.getEndpointInfo();
        HostInfo hostInfo = hostInfo(endpoint);
        TransporterPackageOptions options = request.getOptions();
        String folder = withBackslash(request.getTargetFolder() != null ? request.getTargetFolder()
                : "C:\\Program Files\\" + options.getProductName() + "\\transporter");
        String idFile = smbPath(hostInfo, folder + ID_FILE_NAME);
        boolean installed = smb.checkFile(new CheckFileRequest(hostInfo, idFile));
        if (installed && !request.isForce() && !request.isUpdate() && !request.isRepair()) {
            return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, readKey(hostInfo, idFile), null);
        }
        String staging = STAGING_ROOT + baseName(options.getProductName()) + "Deploy\\";
        String stagingSmb = smbPath(hostInfo, staging);
        smb.createFolder(new CreateFolderRequest(hostInfo, stagingSmb));
        try {
            runner.uploadInstallRunner(hostInfo, stagingSmb, null);
            Integer failure = installDependencies(hostInfo, options, staging, stagingSmb);
            if (failure != null) {
                return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, failure, null, null);
            }
            if (installed) {
                // the running transporter holds its files: it goes before they are replaced
                serviceControl.deleteService(new DeleteServiceRequest(hostInfo, SERVICE_NAME, true).setRequireAbsent(true));
            }
            logger.info("Uploading {} to {} on {}", options.getPackageFile().getName(), folder, endpoint.getHostname());
            boolean hasInstallScript = uploadPackage(hostInfo, options.getPackageFile(), folder);
            byte[] idAndKey = installed && !options.isInjectKey() ? read(hostInfo, idFile) : null;
            if (!DeployUtils.containsIdAndKey(idAndKey)) {
                idAndKey = DeployUtils.generateIdAndKey();
                smb.uploadFile(new UploadFileRequest(hostInfo, idFile, new ByteArrayInputStream(idAndKey)));
            }
            int exitCode = 0;
            if (hasInstallScript) {
                exitCode = runScript(hostInfo, staging, stagingSmb, "install_package.bat",
                        "call \"" + folder + INSTALL_SCRIPT + "\" -s" + (options.getPort() == null ? "" : " " + options.getPort()),
                        INSTALL_TIMEOUT_MILLIS);
                if (exitCode != 0) {
                    return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, exitCode, null, null);
                }
            } else {
                String binaryPath = "\"" + folder + SERVICE_EXE + "\"" + (options.getPort() == null ? "" : " " + options.getPort());
                serviceControl.deleteService(new DeleteServiceRequest(hostInfo, SERVICE_NAME, true).setRequireAbsent(true));
                serviceControl.createService(new CreateServiceRequest(hostInfo, SERVICE_NAME, options.getProductName() + " Transporter",
                        binaryPath, CreateServiceRequest.START_TYPE.AUTO));
                serviceControl.startService(new StartServiceRequest(hostInfo, SERVICE_NAME));
            }
            return new DeployPackageResponse(installed ? DeployPackageResponse.RESULT.ALREADY_EXIST : DeployPackageResponse.RESULT.DEPLOYED,
                    exitCode, DeployUtils.extractKey(idAndKey), null);
        } finally {
            deleteQuietly(hostInfo, stagingSmb);
        }
    }

    /**
     * Runs the installer of each dependency; the exit code of the first one that failed and may not, else null.
     */
    private Integer installDependencies(HostInfo hostInfo, TransporterPackageOptions options, String staging, String stagingSmb)
            throws Exception {
        if (options.getDependencies() == null) {
            return null;
        }
        boolean skipVcRedist = options instanceof WindowsTransporterPackageOptions windows && windows.isSkipVcRedist();
        int index = 0;
        for (Dependency dependency : options.getDependencies()) {
            String name = dependency.getFile().getName();
            String lower = name.toLowerCase(Locale.ROOT);
            if (skipVcRedist && (lower.contains("vcredist") || lower.contains("vc_redist"))) {
                logger.info("Skipping {} on {}", name, hostInfo.getHost());
                continue;
            }
            try (InputStream in = Files.newInputStream(dependency.getFile().toPath())) {
                smb.uploadFile(new UploadFileRequest(hostInfo, stagingSmb + name, in));
            }
            String command = lower.endsWith(".msi")
                    ? "msiexec /i \"" + staging + name + "\" /qn /norestart"
                    : "\"" + staging + name + "\" /install /quiet /norestart";
            int exitCode = runScript(hostInfo, staging, stagingSmb, "dependency" + index++ + ".bat", command, INSTALL_TIMEOUT_MILLIS);
            if (!succeeded(dependency.getSuccessOn(), exitCode)) {
                if (dependency.isOptional()) {
                    logger.warn("{} ended with exit code {} on {}; going on without it", name, exitCode, hostInfo.getHost());
                } else {
                    return exitCode;
                }
            }
        }
        return null;
    }

    private static boolean succeeded(int[] successOn, int exitCode) {
        if (successOn == null || successOn.length == 0) {
            return exitCode == 0;
        }
        for (int code : successOn) {
            if (code == exitCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unpacks the package (a 7-Zip archive) here and copies its files into the folder on the host;
     * true when it carries an installation script.
     */
    private boolean uploadPackage(HostInfo hostInfo, File packageFile, String folder) throws Exception {
        Path unpacked = Files.createTempDirectory("windows-package");
        try {
            List<String> files = new ArrayList<>();
            try (SevenZFile archive = SevenZFile.builder().setFile(packageFile).get()) {
                SevenZArchiveEntry entry;
                while ((entry = archive.getNextEntry()) != null) {
                    Path target = unpacked.resolve(entry.getName()).normalize();
                    if (!target.startsWith(unpacked)) {
                        throw new IOException("entry " + entry.getName() + " of " + packageFile.getName() + " leaves its folder");
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                        continue;
                    }
                    Files.createDirectories(target.getParent());
                    try (InputStream in = archive.getInputStream(entry)) {
                        Files.copy(in, target);
                    }
                    files.add(unpacked.relativize(target).toString().replace('/', '\\'));
                }
            }
            try (SmbDeploymentSession session = smb.openSession(hostInfo)) {
                session.createFolder(smbPath(hostInfo, folder));
                for (String file : files) {
                    int slash = file.lastIndexOf('\\');
                    if (slash > 0) {
                        session.createFolder(smbPath(hostInfo, folder + file.substring(0, slash)));
                    }
                    try (InputStream in = Files.newInputStream(unpacked.resolve(file.replace('\\', File.separatorChar)))) {
                        session.uploadFile(smbPath(hostInfo, folder + file), in, null);
                    }
                }
            }
            return files.stream().anyMatch(INSTALL_SCRIPT::equalsIgnoreCase);
        } finally {
            try (Stream<Path> paths = Files.walk(unpacked)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    SimpleDetectProductResponse detect(EndpointInfo endpoint) throws Exception {
        HostInfo hostInfo = hostInfo(endpoint);
        boolean folder = smb.checkFolder(new CheckFolderRequest(hostInfo, smbPath(hostInfo, DETECT_FOLDER)));
        boolean installed = folder && smb.checkFile(new CheckFileRequest(hostInfo, smbPath(hostInfo, DETECT_FOLDER + ID_FILE_NAME)));
        return new SimpleDetectProductResponse(folder, installed);
    }

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws Exception {
        HostInfo hostInfo = hostInfo(request.getEndpointInfo());
        String idFile = smbPath(hostInfo, request.getTargetFile());
        if (!request.isInjectOnly()) {
            byte[] content = read(hostInfo, idFile);
            if (DeployUtils.containsIdAndKey(content)) {
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST,
                        DeployUtils.encodeHex(DeployUtils.extractKey(content)), 0);
            }
            if (request.isDetectOnly()) {
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null, 0);
            }
        }
        byte[] idAndKey = DeployUtils.generateIdAndKey();
        smb.uploadFile(new UploadFileRequest(hostInfo, idFile, new ByteArrayInputStream(idAndKey)));
        return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED,
                DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)), 0);
    }

    /**
     * Reads the caption, version and product type of the OS through WMI; a server product type
     * (2 or 3) adds nothing to the caption, which already names the server edition.
     */
    DetectOsVersionResponse detectOsVersion(EndpointInfo endpoint) throws Exception {
        HostInfo hostInfo = hostInfo(endpoint);
        String staging = STAGING_ROOT + "osdetect\\";
        String stagingSmb = smbPath(hostInfo, staging);
        smb.createFolder(new CreateFolderRequest(hostInfo, stagingSmb));
        try {
            runner.uploadInstallRunner(hostInfo, stagingSmb, null);
            int exitCode = runScript(hostInfo, staging, stagingSmb, "osdetect.bat",
                    "powershell -NoProfile -NonInteractive -Command \"$o = Get-CimInstance Win32_OperatingSystem; "
                            + "[IO.File]::WriteAllLines('" + staging + OS_VERSION_FILE + "', @($o.Caption, $o.Version))\"",
                    DETECT_TIMEOUT_MILLIS);
            if (exitCode != 0) {
                return new DetectOsVersionResponse(exitCode, null, null, PackageDeploymentService.OS.WINDOWS.name());
            }
            String[] text = smb.downloadFile(new DownloadFileRequest(hostInfo, new String[]{stagingSmb + OS_VERSION_FILE}));
            String[] lines = text[0].trim().split("\\r?\\n");
            String name = lines[0].trim();
            String version = lines.length > 1 ? lines[1].trim() : null;
            return new DetectOsVersionResponse(0, name, version, PackageDeploymentService.OS.WINDOWS.name());
        } finally {
            deleteQuietly(hostInfo, stagingSmb);
        }
    }

    /**
     * Runs the uninstall scripts in order; without scripts the transporter service and folder are removed.
     */
    void uninstall(UninstallPackageRequest request) throws Exception {
        EndpointInfo endpoint = request.getEndpoint();
        HostInfo hostInfo = hostInfo(endpoint);
        if (request.getUninstallScripts() == null || request.getUninstallScripts().isEmpty()) {
            serviceControl.deleteService(new DeleteServiceRequest(hostInfo, SERVICE_NAME, true).setRequireAbsent(true));
            String productName = request.getOptions() == null ? null : request.getOptions().getProductName();
            String folder = productName == null ? DETECT_FOLDER : "C:\\Program Files\\" + productName + "\\transporter\\";
            smb.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath(hostInfo, folder)));
            return;
        }
        String staging = STAGING_ROOT + "uninstall\\";
        String stagingSmb = smbPath(hostInfo, staging);
        smb.createFolder(new CreateFolderRequest(hostInfo, stagingSmb));
        try {
            runner.uploadInstallRunner(hostInfo, stagingSmb, null);
            int index = 0;
            for (String script : request.getUninstallScripts()) {
                int exitCode = runScript(hostInfo, staging, stagingSmb, "uninstall" + index++ + ".bat", "call " + script, INSTALL_TIMEOUT_MILLIS);
                if (exitCode != 0) {
                    throw new PackageDeploymentServiceException("uninstall failed on " + endpoint.getHostname(), exitCode);
                }
            }
        } finally {
            deleteQuietly(hostInfo, stagingSmb);
        }
    }

    /**
     * Writes the command into a batch file in the staging folder and runs it through the install
     * runner there; the exit code of the command.
     */
    private int runScript(HostInfo hostInfo, String staging, String stagingSmb, String scriptName, String command, int timeout)
            throws Exception {
        String script = "@echo off\r\n" + command + "\r\nexit /b %ERRORLEVEL%\r\n";
        smb.uploadFile(new UploadFileRequest(hostInfo, stagingSmb + scriptName,
                new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))));
        ExitCodeInfo exitCode = runner.runScript(new RunScriptRequest(baseName(null))
                .setHostInfo(hostInfo)
                .setScriptName(staging + scriptName)
                .setTargetPath(stagingSmb)
                .setTimeout(timeout)).getExitCodeInfo();
        if (exitCode.getResult() != ExitCodeInfo.RESULT.SUCCESS) {
            throw new PackageDeploymentServiceException(scriptName + " did not run on " + hostInfo.getHost() + ": " + exitCode.getResult());
        }
        return exitCode.getScriptExitCode();
    }

    private byte[] read(HostInfo hostInfo, String smbPath) {
        try {
            if (!smb.checkFile(new CheckFileRequest(hostInfo, smbPath))) {
                return null;
            }
            return smb.downloadFileAsByteArray(new DownloadFileRequest(hostInfo, new String[]{smbPath}));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + smbPath + " on " + hostInfo.getHost(), e);
        }
    }

    private byte[] readKey(HostInfo hostInfo, String idFile) {
        byte[] content = read(hostInfo, idFile);
        return DeployUtils.containsIdAndKey(content) ? DeployUtils.extractKey(content) : null;
    }

    private void deleteQuietly(HostInfo hostInfo, String smbPath) {
        try {
            smb.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
        } catch (Exception e) {
            logger.warn("Cannot remove {} on {}: {}", smbPath, hostInfo.getHost(), e.getMessage());
        }
    }

    private static HostInfo hostInfo(EndpointInfo endpoint) {
        String username = endpoint.getCredentials() == null ? null : endpoint.getCredentials().getUsername();
        String password = endpoint.getCredentials() == null ? null : endpoint.getCredentials().getPassword();
        return new HostInfo(endpoint.getHostname(), username, password, endpoint.getTransporterHostProxyInfoDto(), HostInfo.OS_TYPE.WINDOWS);
    }

    private static String smbPath(HostInfo hostInfo, String path) {
        String value = path.replace('/', '\\');
        return value.startsWith("\\\\") || value.regionMatches(true, 0, "smb:", 0, 4) ? path : SmbUtils.createSmbPath(hostInfo, value);
    }

    private static String withBackslash(String folder) {
        String value = folder.replace('/', '\\');
        return value.endsWith("\\") ? value : value + "\\";
    }

    private static String baseName(String productName) {
        String base = productName == null ? "" : productName.replaceAll("[^A-Za-z0-9]", "");
        return base.isEmpty() ? "Product" : base;
    }
}
