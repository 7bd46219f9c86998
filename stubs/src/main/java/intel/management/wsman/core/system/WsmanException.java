// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.system;

/**
 * A WS-Management request that the service answered with a fault.
 */
public class WsmanException extends Exception {
    private final WsmanFault fault;

    public WsmanException(String message, WsmanFault fault) {
        super(message);
        this.fault = fault;
    }

    public WsmanFault getFault() {
        return fault;
    }
}
