// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of Msvm_ImageManagementService.GetVirtualHardDiskState: the state as an embedded Msvm_VirtualHardDiskState instance.
 */
@Getter
@Setter
public class GetVirtualHardDiskState {
    private int returnValue;
    private String state;
}
