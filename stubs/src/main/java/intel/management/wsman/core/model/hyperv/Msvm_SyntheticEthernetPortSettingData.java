// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

/**
 * A synthetic network adapter of a Hyper-V virtual machine.
 */
public class Msvm_SyntheticEthernetPortSettingData extends CIM_ResourceAllocationSettingData {
}
