// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;
import lombok.Getter;
import lombok.Setter;

/**
 * The settings of a virtual hard disk file.
 */
@Getter
@Setter
public class Msvm_VirtualHardDiskSettingData {
    private String instanceID;
    private String elementName;
    private BigInteger maxInternalSize;
}
