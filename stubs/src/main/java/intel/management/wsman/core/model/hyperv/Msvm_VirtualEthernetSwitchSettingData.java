// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import lombok.Getter;
import lombok.Setter;

/**
 * The settings of a Hyper-V virtual switch.
 */
@Getter
@Setter
public class Msvm_VirtualEthernetSwitchSettingData {
    private String instanceID;
    private String elementName;
}
