/*
 * Static helpers that connect to Proxmox hosts and interpret what they return. Connections are
 * built in one of two ways. Persisted hosts, VMs or discovery items are first reattached inside
 * GenericResolver.readAndReturn closures, and the service is then built from the discovery item's
 * API token or login credential plus an optional proxy transporter. Plain host-info objects are
 * used directly. The remaining methods read VM configs, check versions, storage types and cluster
 * data, map raw API strings and exceptions to product states, and poll the guest agent while
 * reporting progress.
 */
package com.company.product.hypervisors.proxmox.util;

import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxStorageNodeDto;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.proxmox.utils.VersionComparator;

import java.util.List;
import java.util.Objects;

public class ProxmoxUtils {
    /**
     * Storage types whose names are matched case-insensitively against a storage subtype to decide
     * TPM disk snapshot support. Declaration order matters only for the order of the loop in
     * isHostSnapshotSupportedForTpmDisk.
     */
    public enum TPM_DISK_SNAPSHOT_HOST_SUPPORTED {
        ZFSPOOL,
        LVMTHIN,
        RBD,
        ZFS,
        DIR,
        NFS,
        CIFS,
        LVM
    }

    /**
     * Milliseconds slept between guest-agent status polls in waitForTools. It is also the amount
     * added to the waited total after each poll.
     */
    public static final long CHECK_STATE_WAIT = 5000;

