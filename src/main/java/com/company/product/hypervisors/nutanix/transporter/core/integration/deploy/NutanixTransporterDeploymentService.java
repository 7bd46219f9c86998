/*
 * Deploys, upgrades and removes a Transporter virtual machine on a Nutanix cluster, and keeps its
 * recorded address current afterwards. deploy works in order: it rejects a static address that
 * already answers ping, reuses or creates a disk image on the chosen storage container, and
 * creates a VM that clones that disk. It then powers the VM on and polls discovery until an
 * SSH-reachable address appears, logs in with the image's bootstrap account, and runs an uploaded
 * script that sets a new password and the network. A second wait and verification use the new
 * credentials, then the key is injected and the deployment info is saved. A
 * TransporterAddressSelector carries addresses rejected in the bootstrap phase into the
 * post-configuration phase. Once a VM exists, any failure destroys it, and a VM that cannot be
 * destroyed is reported as a volatile object.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ImageService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.RemoveNutanixDeploymentInfoRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.UpgradeNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixTransporterDiskImageMetadata;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectInfo;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterImageDiskException;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.core.operation.TransporterImageDiskOperation;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.NetUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCloneDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nutanix.v2.ApiClient2;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service built on AbstractTransporterDeploymentService; alerter, alerterDump, gr,
 * packageStorageService, createPassword, injectKey and deployTransporterSsh are used here without
 * being declared in this class. It also overrides getTransporterVm, getSshConnectionInfo and
 * shouldAdoptDiscoveredAddress for Nutanix hosts.
 */
@Service
public class NutanixTransporterDeploymentService extends AbstractTransporterDeploymentService {

    @Autowired
    private ImageService imageService;
    @Autowired
    TransporterImageDiskOperation transporterDiskOperation;
    @Autowired
    VirtualMachineService virtualMachineService;
    @Autowired
    NutanixDiscoveryService nutanixDiscoveryService;
    @Autowired
    NutanixTransporterHostService nutanixTransporterHostService;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * One serializer both writes the JSON stored as a disk image's description and reads image
     * annotations back, so getTransporterDiskImageDescription and getExistingTransporterDiskImage
     * must keep agreeing on that format.
     */
    private final static Gson gson = SerializationUtils.createGsonSerializer().create();
    private final static short MAX_RETRY_FOR_IP_ADDRESS = 20;
    /**
     * 30000 ms is the interval between discovery polls in sleepUntilNextPoll, and it is also the
     * wait handed to TransporterEndpointPolicy between its attempts.
     */
    private final static long WAIT_FOR_IP_DELAY = 30000;
    /**
     * Classpath resource streamed into the guest under the name configureLinuxTransporter by
     * configureTransporterAccountAndNetworkConfiguration.
     */
    private static final String TRANSPORTER_SCRIPT_PATH_SOURCE = "nutanix/configureLinuxTransporter";
    /**
     * Both command prefixes end in a space because the guest folder path is appended directly to
     * them.
     */
    private static final String TRANSPORTER_SCRIPT_CREATE_FOLDER = "mkdir -p ";
    private static final String TRANSPORTER_SCRIPT_CHMOD_FOLDER = "chmod -R 777 ";

    /**
     * 45 s is the whole budget for proving one discovered address in shouldAdoptDiscoveredAddress,
     * and for the inspect, Prism read and verification steps together in followMovedTransporterVm.
     */
    private static final long ADOPTION_CHECK_BUDGET_MS = 45_000L;
    /**
     * Generic type token passed to ApiClient2.execute, so the Prism VM response is deserialized as
     * GetDtoUhuraVmConfigDTO.
     */
    private static final Type VM_CONFIG_TYPE =
            new TypeToken<GetDtoUhuraVmConfigDTO>() {}.getType();

    /**
     * 240 s configuration budget passed to verifyAndUse; the bootstrap deadline still bounds it.
     */
    private static final long CONFIGURE_BUDGET_MS = 240_000L;

