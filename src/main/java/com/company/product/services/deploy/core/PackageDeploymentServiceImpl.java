package com.company.product.services.deploy.core;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Deploys packages over SSH: the package is copied to the host and its installer run there; the
 * id and key file of the installed product is read or written with SCP. Windows (CIFS) endpoints
 * are served over SMB by WindowsPackageDeployment.
 */
public class PackageDeploymentServiceImpl implements PackageDeploymentService {

    private static final String TEMP_FOLDER = "/tmp";

    private static final int DEFAULT_SSH_PORT = 22;

    private final Logger logger;

    private final RemoteConsoleCommunicationService ssh;

    private final WindowsPackageDeployment windows;

    public PackageDeploymentServiceImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.ssh = RemoteConsoleCommunicationServiceFactory.create(logger, dumpLogger);
        this.windows = new WindowsPackageDeployment(logger, dumpLogger);
    }

    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException {
        if (isCifs(request.getEndpointInfo())) {
            return onWindows(() -> windows.deploy(request));
        }
        EndpointInfo endpoint = assertSsh(request.getEndpointInfo());
        Connection connection = connect(endpoint);
        try {
            ExecuteRequest.Builder builder = builder(endpoint, connection);
            File packageFile = request.getOptions().getPackageFile();
            boolean installed = request.getTargetFolder() != null
                    && ssh.execCmd(builder.reset().build("test -d " + request.getTargetFolder())).isSuccess();
            if (installed && !request.isForce() && !request.isUpdate() && !request.isRepair()) {
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, readKey(connection, request.getTargetFolder()), null);
            }
            logger.info("Uploading {} to {}", packageFile.getName(), endpoint.getHostname());
            ssh.uploadFile(new UploadRequest().setConnection(connection).setSourceFile(packageFile).setUploadPath(TEMP_FOLDER));
            String remotePackage = TEMP_FOLDER + "/" + packageFile.getName();
            ExecuteResponse response = ssh.execCmd(builder(endpoint, connection).setUseCommandWrap(true)
                    .build("sh " + remotePackage + "; rc=$?; rm -f " + remotePackage + "; exit $rc"));
            if (response.isFailure()) {
                return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, response.getExitCode(), null, null);
            }
            byte[] key = null;
            if (request.getTargetFolder() != null) {
                String idFile = request.getTargetFolder() + "/bhsvc.id";
                key = request.getOptions().isInjectKey() ? DeployUtils.extractKey(writeIdAndKey(connection, idFile)) : readKey(connection, request.getTargetFolder());
            }
            return new DeployPackageResponse(installed ? DeployPackageResponse.RESULT.ALREADY_EXIST : DeployPackageResponse.RESULT.DEPLOYED,
                    response.getExitCode(), key, null);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        } finally {
            connection.close();
        }
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException {
        if (isCifs(request.getEndpoint())) {
            return onWindows(() -> windows.detect(request.getEndpoint()));
        }
        EndpointInfo endpoint = assertSsh(request.getEndpoint());
        Connection connection = connect(endpoint);
        try {
            ExecuteRequest.Builder builder = builder(endpoint, connection);
            boolean folder = ssh.execCmd(builder.reset().build("test -d /opt/examplevendor/transporter")).isSuccess();
            boolean installed = folder && ssh.execCmd(builder.reset().build("test -f /opt/examplevendor/transporter/bhsvc.id")).isSuccess();
            return new SimpleDetectProductResponse(folder, installed);
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        } finally {
            connection.close();
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException {
        if (isCifs(request.getEndpointInfo())) {
            return onWindows(() -> windows.detectOrInjectKey(request));
        }
        EndpointInfo endpoint = assertSsh(request.getEndpointInfo());
        Connection connection = connect(endpoint);
        try {
            if (!request.isInjectOnly()) {
                byte[] content = download(connection, request.getTargetFile());
                if (content == null && !ssh.execCmd(builder(endpoint, connection).build("test ! -e " + request.getTargetFile())).isSuccess()) {
                    throw new PackageDeploymentServiceException("cannot read " + request.getTargetFile() + " on " + endpoint.getHostname());
                }
                if (DeployUtils.containsIdAndKey(content)) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST,
                            DeployUtils.encodeHex(DeployUtils.extractKey(content)), 0);
                }
                if (request.isDetectOnly()) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null, 0);
                }
            }
            byte[] idAndKey = writeIdAndKey(connection, request.getTargetFile());
            return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED,
                    DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)), 0);
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        } finally {
            connection.close();
        }
    }

    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException {
        if (isCifs(request.getEndpointInfo())) {
            return onWindows(() -> windows.detectOsVersion(request.getEndpointInfo()));
        }
        EndpointInfo endpoint = assertSsh(request.getEndpointInfo());
        Connection connection = connect(endpoint);
        try {
            ExecuteRequest.Builder builder = builder(endpoint, connection);
            ExecuteResponse kernel = ssh.execCmd(builder.reset().build("uname -s"));
            if (kernel.isFailure()) {
                return new DetectOsVersionResponse(kernel.getExitCode() == null ? -1 : kernel.getExitCode(), null, null, null);
            }
            String osType = kernel.getResult().trim().toUpperCase(Locale.ROOT);
            String name = osType;
            String version = ssh.execCmd(builder.reset().build("uname -r")).getResult().trim();
            ExecuteResponse release = ssh.execCmd(builder.reset().build("cat /etc/os-release"));
            if (release.isSuccess()) {
                for (String line : release.getResult().split("\n")) {
                    if (line.startsWith("NAME=")) {
                        name = line.substring(5).replace("\"", "").trim();
                    } else if (line.startsWith("VERSION_ID=")) {
                        version = line.substring(11).replace("\"", "").trim();
                    }
                }
            }
            return new DetectOsVersionResponse(0, name, version, osType);
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        } finally {
            connection.close();
        }
    }

    /**
     * Runs the uninstall scripts on the host, with sudo for users other than root.
     */
    @Override
    public void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException {
        if (isCifs(request.getEndpoint())) {
            onWindows(() -> {
                windows.uninstall(request);
                return null;
            });
            return;
        }
        EndpointInfo endpoint = assertSsh(request.getEndpoint());
        if (request.getUninstallScripts() == null) {
            return;
        }
        Connection connection = connect(endpoint);
        try {
            for (String script : request.getUninstallScripts()) {
                ExecuteResponse response = ssh.execCmd(builder(endpoint, connection).setUseCommandWrap(true).build(script));
                if (response.isFailure()) {
                    throw new PackageDeploymentServiceException("uninstall failed on " + endpoint.getHostname(), response.getExitCode());
                }
            }
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        } finally {
            connection.close();
        }
    }

    private static EndpointInfo assertSsh(EndpointInfo endpoint) throws PackageDeploymentServiceException {
        if (endpoint.getEndpointType() != ENDPOINT_TYPE.SSH) {
            throw new PackageDeploymentServiceException("No way to reach " + endpoint.getHostname() + " over "
                    + endpoint.getEndpointType());
        }
        return endpoint;
    }

    private static boolean isCifs(EndpointInfo endpoint) {
        return endpoint != null && endpoint.getEndpointType() == ENDPOINT_TYPE.CIFS;
    }

    private static <T> T onWindows(WindowsWork<T> work) throws PackageDeploymentServiceException {
        try {
            return work.run();
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        }
    }

    @FunctionalInterface
    private interface WindowsWork<T> {
        T run() throws Exception;
    }

    private SshConnectionInfo connectionInfo(EndpointInfo endpoint) {
        SshConnectionInfo info = new SshConnectionInfo(endpoint.getHostname(),
                endpoint.getPort() == null ? DEFAULT_SSH_PORT : endpoint.getPort(),
                endpoint.getOs() == OS.AIX ? SshConnectionInfo.TARGET_OS.AIX : SshConnectionInfo.TARGET_OS.LINUX,
                endpoint.getCredentials(), endpoint.getTransporterHostProxyInfoDto());
        if (endpoint.getRetryCount() != null) {
            info.setRetryCount(endpoint.getRetryCount());
        }
        return info;
    }

    private Connection connect(EndpointInfo endpoint) throws PackageDeploymentServiceException {
        try {
            return ssh.connectToSsh(new ConnectRequest(connectionInfo(endpoint)));
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        }
    }

    private ExecuteRequest.Builder builder(EndpointInfo endpoint, Connection connection) {
        ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
        ssh.configureBuilder(connectionInfo(endpoint), builder);
        return builder;
    }

    /**
     * The content of the remote file; null when it cannot be read.
     */
    private byte[] download(Connection connection, String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ssh.downloadFileToOutputStream(new DownloadRequest().setConnection(connection).setRemotePath(path), out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] readKey(Connection connection, String folder) {
        byte[] content = download(connection, folder + "/bhsvc.id");
        return DeployUtils.containsIdAndKey(content) ? DeployUtils.extractKey(content) : null;
    }

    private byte[] writeIdAndKey(Connection connection, String path) throws Exception {
        byte[] idAndKey = DeployUtils.generateIdAndKey();
        ssh.uploadStream(new UploadStreamRequest().setConnection(connection).setStream(new ByteArrayInputStream(idAndKey))
                .setFileName(FilenameUtils.getName(path)).setUploadPath(FilenameUtils.getFullPathNoEndSeparator(path)));
        return idAndKey;
    }
}
