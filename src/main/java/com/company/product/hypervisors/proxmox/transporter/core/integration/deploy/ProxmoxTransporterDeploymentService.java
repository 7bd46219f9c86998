package com.company.product.hypervisors.proxmox.transporter.core.integration.deploy;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.DeployProxmoxTransporterRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.RemoveProxmoxDeploymentInfoRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.UpgradeProxmoxTransporterRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Installs, upgrades and removes the Linux transporter on Proxmox nodes over SSH, optionally
 * through the proxy transporter of the discovery item.
 */
@Service
public class ProxmoxTransporterDeploymentService extends AbstractTransporterDeploymentService {

    private static final int DEFAULT_SSH_PORT = 22;

    private static final String UNINSTALL_SCRIPT = TRANSPORTER_FOLDER + "/uninstall -s";

    @Autowired
    private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;

    public DeployTransporterResponse deploy(DeployProxmoxTransporterRequest request) throws ProxmoxTransporterDeploymentServiceException {
        final TransporterHost th = request.getTransporterHost();
        try {
            // Outside production mode the node is not contacted: the emulated transporter stands in.
            if (!VersionService.isProductionMode()) {
                transporterHostService.setProgress(th, 100);
                return new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED, ("emu-pve-tr-key-" + th.getId()).getBytes(StandardCharsets.UTF_8), null);
            }
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start");
            transporterHostService.setProgress(th, 10);
            // The span starts at 15 because 10 is already reported and stops at 95 so that 100 is
            // set only once the installer returned.
            final DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    request.getEntranceCredentials(),
                    th,
                    resolveSshPort(request.getSshPort()),
                    request.getProxyTransporterHost());
            transporterHostService.setProgress(th, 100);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish", response.toString());
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed", Utils.getDescription(t));
            throw new ProxmoxTransporterDeploymentServiceException(t);
        }
    }

    public UpgradeTransporterResponse upgrade(UpgradeProxmoxTransporterRequest request) throws ProxmoxTransporterDeploymentServiceException {
        final TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());
            transporterHostService.setProgress(th, 10);
            final DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    request.getEntranceCredentials(),
                    th,
                    resolveSshPort(request.getSshPort()),
                    request.getProxyTransporterHost());
            transporterHostService.setProgress(th, 100);
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new ProxmoxTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Runs the transporter's own uninstall script on the node over SSH.
     */
    public void remove(RemoveProxmoxDeploymentInfoRequest request) throws ProxmoxTransporterDeploymentServiceException {
        try {
            alerter.l7info("proxmox.services.transporter.deployment.destroy", request.getHost());
            final TransporterHost proxy = request.getProxyTransporterHost();
            final EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost())
                    .setPort(resolveSshPort(request.getSshPort()))
                    .setTransporterHostProxyInfoDto(proxy == null ? null : proxy.toTransporterHostProxyInfoDto())
                    .setCredentials(request.getEntranceCredentials());
            final UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setProgressListener(ProgressListener.create(0, 100, null))
                    .setUninstallScripts(List.of(UNINSTALL_SCRIPT))
                    .setEndpoint(endpointInfo);
            final PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), null);
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new ProxmoxTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Reads the id and key of the transporter on the node, writing a new pair when none exists
     * (or always, with injectOnly).
     */
    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, String host, EntranceCredentials credentials, boolean injectOnly,
            Integer sshPort, TransporterHost proxyTransporterHost) throws Exception {
        alerter.l7info("proxmox.services.transporter.detect.inject.key", host, injectOnly);
        return super.injectKey(th, host, credentials, injectOnly, resolveSshPort(sshPort), proxyTransporterHost);
    }

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        // The transporter runs on the Proxmox node itself, not inside a VM.
        return null;
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final TransporterHost localTh = gr.reattach(th);
                    if (localTh.getProxmoxDeploymentInfo() == null || localTh.getProxmoxDeploymentInfo().getProxmoxHosts() == null
                            || localTh.getProxmoxDeploymentInfo().getProxmoxHosts().isEmpty()) {
                        return null;
                    }
                    final ProxmoxHost host = localTh.getProxmoxDeploymentInfo().getProxmoxHosts().get(0);
                    final ProxmoxDiscoveryItem di = host.getDiscoveryItem();
                    final TransporterHost proxy = ProxmoxUtils.getProxyTransporter(gr, di);
                    return (T) new SshConnectionInfo(host.getHostNameOrIp(), resolveSshPort(di.getSshPort()),
                            SshConnectionInfo.TARGET_OS.LINUX, proxmoxDiscoveryItemService.getEntranceCredentials(di),
                            proxy == null ? null : proxy.toTransporterHostProxyInfoDto());
                }
            });
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    private static int resolveSshPort(Integer sshPort) {
        return sshPort == null ? DEFAULT_SSH_PORT : sshPort;
    }
}
