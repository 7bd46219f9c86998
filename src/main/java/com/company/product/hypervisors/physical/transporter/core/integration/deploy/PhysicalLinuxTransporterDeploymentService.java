/*
 * Installs, upgrades, removes and keys the transporter on Linux or AIX machines reached over SSH,
 * handing each remote step to a new PackageDeploymentServiceImpl built from the alerter loggers.
 * deploy and upgrade both go through deployTransporterSsh, which detects what is already on the
 * machine, picks an installer package from package storage, and deploys it into the fixed
 * transporter folder. Around that call, the public methods record progress on the TransporterHost
 * and log the start, finish or failure. remove and detectOrInjectKey each build their own SSH
 * endpoint and run a single uninstall or key operation. Each public operation wraps any Throwable
 * in PhysicalTransporterDeploymentServiceException, and the two overrides give the base class a
 * null VM and SSH details rebuilt from the host's physical discovery data.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ExecutionStoppedException;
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
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalLinuxTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Used only to record coarse progress values (10, then 100) on the TransporterHost being
     * deployed or upgraded.
     */
    @Autowired
    private TransporterHostService transporterHostService;
    /**
     * Supplies the stored credentials of a discovery item when getSshConnectionInfo rebuilds the
     * SSH connection for a host.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Fresh install on a physical host: isAgent is always true here, so a non-AIX host gets the
     * PHYSICAL_LINUX package and the PHYSICAL_TRANSPORTER target, and Java transporter
     * dependencies are never added.
     */
    public DeployTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.deployment.start",
                    new Object[0]);
            // Host progress is set to 10 before the remote work and to 100 only on success; on
            // failure it is left at whatever value was last set.
            transporterHostService.setProgress(th, 10);
            // The transporter's own port goes into the package options, while sshPort is the port
            // the SSH endpoint connects to; the two are kept separate.
            DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    th.getPort(),
                    request.getSshPort(),
                    request.getEntranceCredentials(),
                    request.getProxyTransporterHost(),
                    true,
                    request.isAix(),
                    false);
            transporterHostService.setProgress(th, 100);

            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.deployment.finish",
                    new Object[]{response.toString()});

            return response;

        } catch (Throwable t) {
            // Any Throwable is caught here, including ExecutionStoppedException from a stopped
            // listener, and it is rethrown wrapped, so callers see a single exception type.
            alerter.l7error(Options.prefixedBy(th),
                    "services.transporter.deployment.failed",
                    new Object[]{Utils.getDescription(t)});
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Re-runs the same SSH deployment as deploy, with two differences: isAgent is true only when
     * the host type is PHYSICAL, and Java transporter dependencies are requested through
     * isJavaTransporterUpdateNeeded.
     */
    public UpgradeTransporterResponse upgrade(UpgradePhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.upgrade.start",
                    new Object[]{th.getName()});

            transporterHostService.setProgress(th, 10);
            // When the transporter is already installed, deployTransporterSsh marks the request as
            // an update; the dependency list is non-empty only when the Java-transporter check
            // below returns true.
            DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    th.getPort(),
                    request.getSshPort(),
                    request.getEntranceCredentials(),
                    request.getProxyTransporterHost(),
                    TransporterHost.TYPE.PHYSICAL.equals(th.getType()),
                    request.isAix(),
                    isJavaTransporterUpdateNeeded(th, request.isAix()));
            transporterHostService.setProgress(th, 100);

            // Only the key from the deploy response is carried over; the fingerprint and the
            // DEPLOYED/ALREADY_EXIST distinction are dropped, and the result is always SUCCEEDED.
            return new UpgradeTransporterResponse(
                    UpgradeTransporterResponse.RESULT.SUCCEEDED,
                    response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th),
                    "services.transporter.upgrade.failed",
                    new Object[]{Utils.getDescription(t)});
            // Unlike deploy, a failed upgrade also passes the raw Throwable to alerter.error in
            // addition to the localized message.
            alerter.error(t);
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Runs the uninstall script on the remote host over SSH, with no host progress updates and no
     * log entry on failure; any error is only wrapped and rethrown.
     */
    public void remove(RemovePhysicalDeploymentInfoRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.deployment.destroy", new Object[]{request.getHost()});

            // The OS comes straight from the request here, whereas the other methods derive it
            // from an isAix flag.
            final EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(request.getOs())
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost())
                    .setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ?
                            null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            // This listener is created locally, so the caller has no way to stop or observe the
            // uninstall through it.
            ProgressListener pl = ProgressListener.create(0, 100, null);
            String uninstallScriptFile = "/opt/examplevendor/transporter/uninstall -s";

            // The uninstall is driven only by this one script command; no package file is
            // involved.
            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setProgressListener(pl)
                    .setUninstallScripts(new String[]{uninstallScriptFile})
                    .setEndpoint(endpointInfo);

            PackageDeploymentService packageDeploymentService =
                    new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Either checks for the transporter key file on the remote host or also creates it, depending
     * on isDetectOnly, and maps the deploy-layer result onto the transporter-layer response type.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectPhysicalTransporterKeyRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.detect.inject.key", new Object[]{request.getHost(), request.isDetectOnly()});

            final EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(request.isAix() ? PackageDeploymentService.OS.AIX : PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost())
                    .setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ?
                            null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            String bhsvcIdFilePath = "/opt/examplevendor/transporter/bhsvc.id";

            // The proxy info is set both on the endpoint and on the request itself, so whichever
            // one the deployment layer reads, it finds the same proxy.
            DetectOrInjectKeyRequest detectOrInjectKeyRequest =
                    new DetectOrInjectKeyRequest()
                            .setEndpointInfo(endpointInfo)
                            .setTargetFile(bhsvcIdFilePath)
                            .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ?
                                    null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                            .setDetectOnly(request.isDetectOnly());

            PackageDeploymentService packageDeploymentService =
                    new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response =
                    packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);

            // FAILURE becomes an exception carrying the remote exit code; the outer catch then
            // wraps it, so it reaches callers as PhysicalTransporterDeploymentServiceException.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE)
                throw new PackageDeploymentServiceException(
                        Lang.get("services.transporter.detect.inject.key.remote.failed", response.getExitCode()), response.getExitCode());

            DetectOrInjectKeyResponse.RESULT result;
            // Both response classes are named DetectOrInjectKeyResponse, so the deploy-layer one
            // is fully qualified; any result other than the three listed (including ones added
            // later) ends in FeatureNotSupportedException.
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
     * Example: a non-AIX host whose type is not PHYSICAL and whose runtime info reports a Java
     * transporter version returns true; if runtime info is null, the version is null, isAix is
     * true, or the type is PHYSICAL, it returns false.
     */
    static boolean isJavaTransporterUpdateNeeded(TransporterHost th, boolean isAix) {
        // Only non-AIX, non-physical hosts that already report a Java transporter version need its update
        return !isAix && !TransporterHost.TYPE.PHYSICAL.equals(th.getType())
                && th.getRuntimeInfo() != null && th.getRuntimeInfo().getJavaTransporterVersion() != null;
    }

    /**
     * Runs detect, then selects and fetches the package, then deploys it, all over one
     * PackageDeploymentServiceImpl instance. Detect gets sub-span 0–10 of the passed listener and
     * deploy gets 10–90, and the detect result decides both the early abort and the update flag.
     */
    private DeployTransporterResponse deployTransporterSsh(ProgressListener pl,
                                                           String targetHost,
                                                           Integer port,
                                                           Integer sshPort,
                                                           EntranceCredentials entranceCredentials,
                                                           TransporterHost proxyTransporterHost,
                                                           boolean isAgent,
                                                           boolean isAix,
                                                           boolean updateJavaTransporter)
            throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {
        // Unlike remove and detectOrInjectKey, the proxy is not put on this endpoint; it is
        // attached separately to the detect and deploy requests.
        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setPort(sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(isAix ? PackageDeploymentService.OS.AIX : PackageDeploymentService.OS.LINUX);

        SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ?
                        null : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                .setProgressListener(pl.withSpan(0, 10));

        PackageDeploymentService packageDeploymentService =
                new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);

        // A transporter folder with no installed transporter stops the deployment before any
        // package is fetched, using the mount-folder-not-empty exit code.
        if (detectResponse.isTransporterFolderExists() && !detectResponse.isTransporterInstalled())
            throw new PackageDeploymentServiceException(
                    Lang.get("services.transporter.deployment.physical.folder.invalid", "/opt/examplevendor/transporter"),
                    PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE);

        PackageStorageConstants.PACKAGE_OS packageOs;
        PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;
        // On AIX the package OS is PHYSICAL_IBM_AIX whatever isAgent says; on Linux, isAgent picks
        // PHYSICAL_LINUX over LINUX, and both branches request the x86_64 architecture.
        if (isAix) {
            packageOs = PackageStorageConstants.PACKAGE_OS.PHYSICAL_IBM_AIX;
            packageArchitecture = PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64;
        } else {
            packageOs = isAgent ? PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX : PackageStorageConstants.PACKAGE_OS.LINUX;
            packageArchitecture = PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64;
        }

        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(packageOs)
                .setPackageArchitecture(packageArchitecture)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER);
        // The download flag is set only for the plain LINUX package, i.e. a non-AIX, non-agent
        // deploy, and then follows OsUtils.isSynology().
        if (packageRequest.getPackageOs() == PackageStorageConstants.PACKAGE_OS.LINUX)
            packageRequest.setDownload(OsUtils.isSynology());
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        ProductVersion productVersion = VersionService.getProductVersion();
        // Each storage dependency is copied with its file and successOn values and the third
        // constructor argument forced to true; without updateJavaTransporter the list is empty,
        // not null.
        List<Dependency> dependencies = updateJavaTransporter ?
                packageResponse.getDependencies().stream()
                        .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true))
                        .collect(Collectors.toList()) :
                Collections.emptyList();
        TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(port)
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setCompanyFull(productVersion.getCompanyFull())
                .setProductName(productVersion.getProductName());

        // Checked after the package has been fetched, so a stop request made during detection or
        // fetching prevents the remote deployment from starting.
        pl.assertNotStopped();

        if (detectResponse.isTransporterFolderExists() && !detectResponse.isTransporterInstalled())
            throw new PackageDeploymentServiceException(
                    Lang.get("services.transporter.exist.directory.remote.failed"),
                    PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE);

        // setUpdate follows the detect result: true when a transporter is already installed, so
        // the same call serves both a fresh install and an upgrade, always with force set.
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(isAgent ? PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER : PackageDeploymentService.TARGET.TRANSPORTER)
                .setTargetFolder("/opt/examplevendor/transporter")
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ?
                        null : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                .setUpdate(detectResponse.isTransporterInstalled())
                .setOptions(options);

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        // FAILURE is turned into an exception carrying the remote exit code before the result is
        // mapped, so the switch below only sees success states.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE)
            throw new PackageDeploymentServiceException(
                    Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()), deployResponse.getExitCode());

        // The 10-second wait happens only after a new deployment; ALREADY_EXIST returns at once.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED)
            Utils.sleepPeacefully(10 * 1000L); // pause for startup service

        DeployTransporterResponse.RESULT result;
        // Any deploy result other than DEPLOYED or ALREADY_EXIST ends in
        // FeatureNotSupportedException rather than a response.
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                result = DeployTransporterResponse.RESULT.DEPLOYED;
                break;
            case ALREADY_EXIST:
                result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }

        // Returns the key and fingerprint reported by the remote deployment along with the mapped
        // result.
        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
    }

    /**
     * Always returns null, so no virtual machine is associated with hosts handled by this service.
     */
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    /**
     * Rebuilds the SSH connection for a host from its physical deployment info; if anything inside
     * fails, the stack trace is printed and null is returned instead of throwing.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        try {
            // The whole lookup runs inside the closure passed to gr.readAndReturn, and the value
            // the closure returns becomes the method's result through an unchecked cast to T.
            SshConnectionInfo connectionInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Navigation starts from the object returned by gr.reattach rather than from
                    // the th argument itself.
                    TransporterHost localTh = gr.reattach(th);
                    // Follows deployment info to the machine and then to its discovery item; a
                    // null link anywhere along this chain throws, and the method then returns
                    // null.
                    PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                    PhysicalDiscoveryItem di = pm.getDiscoveryItem();
                    TransporterHost proxyTransporter = localTh.getProxyTransporterFromDeploymentInfo(gr);
                    // Uses the machine's hostname or IP, the discovery item's SSH port, and that
                    // item's stored credentials converted to EntranceCredentials, then passes them
                    // to the base-class overload.
                    SshConnectionInfo connectionInfo = getSshConnectionInfo(pm.getHostnameOrIp(), di.getSshPort(),
                            CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di)));
                    // Proxy info is attached only when the deployment info names a proxy
                    // transporter; otherwise it is set explicitly to null.
                    TransporterHostProxyInfoDto transporterHostProxyInfoDto = (proxyTransporter != null ?
                            proxyTransporter.toTransporterHostProxyInfoDto() : null);
                    connectionInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
                    return (T) connectionInfo;
                }
            });
            return connectionInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
