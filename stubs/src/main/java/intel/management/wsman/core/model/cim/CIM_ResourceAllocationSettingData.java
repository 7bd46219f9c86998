// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.cim;

import lombok.Getter;
import lombok.Setter;

/**
 * A WMI resource allocation setting of a virtual machine (a device).
 */
@Getter
@Setter
public class CIM_ResourceAllocationSettingData {
    private String instanceID;
    private String elementName;
    private Integer resourceType;
    private String resourceSubType;
}
