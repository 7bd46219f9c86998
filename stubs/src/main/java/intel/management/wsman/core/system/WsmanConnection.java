// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.system;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;

/**
 * The WS-Management endpoint of one Hyper-V host: address, credentials and the transporter, if
 * any, that relays the traffic. This build holds no WS-Management protocol, so every request that
 * would reach the host fails with {@link #unreachable(String)}.
 */
public class WsmanConnection {
    private final String host;
    private final Integer port;
    private final String username;
    private final String password;
    private final ProxyTransporterHostInfo proxy;

    public WsmanConnection(String host, Integer port, String username, String password, ProxyTransporterHostInfo proxy) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.proxy = proxy;
    }

    public String getHost() {
        return host;
    }

    /**
     * A new connection to the same endpoint.
     */
    public WsmanConnection copy() {
        return new WsmanConnection(host, port, username, password, proxy);
    }

    /**
     * The error of a request that would have to reach the host.
     */
    public HypervException unreachable(String action) {
        String via = proxy == null ? "" : " via transporter " + proxy.getHost() + ":" + proxy.getPort();
        return new HypervException("Cannot " + action + " on Hyper-V host " + host + ":" + port + via
                + ": this build has no WS-Management client to reach a Hyper-V host");
    }

    /**
     * The error of a request on an object, which fails like {@link #unreachable(String)} or, when
     * the object was not read from a host, says so.
     */
    public static HypervException unbound(WsmanConnection connection, String action) {
        if (connection == null) {
            return new HypervException("Cannot " + action + ": the object is not bound to a Hyper-V host");
        }
        return connection.unreachable(action);
    }
}
