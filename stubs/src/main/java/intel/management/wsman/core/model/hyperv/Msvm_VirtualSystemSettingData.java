// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import java.util.Date;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The settings of a Hyper-V virtual machine or of one of its snapshots.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Msvm_VirtualSystemSettingData {
    private String instanceID;
    private String elementName;
    private String[] notes;
    private Date creationTime;
    private String version;
    private String virtualSystemSubType;
    private String configurationDataRoot;
    private String BIOSGUID;
    private String BIOSSerialNumber;
    private String chassisAssetTag;
    private String chassisSerialNumber;
}
