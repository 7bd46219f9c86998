// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import lombok.Getter;
import lombok.Setter;

/**
 * Summary of a Hyper-V virtual machine.
 */
@Getter
@Setter
public class Msvm_SummaryInformation {
    private int numberOfProcessors;
}
