// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;
import lombok.Getter;
import lombok.Setter;

/**
 * The memory settings of a Hyper-V virtual machine; quantities in MB.
 */
@Getter
@Setter
public class Msvm_MemorySettingData {
    private BigInteger virtualQuantity;
}
