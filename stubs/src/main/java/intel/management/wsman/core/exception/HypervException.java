// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.exception;

/**
 * A failed request to a Hyper-V host.
 */
public class HypervException extends Exception {

    public HypervException(String message) {
        super(message);
    }
}
