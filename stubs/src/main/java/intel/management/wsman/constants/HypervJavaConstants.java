// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.constants;

/**
 * Constants of the Hyper-V client.
 */
public final class HypervJavaConstants {

    /**
     * Hyper-V releases, by the Windows Server version that ships them.
     */
    public enum HYPERV_VERSION {
        UNKNOWN(null),
        HYPERV_2012("6.2"),
        HYPERV_2012_R2("6.3"),
        HYPERV_2016("10.0.14393"),
        HYPERV_2019("10.0.17763"),
        HYPERV_2022("10.0.20348"),
        HYPERV_2025("10.0.26100");

        private final String versionPrefix;

        HYPERV_VERSION(String versionPrefix) {
            this.versionPrefix = versionPrefix;
        }

        /**
         * The release whose version the given version string starts with, else UNKNOWN.
         */
        public static HYPERV_VERSION fromVersionString(String versionString) {
            if (versionString != null) {
                for (HYPERV_VERSION version : values()) {
                    if (version.versionPrefix != null && versionString.startsWith(version.versionPrefix)) {
                        return version;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    private HypervJavaConstants() {
    }
}
