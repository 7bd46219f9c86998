// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.List;

/**
 * Finds the virtual machines of a host.
 */
public class HypervVirtualMachineService {
    private final WsmanConnection connection;

    public HypervVirtualMachineService(WsmanConnection connection) {
        this.connection = connection;
    }

    public Msvm_ComputerSystem getVm(InstanceId instanceId) throws HypervException {
        throw connection.unreachable("read virtual machine " + instanceId);
    }

    public List<Msvm_ComputerSystem> listVirtualMachines() throws HypervException {
        throw connection.unreachable("list the virtual machines");
    }
}
