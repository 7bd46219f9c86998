// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.system.WsmanConnection;

/**
 * Acts on virtual hard disk files of a host.
 */
public class Msvm_ImageManagementService {

    private Msvm_ImageManagementService() {
    }

    public static void deleteVirtualHardDisk(WsmanConnection connection, String path) throws HypervException {
        throw connection.unreachable("delete virtual hard disk " + path);
    }
}
