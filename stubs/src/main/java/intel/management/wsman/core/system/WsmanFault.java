// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.system;

/**
 * The fault that a WS-Management service answered with.
 */
public class WsmanFault {
    private final String code;

    public WsmanFault(String code) {
        this.code = code;
    }

    /**
     * The fault code, a decimal number (e.g. 2150858752 for "object not found").
     */
    public String getCode() {
        return code;
    }
}
