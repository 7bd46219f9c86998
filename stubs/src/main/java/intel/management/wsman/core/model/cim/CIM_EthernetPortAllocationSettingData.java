// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.cim;

import lombok.Getter;
import lombok.Setter;

/**
 * The allocation of an Ethernet port to a virtual machine.
 */
@Getter
@Setter
public class CIM_EthernetPortAllocationSettingData extends CIM_ResourceAllocationSettingData {
    private String address;
}
