/*
 * Converts between the vCloud inventory type enum and the plugin-side type enum in both
 * directions, and builds plugin host-info objects (connection details, transporter settings,
 * target descriptions) from discovery, inventory and transporter model objects. The two type
 * switches map the same fifteen constants onto each other, so a value converted one way and back
 * returns unchanged, and both throw FeatureNotSupportedException for any other value. The
 * host-info builders copy fields across without checks. The TargetHostInfo builder resolves the
 * item's inventory type name and passes it through the enum-to-plugin switch, so it fails the same
 * way for an unmapped type.
 */
package com.company.product.hypervisors.vcloud.plugin;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Helper service for converting various Dto objects.
 */
@Service
public class VcloudPluginDtoHelperService {

    /**
     * Converts {@link com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE} to {@link Constants.TYPE}.
     *
     * @param type
     *            {@link com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE}
     * @return converted {@link Constants.TYPE}
     */
    public static Constants.TYPE toPluginType(VcloudConstants.TYPE type) {
        // Switching on a null enum throws NullPointerException before any case is tried, so
        // callers must pass a non-null type.
        Constants.TYPE result;
        switch (type) {
        case VCLOUD_VC:
            result = Constants.TYPE.VC;
            break;
        case VCLOUD_VM:
            result = Constants.TYPE.VM;
            break;
        case VCLOUD_DATASTORE:
            result = Constants.TYPE.DATASTORE;
            break;
        case VCLOUD_DIRECTOR:
            result = Constants.TYPE.DIRECTOR;
            break;
        case VCLOUD_HOST:
            result = Constants.TYPE.HOST;
            break;
        case VCLOUD_ORG:
            result = Constants.TYPE.ORG;
            break;
        case VCLOUD_VAPP:
            result = Constants.TYPE.VAPP;
            break;
        case VCLOUD_VAPP_NETWORK:
            result = Constants.TYPE.VAPP_NETWORK;
            break;
        case VCLOUD_VAPP_STORAGE:
            result = Constants.TYPE.VAPP_STORAGE;
            break;
        case VCLOUD_VDC:
            result = Constants.TYPE.VDC;
            break;
        case VCLOUD_VDC_NETWORK:
            result = Constants.TYPE.VDC_NETWORK;
            break;
        case VCLOUD_VDC_STORAGE_PROFILE:
            result = Constants.TYPE.VDC_STORAGE_PROFILE;
            break;
        case VCLOUD_VIRTUAL_DISK:
            result = Constants.TYPE.VIRTUAL_DISK;
            break;
        case VCLOUD_VIRTUAL_NIC:
            result = Constants.TYPE.VIRTUAL_NIC;
            break;
        case VCLOUD_SNAPSHOT:
            result = Constants.TYPE.SNAPSHOT;
            break;
        // Any VcloudConstants.TYPE constant without a case lands here; a new type must be added
        // here and in toVcloudType, or the round trip breaks.
        default:
            throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Converts {@link Constants.TYPE} to {@link com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE}.
     *
     * @param type
     *            {@link Constants.TYPE}
     * @return converted {@link com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE}
     */
    public static HasTypeId toVcloudType(Constants.TYPE type) {
        // The declared return type is HasTypeId, not the enum, so callers that need a
        // VcloudConstants.TYPE must cast the result.
        HasTypeId result;
        switch (type) {
        case VC:
            result = VcloudConstants.TYPE.VCLOUD_VC;
            break;
        case VM:
            result = VcloudConstants.TYPE.VCLOUD_VM;
            break;
        case DIRECTOR:
            result = VcloudConstants.TYPE.VCLOUD_DIRECTOR;
            break;
        case HOST:
            result = VcloudConstants.TYPE.VCLOUD_HOST;
            break;
        case ORG:
            result = VcloudConstants.TYPE.VCLOUD_ORG;
            break;
        case VAPP:
            result = VcloudConstants.TYPE.VCLOUD_VAPP;
            break;
        case VAPP_NETWORK:
            result = VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK;
            break;
        case VAPP_STORAGE:
            result = VcloudConstants.TYPE.VCLOUD_VAPP_STORAGE;
            break;
        case VDC:
            result = VcloudConstants.TYPE.VCLOUD_VDC;
            break;
        case DATASTORE:
            result = VcloudConstants.TYPE.VCLOUD_DATASTORE;
            break;
        case VDC_NETWORK:
            result = VcloudConstants.TYPE.VCLOUD_VDC_NETWORK;
            break;
        case VDC_STORAGE_PROFILE:
            result = VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE;
            break;
        case VIRTUAL_DISK:
            result = VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK;
            break;
        case VIRTUAL_NIC:
            result = VcloudConstants.TYPE.VCLOUD_VIRTUAL_NIC;
            break;
        case SNAPSHOT:
            result = VcloudConstants.TYPE.VCLOUD_SNAPSHOT;
            break;
        // Reached by any plugin type without a case, including a constant added to Constants.TYPE
        // later.
        default:
            throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * No real conversion here.
     *
     * @param hostInfo
     *            {@link VcloudHypervisorHostInfo}
     * @return {@link VcloudHypervisorHostInfo}
     */
    public VcloudHypervisorHostInfo toPluginType(VcloudHypervisorHostInfo hostInfo) {
        // Returns the argument itself, so changes made through the result are seen through the
        // caller's reference and vice versa.
        return hostInfo;
    }

    /**
     * Convert {@link VirtualCenterHostInfo} to {@link VcloudHypervisorHostInfo}.
     *
     * @param hostInfo
     *            {@link VirtualCenterHostInfo}
     * @return {@link VcloudHypervisorHostInfo}
     */
    public VcloudHypervisorHostInfo toPluginType(VirtualCenterHostInfo hostInfo) {
        // The host value fills both of the first two constructor arguments; port, username and
        // password are copied unchanged.
        return new VcloudHypervisorHostInfo(hostInfo.getHost(), hostInfo.getHost(), hostInfo.getPort(),
                hostInfo.getUsername(), hostInfo.getPassword());
    }

    /**
     * Convert {@link VcloudDiscoveryItem} to {@link VcloudHypervisorHostInfo}.
     *
     * @param di
     * @return vcloudHypervisorHostInfo
     */
    public VcloudHypervisorHostInfo toPluginType(VcloudDiscoveryItem di) {
        // Same shape as the VirtualCenterHostInfo overload: the discovery item's host fills both
        // of the first two arguments.
        return new VcloudHypervisorHostInfo(di.getHost(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    /**
     * Convert {@link VirtualCenter} to {@link VcloudHypervisorHostInfo}.
     *
     * @param vc
     * @return vcloudHypervisorHostInfo
     */
    public VcloudHypervisorHostInfo toPluginType(VirtualCenter vc) {
        // Uses the short host name, not a fully qualified one, for both of the first two
        // arguments.
        return new VcloudHypervisorHostInfo(vc.getShortHostName(), vc.getShortHostName(), vc.getPort(), vc.getUsername(),
                vc.getPassword());
    }

    /**
     * Convert {@link TransporterHost} to {@link VcloudTransporterHostInfo}.
     *
     * @param transporterHost
     * @param hostInfo
     *            (nullable)
     * @param vm
     *            (nullable)
     * @return vcloudTransporterHostInfo
     */
    public static VcloudTransporterHostInfo toPluginType(TransporterHost transporterHost, @N VcloudHypervisorHostInfo hostInfo,
            @N VirtualMachine vm) {
        // A null vm gives a null plugin identifier, and hostInfo is passed on as given, even when
        // null. transporterHost must be non-null, as must its runtime info, which is read four
        // times, and its proxy flag, which is unboxed. The logging level is converted into the
        // TransporterConstants enum through DtoHelperService.
        return new VcloudTransporterHostInfo(transporterHost.getName(), vm == null ? null : vm.getPluginIdentifier(),
                hostInfo, transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                Boolean.valueOf(transporterHost.getIsProxyTransporter().booleanValue()), transporterHost.getPublicIp(),
                transporterHost.getPublicPort(), transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
    }

    /**
     * Convert {@link TransporterHost} to {@link VcloudTransporterHostInfo}.
     *
     * @param transporterHost
     * @param hostInfo
     *            (nullable)
     * @param vm
     *            (nullable)
     * @return vcloudTransporterHostInfo
     */
    public static VcloudTransporterHostInfo toPluginType(TransporterHost transporterHost, @N HostInfo hostInfo,
            @N com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        // The body matches the other transporter overload except for the parameter types, a
        // generic HostInfo and the hypervisor-interface VirtualMachine, so a change to the
        // argument list must be made in both methods.
        return new VcloudTransporterHostInfo(transporterHost.getName(), vm == null ? null : vm.getPluginIdentifier(),
                hostInfo, transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                Boolean.valueOf(transporterHost.getIsProxyTransporter().booleanValue()), transporterHost.getPublicIp(),
                transporterHost.getPublicPort(), transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
    }

    /**
     * Convert *source* item and it's hosting DI to {@link TargetHostInfo}.
     *
     * @param targetLu
     *            the source item
     * @param di
     * @return targetHostInfo
     */
    public static TargetHostInfo toPluginType(Identifiable targetLu, VcloudDiscoveryItem di) {
        // The type name must equal a VcloudConstants.TYPE constant name, or valueOf throws
        // IllegalArgumentException; a name that parses but has no mapping throws
        // FeatureNotSupportedException.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(targetLu);
        // A virtual datacenter takes its connection details from its owning VirtualCenter and
        // passes its resource pool mor id as the last argument; di is ignored in this branch.
        if (targetLu instanceof VirtualDatacenter) {
            VirtualCenter vc = ((VirtualDatacenter) targetLu).getVirtualCenter();
            return new TargetHostInfo(vc.getShortHostName(), vc.getShortHostName(), vc.getPort(), vc.getUsername(),
                    vc.getPassword(), toPluginType(VcloudConstants.TYPE.valueOf(typeInfo.getTypeName())),
                    ((VirtualDatacenter) targetLu).getResourcePoolMorId());
        }

        // Every other item takes its name from targetLu and its connection details from the
        // discovery item, and passes its UUID as the last argument; targetLu must therefore
        // implement IdentifiableUuid, or the cast throws ClassCastException.
        return new TargetHostInfo(targetLu.getName(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword(),
                toPluginType(VcloudConstants.TYPE.valueOf(typeInfo.getTypeName())), ((IdentifiableUuid) targetLu).getUuid());
    }
}
