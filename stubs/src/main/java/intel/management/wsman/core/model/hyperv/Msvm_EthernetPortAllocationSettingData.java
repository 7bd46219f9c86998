// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import lombok.Getter;
import lombok.Setter;

/**
 * The connection of a Hyper-V virtual machine's network adapter to a switch.
 */
@Getter
@Setter
public class Msvm_EthernetPortAllocationSettingData extends CIM_EthernetPortAllocationSettingData {
    private Integer enabledState;
}
