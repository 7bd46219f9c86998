/*
 * Converts between core VME models and the plugin API types: transporter hosts and VME hosts
 * become plugin host info objects, and the VME inventory type enum is mapped both ways to the
 * plugin's type enum. Three overloads share the name toPluginType, two of them static, so the
 * argument type picks the conversion. The two type switches cover the same six pairs and throw
 * FeatureNotSupportedException for anything else.
 */
package com.company.product.hypervisors.vme.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vme.common.Constants;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.transporter.model.VmeTransporterHostInfo;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class VmePluginDtoHelperService {

    /**
     * Copies connection, port range, load, logging, key and fingerprint data from the transporter
     * host and its runtime info into a VmeTransporterHostInfo, passing the caller's lock through.
     * getRuntimeInfo() is read four times, so it must be non-null.
     */
    public static TransporterHostInfo toPluginType(GenericResolver gr, TransporterHost transporterHost, Lock lock) throws Exception {
        VmeTransporterHostInfo vmeTransporterHostInfo = new VmeTransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                lock,
                transporterHost.getIsProxyTransporter(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
        );
        // The proxy transporter is resolved through the resolver from the host's deployment info;
        // proxy info is attached only when one is found, otherwise the field stays unset.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null) {
            vmeTransporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
        return vmeTransporterHostInfo;
    }

    /**
     * Builds the plugin-side host view from just the display name and the hostname.
     */
    public VmeHypervisorHostInfo toPluginType(VmeHost host) {
        return new VmeHypervisorHostInfo(host.getName(), host.getHostname());
    }

    /**
     * Maps a VME inventory type to its plugin constant, e.g. VME_DISK to VDISK; adding a type here
     * needs the matching case in toVmeType.
     */
    public static PluginConstants.PluginType toPluginType(VmeConstants.TYPE type) {
        Constants.TYPE result;
        switch (type) {
            case VME_VM:
                result = Constants.TYPE.VM;
                break;
            case VME_CHECKPOINT:
                result = Constants.TYPE.CHECKPOINT;
                break;
            case VME_DISK:
                result = Constants.TYPE.VDISK;
                break;
            case VME_HOST:
                result = Constants.TYPE.HOST;
                break;
            case VME_VM_STATE_POWERED_ON:
                result = Constants.TYPE.VM_STATE_POWERED_ON;
                break;
            case VME_BACKUP_SESSION:
                result = Constants.TYPE.BACKUP_SESSION;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        // The cast through Object lets the compiler accept the conversion and defers the check to
        // run time, where a value that is not a PluginType would throw ClassCastException.
        return (PluginConstants.PluginType) (Object) result;
    }

    /**
     * Inverse of the enum mapping above, e.g. VDISK back to VME_DISK, with the result returned as
     * HasTypeId.
     */
    public static HasTypeId toVmeType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case VM:
                result = VmeConstants.TYPE.VME_VM;
                break;
            case CHECKPOINT:
                result = VmeConstants.TYPE.VME_CHECKPOINT;
                break;
            case VDISK:
                result = VmeConstants.TYPE.VME_DISK;
                break;
            case HOST:
                result = VmeConstants.TYPE.VME_HOST;
                break;
            case VM_STATE_POWERED_ON:
                result = VmeConstants.TYPE.VME_VM_STATE_POWERED_ON;
                break;
            case BACKUP_SESSION:
                result = VmeConstants.TYPE.VME_BACKUP_SESSION;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }
}
