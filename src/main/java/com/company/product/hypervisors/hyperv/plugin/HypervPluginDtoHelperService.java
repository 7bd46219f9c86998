package com.company.product.hypervisors.hyperv.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Builds plugin-side transporter descriptions for Hyper-V jobs and maps type enums both ways.
 */
@Service
public class HypervPluginDtoHelperService {

    /**
     * This switch and toHypervType are inverses; a type missing from either fails with
     * FeatureNotSupportedException.
     */
    public static PluginConstants.PluginType toPluginType(HypervConstants.TYPE type) {
        switch (type) {
            case HYPERV_VM:
                return Constants.TYPE.VM;
            case HYPERV_DISK:
                return Constants.TYPE.VDISK;
            case HYPERV_SNAPSHOT:
                return Constants.TYPE.SNAPSHOT;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    public static HasTypeId toHypervType(Constants.TYPE type) {
        switch (type) {
            case VM:
                return HypervConstants.TYPE.HYPERV_VM;
            case VDISK:
                return HypervConstants.TYPE.HYPERV_DISK;
            case SNAPSHOT:
                return HypervConstants.TYPE.HYPERV_SNAPSHOT;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * The transporter as the plugin sees it, with the proxy transporter that reaches it, if any.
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
        TransporterHost proxyTransporter = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxyTransporter != null) {
            transporterHostInfo.setTransporterHostProxyInfo(proxyTransporter.toTransporterHostProxyInfo());
        }
        return transporterHostInfo;
    }

    /**
     * The host as the plugin connects to it: its name or address, with the port and login of its
     * discovery item and the proxy transporter of the item, if any.
     */
    public HypervHypervisorHostInfo toPluginType(HypervDiscoveryItem di, HypervHost host, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);
        return new HypervHypervisorHostInfo()
                .setHost(host.getHostNameOrIp())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword())
                .setProxyHostInfo(proxyTransporter != null ? toPluginType(gr, proxyTransporter) : null);
    }

    /**
     * The same as the host info, for a host that a job writes to.
     */
    public TargetHostInfo toPluginTargetHostType(HypervDiscoveryItem di, HypervHost host, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);
        TargetHostInfo hostInfo = new TargetHostInfo();
        hostInfo.setHost(host.getHostNameOrIp())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword())
                .setProxyHostInfo(proxyTransporter != null ? toPluginType(gr, proxyTransporter) : null);
        return hostInfo;
    }
}
