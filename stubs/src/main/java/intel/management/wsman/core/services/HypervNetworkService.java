// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.List;

/**
 * Reads and creates the virtual switches of a host.
 */
public class HypervNetworkService {
    private final WsmanConnection connection;

    public HypervNetworkService(WsmanConnection connection) {
        this.connection = connection;
    }

    public List<Msvm_VirtualEthernetSwitchSettingData> listVirtualEthernetSwitchSettingData() throws HypervException {
        throw connection.unreachable("list the virtual switches");
    }

    /**
     * Creates a private virtual switch, one that connects only the virtual machines of the host.
     */
    public Msvm_VirtualEthernetSwitchSettingData createPrivateSwitch(String name, String notes) throws HypervException {
        throw connection.unreachable("create the private virtual switch " + name);
    }
}