    /**
     * The host argument is used as the address instead of any address stored on the discovery
     * item. A non-empty API token takes precedence over the login credential. A null or empty
     * token falls back to ProxmoxDiscoveryItemService.getLogin.
     */
    public static ProxmoxService createProxmoxService(final GenericResolver gr, final ProxmoxDiscoveryItem discoveryItem, final String host) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The discovery item is reattached inside the read closure, so its lazy fields,
                // such as the proxy transporter id, can be read here.
                ProxmoxDiscoveryItem di = gr.reattach(discoveryItem);
                TransporterHost proxyTransporter = getProxyTransporter(gr, di);
                // Without a proxy transporter, null is passed and the service is built without
                // proxy settings.
                ProxyTransporterHostInfo proxyHostInfo = proxyTransporter == null ? null : toProxyTransporterHostInfo(proxyTransporter);
                if (di.getApiToken() != null && !di.getApiToken().isEmpty()) {
                    return (T) new ProxmoxService(host, di.getPort(), di.getApiToken(), proxyHostInfo);
                }
                Credential login = ProxmoxDiscoveryItemService.getLogin(gr, di);
                return (T) new ProxmoxService(host, di.getPort(), login.getUsername(), login.getPassword(), proxyHostInfo);
            }
        });
    }

    /**
     * Resolves the discovery item and the address from the reattached host, then delegates to the
     * discovery-item overload, which opens its own read closure.
     */
    public static ProxmoxService createProxmoxService(final GenericResolver gr, final ProxmoxHost host) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxHost localHost = gr.reattach(host);
                return (T) createProxmoxService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp());
            }
        });
    }

    public static ProxmoxService createProxmoxService(final GenericResolver gr, final VirtualMachine virtualMachine) throws Exception {
        return createProxmoxService(gr, virtualMachine.getHost());
    }

    /**
     * Builds the service from a detached host-info object without resolver access. The
     * token-or-credential choice matches the discovery-item overload. Any Throwable thrown during
     * construction, including unchecked ones, is rethrown wrapped in ProxmoxException.
     */
    public static ProxmoxService createProxmoxService(ProxmoxHypervisorHostInfo hostInfo) throws ProxmoxException {
        try {
            ProxyTransporterHostInfo proxyTrans = null;
            if (hostInfo.getProxyHostInfo() != null) {
                proxyTrans = new ProxyTransporterHostInfo(
                        hostInfo.getProxyHostInfo().getHost(),
                        hostInfo.getProxyHostInfo().getPort(),
                        hostInfo.getProxyHostInfo().getKey(),
                        hostInfo.getProxyHostInfo().getFingerprint(),
                        hostInfo.getProxyHostInfo().getUuid(),
                        hostInfo.getProxyHostInfo().isActiveDirectConnect(),
                        hostInfo.getProxyHostInfo().getInternalPort());
            }
            return hostInfo.getApiToken() != null && !hostInfo.getApiToken().isEmpty() ?
                    new ProxmoxService(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getApiToken(), proxyTrans)
                    :
                    new ProxmoxService(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword(), proxyTrans);
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    /**
     * Despite the name, nothing is created. This fetches the existing VM's config from the given
     * node through the API and returns only the config part of the response.
     */
    public static VirtualMachineConfig createVm(String node, Long vmId, ProxmoxService proxmoxService) throws Exception {
        return proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(node, vmId)).getVmConfig();
    }

    public static VirtualMachineConfig createVm(String uuid, String nodeId, ProxmoxHypervisorHostInfo hostInfo) throws Exception {
        // The uuid must be a decimal VM id; a value such as "101" becomes 101L, and non-numeric
        // text throws NumberFormatException.
        Long vmId = Long.valueOf(uuid);
        ProxmoxService proxmoxService = createProxmoxService(hostInfo);
        return createVm(nodeId, vmId, proxmoxService);
    }

    public static VirtualMachineConfig createVm(final GenericResolver gr, final ProxmoxHost host, final String vmId) throws Exception {
        // Outside production mode no server is contacted. The returned config has only its VM id
        // set, parsed from vmId.
        if (!VersionService.isProductionMode()) {
            return new VirtualMachineConfig().setVmId(Long.valueOf(vmId));
        }

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxHost localHost = gr.reattach(host);
                ProxmoxService proxmoxService = createProxmoxService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp());
                return (T) createVm(localHost.getApiHostId(), Long.valueOf(vmId), proxmoxService);
            }
        });
    }

    /**
     * Reattaches the VM and takes its host's API id as the node name. It then calls
     * createProxmoxService with the host, which nests another read closure inside this one.
     */
    public static VirtualMachineConfig createVm(GenericResolver gr, final VirtualMachine virtualMachine) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(virtualMachine);
                ProxmoxHost host = localVm.getHost();
                ProxmoxService proxmoxService = createProxmoxService(gr, host);

                return (T) createVm(host.getApiHostId(), localVm.getVmId(), proxmoxService);
            }
        });
    }

    public static boolean isBelowMinimumSupportedVersion(String version) {
        // A null version counts as unsupported. Otherwise the result depends on VersionComparator
        // comparing against "8.0" with the extra argument 1.
        return version == null || VersionComparator.compare(version, "8.0", 1) < 0;
    }

    public static boolean isAboveMaximumSupportProxmoxVersion(String version) {
        // Unlike the minimum check, a null version is never treated as above the maximum.
        return version != null && VersionComparator.compare(version, "9.0", 1) > 0;
    }

    public static Long getMaxSupportedHwVersion(String version) {
        return 1L;
    }

    public static boolean isWindowsPlatform(String osType) {
        // A case-insensitive substring test, so "win10" and "Win11" both match. A null osType
        // throws NullPointerException.
        return osType.toLowerCase().contains("win");
    }

    public static boolean isSupportedStorage(ProxmoxStorage storage) {
        // A storage qualifies only if its content list includes "images" as a substring and it has
        // a type other than iscsi. A null content or type gives false.
        return storage.getContent() != null && storage.getContent().contains("images") &&
                storage.getType() != null && !storage.getType().equalsIgnoreCase("iscsi");
    }

    public static boolean isSystemStorage(String type) {
        return "pbs".equalsIgnoreCase(type) || "esxi".equalsIgnoreCase(type);
    }

    /**
     * Unwraps to the root cause before testing, so a not-found error wrapped in ProxmoxException
     * still maps to NOT_FOUND. Every other failure maps to INACCESSIBLE.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable cause = Utils.getRootCause(throwable);
        if (cause instanceof InvalidTargetHostException
                || cause instanceof ProxmoxNotFoundException) {
            condition = Hierarchical.CONDITION.NOT_FOUND;
        }
        return condition;
    }

    public static boolean isNotAuthorizedException(Throwable t) {
        // Tests only the given throwable, not its root cause. A wrapped AuthInvalidException
        // therefore gives false.
        return t instanceof AuthInvalidException;
    }

    /**
     * True only for a cluster entry with an id whose type is "cluster", compared
     * case-insensitively. Failures from the call or from reading the entry, such as a null type,
     * are rethrown as ProxmoxException.
     */
    public static boolean hasClusterInfo(ProxmoxService proxmoxService) throws ProxmoxException {
        try {
            Cluster cluster = proxmoxService.getCluster().getCluster();
            return cluster != null && cluster.getId() != null && cluster.getType().equalsIgnoreCase("cluster");
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    /**
     * Passes the service's cluster response through unchanged, wrapping any Throwable in
     * ProxmoxException.
     */
    public static ClusterResponse getCluster(ProxmoxService proxmoxService) throws ProxmoxException {
        try {
            return proxmoxService.getCluster();
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    public static boolean isAccessForbiddenException(Throwable t) {
        return t instanceof AccessForbiddenException;
    }

    public static String getClusterUuid(Cluster cluster) {
        return cluster.getId();
    }

    /**
     * Case-sensitive match on the raw status: "running" maps to ON, "stopped" to OFF, and any
     * other text, including "Running", to UNKNOWN. A null status throws NullPointerException from
     * the string switch.
     */
    public static VmSummaryProvider.POWER_STATE resolvePowerState(String proxmoxVmStatus) {
        VmSummaryProvider.POWER_STATE powerState;
        switch (proxmoxVmStatus) {
            case "running":
                powerState = VmSummaryProvider.POWER_STATE.ON;
                break;
            case "stopped":
                powerState = VmSummaryProvider.POWER_STATE.OFF;
                break;
            default:
                powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
                break;
        }
        return powerState;
    }

    public static boolean isHostOnline(String hostState) {
        // Exact, case-sensitive comparison, and null yields false.
        return "online".equals(hostState);
    }

    public static boolean isVmTemplate(final VirtualMachineConfig vmConfig) {
        // A VM is a template only when its template flag is present and equals 1. A missing flag
        // means not a template.
        return vmConfig.getTemplate() != null && vmConfig.getTemplate() == 1;
    }

    public static TransporterHost getProxyTransporter(GenericResolver gr, ProxmoxDiscoveryItem di) {
        // Returns null when the discovery item has no proxy transporter id. Otherwise it looks the
        // transporter up through InventoryUtils.
        return di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
    }

    /**
     * Falls back to "0" when the response, its version, or the version text is missing or empty,
     * so callers always receive a non-null string.
     */
    public static String getVersion(GetVersionResponse versionResponse) {
        if (versionResponse != null && versionResponse.getVersion() != null && !versionResponse.getVersion().isEmpty()) {
            return versionResponse.getVersion();
        }
        return "0";
    }


    /**
     * Copies the address chosen from the active direct-connect setting, plus port, key,
     * fingerprint, uuid and internal port from the transporter and its runtime info. Any null
     * runtime info fails with NullPointerException.
     */
    public static ProxyTransporterHostInfo toProxyTransporterHostInfo(TransporterHost transporterHost) {
        return new ProxyTransporterHostInfo(transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(),
                transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort());
    }

    /**
     * Only the first host of the deployment is consulted, so its discovery item decides the proxy.
     * A null or empty host list yields null.
     */
    public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr, ProxmoxDeploymentInfo proxmoxDeploymentInfo) throws Exception {
        TransporterHost proxyTransporter = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxDeploymentInfo hdi = gr.reattach(proxmoxDeploymentInfo);
                List<ProxmoxHost> hosts = hdi.getProxmoxHosts();
                return Objects.nonNull(hosts) && !hosts.isEmpty() ?
                        (T) ProxmoxUtils.getProxyTransporter(gr, hosts.get(0).getDiscoveryItem())
                        :
                        null;
            }
        });
        return proxyTransporter;
    }

    /**
     * Only the discovery item is resolved inside the read closure; the proxy lookup runs after the
     * closure returns. A VM without a discovery item yields null.
     */
    public static TransporterHost getProxyTransporterFromVm(final GenericResolver gr, final VirtualMachine vm) throws Exception {
        TransporterHost proxyTransporter = null;
        ProxmoxDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine localPm = gr.reattach(vm);
                return (T) gr.reattach(localPm.getDiscoveryItem());
            }
        });
        if (Objects.nonNull(di)) {
            proxyTransporter = getProxyTransporter(gr, di);
        }
        return proxyTransporter;
    }

    /**
     * The delay is slept only once the agent answers OK, before RUNNING is returned. The timeout
     * is measured only by summed CHECK_STATE_WAIT sleeps, so time spent in requests is not
     * counted. A VM whose config disables the agent returns DISABLED without any polling.
     */
    public static WaitForToolsResponse waitForTools(ProgressListener pl, final ProxmoxService proxmoxService, ProxmoxHost proxmoxHost, Long vmId, long timeout, long delay) throws Exception {
        long waited = 0;
        int reportedProgress = 0;

        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(proxmoxHost.getApiHostId(), vmId));
        if (getVirtualMachineConfigResponse.getVmConfig().isAgentDisabled()) {
            return new WaitForToolsResponse(WaitForToolsResponse.RESULT.DISABLED);
        }
        // Poll the guest agent status until it answers, the job is stopped or the timeout is reached
        while (true) {
            ProxmoxHttpResponse response = proxmoxService.qemuGuestAgentStatus(new VirtualMachineRequest(proxmoxHost.getApiHostId(), vmId.toString()));
            // Error responses are tolerated until the timeout is reached. After that, the status
            // code and reason text decide between NOT_CONFIGURED, NOT_RUNNING and TIMEOUT.
            if (waited >= timeout && proxmoxService.isErrorCode(response.getStatusCode())) {
                if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getValue() &&
                        response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getKey()))
                    return new WaitForToolsResponse(WaitForToolsResponse.RESULT.NOT_CONFIGURED);
                else if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getValue() &&
                        response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getKey()))
                    return new WaitForToolsResponse(WaitForToolsResponse.RESULT.NOT_RUNNING);
                else
                    return new WaitForToolsResponse(WaitForToolsResponse.RESULT.TIMEOUT);
            }

            // The stop check comes after the timeout check. A stopped job that also ran past its
            // timeout with an error status therefore reports the timeout result instead.
            if (pl.isStopped()) {
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.STOPPED);
            }
            // The elapsed share of the timeout is scaled to 100, or to PROGRESS_10000 for
            // high-precision listeners. For example, with timeout 60000 and waited 15000 the
            // low-precision value is 25. Only increases are reported.
            int progress = (int) ((pl.isHighPrecision() ? CommonConstants.PROGRESS_10000 : 100) * ((float) waited / timeout));
            if (progress > reportedProgress) {
                pl.report(progress);
                reportedProgress = progress;
            }
            // An OK status is accepted even after the timeout, because the timeout branch above
            // returns only on error codes.
            if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.OK.getValue()) {
                Thread.sleep(delay);
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
            }
            Thread.sleep(CHECK_STATE_WAIT);
            waited += CHECK_STATE_WAIT;
        }
    }

    public static boolean isHostSnapshotSupportedForTpmDisk(String hostApiVersion, ProxmoxStorageNodeDto storageNodeDto) {
        return isHostSnapshotSupportedForTpmDisk(hostApiVersion, storageNodeDto.getSubType());
    }

    public static boolean isHostSnapshotSupportedForTpmDisk(String hostApiVersion, String type) {
        // The version checks do not depend on the loop variable, so they take effect on the first
        // pass. For example, "nfs" on a host below 9.1 returns false immediately. On a host at 9.1
        // or later, the loop continues until NFS matches and returns true.
        for(TPM_DISK_SNAPSHOT_HOST_SUPPORTED ss : TPM_DISK_SNAPSHOT_HOST_SUPPORTED.values()) {
            // DIR, NFS and CIFS need host version 9.1+, LVM needs 9.2+
            if (VersionComparator.isBelow91(hostApiVersion) &&
                    (type.equalsIgnoreCase(TPM_DISK_SNAPSHOT_HOST_SUPPORTED.DIR.name()) ||
                            type.equalsIgnoreCase(TPM_DISK_SNAPSHOT_HOST_SUPPORTED.NFS.name()) ||
                            type.equalsIgnoreCase(TPM_DISK_SNAPSHOT_HOST_SUPPORTED.CIFS.name()))) {
                    return false;
            }
            if (VersionComparator.isBelow92(hostApiVersion) &&
                    (type.equalsIgnoreCase(TPM_DISK_SNAPSHOT_HOST_SUPPORTED.LVM.name()))) {
                return false;
            }
            // Case-insensitive name match. "ZfsPool" matches ZFSPOOL, and any type not in the enum
            // falls through to false.
            if (ss.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
