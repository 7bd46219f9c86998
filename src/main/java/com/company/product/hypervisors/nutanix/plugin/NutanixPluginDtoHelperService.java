/*
 * Maps between the hypervisor plugin's own discovery, transporter and type objects and the
 * plugin-API transfer objects that jobs and transporters receive. Host-info builders copy
 * connection fields straight from a discovery item, and the transporter builders copy address,
 * port-range, load, logging and runtime key data from a TransporterHost. The two type mappers
 * translate between the API's Constants.TYPE values and the local NutanixConstants.TYPE values.
 * The mappers are static, while the host-info builders need an instance of the Spring service. No
 * state is shared between calls.
 */
package com.company.product.hypervisors.nutanix.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class NutanixPluginDtoHelperService {

    /**
     * Builds the hypervisor host info from a discovered item. The item's host value fills both of
     * the first two constructor arguments, and port, username and password are passed through
     * unchanged.
     */
    public NutanixHypervisorHostInfo toPluginType(NutanixDiscoveryItem di) {
        return new NutanixHypervisorHostInfo(di.getHost(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    /**
     * Builds the plugin-side transporter description. The VM and host info may be null; a null VM
     * gives a null plugin identifier. The transporter host and its runtime info are read without
     * null checks, so both must be present. The lock object is passed through as given. The
     * logging level is converted by DtoHelperService into the API's LOGGING_LEVEL enum.
     */
    public static NutanixTransporterHostInfo toPluginType(TransporterHost transporterHost, @N NutanixHypervisorHostInfo hostInfo, @N VirtualMachine vm, Lock lock) {
        return new NutanixTransporterHostInfo(
                transporterHost.getName(),
                vm == null ? null : vm.getPluginIdentifier(),
                hostInfo,
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                lock, transporterHost.getIsProxyTransporter(), transporterHost.getPublicIp(), transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()

                );
    }

    /**
     * Generic transporter description built from the same fields as the overload above, minus the
     * VM, hypervisor host info and lock. A null transporter host gives null, but a non-null host
     * must still carry runtime info.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost) {
        if(transporterHost == null) {
            return null;
        } else {
            return new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    transporterHost.getIsProxyTransporter(), transporterHost.getPublicIp(), transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort(),
                    transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
            );
        }
    }

    /**
     * Translates an API type into the matching local type constant: VM to NUTANIX_VM, HOST to
     * NUTANIX_HOST, SNAPSHOT to NUTANIX_SNAPSHOT and VDISK to NUTANIX_DISK. Any other value throws
     * FeatureNotSupportedException. A null type fails in the switch with a NullPointerException.
     */
    public static HasTypeId toNutanixType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case VM:
                result = NutanixConstants.TYPE.NUTANIX_VM;
                break;
            case HOST:
                result = NutanixConstants.TYPE.NUTANIX_HOST;
                break;
            case SNAPSHOT:
                result = NutanixConstants.TYPE.NUTANIX_SNAPSHOT;
                break;
            case VDISK:
                result = NutanixConstants.TYPE.NUTANIX_DISK;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Inverse of toNutanixType. For example, NUTANIX_DISK maps back to Constants.TYPE.VDISK.
     * Unmapped values throw FeatureNotSupportedException, so the two switches must be kept in step
     * when a type is added.
     */
    public static PluginConstants.PluginType toPluginType(NutanixConstants.TYPE type) {
        PluginConstants.PluginType result;
        switch (type) {
            case NUTANIX_VM:
                result = Constants.TYPE.VM;
                break;
            case NUTANIX_HOST:
                result = Constants.TYPE.HOST;
                break;
            case NUTANIX_SNAPSHOT:
                result = Constants.TYPE.SNAPSHOT;
                break;
            case NUTANIX_DISK:
                result = Constants.TYPE.VDISK;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Same field copy as the host-info builder above, with the target tagged as
     * Constants.TYPE.HOST.
     */
    public TargetHostInfo toPluginTargetHostType(NutanixDiscoveryItem di) {
        return new TargetHostInfo(di.getHost(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), Constants.TYPE.HOST);
    }



}
