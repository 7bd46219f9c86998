// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.HypervVersion;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.system.WsmanConnection;

/**
 * Reads the physical host itself.
 */
public class HypervHostService {
    private final WsmanConnection connection;

    public HypervHostService(WsmanConnection connection) {
        this.connection = connection;
    }

    /**
     * The host's own computer system.
     */
    public Msvm_ComputerSystem getHost() throws HypervException {
        throw connection.unreachable("read the host computer system");
    }

    public HypervVersion getHypervVersion() throws HypervException {
        throw connection.unreachable("read the Hyper-V version");
    }
}