    /**
     * Reports progress in steps: 30 after the static address check, 30 to 60 while the image is
     * prepared, then 50, 60, 70, 80, 90 and 100. Every failure is logged and rethrown wrapped as
     * NutanixTransporterDeploymentServiceException.
     */
    public DeployTransporterResponse deploy(DeployNutanixTransporterRequest request) throws NutanixTransporterDeploymentServiceException {
        final ProgressListener pl = request.getProgressListener();
        TransporterHost th = request.getTransporterHost();

        // Stays null until discoverVmAndWaitForIpAddress returns. That method cleans up its own VM
        // on failure, so the outer catch never destroys the same VM twice.
        VirtualMachine vm = null;
        NutanixDiscoveryItem discoveryItem = null;
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start");

            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // Only STATIC mode is checked. An address that answers ping here fails the deployment
            // before any image or VM is created.
            checkStaticIpAddressAvailability(deploymentInfo);

            pl.report(30);

            // Locate or create transporter disk
            discoveryItem = gr.reattach(deploymentInfo.getCluster().getDiscoveryItem());
            String storageContainerUuid = deploymentInfo.getStorageContainer().getUuid();
            // The span maps the image step's own 0 to 100 progress onto 30 to 60 of this
            // deployment's listener.
            CreateImageResponse transporterDiskImage = createTransporterDiskImage(discoveryItem, storageContainerUuid, pl.withSpan(30, 60));
            // Both a failed response and a success without a VM disk id abort, because the VM
            // clone needs that disk id.
            if (!transporterDiskImage.isSuccess() || StringUtils.isEmpty(transporterDiskImage.getVmDiskId())) {
                throw new NutanixTransporterDeploymentServiceException(Lang.get("nutanix.services.transporter.deployment.disk.image.create.failed"));
            }
            alerter.info(Lang.get("nutanix.services.transporter.deployment.disk.image.create.success", transporterDiskImage));

            pl.report(50);

            // Create transporter VM
            GetDtoUhuraVmConfigDTO vmDto = createTransporterVm(th.getName(), deploymentInfo, transporterDiskImage.getVmDiskId()).getVm();

            pl.report(60);

            // 2221 is the SSH port for every phase and the same default that getSshConnectionInfo
            // and the follower use when none is stored.
            int sshPort = 2221;
            boolean probeEnabled = VersionService.isProductionMode();
            // 600_000 ms gives a 10 minute deadline, shared by the first address wait and the
            // bootstrap verification with configuration.
            long bootstrapDeadlineNano = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(600_000);
            TransporterAddressSelector selector = new TransporterAddressSelector(probeEnabled);
            TransporterVmEndpoint endpoint = discoverVmAndWaitForIpAddress(vmDto, discoveryItem, selector, sshPort,
                    bootstrapDeadlineNano, pl);
            // From here on vm is set, so any failure in the outer catch destroys this VM.
            vm = endpoint.getVm();

            pl.report(70);

            String username = "nkvuser";
            String password = "<DEFAULT_TRANSPORTER_PASSWORD>";
            // Generated before login. The configure script switches the bootstrap account to it,
            // and it is the password stored at the end.
            String newPassword = createPassword();

            // The MAC address is required because both the identity check of candidates and the
            // network configuration in the script key on it.
            if (StringUtils.isEmpty(vm.getPrimaryMacAddress())) {
                throw new NutanixTransporterDeploymentServiceException(Lang.get("nutanix.services.transporter.deployment.vm.no.mac.address", vm.getName()));
            }

            // verifyAndUse first proves the candidate is this VM and then runs the callback on the
            // SSH session it opened. The candidate's VM is passed so the configuration uses the
            // freshest discovery result, which may differ from vm.
            TransporterEndpointVerifier bootstrapVerifier = createEndpointVerifier();
            EntranceCredentials bootstrapCredentials = new UsernamePasswordCredentials(username, password);
            endpoint = useVerifiedEndpoint(vmDto, discoveryItem, selector, endpoint, sshPort, null,
                    "nutanix.services.transporter.deployment.vm.wait.ip", bootstrapDeadlineNano,
                    candidate -> bootstrapVerifier.verifyAndUse(candidate.getAddress(), sshPort,
                            bootstrapCredentials,
                            candidate.getVm() == null ? null : candidate.getVm().getPrimaryMacAddress(),
                            null, bootstrapDeadlineNano, CONFIGURE_BUDGET_MS,
                            (ssh, connection, connectionInfo, configureDeadlineNano) ->
                                    configureTransporterAccountAndNetworkConfiguration(candidate.getVm(), ssh,
                                            connection, connectionInfo, username, password, newPassword,
                                            deploymentInfo, configureDeadlineNano)));
            // The policy may have moved on to another address and VM snapshot, so both are taken
            // from the returned endpoint.
            vm = endpoint.getVm();

            pl.report(80);

            // With manual IP configuration, only the configured address is accepted after
            // reconfiguration; otherwise any learned address is.
            String requiredAddress = deploymentInfo.isManualIpConfig() ? deploymentInfo.getIpAddress() : null;
            TransporterAddressSelector postConfigSelector = new TransporterAddressSelector(probeEnabled);
            // The new selector starts with every address the bootstrap phase rejected, so
            // addresses already shown not to be this VM are not tried again.
            postConfigSelector.rejectAll(selector.getRejected());
            // A fresh 10 minute window, because the network change can take time before the VM
            // reappears on its new address.
            long postConfigDeadlineNano = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(600_000);
            // May return an endpoint with a null address or a null VM when the deadline runs out.
            // useVerifiedEndpoint then decides whether to retry or fail, and the null checks keep
            // the last known vm.
            endpoint = waitForReachableAddress(vmDto, discoveryItem, postConfigSelector, sshPort, requiredAddress,
                    requiredAddress == null
                            ? "nutanix.services.transporter.deployment.vm.wait.ip"
                            : "nutanix.services.transporter.deployment.vm.wait.static.ip",
                    postConfigDeadlineNano);
            if (endpoint.getVm() != null) {
                vm = endpoint.getVm();
            }

            pl.report(90);

            // After configuration only the new password is valid, so every later step logs in with
            // it.
            EntranceCredentials credentials = new UsernamePasswordCredentials(username, newPassword);
            TransporterEndpointVerifier verifier = createEndpointVerifier();
            // This pass only verifies identity and configures nothing; the returned address is the
            // one stored on the host.
            endpoint = useVerifiedEndpoint(vmDto, discoveryItem, postConfigSelector, endpoint, sshPort,
                    requiredAddress,
                    requiredAddress == null
                            ? "nutanix.services.transporter.deployment.vm.wait.ip"
                            : "nutanix.services.transporter.deployment.vm.wait.static.ip",
                    postConfigDeadlineNano,
                    candidate -> verifier.verify(candidate.getAddress(), sshPort, credentials,
                            candidate.getVm() == null ? null : candidate.getVm().getPrimaryMacAddress(),
                            null, postConfigDeadlineNano));
            if (endpoint.getVm() != null) {
                vm = endpoint.getVm();
            }
            String primaryIpAddress = endpoint.getAddress();

            // check the ID
            DetectOrInjectKeyResponse detectOrInjectKeyResponse = injectKey(th, primaryIpAddress, credentials, true, sshPort, null);
            if (detectOrInjectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                alerter.info(Lang.get("security.id.and.key.injection.success"));
            } else {
                alerter.info(Lang.get("security.id.and.key.injection.failed"));
            }

            // Persists the VM, the verified address and the new credentials, and replaces th with
            // the returned host for the final log lines.
            th = nutanixTransporterHostService.updateDeploymentInfo(th, vm, primaryIpAddress, username, newPassword);

            pl.report(100);

            // The key reported by the injection step is hex-decoded before it is put in the
            // DEPLOYED response.
            DeployTransporterResponse response = new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED, DeployUtils.decodeHex(detectOrInjectKeyResponse.getKey()), null);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish", response.toString());
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed", Utils.getDescription(t));
            if (vm != null) {
                destroyTransporterVmAndCreateVolatileObjectOnFailure(discoveryItem, vm);
            }
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Reinstalls over SSH using the credentials and SSH port stored at deployment. It skips with a
     * logged error when no VM was ever recorded, and wraps every failure.
     */
    public UpgradeTransporterResponse upgrade(UpgradeNutanixTransporterRequest request) throws NutanixTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());

            // Host progress is set to 10 here and to 100 at the end. In between,
            // deployTransporterSsh reports through the listener spanned to 15 to 95.
            transporterHostService.setProgress(th, 10);

            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            if (deploymentInfo.getVm() == null) {
                alerter.l7error(Options.prefixedBy(th), "nutanix.services.transporter.upgrade.invalid");
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            // The host's own address wins. The VM's primary IP is only a fallback, and an empty
            // result fails with TransporterVmNoIpAddressException.
            String host = StringUtils.isEmpty(th.getHost())
                    ? deploymentInfo.getVm().getPrimaryIpAddress()
                    : th.getHost();
            if (StringUtils.isEmpty(host)) {
                throw new TransporterVmNoIpAddressException();
            }

            DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    host, new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()), th, deploymentInfo.getSshPort(), null);

            transporterHostService.setProgress(th, 100);

            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Reuses the same cleanup as a failed deployment: destroy the VM, refresh discovery, and
     * report the VM as volatile if either step fails.
     */
    public void remove(RemoveNutanixDeploymentInfoRequest request) throws NutanixTransporterDeploymentServiceException {
        try {
            destroyTransporterVmAndCreateVolatileObjectOnFailure(request.getDi(), request.getVm());
        } catch (Throwable e) {
            throw new NutanixTransporterDeploymentServiceException(e);
        }
    }

    private void checkStaticIpAddressAvailability(NutanixDeploymentInfo nutanixDeploymentInfo) throws NutanixTransporterDeploymentServiceException {
        // Example: STATIC mode with an address that replies to ping throws the not-available
        // error; in DHCP mode nothing is pinged.
        if (nutanixDeploymentInfo.getIpConfigurationMode().equals(NutanixDeploymentInfo.IP_CONFIGURATION_MODE.STATIC) &&
                NetUtils.ping(nutanixDeploymentInfo.getIpAddress())) {
            throw new NutanixTransporterDeploymentServiceException(Lang.get("nutanix.services.transporter.deployment.static.ip.not.available"));
        }
    }

    @Override
    protected com.company.product.services.hypervisor.interfaces.VirtualMachine getTransporterVm(TransporterHost th) {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        return deploymentInfo.getVm();
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        if (deploymentInfo.getUsername() != null) {
            EntranceCredentials credentials = new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword());
            int sshPort = th.getNutanixDeploymentInfo().getSshPort() == null ? 2221 : th.getNutanixDeploymentInfo().getSshPort();
            return new SshConnectionInfo(th.getHost(), sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, credentials);
        }
        return null;
    }

    /**
     * Builds a zip in a new temp file with password.txt, which is empty when no password is
     * stored, and metadata.txt from a localized template with name, runtime UUID and username. The
     * caller gets and owns the file.
     */
    public File createMetadata(TransporterHost th) throws NutanixTransporterDeploymentServiceException {
        try {
            // At most 25 characters of the host name go into the localized prefix, which is then
            // made filename-safe with underscores.
            String prefix = Lang.get("nutanix.services.transporter.package.prefix", StringUtils.left(th.getName(), 25));
            prefix = RenderingUtils.renderFilename(prefix, "_");

            // File.createTempFile inserts random characters between the prefix and the ").zip"
            // suffix.
            final File result = File.createTempFile(prefix, ").zip");
            final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(result)));
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();

            // password zip entry
            zos.putNextEntry(new ZipEntry("password.txt"));
            if (deploymentInfo.getPassword() != null) {
                zos.write(deploymentInfo.getPassword().getBytes(StandardCharsets.UTF_8));
            }
            zos.closeEntry();

            // metadata zip entry
            zos.putNextEntry(new ZipEntry("metadata.txt"));
            String readmeText = Lang.get("nutanix.services.transporter.package.file.metadata.text", th.getName(), th.getRuntimeInfo().getUuid(), deploymentInfo.getUsername());
            zos.write(readmeText.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            zos.finish();
            zos.close();

            // The downloaded flag is set and saved only the first time, so later downloads do not
            // write again.
            if (!deploymentInfo.getWasInfoDownloaded()) {
                deploymentInfo.setWasInfoDownloaded(true);
                gr.save(deploymentInfo);
            }
            
            return result;
        } catch (Throwable t) {
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Reuses an image that matches the version, checksum and storage container. Otherwise it
     * fetches the disk package locally (progress 0 to 40), builds the name and JSON description,
     * and creates the image by upload, falling back to a cluster-side fetch from the URL. Every
     * failure is logged and wrapped as NutanixDiscoveryServiceException.
     */
    private CreateImageResponse createTransporterDiskImage(NutanixDiscoveryItem discoveryItem, String storageContainerUuid, ProgressListener progressListener) throws NutanixDiscoveryServiceException {
        try {
            String currentProductVersion = VersionService.getProductVersion().getShortVersion();
            ProductUpdateCheckResponse.DownloadLinkInfo diskImageDownloadLinkInfo = transporterDiskOperation.getNutanixTransporterDiskFileUrl();
            // An empty download link aborts before any lookup, since both the checksum and the
            // fallback URL come from it.
            if (StringUtils.isEmpty(diskImageDownloadLinkInfo.getLink())) {
                throw new TransporterImageDiskException(Lang.get("nutanix.services.transporter.disk.image.url.no.exist"));
            }

            // When the link has no hash, only version and storage container are compared by the
            // lookup.
            CreateImageResponse imageResponse = getExistingTransporterDiskImage(discoveryItem, currentProductVersion,
                    diskImageDownloadLinkInfo.getHash(), storageContainerUuid);
            if (imageResponse.isSuccess()) {
                alerter.info(Lang.get("nutanix.services.transporter.deployment.disk.image.exist", currentProductVersion, discoveryItem.getHost()));
                return imageResponse;
            }

            GetPackageRequest packageRequest = new GetPackageRequest().setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX).setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.DISK)
                    .setDownload(true).setProgressListener(progressListener.withSpan(0, 40));
            GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

            progressListener.report(40);

            // The image name carries only the short product version; the checksum lives in the
            // JSON description written next to it.
            String diskImageName = MessageFormat.format("vendorx-transporter-disk-image-{0}", currentProductVersion);
            String diskImageDescription = getTransporterDiskImageDescription(currentProductVersion, diskImageDownloadLinkInfo);
            String transporterDiskFileUrl = diskImageDownloadLinkInfo.getLink();
            // If the link is reported to exist, the target URL from that check replaces it. That
            // URL is what the cluster would fetch in the fallback.
            ExistsResponse existsResponse = HttpUtils.exists(transporterDiskFileUrl);
            if (existsResponse.isExists()) {
                transporterDiskFileUrl = existsResponse.getTargetUrl().toExternalForm();
            }
            // The request carries both the local package file and the URL, so the fallback only
            // needs to turn off the upload flag.
            CreateImageRequest createImageRequest = new CreateImageRequest().setImageName(diskImageName).setDescription(diskImageDescription)
                    .setDiskUrl(transporterDiskFileUrl)
                    .setDiskChecksum(diskImageDownloadLinkInfo.getHash()).setDiscoveryItem(discoveryItem)
                    .setStorageContainerUuid(storageContainerUuid).setProgressListener(progressListener)
                    .setImageFile(packageResponse.getPackageFile())
                    .setUploadFile(true);
            try {
                imageResponse = imageService.createImage(createImageRequest);
            } catch (Exception ex) {
                alerter.error(ex);
                alerter.error(Lang.get("nutanix.services.image.create.remote.approach"));

                // Fall back to letting the cluster fetch the image from its URL
                createImageRequest.setUploadFile(false);
                imageResponse = imageService.createImage(createImageRequest);
            }

            progressListener.report(100);
            return imageResponse;
        } catch (Exception e) {
            alerter.error(e);
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Get an existing transporter disk image with the product version as annotation.
     *
     * @param discoveryItem
     * @param productVersion
     * @param imageChecksum
     * @param storageContainerUuid
     * @return a successful response for the matching disk image, or a failed one when there is none
     */
    private CreateImageResponse getExistingTransporterDiskImage(NutanixDiscoveryItem discoveryItem, String productVersion,
                                                                String imageChecksum, String storageContainerUuid) throws NutanixDiscoveryServiceException {
        // The first image that passes every check wins. Example: version matches but the checksum
        // differs, so it is skipped; a later image with the same version and checksum on another
        // container is also skipped; one on storageContainerUuid is returned.
        GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt imageInfos = imageService.getImages(discoveryItem);
        if (imageInfos.getEntities() != null && imageInfos.getEntities().size() > 0) {
            //Search for transporter disk images for exact product version and for which the image checksum is still the same.
            for (GetDtoAcropolisImageInfoDTO imageInfoDTO : imageInfos.getEntities()) {
                String annotation = imageInfoDTO.getAnnotation();
                // Images without an annotation cannot be matched. Annotations that are not this
                // metadata JSON, or lack a version, throw and are skipped by the empty catch.
                if (!StringUtils.isEmpty(annotation)) {
                    try {
                        NutanixTransporterDiskImageMetadata metadata =
                                gson.fromJson(annotation, NutanixTransporterDiskImageMetadata.class);
                        if (metadata.getVersion().equals(productVersion)) {
                            // verify the image checksum for metadata as well
                            if (imageChecksum != null && !imageChecksum.equals(metadata.getImageChecksum())) {
                                continue;
                            }
                            // check for given storage container against storage container uuid
                            if (!storageContainerUuid.equals(imageInfoDTO.getStorageContainerUuid())) {
                                continue;
                            }
                            // The success response carries the image's VM disk id, which deploy
                            // requires before cloning.
                            return CreateImageResponse.success().setImageUuid(imageInfoDTO.getUuid())
                                    .setVmDiskId(imageInfoDTO.getVmDiskId())
                                    .setStorageContainerUuid(imageInfoDTO.getStorageContainerUuid())
                                    .setVmDiskSize(imageInfoDTO.getVmDiskSize());
                        }
                    } catch (Exception e) {
                        //Move on next image
                    }
                }
            }
        }
        // Also returned when the image list is null or empty.
        return CreateImageResponse.failed();
    }

    private String getTransporterDiskImageDescription(String currentProductVersion,
                                                      ProductUpdateCheckResponse.DownloadLinkInfo downloadLinkInfo) {
        // Holds the same two fields that getExistingTransporterDiskImage compares later, version
        // and checksum, so a new image can be found and reused by the next deployment.
        NutanixTransporterDiskImageMetadata metadata = new NutanixTransporterDiskImageMetadata();
        metadata.setVersion(currentProductVersion).setImageChecksum(downloadLinkInfo.getHash());
        return gson.toJson(metadata);
    }

    /**
     * Requests a VM with 2 virtual CPUs of one core each, the default memory, one E1000 NIC on the
     * chosen network with requestIp set, and one SCSI disk cloned from the image disk with at
     * least the default size. Any failure becomes a localized NutanixDiscoveryServiceException.
     */
    private CreateVirtualMachineResponse createTransporterVm(String vmName,
                                                             NutanixDeploymentInfo deploymentInfo,
                                                             String diskUuid) throws NutanixDiscoveryServiceException {
        try {
            String vmStorageContainerUuid = deploymentInfo.getStorageContainer().getUuid();
            CreateVirtualMachineRequest createVmRequest = new CreateVirtualMachineRequest();
            createVmRequest.setName(vmName).setDescription(vmName)
                    .setMemoryInMb(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_MEMORY).setNumCoresPerVirtualCpu(1)
                    .setNumVirtualCpu(2).setStorageContainerUuid(vmStorageContainerUuid)
                    .setDiscoveryItem(deploymentInfo.getCluster().getDiscoveryItem());
            String networkUuid = deploymentInfo.getNetwork().getUuid();
            List<CreateDtoAcropolisVMNicSpecDTO> vmNics = new ArrayList<>();
            CreateDtoAcropolisVMNicSpecDTO vmNic = new CreateDtoAcropolisVMNicSpecDTO();
            vmNic.adapterType(CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000)
                    .requestIp(true).networkUuid(networkUuid);
            vmNics.add(vmNic);

            List<CreateDtoUhuraVMDiskDTO> vmDisks = new ArrayList<>();
            CreateDtoAcropolisVMDiskAddressDTO cloneDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
            cloneDiskAddress.vmdiskUuid(diskUuid);
            CreateDtoUhuraVmDiskCloneDTO vmDiskClone = new CreateDtoUhuraVmDiskCloneDTO();
            // The clone source is the image's VM disk id, and minimumSize asks for at least the
            // default size instead of the image's own size.
            vmDiskClone.minimumSize(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_DISK_SIZE).diskAddress(cloneDiskAddress);
            CreateDtoAcropolisVMDiskAddressDTO targetDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
            targetDiskAddress.deviceBus(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI);
            vmDisks.add(new CreateDtoUhuraVMDiskDTO().vmDiskClone(vmDiskClone)
                    .diskAddress(targetDiskAddress));

            createVmRequest.setDisks(vmDisks).setNics(vmNics);
            return virtualMachineService.createVm(createVmRequest);

        } catch (Exception e) {
            alerter.error(e);
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.transporter.deployment.vm.create.failed", Utils.getDescription(e)));
        }
    }

    /**
     * Decides whether an address reported by discovery may be put on the Transporter host. The address is
     * adopted only when SSH on it proves to reach the Transporter VM recorded for the host.
     *
     * @param th a {@link TransporterHost} being discovered again
     * @param discoveredAddress an address reported for its virtual machine by discovery
     * @return true when {@code discoveredAddress} is verified or there is nothing recorded to verify it
     * against, false otherwise
     */
    @Override
    protected boolean shouldAdoptDiscoveredAddress(TransporterHost th, String discoveredAddress) throws InterruptedException {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        // Only a host that already has an address and deployment info is checked; every other case
        // adopts.
        if (deploymentInfo != null && !StringUtils.isEmpty(th.getHost())) {
            VirtualMachine vm = deploymentInfo.getVm();
            if (vm == null) {
                // Nothing recorded to prove an address against
                return true;
            }
            try {
                // The stored SSH port, or 2221, together with the stored credentials and the
                // recorded MAC address proves the address belongs to this VM.
                int sshPort = deploymentInfo.getSshPort() == null ? 2221 : deploymentInfo.getSshPort();
                EntranceCredentials credentials = new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword());
                TransporterEndpointVerifier.OUTCOME outcome = createEndpointVerifier().verify(discoveredAddress, sshPort,
                        credentials, vm.getPrimaryMacAddress(), null, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ADOPTION_CHECK_BUDGET_MS));
                if (outcome == TransporterEndpointVerifier.OUTCOME.VERIFIED) {
                    return true;
                }
                // MISMATCHED, REFUSED and any other non-verified outcome all reject, each with its
                // own localized reason.
                alerter.l7warn(Options.prefixedBy(th), "nutanix.services.transporter.deployment.vm.address.rejected", discoveredAddress, rejectionReason(outcome));
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            } catch (Throwable t) {
                alerter.l7warn(Options.prefixedBy(th), "nutanix.services.transporter.deployment.vm.address.rejected", discoveredAddress, Utils.getDescription(t));
                return false;
            }
        }
        // No deployment info or no recorded address: nothing to prove
        return true;
    }

    /**
     * Follows a Transporter VM that moved to another address. When the recorded address no longer serves the
     * Transporter, the addresses of the virtual machine are read from Prism and the first one proven to be this
     * Transporter is stored on the host. Any failure is logged and the recorded address is kept.
     *
     * @param th a {@link TransporterHost} to check
     * @return the address the host was moved to, or null when nothing was followed
     */
    public String followMovedTransporterVm(TransporterHost th) throws InterruptedException {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        VirtualMachine vm = deploymentInfo == null ? null : deploymentInfo.getVm();
        String recordedHost = th.getHost();
        // Following only happens in production mode, with a recorded VM, stored credentials, and a
        // host that isFollowable accepts.
        if (!VersionService.isProductionMode() || vm == null || deploymentInfo.getUsername() == null || !isFollowable(th, deploymentInfo)) {
            return null;
        }
        try {
            // The follower checks TCP ports with NetUtils.isTcpPortOpen and reports every rejected
            // candidate through the same warning used at deployment.
            TransporterAddressFollower follower = new TransporterAddressFollower(NetUtils::isTcpPortOpen,
                    (rejectedAddress, outcome) -> alerter.l7warn(Options.prefixedBy(th),
                            "nutanix.services.transporter.deployment.vm.address.rejected", rejectedAddress, rejectionReason(outcome)));
            long deadlineNano = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ADOPTION_CHECK_BUDGET_MS);
            // An INACCESSIBLE state from the last discovery is passed to inspect along with the
            // recorded host and service port.
            boolean lastDiscoveryFailed = th.getStateInfo() != null && Stateful.STATE.INACCESSIBLE.equals(th.getStateInfo().getState());
            // 9446 is used as the service port when the host stores none.
            int servicePort = th.getPort() == null ? 9446 : th.getPort();
            TransporterAddressFollower.RECORDED_HOST recorded = follower.inspect(recordedHost, servicePort, lastDiscoveryFailed);
            int prismTimeoutMs = TransporterAddressFollower.prismTimeoutMs(deadlineNano);
            // A HEALTHY recorded host needs nothing. When no time remains for the Prism call, the
            // recorded address is also kept.
            if (recorded == TransporterAddressFollower.RECORDED_HOST.HEALTHY || prismTimeoutMs <= 0) {
                return null;
            }
            GetDtoUhuraVmConfigDTO vmDto;
            // The client is opened with only the remaining budget as its timeout and is closed by
            // try-with-resources after the read.
            try (ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm, prismTimeoutMs)) {
                Call call = new VmsApi(apiClient).getVMCall(vm.getUuid(), false, true, null, null);
                // The Prism read is bounded by the overall deadline
                vmDto = TransporterAddressFollower.readBefore(call, deadlineNano,
                        () -> apiClient.<GetDtoUhuraVmConfigDTO>execute(call, VM_CONFIG_TYPE).getData());
            }
            if (!VmSummaryProvider.POWER_STATE.ON.equals(NutanixUtils.fromNutanixPowerState(vmDto.getPowerState()))) {
                // "Turned off" is not a question of an address
                return null;
            }
            // The addresses Prism reports for the VM's NICs are the candidates besides the
            // recorded host.
            List<String> reported = TransporterAddressFollower.reportedAddresses(vmDto.getVmNics());
            // Prefer the live MAC address, fall back to the recorded one
            String reportedMacAddress = TransporterAddressFollower.primaryMacAddress(vmDto.getVmNics());
            String macAddress = reportedMacAddress != null ? reportedMacAddress : vm.getPrimaryMacAddress();
            int sshPort = deploymentInfo.getSshPort() == null ? 2221 : deploymentInfo.getSshPort();
            EntranceCredentials credentials = new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword());
            TransporterEndpointVerifier verifier = createEndpointVerifier();
            // Each candidate is verified with its own deadline from the follower, against the
            // chosen MAC address and stored credentials.
            TransporterAddressFollower.Attempt attempt = (candidate, attemptDeadlineNano) -> verifier.verify(candidate, sshPort, credentials,
                    macAddress, null, attemptDeadlineNano);
            // A SUSPECT recorded host is only followed when isTakenOver says the machine on it is
            // not this Transporter.
            if (recorded == TransporterAddressFollower.RECORDED_HOST.SUSPECT
                    && !follower.isTakenOver(recordedHost, sshPort, deadlineNano, attempt)) {
                // This machine answers on the address it is recorded on: not a taken-over lease, just one
                // pass that could not see it
                return null;
            }
            // Returns the first candidate proven to be this Transporter, or null when none is.
            String address = follower.find(recordedHost, reported, servicePort, sshPort, deadlineNano, attempt);
            if (address == null) {
                // Keeping the recorded address is correct, not a failure: there is no Transporter to follow
                alerter.l7warn(Options.prefixedBy(th), "nutanix.services.transporter.address.not.followed", vm.getName(), recordedHost,
                        TransporterAddressFollower.candidates(recordedHost, reported));
                return null;
            }
            // The new address is saved before the follow is logged, so the log line is written
            // only for a stored change.
            th.setHostNoRollback(address);
            gr.save(th);
            alerter.l7info(Options.prefixedBy(th), "nutanix.services.transporter.address.followed", vm.getName(), recordedHost, address);
            return address;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Throwable t) {
            // Cancellation is rethrown; every other failure is logged and the recorded address is
            // kept.
            TransporterEndpointVerifier.rethrowIfCancelled(t);
            alerter.l7warn(Options.prefixedBy(th), "nutanix.services.transporter.address.follow.failed", recordedHost, Utils.getDescription(t));
            return null;
        }
    }

    private static boolean isFollowable(TransporterHost th, NutanixDeploymentInfo deploymentInfo) {
        String host = th.getHost();
        boolean addressLiteral = NetworkUtils.isIpv4(host);
        boolean changePending = th.getStateInfo() != null && th.getStateInfo().getChangeStatus() != null
                && th.getStateInfo().getChangeStatus().changeIsPending();
        return addressLiteral
                && !deploymentInfo.isManualIpConfig()
                && !changePending
                && !th.isActiveDirectConnect()
                && !th.isPassiveDirectConnect();
    }

    /**
     * Each call builds a new verifier on the two loggers, so deploy uses separate verifiers for
     * the bootstrap and post-configuration phases.
     */
    private TransporterEndpointVerifier createEndpointVerifier() {
        return new TransporterEndpointVerifier(alerter.getLogger(), alerterDump.getLogger());
    }

    /**
     * Accounts the created Transporter VM in the discovery.
     *
     * @param vm              GetDtoUhuraVmConfigDTO
     * @param discoveryItem   NutanixDiscoveryItem
     * @return AccountVirtualMachineResponse
     * @throws NutanixDiscoveryServiceException
     */
    private AccountVirtualMachineResponse discoverTransporterVm(GetDtoUhuraVmConfigDTO vm,
                                                                NutanixDiscoveryItem discoveryItem)
            throws NutanixDiscoveryServiceException {
        // Called on every poll, so each pass gets a fresh VM entity and the learned addresses from
        // discovery.
        AccountVirtualMachineRequest request = new AccountVirtualMachineRequest(vm, discoveryItem);
        return nutanixDiscoveryService.accountVirtualMachine(request);
    }

    /**
     * Runs on the SSH session opened by the verifier: creates and opens up a script folder in the
     * user's home, uploads the script, and runs it with sudo to set the new password and network
     * for the primary MAC. With manual configuration it runs the script again to apply the
     * network. mkdir and chmod get 15 s and each script run 60 s, all bounded by deadlineNano.
     */
    private void configureTransporterAccountAndNetworkConfiguration(VirtualMachine vm,
                                                                    RemoteConsoleCommunicationService ssh, Connection connection, SshConnectionInfo connectionInfo,
                                                                    String username, String password, String newPassword,
                                                                    NutanixDeploymentInfo nutanixDeploymentInfo, long deadlineNano) throws Exception {
        String macAddress = vm.getPrimaryMacAddress();
        if (StringUtils.isEmpty(macAddress)) {
            throw new NutanixTransporterDeploymentServiceException(Lang.get("nutanix.services.transporter.deployment.vm.no.mac.address", vm.getName()));
        }

        ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
        // The builder is prepared from the connection info once and then reset before every
        // command, so settings from one command do not leak into the next.
        ssh.configureBuilder(connectionInfo, builder, true);

        // script folder in guest
        String folderInGuest = MessageFormat.format("/home/{0}/tmp/vendorx_transporter_config/", username);
        // script name
        String configScript = "configureLinuxTransporter";
        // script path in guest
        String scriptPathInGuest = folderInGuest + configScript;

        // create custom folder for script storing
        ssh.execCmd(builder.reset()
                .setInterruptibleStartup(true)
                .setMaxExecTimeout(boundedCommandTimeout(deadlineNano, 15000))
                .build(TRANSPORTER_SCRIPT_CREATE_FOLDER + folderInGuest));
        // allow access for ssh to folder
        ssh.execCmd(builder.reset()
                .setInterruptibleStartup(true)
                .setMaxExecTimeout(boundedCommandTimeout(deadlineNano, 15000))
                .build(TRANSPORTER_SCRIPT_CHMOD_FOLDER + folderInGuest));
        // upload the script
        try (InputStream inputStream = StreamUtils.getResourceAsStream(TRANSPORTER_SCRIPT_PATH_SOURCE)) {
            UploadStreamRequest uploadStreamRequest = new UploadStreamRequest().setConnection(connection)
                    .setStream(inputStream).setUploadPath(folderInGuest).setFileName(configScript);
            ssh.uploadStream(uploadStreamRequest);
        }

        // change default user password and configure the network for the primary mac address
        if (StringUtils.isNotEmpty(newPassword)) {
            String command = buildTransporterConfigureCommand(scriptPathInGuest, username, newPassword, macAddress, nutanixDeploymentInfo);
            try {
                // sudo asks for the password, use USE_WITH_PASSWORD
                ssh.execCmd(builder.reset()
                        .setInterruptibleStartup(true)
                        .setSudoMode(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD)
                        .setSudoPassword(password)
                        .setMaxExecTimeout(boundedCommandTimeout(deadlineNano, 60000))
                        .build(command));
            } catch (Exception t) {
                // The configuration _can_ be started without giving an error because
                // network interface might be killed and a broken pipe exception may occur
                TransporterEndpointVerifier.rethrowIfCancelled(t);
            }

            // The first run changed the account password, so the second run's sudo must use the
            // new one.
            password = newPassword;
        }

        // isManualConfig decides whether the network is applied in a second run; it is checked
        // separately from the isManualIpConfig used in deploy.
        if (!nutanixDeploymentInfo.isManualConfig()) {
            return;
        }

        // apply the network configuration
        try {
            // An empty quoted argument takes the password's place, so this run passes only the
            // network settings.
            String command = buildTransporterConfigureCommand(scriptPathInGuest, username, "\"\"", macAddress, nutanixDeploymentInfo);
            ssh.execCmd(builder.reset()
                    .setInterruptibleStartup(true)
                    .setSudoMode(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD)
                    .setSudoPassword(password)
                    .setMaxExecTimeout(boundedCommandTimeout(deadlineNano, 60000))
                    .build(command));
        } catch (Exception e) {
            // Unlike the first run, a failure here is logged as an error, but configuration still
            // counts as done.
            TransporterEndpointVerifier.rethrowIfCancelled(e);
            // The configuration _can_ be started without giving an error because
            // network interface might be killed and a broken pipe exception may occur
            alerter.error(e);
        }
    }

    private static int boundedCommandTimeout(long deadlineNano, int defaultTimeoutMs) {
        return TransporterEndpointVerifier.boundedCommandTimeoutMs(deadlineNano, defaultTimeoutMs);
    }

    /**
     * Builds a TransporterEndpointPolicy from the selector, a rejection logger, a Thread.sleep
     * waiter and the 30 s delay, and lets it try the attempt on the endpoint. It can refetch
     * candidates through waitForReachableAddress under the same required address and deadline. On
     * success the verified endpoint is returned; otherwise the selection is logged and an
     * exception is thrown.
     */
    private TransporterVmEndpoint useVerifiedEndpoint(GetDtoUhuraVmConfigDTO vmDto,
                                                      NutanixDiscoveryItem discoveryItem,
                                                      TransporterAddressSelector selector,
                                                      TransporterVmEndpoint endpoint,
                                                      int sshPort,
                                                      String requiredAddress,
                                                      String waitMessageKey,
                                                      long deadlineNano,
                                                      TransporterEndpointPolicy.Attempt attempt) throws Exception {
        TransporterEndpointPolicy policy = new TransporterEndpointPolicy(
                selector,
                (address, outcome) -> alerter.l7warn("nutanix.services.transporter.deployment.vm.address.rejected",
                        address, rejectionReason(outcome)),
                (address, waitMs) -> Thread.sleep(waitMs),
                WAIT_FOR_IP_DELAY);
        TransporterVmEndpoint verified = policy.use(endpoint, deadlineNano, attempt,
                () -> waitForReachableAddress(vmDto, discoveryItem, selector, sshPort,
                        requiredAddress, waitMessageKey, deadlineNano));
        if (verified != null) {
            return verified;
        }
        TransporterVmEndpoint lastEndpoint = policy.getLastEndpoint();
        logAddressSelectionFailure(selector, lastEndpoint == null ? null : lastEndpoint.getVm());
        // An address that was selected or tried and then failed means an SSH or identity problem.
        // Only when neither happened is the failure reported as having no usable address.
        throw noUsableAddressException(requiredAddress, policy.isAnyAttemptFailed() || policy.isAnyAddressSelected());
    }

    /**
     * Maps the verifier outcome to a localized reason; every outcome other than MISMATCHED and
     * REFUSED gets the unknown text.
     */
    private static String rejectionReason(TransporterEndpointVerifier.OUTCOME outcome) {
        switch (outcome) {
            case MISMATCHED:
                return Lang.get("nutanix.services.transporter.deployment.vm.identity.mismatch");
            case REFUSED:
                return Lang.get("nutanix.services.transporter.deployment.vm.identity.refused");
            default:
                return Lang.get("nutanix.services.transporter.deployment.vm.identity.unknown");
        }
    }

    private static Exception noUsableAddressException(String requiredAddress, boolean anyAttemptFailed) {
        if (anyAttemptFailed) {
            return new NutanixTransporterDeploymentServiceException(Lang.get("nutanix.services.transporter.deployment.no.ssh"));
        }
        return requiredAddress == null
                ? new TransporterVmNoIpAddressException(Lang.get("nutanix.services.transporter.no.ip"))
                : new NutanixTransporterDeploymentServiceException(Lang.get("nutanix.services.transporter.deployment.can.not.configure.static.ip", requiredAddress));
    }
    /**
     * Attempt to delete target transporter vm after deployment failure and report failed deletions as volatile
     * @param discoveryItem {@link NutanixDiscoveryItem}
     * @param vm {@link VirtualMachine}
     */
    private void destroyTransporterVmAndCreateVolatileObjectOnFailure(NutanixDiscoveryItem discoveryItem, VirtualMachine vm) {

        try {
            // A refresh failure after a successful destroy also lands in the catch, so that VM is
            // reported as volatile too.
            virtualMachineService.destroyVm(vm);
            RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(discoveryItem).setAsync(true).setSkipOnLockFail(true);
            nutanixDiscoveryService.refresh(request);
        } catch (Throwable t) {
            alerter.error(t);
            try {
                // The VM's UUID is registered so the volatile object service can remove it later.
                // Only VolatileObjectServiceException from this step is caught and logged.
                ReportObjectCreatedRequest reportObjectCreatedRequest =
                        constructReportObjectCreatedRequest(NutanixConstants.TYPE.NUTANIX_VM, vm.getUuid(), discoveryItem);
                volatileObjectService.create(reportObjectCreatedRequest);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
            }
        }
    }

    private ReportObjectCreatedRequest constructReportObjectCreatedRequest(HasTypeId objectType, String objectId, NutanixDiscoveryItem di) {

        // The object is marked as a Nutanix plugin object with the discovery item id, and
        // setObsoleteImmediately(true) marks it obsolete right away.
        String integrationObjectType = NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
        VolatileObjectInfo info = new NutanixVolatileObjectInfo()
                .setDiId(di.getId());

        return new ReportObjectCreatedRequest()
                .setIntegrationObjectType(integrationObjectType)
                .setHvType(CommonConstants.HvType.NUTANIX)
                .setObjectType(objectType)
                .setObjectIdentifier(objectId)
                .setObjectInfo(info)
                .setObsoleteImmediately(true);
    }

    /**
     * Method to create the command for the script which will configure the transporter
     *
     * @param scriptName String -> the fully path for the script
     * @param username   String -> username for the Transporter
     * @param password   String -> new password for the Transporter user, or an empty quoted argument
     * @param macAddress String -> primary Mac address of the Transporter VM
     * @param nutanixDeploymentInfo NutanixDeploymentInfo -> fields containing the IP configuration and DNS configuration details
     * @return String -> The bash command for the script
     */
    private String buildTransporterConfigureCommand(String scriptName, String username, String password, String macAddress, NutanixDeploymentInfo nutanixDeploymentInfo) {
        return MessageFormat.format("{0} {1} {2} {3} {4} {5} {6} {7} {8} {9} {10}", scriptName, username, password, macAddress, nutanixDeploymentInfo.getIpConfigurationMode().name().toLowerCase(), nutanixDeploymentInfo.getIpAddress() == null ? "\"\"" : nutanixDeploymentInfo.getIpAddress(), nutanixDeploymentInfo.getSubnetMask() == null ? "\"\"" : nutanixDeploymentInfo.getSubnetMask(), nutanixDeploymentInfo.getDefaultGateway() == null ? "\"\"" : nutanixDeploymentInfo.getDefaultGateway(), nutanixDeploymentInfo.getDnsConfigurationMode().name().toLowerCase(), nutanixDeploymentInfo.getPrimaryDns() == null ? "\"\"" : nutanixDeploymentInfo.getPrimaryDns(), nutanixDeploymentInfo.getSecondaryDns() == null ? "\"\"" : nutanixDeploymentInfo.getSecondaryDns());
    }

    private TransporterVmEndpoint discoverVmAndWaitForIpAddress(GetDtoUhuraVmConfigDTO vmDto,
                                                                NutanixDiscoveryItem discoveryItem,
                                                                TransporterAddressSelector selector,
                                                                int sshPort,
                                                                long deadlineNano,
                                                                ProgressListener pl) throws NutanixTransporterDeploymentServiceException {
        // Stays null if accounting fails, in which case no VM is known to destroy.
        VirtualMachine vm = null;
        try {
            // Discover the created Vm to have the vm configured
            vm = discoverTransporterVm(vmDto, discoveryItem).getVm();
            // Powering on must come after accounting, since it acts on the discovered
            // VirtualMachine.
            virtualMachineService.setPowerState(vm, VmSummaryProvider.POWER_STATE.ON, false, pl);
            TransporterVmEndpoint endpoint = waitForReachableAddress(vmDto, discoveryItem, selector, sshPort, null,
                    "nutanix.services.transporter.deployment.vm.wait.ip", deadlineNano);
            // The wait's VM snapshot is preferred; it is null only if the deadline passed before
            // the first poll.
            vm = endpoint.getVm() != null ? endpoint.getVm() : vm;
            if (endpoint.getAddress() == null) {
                logAddressSelectionFailure(selector, vm);
                throw new TransporterVmNoIpAddressException(Lang.get("nutanix.services.transporter.no.ip"));
            }
            return endpoint;
        } catch (Exception e) {
            if (vm != null) {
                destroyTransporterVmAndCreateVolatileObjectOnFailure(discoveryItem, vm);
            }
            throw new NutanixTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Polls until deadlineNano. Each pass re-accounts the VM, logs the attempt count (with the
     * required address when one is given), filters candidates, and gives the selector at most 30 s
     * to find a reachable one. A found address returns at once; otherwise the loop sleeps until 30
     * s after the pass began.
     */
    private TransporterVmEndpoint waitForReachableAddress(GetDtoUhuraVmConfigDTO vmDto,
                                                          NutanixDiscoveryItem discoveryItem,
                                                          TransporterAddressSelector selector,
                                                          int sshPort,
                                                          String requiredAddress,
                                                          String waitMessageKey,
                                                          long deadlineNano) throws Exception {
        VirtualMachine vm = null;
        int totalTimesRetry = 0;
        while (System.nanoTime() < deadlineNano) {
            long pollStartNano = System.nanoTime();
            AccountVirtualMachineResponse response = discoverTransporterVm(vmDto, discoveryItem);
            vm = response.getVm();
            totalTimesRetry++;
            if (requiredAddress == null) {
                alerter.l7info(waitMessageKey, vm.getName(), totalTimesRetry);
            } else {
                alerter.l7info(waitMessageKey, requiredAddress, vm.getName(), totalTimesRetry);
            }

            // When requiredAddress is set, any other learned address is dropped from this pass.
            Collection<String> candidates = filterCandidates(response.getLearnedIpAddresses(), vm, requiredAddress);
            // A pass never runs past the overall deadline. Example: 10 s left gives a 10 s pass
            // rather than 30 s.
            long passDeadlineNano = Math.min(deadlineNano, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(30000L));
            String verifiedAddress = selector.selectReachable(candidates, sshPort, passDeadlineNano);
            if (verifiedAddress != null) {
                alerter.l7info("nutanix.services.transporter.deployment.vm.address.selected", verifiedAddress, vm.getName(), sshPort);
                return new TransporterVmEndpoint(vm, verifiedAddress);
            }

            // Example: a pass that took 12 s sleeps 18 s more; with only 5 s left before the
            // deadline it sleeps 5 s.
            sleepUntilNextPoll(pollStartNano, deadlineNano);
        }

        // Return the last known VM even without an address so callers can clean it up when startup failed.
        return new TransporterVmEndpoint(vm, null);
    }

    /**
     * Uses the learned addresses, or else the VM's primary IP, or else nothing. Example: learned
     * [a, b] with required b gives [b]; required c gives an empty list, so the selector has
     * nothing to try.
     */
    private static Collection<String> filterCandidates(Collection<String> learnedIpAddresses,
                                                       VirtualMachine vm,
                                                       String requiredAddress) {
        Collection<String> candidates = learnedIpAddresses;
        if (candidates == null || candidates.isEmpty()) {
            // Fall back to the primary address when no learned addresses are reported
            candidates = StringUtils.isEmpty(vm.getPrimaryIpAddress())
                    ? java.util.Collections.emptyList()
                    : Collections.singletonList(vm.getPrimaryIpAddress());
        }

        if (requiredAddress == null) {
            return candidates;
        }
        return candidates.contains(requiredAddress)
                ? Collections.singletonList(requiredAddress)
                : java.util.Collections.emptyList();
    }

    private static void sleepUntilNextPoll(long pollStartNano, long deadlineNano) throws InterruptedException {
        // Measured from the start of the pass, so the time spent on discovery and selection counts
        // toward the 30 s interval.
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pollStartNano);
        long remainingNano = deadlineNano - System.nanoTime();
        if (remainingNano <= 0) {
            return;
        }
        // max(1, ...) keeps the sleep at least 1 ms when the remaining time rounds down to 0 ms. A
        // pass that already took 30 s or more gives a value of zero or less, so no sleep happens.
        long sleepMs = Math.min(WAIT_FOR_IP_DELAY - elapsedMs, Math.max(1, TimeUnit.NANOSECONDS.toMillis(remainingNano)));
        if (sleepMs > 0) {
            Thread.sleep(sleepMs);
        }
    }

    /**
     * Logs the VM name, its MAC address, every candidate the selector knew and their outcomes,
     * using empty strings when the VM or MAC is missing. Any failure while logging is only logged
     * itself, so it never replaces the error being reported.
     */
    private void logAddressSelectionFailure(TransporterAddressSelector selector, VirtualMachine vm) {
        try {
            String macAddress = vm != null ? vm.getPrimaryMacAddress() : null;
            alerter.l7warn("nutanix.services.transporter.deployment.vm.address.none",
                    vm != null ? vm.getName() : "",
                    macAddress == null ? "" : macAddress,
                    selector.getKnownCandidates().toString(),
                    selector.getOutcomes().toString());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
