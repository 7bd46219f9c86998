// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.proxy;

import lombok.Getter;

/**
 * The transporter that relays WS-Management traffic to a Hyper-V host.
 */
@Getter
public class ProxyTransporterHostInfo {
    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;
    private final Integer internalPort;

    public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid,
                                    boolean activeDirectConnect, Integer internalPort) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
    }
}
