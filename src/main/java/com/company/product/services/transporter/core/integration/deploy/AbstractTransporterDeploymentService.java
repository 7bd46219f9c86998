package com.company.product.services.transporter.core.integration.deploy;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.Utils;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the services that deploy Linux transporters over SSH: onto transporter VMs the product
 * creates (Nutanix, VME ...) or onto existing Linux machines.
 */
public abstract class AbstractTransporterDeploymentService {

    /**
     * The folder the Linux transporter is installed in, and its id and key file.
     */
    protected static final String TRANSPORTER_FOLDER = "/opt/examplevendor/transporter";

    protected static final String ID_FILE = TRANSPORTER_FOLDER + "/bhsvc.id";

    private static final int TRANSPORTER_PORT = 9446;

    @Autowired
    protected PackageStorageService packageStorageService;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter deploymentAlerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    /**
     * The VM the transporter runs in.
     */
    protected abstract VirtualMachine getTransporterVm(TransporterHost th);

    /**
     * How to reach the transporter VM over SSH; null when there is no SSH access.
     */
    protected abstract SshConnectionInfo getSshConnectionInfo(TransporterHost th);

    /**
     * SSH access to a Linux host on the given port (22 when none) with the credentials.
     */
    protected SshConnectionInfo getSshConnectionInfo(String host, Integer sshPort, EntranceCredentials credentials) {
        return new SshConnectionInfo(host, sshPort == null ? 22 : sshPort, SshConnectionInfo.TARGET_OS.LINUX, credentials);
    }

    /**
     * Whether an address found for the transporter VM replaces the one on record. By default it
     * does.
     */
    protected boolean shouldAdoptDiscoveredAddress(TransporterHost th, String discoveredAddress) throws InterruptedException {
        return true;
    }

    /**
     * A new random password for the transporter VM account.
     */
    protected String createPassword() {
        return DeployUtils.generatePassword();
    }

    /**
     * Installs (or upgrades) the Linux transporter on the host over SSH and returns its key.
     */
    protected DeployTransporterResponse deployTransporterSsh(ProgressListener pl, String host, EntranceCredentials credentials,
            TransporterHost th, Integer sshPort, TransporterHost proxyTransporterHost) throws Exception {
        EndpointInfo endpoint = createEndpoint(host, credentials, sshPort, proxyTransporterHost);
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(deploymentAlerter.getLogger(), null);

        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setTransporterHostProxyInfoDto(endpoint.getTransporterHostProxyInfoDto())
                .setProgressListener(pl.withSpan(0, 10)));
        if (detectResponse.isTransporterFolderExists() && !detectResponse.isTransporterInstalled()) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.exist.directory.remote.failed"),
                    PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE);
        }

        GetPackageResponse packageResponse = packageStorageService.getPackage(new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER));
        ProductVersion productVersion = VersionService.getProductVersion();
        TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(th.getPort() != null ? th.getPort() : TRANSPORTER_PORT)
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(Collections.emptyList())
                .setCompanyFull(productVersion.getCompanyFull())
                .setProductName(productVersion.getProductName())
                .setInjectKey(th.getRuntimeInfo() == null || th.getRuntimeInfo().getKey() == null);

        pl.assertNotStopped();

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setTargetFolder(TRANSPORTER_FOLDER)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setUpdate(detectResponse.isTransporterInstalled())
                .setTransporterHostProxyInfoDto(endpoint.getTransporterHostProxyInfoDto())
                .setOptions(options));
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                // the transporter service needs a moment to start
                Utils.sleepPeacefully(10 * 1000L);
                return new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED, deployResponse.getKey(), deployResponse.getFingerprint());
            case ALREADY_EXIST:
                return new DeployTransporterResponse(DeployTransporterResponse.RESULT.ALREADY_EXIST, deployResponse.getKey(), deployResponse.getFingerprint());
            case FAILURE:
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()),
                        deployResponse.getExitCode());
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }
    }

    /**
     * Reads the id and key file of the transporter on the host, writing a new one when there is
     * none (or always, with injectOnly).
     */
    protected DetectOrInjectKeyResponse injectKey(TransporterHost th, String host, EntranceCredentials credentials, boolean injectOnly,
            Integer sshPort, TransporterHost proxyTransporterHost) throws Exception {
        EndpointInfo endpoint = createEndpoint(host, credentials, sshPort, proxyTransporterHost);
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(deploymentAlerter.getLogger(), null);
        com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(
                new DetectOrInjectKeyRequest()
                        .setEndpointInfo(endpoint)
                        .setTargetFile(ID_FILE)
                        .setInjectOnly(injectOnly)
                        .setTransporterHostProxyInfoDto(endpoint.getTransporterHostProxyInfoDto()));
        switch (response.getResult()) {
            case INJECTED:
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED, response.getKey());
            case ALREADY_EXIST:
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, response.getKey());
            case NOT_EXIST:
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null);
            default:
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.FAILURE, null);
        }
    }

    private static EndpointInfo createEndpoint(String host, EntranceCredentials credentials, Integer sshPort,
            TransporterHost proxyTransporterHost) {
        return new EndpointInfo()
                .setHostname(host)
                .setPort(sshPort)
                .setCredentials(credentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX)
                .setTransporterHostProxyInfoDto(proxyTransporterHost == null ? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
    }
}
