package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.Utils;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Installs, upgrades and removes the transporter of Windows physical machines, over the machine's
 * administrative share (CIFS) with the credentials of its discovery item.
 */
@Service
public class PhysicalWindowsTransporterDeploymentService {

    /**
     * The folder the Windows transporter is installed in, and its id and key file.
     */
    private static final String TRANSPORTER_FOLDER = "C:\\Program Files\\examplevendor\\Transporter";

    private static final String ID_FILE = TRANSPORTER_FOLDER + "\\bhsvc.id";

    private static final String UNINSTALL_SCRIPT = "\"" + TRANSPORTER_FOLDER + "\\uninstall.bat\" -s";

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private PackageStorageService packageStorageService;

    public DeployTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start", new Object[0]);
            transporterHostService.setProgress(th, 10);
            DeployTransporterResponse response = deployTransporterCifs(request.getProgressListener().withSpan(15, 95),
                    th.getHost(), th.getPort(), request.getEntranceCredentials(), request.getProxyTransporterHost());
            transporterHostService.setProgress(th, 100);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish", new Object[]{response.toString()});
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed", new Object[]{Utils.getDescription(t)});
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Installs the package of this release over the one on the machine; the key is kept.
     */
    public UpgradeTransporterResponse upgrade(UpgradePhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", new Object[]{th.getName()});
            transporterHostService.setProgress(th, 10);
            DeployTransporterResponse response = deployTransporterCifs(request.getProgressListener().withSpan(15, 95),
                    th.getHost(), th.getPort(), request.getEntranceCredentials(), request.getProxyTransporterHost());
            transporterHostService.setProgress(th, 100);
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", new Object[]{Utils.getDescription(t)});
            alerter.error(t);
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Runs the uninstaller of the transporter silently.
     */
    public void remove(RemovePhysicalDeploymentInfoRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.deployment.destroy", new Object[]{request.getHost()});
            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setProgressListener(ProgressListener.create(0, 100, null))
                    .setUninstallScripts(new String[]{UNINSTALL_SCRIPT})
                    .setEndpoint(createEndpoint(request.getHost(), request.getEntranceCredentials(), request.getProxyTransporterHost()));
            newPackageDeploymentService().uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Detects or injects the key in bhsvc.id under the transporter folder; detectOnly is passed
     * through to the remote call.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectPhysicalTransporterKeyRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.detect.inject.key", new Object[]{request.getHost(), request.isDetectOnly()});
            EndpointInfo endpointInfo = createEndpoint(request.getHost(), request.getEntranceCredentials(), request.getProxyTransporterHost());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = newPackageDeploymentService().detectOrInjectKey(
                    new DetectOrInjectKeyRequest()
                            .setEndpointInfo(endpointInfo)
                            .setTargetFile(ID_FILE)
                            .setTransporterHostProxyInfoDto(endpointInfo.getTransporterHostProxyInfoDto())
                            .setDetectOnly(request.isDetectOnly()));

            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(
                        Lang.get("services.transporter.detect.inject.key.remote.failed", response.getExitCode()), response.getExitCode());
            }
            DetectOrInjectKeyResponse.RESULT result;
            switch (response.getResult()) {
                case INJECTED:
                    result = DetectOrInjectKeyResponse.RESULT.INJECTED;
                    break;
                case ALREADY_EXIST:
                    result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    break;
                case NOT_EXIST:
                    result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
            }
            return new DetectOrInjectKeyResponse(result, response.getKey());
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Detects what is installed, then installs the physical Windows transporter package, as an
     * update when a transporter is already there. A folder left without a transporter in it is
     * refused rather than written over.
     */
    private DeployTransporterResponse deployTransporterCifs(ProgressListener pl, String targetHost, Integer port,
                                                            EntranceCredentials entranceCredentials, TransporterHost proxyTransporterHost) throws Exception {
        EndpointInfo endpoint = createEndpoint(targetHost, entranceCredentials, proxyTransporterHost);
        PackageDeploymentService packageDeploymentService = newPackageDeploymentService();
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
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.PHYSICAL_WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z));
        ProductVersion productVersion = VersionService.getProductVersion();
        TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(port)
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(Collections.emptyList())
                .setCompanyFull(productVersion.getCompanyFull())
                .setProductName(productVersion.getProductName());

        pl.assertNotStopped();

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER)
                .setTargetFolder(TRANSPORTER_FOLDER)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setTransporterHostProxyInfoDto(endpoint.getTransporterHostProxyInfoDto())
                .setUpdate(detectResponse.isTransporterInstalled())
                .setOptions(options));

        switch (deployResponse.getResult()) {
            case DEPLOYED:
                // the transporter service needs a moment to start
                Utils.sleepPeacefully(10 * 1000L);
                return new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED, deployResponse.getKey(), deployResponse.getFingerprint());
            case ALREADY_EXIST:
                return new DeployTransporterResponse(DeployTransporterResponse.RESULT.ALREADY_EXIST, deployResponse.getKey(), deployResponse.getFingerprint());
            case FAILURE:
                throw new PackageDeploymentServiceException(
                        Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()), deployResponse.getExitCode());
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }
    }

    private EndpointInfo createEndpoint(String host, EntranceCredentials credentials, TransporterHost proxyTransporterHost) {
        TransporterHostProxyInfoDto proxyInfo = proxyTransporterHost == null ? null : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost);
        return new EndpointInfo()
                .setOs(PackageDeploymentService.OS.WINDOWS)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                .setHostname(host)
                .setCredentials(credentials)
                .setTransporterHostProxyInfoDto(proxyInfo);
    }

    private PackageDeploymentService newPackageDeploymentService() {
        return new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
    }
}
