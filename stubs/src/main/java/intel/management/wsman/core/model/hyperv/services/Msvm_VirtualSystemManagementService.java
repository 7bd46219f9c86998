// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;

/**
 * Creates, changes and deletes virtual machines on a host.
 */
public class Msvm_VirtualSystemManagementService {
    private final WsmanConnection connection;

    public Msvm_VirtualSystemManagementService(WsmanConnection connection) {
        this.connection = connection;
    }

    /**
     * Defines a new virtual machine.
     *
     * @param resourceSettings its devices, or null for the host's defaults
     */
    public Msvm_ComputerSystem defineSystem(Msvm_VirtualSystemSettingData systemSettings,
                                            CIM_ResourceAllocationSettingData[] resourceSettings) throws HypervException {
        throw connection.unreachable("define virtual machine " + systemSettings.getElementName());
    }

    public int destroySystem(InstanceId instanceId) throws HypervException {
        throw connection.unreachable("destroy virtual machine " + instanceId);
    }

    public int modifyResourceSettings(CIM_ResourceAllocationSettingData[] resourceSettings) throws HypervException {
        throw connection.unreachable("modify " + resourceSettings.length + " device settings");
    }

    /**
     * Changes the name and notes of a virtual machine or of one of its snapshots.
     */
    public int modifySystemSettings(Msvm_VirtualSystemSettingData systemSettings) throws HypervException {
        throw connection.unreachable("modify settings " + systemSettings.getInstanceID());
    }

    /**
     * A thumbnail of the virtual machine's console, width x height pixels in RGB565, two bytes a
     * pixel, little-endian.
     */
    public byte[] getVirtualSystemThumbnailImage(InstanceId settingDataInstanceId, int width, int height) throws HypervException {
        throw connection.unreachable("take a thumbnail of " + settingDataInstanceId);
    }
}
