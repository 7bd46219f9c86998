/*
 * Installs, upgrades, removes and key-injects a Windows transporter on a remote host over a CIFS
 * endpoint, handing the remote work to a PackageDeploymentServiceImpl built fresh for each call
 * from the two alerters' loggers. Both deploy and upgrade go through deployTransporterCifs, which
 * relies on createPackageOptions to fetch the Windows x86_64 7z transporter package from storage
 * and fill in product details; remove reuses the same options to uninstall. Host progress is set
 * to 10 before the remote step, the deployment listener is narrowed to the 10–90 span, and
 * progress is set to 100 after success. Each public method wraps any Throwable in
 * WindowsTransporterDeploymentServiceException.
 */
package com.company.product.services.transporter.deploy;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.deploy.call.DeployWindowsTransporterRequest;
import com.company.product.services.transporter.deploy.call.DetectOrInjectWindowsTransporterKeyRequest;
import com.company.product.services.transporter.deploy.call.RemoveWindowsDeploymentInfoRequest;
import com.company.product.services.transporter.deploy.call.UpgradeWindowsTransporterRequest;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for handling transporter deployment,
 * including direct injection of key.
 */
@Service
public class WindowsTransporterDeploymentService {

    /**
     * Alerter for transporter messages; its logger also becomes the first logger of every
     * PackageDeploymentServiceImpl created in this class.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Only its logger is used, passed as the second logger to every PackageDeploymentServiceImpl
     * created here.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Receives the progress values for the transporter host being deployed or upgraded.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Supplies the transporter package file and its dependency list in createPackageOptions.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Read only in createPackageOptions, for the flag that decides whether the VC redistributable
     * step is skipped.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Used by deploy to find the proxy transporter recorded in the host's deployment info, since
     * SMB access goes through that proxy.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Perform the transporter deploy.
     *
     * @param request             deploy request
     * @return actual result and associated data
     * @throws WindowsTransporterDeploymentServiceException upon error
     */
    public DeployTransporterResponse deploy(DeployWindowsTransporterRequest request)
            throws WindowsTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();

