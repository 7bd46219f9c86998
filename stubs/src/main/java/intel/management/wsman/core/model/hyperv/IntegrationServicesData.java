// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import lombok.Getter;
import lombok.Setter;

/**
 * What the integration services of a guest report: its operating system and their own version.
 */
@Getter
@Setter
public class IntegrationServicesData {
    private String osName;
    private String osBuildNumber;
    private String osSignature;
    private Long osPlatformId;
    private String integrationServicesVersion;
}
