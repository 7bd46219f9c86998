// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import lombok.Getter;
import lombok.Setter;

/**
 * The storage (a disk file) attached to a Hyper-V virtual machine.
 */
@Getter
@Setter
public class Msvm_StorageAllocationSettingData extends CIM_ResourceAllocationSettingData {
    private String[] hostResource;
}