        // Outside production mode no remote work happens: progress goes straight to 100 and a
        // response with result DEPLOYED, a null fingerprint and a synthetic key is returned, e.g.
        // host id 42 gives the UTF-8 bytes of the fixed prefix followed by "42".
        if (!VersionService.isProductionMode()) {
            try {
                // This failure is wrapped directly, without the failure alert that the production
                // path logs in its catch block.
                transporterHostService.setProgress(th, 100);
            } catch (Throwable t) {
                throw new WindowsTransporterDeploymentServiceException(t);
            }
            byte[] key = ("emu-hv-tr-key-" + th.getId()).getBytes(StandardCharsets.UTF_8);
            return new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED, key, null);
        }

        try {
            // Start and finish alerts are prefixed with the host so log lines can be tied to it.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.start");
            transporterHostService.setProgress(th, 10);

            // smb needs transporter proxy of installed transporter
            TransporterHost proxyTransporter = transporterDiscoveryService.getProxyTransporterFromDeploymentInfo(th);
            // update and repair are both false, so this asks for a plain install; a null proxy
            // from discovery is passed on and becomes a null proxy DTO.
            DeployTransporterResponse response = deployTransporterCifs(request.getProgressListener(), request.getUsername(), request.getPassword(), false, th, proxyTransporter, false);

            transporterHostService.setProgress(th, 100);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.finish", response.toString());
            return response;
        } catch (Throwable t) {
            // Any failure, including a stop raised through the progress listener or an unsupported
            // remote result, is logged with its description before being wrapped.
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.failed", Utils.getDescription(t));
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Upgrade the transporter on a remote system.
     * A more lenient deployment process that effectively re-deploys the transporter.
     *
     * @param request remote endpoint and transporter information
     * @return transporter info and new transporter key
     * @throws WindowsTransporterDeploymentServiceException upon error
     */
    public UpgradeTransporterResponse upgrade(UpgradeWindowsTransporterRequest request)
            throws WindowsTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", th.getName());

            transporterHostService.setProgress(th, 10);

            // Unlike deploy, update is true, repair comes from the request, and the proxy is taken
            // from the request rather than looked up through discovery.
            DeployTransporterResponse response = deployTransporterCifs(request.getProgressListener(), request.getUsername(), request.getPassword(), true, th, request.getProxyTransporterHost(), request.isRepair());

            transporterHostService.setProgress(th, 100);
            // noAction is true only when the remote side reported ALREADY_EXIST, so callers can
            // tell the upgrade changed nothing; the key is passed through from the deploy
            // response.
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey())
                    .setNoAction(DeployTransporterResponse.RESULT.ALREADY_EXIST.equals(response.getResult()));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", Utils.getDescription(t));
            // Besides the localized failure alert, the full throwable is also handed to
            // alerter.error.
            alerter.error(t);

            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Removes windows deployment.
     *
     * @param request parameters
     * @throws WindowsTransporterDeploymentServiceException on error
     */
    public void remove(RemoveWindowsDeploymentInfoRequest request) throws WindowsTransporterDeploymentServiceException {
        try {
            alerter.l7info("hyperv.services.transporter.deployment.destroy", request.getHost());

            // create endpoint parameters
            EndpointInfo endpointInfo = new EndpointInfo().setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS).setHostname(request.getHost())
                    //smb needs transporter proxy of installed transporter
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto())
                    .setCredentials(new UsernamePasswordCredentials(request.getUsername(), request.getPassword()));

            // get package values
            ProductVersion productVersion = VersionService.getProductVersion();
            // The uninstall reuses the full package options, so it also fetches the package from
            // storage; a storage failure ends the removal before any remote call.
            WindowsTransporterPackageOptions options = createPackageOptions(productVersion);

            // The uninstall request carries only endpoint and options; no progress listener,
            // target or proxy field on the request itself is set here, the proxy travels inside
            // the endpoint.
            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setEndpoint(endpointInfo).setOptions(options);

            // the local package deployment service
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

            // uninstall the transporter
            packageDeploymentService.uninstall(uninstallPackageRequest);

        } catch (Throwable t) {
            // No failure alert is written here, unlike deploy and upgrade; the caller only gets
            // the wrapped exception.
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Injects a transporter key into the remote transporter installation.
     *
     * @param request        remote endpoint and credentials
     * @return               transporter key
     * @throws WindowsTransporterDeploymentServiceException upon error
     */
    public DetectOrInjectKeyResponse injectKey(DetectOrInjectWindowsTransporterKeyRequest request)
            throws WindowsTransporterDeploymentServiceException {
        try {
            alerter.l7info("service.abstract.transporter.deployment.transporter.inject.key", request.getHost());

            // create endpoint parameters
            EndpointInfo endpointInfo = new EndpointInfo().setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS).setHostname(request.getHost())
                    .setCredentials(request.getEntranceCredentials())
                    // smb need transporter proxy ->
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto());


            // determine path to detection file
            String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", request.getHost(), VersionService.getProductVersion().getProductName());
            String transporterFolder = targetFolder + "transporter/";
            String bhsvcIdFilePath = transporterFolder + "bhsvc.id";

            // create detectOrInject request
            DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(bhsvcIdFilePath)
                    // smb need transporter proxy ->
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto())
                    .setDetectOnly(false)
                    .setInjectOnly(true);

            // A new deployment service instance is made per call, so no state carries over between
            // injections.
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);

            // FAILURE becomes a PackageDeploymentServiceException with a localized message and the
            // remote exit code; the catch below then wraps it like any other error.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.detect.inject.key.remote.failed", response.getExitCode()), response.getExitCode());
            }

            // Maps the deploy-core result onto the transporter integration enum of the same name;
            // any value not listed raises FeatureNotSupportedException, which the catch also
            // wraps.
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
                    throw new FeatureNotSupportedException("unsupported result: " + String.valueOf(response.getResult()));
            }
            // The key from the remote response is returned unchanged alongside the mapped result.
            return new DetectOrInjectKeyResponse(result, response.getKey());
        } catch (Throwable t) {
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * @param pl progress listener
     * @param username remote user name
     * @param password remote password
     * @param update do update
     * @param th transporter host to deploy to
     * @param proxyTransporterHost proxy transporter, may be null
     * @param repair do repair
     */
    private DeployTransporterResponse deployTransporterCifs(ProgressListener pl, String username, String password, boolean update, TransporterHost th, TransporterHost proxyTransporterHost, boolean repair)
            throws ExecutionStoppedException, PackageDeploymentServiceException, PackageStorageException {

        // get package values
        ProductVersion productVersion = VersionService.getProductVersion();
        // Options are built first, so a storage failure surfaces as PackageStorageException before
        // the remote host is contacted.
        WindowsTransporterPackageOptions options = createPackageOptions(productVersion);
        // inject a new key only if none is known yet
        options.setInjectKey(th.getRuntimeInfo().getKey()  == null);

        // create endpoint parameters
        EndpointInfo endpoint = new EndpointInfo().setHostname(th.getHost())
                .setCredentials(new UsernamePasswordCredentials(username, password))
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                // smb need transporter proxy ->
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto())
                .setOs(PackageDeploymentService.OS.WINDOWS);

        // the local package deployment service
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        // Checks the listener's stop state just before the request is built and sent, the last
        // point in this method where a stop can end it before remote work starts.
        pl.assertNotStopped();

        // withSpan(10, 90) maps the package deployment's own progress into the 10–90 band of the
        // caller's listener, between the 10 and 100 set by deploy and upgrade; force is always
        // set, while update and repair come from the caller.
        DeployPackageRequest deployRequest = new DeployPackageRequest().setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setProgressListener(pl.withSpan(10, 90)).setForce(true).setUpdate(update)
                .setRepair(repair).setOptions(options)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto());

        // The endpoint and the request both carry the same proxy DTO, built from the same proxy
        // host.
        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        // FAILURE becomes an exception carrying the remote exit code, so only non-failure results
        // reach the wait and the mapping below.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()), deployResponse.getExitCode());
        }

        // Only a fresh DEPLOYED result waits; ALREADY_EXIST returns immediately, since nothing was
        // started.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
            // wait 10 seconds for the transporter to become active
            Utils.sleepPeacefully(10000L);
        }

        // Maps DEPLOYED and ALREADY_EXIST onto the transporter response enum; any other result
        // throws FeatureNotSupportedException, which the public callers wrap.
        DeployTransporterResponse.RESULT result;
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                result = DeployTransporterResponse.RESULT.DEPLOYED;
                break;
            case ALREADY_EXIST:
                result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + String.valueOf(deployResponse.getResult()));
        }

        // Key and fingerprint are passed through from the remote deploy response without change.
        return new DeployTransporterResponse(result,
                                             deployResponse.getKey(),
                                             deployResponse.getFingerprint());
    }

    /**
     * @param productVersion information for the building
     * @return new package options filled out with details
     * @throws PackageStorageException if the package cannot be obtained
     */
    private WindowsTransporterPackageOptions createPackageOptions(ProductVersion productVersion) throws PackageStorageException {
        // path to package
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                .setDownload(OsUtils.isNetGear() || OsUtils.isSynology());
        // The package is requested with download enabled only when one of the two OsUtils platform
        // checks holds; otherwise download is false.
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Each storage dependency becomes a Dependency with its file and success condition, and
        // the third argument is true for all of them.
        List<Dependency> dependencies = packageResponse.getDependencies().stream().map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true)).collect(Collectors.toList());

        // Defaults to false when the setting is absent, so the VC redistributable step is kept
        // unless explicitly skipped.
        boolean skipVcRedist = settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
        // The listening port is fixed at 9446, while product name and full company name come from
        // the running product version.
        options.setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setPort(9446)
                .setProductName(productVersion.getProductName())
                .setCompanyFull(productVersion.getCompanyFull());
        // The data port range is fixed at 9448 to 10000 and the install type UUID is a constant;
        // the other fields copy product identity and version so the remote install matches this
        // build.
        options.setDataPortRangeStart(9448)
                .setDataPortRangeEnd(10000)
                .setCompany(productVersion.getCompany()).setWebsiteUrl(productVersion.getWebsiteUrl())
                .setSupportEmail(productVersion.getSupportEmail())
                .setProductUuid(productVersion.getProductUuid())
                .setProductInstallTypeUuid("2C90508235F2BB710135F2BCA6EA0001")
                .setVersion(productVersion.getVersion())
                .setSkipVcRedist(skipVcRedist);
        // setInjectKey is never called here; deployTransporterCifs sets it afterwards from whether
        // the host already has a key, while remove uses the options as built.
        return options;
    }
}
