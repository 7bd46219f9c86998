/*
 * Converts Proxmox inventory objects into plugin API DTOs. The two toPluginType/toProxmoxType enum
 * mappings are inverses over the same nine type pairs. The host info builders all work the same
 * way: they resolve the discovery item's proxy transporter and login, build the DTO from them,
 * then call applyCredential, which sets the API token and may replace the SSH credentials. The
 * static transporter builders copy a TransporterHost and its runtime info into a transporter DTO
 * and attach proxy details when a proxy transporter can be resolved.
 */
package com.company.product.hypervisors.proxmox.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxPluginDtoHelperService {
    @Autowired
    private GenericResolver gr;
    /**
     * Provides the stored SSH credential that applyCredential reads.
     */
    @Autowired
    private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;

    /**
     * The API token is always copied, even when it is null. With no credential vid, the SSH
     * username and password from the constructor remain. Otherwise the credential's username is
     * used, together with either its private key and passphrase or its password. A credential
     * flagged as private-key but with no key falls back to the password.
     */
    private void applyCredential(ProxmoxHypervisorHostInfo hostInfo, ProxmoxDiscoveryItem di) {
        hostInfo.setApiToken(di.getApiToken());
        if (di.getCredentialVid() == null) {
            return;
        }
        Credential cred = proxmoxDiscoveryItemService.getCredentials(di);
        hostInfo.setSshUsername(cred.getUsername());
        if (cred.isPrivateKey() && (cred.getPrivateKey() != null)) {
            // The key is handed over as a char array rather than a String.
            hostInfo.setPrivateKey(cred.getPrivateKey().toCharArray());
            hostInfo.setSshKeyPassphrase(ProxmoxDiscoveryItemService.getKeyPassphrase(cred));
        } else {
            hostInfo.setSshPassword(cred.getPassword());
        }
    }

    /**
     * Each handled type maps to the plugin constant of the same meaning. Any other type throws
     * FeatureNotSupportedException. Constants.TYPE values are returned as
     * PluginConstants.PluginType.
     */
    public static PluginConstants.PluginType toPluginType(ProxmoxConstants.TYPE type) {
        Constants.TYPE pluginType;
        switch (type) {
            case PROXMOX_VM:
                pluginType = Constants.TYPE.VM;
                break;
            case PROXMOX_HOST:
                pluginType = Constants.TYPE.HOST;
                break;
            case PROXMOX_DIRTY_BITMAP:
                pluginType = Constants.TYPE.DIRTY_BITMAP;
                break;
            case PROXMOX_OVERLAY_FILE:
                pluginType = Constants.TYPE.OVERLAY_FILE;
                break;
            case PROXMOX_SNAPSHOT:
                pluginType = Constants.TYPE.SNAPSHOT;
                break;
            case PROXMOX_DISK:
                // The names differ here: PROXMOX_DISK corresponds to the plugin's VDISK.
                pluginType = Constants.TYPE.VDISK;
                break;
            case PROXMOX_VM_STATE_FROZEN:
                pluginType = Constants.TYPE.VM_STATE_FROZEN;
                break;
            case PROXMOX_VM_STATE_LOCKED:
                pluginType = Constants.TYPE.VM_STATE_LOCKED;
                break;
            case PROXMOX_VM_STATE_POWERED_ON:
                pluginType = Constants.TYPE.VM_STATE_POWERED_ON;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return pluginType;
    }

    /**
     * The inverse of toPluginType(ProxmoxConstants.TYPE). Any of the nine types converted there
     * comes back unchanged, and other plugin types throw.
     */
    public static HasTypeId toProxmoxType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case HOST:
                result = ProxmoxConstants.TYPE.PROXMOX_HOST;
                break;
            case VM:
                result = ProxmoxConstants.TYPE.PROXMOX_VM;
                break;
            case VM_STATE_FROZEN:
                result = ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN;
                break;
            case VM_STATE_LOCKED:
                result = ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED;
                break;
            case VM_STATE_POWERED_ON:
                result = ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON;
                break;
            case VDISK:
                result = ProxmoxConstants.TYPE.PROXMOX_DISK;
                break;
            case OVERLAY_FILE:
                result = ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE;
                break;
            case DIRTY_BITMAP:
                result = ProxmoxConstants.TYPE.PROXMOX_DIRTY_BITMAP;
                break;
            case SNAPSHOT:
                result = ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }
    /**
     * Builds the Proxmox transporter DTO, which carries the caller's lock and the transporter's
     * key, fingerprint and UUID from its runtime info. The runtime info must therefore be present.
     */
    public static TransporterHostInfo toPluginType(GenericResolver gr, TransporterHost transporterHost, Lock lock) throws Exception {
        ProxmoxTransporterHostInfo proxmoxTransporterHostInfo= new ProxmoxTransporterHostInfo(transporterHost.getName(), transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(), transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(), transporterHost.getLoadFactor(), DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(), lock, transporterHost.getIsProxyTransporter(), transporterHost.getPublicIp(), transporterHost.getPublicPort(), transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort(), transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
        proxmoxTransporterHostInfo.setInternalIp(transporterHost.getInternalIp());
        // The router IP is the transporter's host address, and only in active direct connect mode.
        // Otherwise it is null.
        proxmoxTransporterHostInfo.setRouterIp(transporterHost.isActiveDirectConnect() ? transporterHost.getHost() : null);

        // Proxy details are attached only when the deployment info resolves to a proxy
        // transporter.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null)
            proxmoxTransporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        return (TransporterHostInfo)proxmoxTransporterHostInfo;
    }

    /**
     * The host name or IP fills both name fields. The login credentials fill the constructor, and
     * applyCredential then sets the API token and, when a credential vid exists, replaces the SSH
     * settings.
     */
    public ProxmoxHypervisorHostInfo toPluginType(ProxmoxDiscoveryItem di, ProxmoxHost host, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
        Credential login = ProxmoxDiscoveryItemService.getLogin(gr, di);
        ProxmoxHypervisorHostInfo hostInfo = new ProxmoxHypervisorHostInfo(
                host.getHostNameOrIp(),
                host.getHostNameOrIp(),
                di.getPort(),
                di.getSshPort(),
                login.getUsername(),
                login.getPassword(),
                proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null,
                host.getApiHostId(),
                di.getTemporaryFileLocation());
        applyCredential(hostInfo, di);
        return hostInfo;
    }

    /**
     * Follows the same steps as the hypervisor host info, but builds a target host DTO typed HOST
     * that also carries the host version.
     */
    public TargetHostInfo toPluginTargetHostType(ProxmoxDiscoveryItem di, ProxmoxHost host, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
        Credential login = ProxmoxDiscoveryItemService.getLogin(gr, di);
        TargetHostInfo hostInfo = new TargetHostInfo(
                host.getHostNameOrIp(),
                host.getHostNameOrIp(),
                di.getPort(),
                di.getSshPort(),
                login.getUsername(),
                login.getPassword(),
                Constants.TYPE.HOST,
                host.getVersion(),
                host.getApiHostId(),
                di.getTemporaryFileLocation(),
                proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null);
        applyCredential(hostInfo, di);
        return hostInfo;
    }

    /**
     * The target LU's id is used to load a ProxmoxHost, so the LU must be that host. Its name
     * comes from the LU, while its address comes from the host's hostname rather than from
     * getHostNameOrIp.
     */
    public TargetHostInfo toPluginType(Identifiable targetLu, ProxmoxDiscoveryItem di, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
        Credential login = ProxmoxDiscoveryItemService.getLogin(gr, di);
        ProxmoxHost host = gr.get(ProxmoxHost.class, targetLu.getId());
        TargetHostInfo hostInfo = new TargetHostInfo(
                targetLu.getName(),
                host.getHostname(),
                di.getPort(),
                di.getSshPort(),
                login.getUsername(),
                login.getPassword(),
                Constants.TYPE.HOST,
                host.getVersion(),
                host.getApiHostId(),
                di.getTemporaryFileLocation(),
                proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null);
        applyCredential(hostInfo, di);
        return hostInfo;
    }

    /**
     * Builds the generic transporter DTO, which has no lock and no router IP. The proxy flag is
     * unboxed with booleanValue, so it must not be null.
     */
    public static TransporterHostInfo toPluginType(GenericResolver gr, TransporterHost transporterHost) throws Exception {
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(), 
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(), 
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                (transporterHost.getIsProxyTransporter()).booleanValue(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
        transporterHostInfo.setInternalIp(transporterHost.getInternalIp());
        // As in the lock variant, proxy details are added only when a proxy transporter resolves
        // from the deployment info.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null)
            transporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        return transporterHostInfo;
    }
}
