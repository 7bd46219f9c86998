// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;

/**
 * The Hyper-V release of a host, from the version of its operating system.
 */
public class HypervVersion {
    private final String versionString;
    private final HYPERV_VERSION version;

    public HypervVersion(String versionString) {
        this.versionString = versionString;
        this.version = HYPERV_VERSION.fromVersionString(versionString);
    }

    public String getVersionString() {
        return versionString;
    }

    public HYPERV_VERSION getVersion() {
        return version;
    }
}
