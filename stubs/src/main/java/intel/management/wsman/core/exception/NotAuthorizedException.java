// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.exception;

/**
 * A request that the Hyper-V host refused for the credentials given.
 */
public class NotAuthorizedException extends HypervException {

    public NotAuthorizedException(String message) {
        super(message);
    }
}
