// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;

/**
 * Takes and applies snapshots of virtual machines on a host.
 */
public class Msvm_VirtualSystemSnapshotService {
    private final WsmanConnection connection;

    public Msvm_VirtualSystemSnapshotService(WsmanConnection connection) {
        this.connection = connection;
    }

    /**
     * @param snapshotType 2 for a full snapshot, 32768 for a recovery snapshot
     */
    public Msvm_VirtualSystemSettingData createSnapshot(InstanceId vmInstanceId, int snapshotType) throws HypervException {
        throw connection.unreachable("create a snapshot of virtual machine " + vmInstanceId);
    }

    public int applySnapshot(InstanceId snapshotInstanceId) throws HypervException {
        throw connection.unreachable("apply snapshot " + snapshotInstanceId);
    }

    /**
     * Deletes a snapshot; its changes are merged into the parent disks.
     */
    public int destroySnapshot(InstanceId snapshotInstanceId) throws HypervException {
        throw connection.unreachable("destroy snapshot " + snapshotInstanceId);
    }
}
