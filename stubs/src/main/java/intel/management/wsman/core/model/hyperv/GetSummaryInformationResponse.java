// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of Msvm_VirtualSystemManagementService.GetSummaryInformation.
 */
@Getter
@Setter
public class GetSummaryInformationResponse {
    private int returnValue;
    private Msvm_SummaryInformation summaryInformation;
}
