// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.system.WsmanConnection;

/**
 * Entry point to one Hyper-V host: its connection and the services that act on it.
 */
public class HypervService implements AutoCloseable {
    private final WsmanConnection connection;

    private HypervService(WsmanConnection connection) {
        this.connection = connection;
    }

    /**
     * A service for the host; no request is sent until one of its services is used.
     *
     * @param proxy the transporter that relays the traffic, or null to connect directly
     */
    public static HypervService create(String host, Integer port, String username, String password,
                                       ProxyTransporterHostInfo proxy) throws HypervException {
        return new HypervService(new WsmanConnection(host, port, username, password, proxy));
    }

    /**
     * A service with its own connection to the same host.
     */
    public HypervService duplicate() {
        return new HypervService(connection.copy());
    }

    public WsmanConnection getConnection() {
        return connection;
    }

    public String getHost() {
        return connection.getHost();
    }

    public HypervHostService getHypervHostService() {
        return new HypervHostService(connection);
    }

    public HypervVirtualMachineService getHypervVirtualMachineService() {
        return new HypervVirtualMachineService(connection);
    }

    public Msvm_VirtualSystemManagementService getVirtualSystemManagementService() {
        return new Msvm_VirtualSystemManagementService(connection);
    }

    public Msvm_VirtualSystemSnapshotService getVirtualSystemSnapshotService() {
        return new Msvm_VirtualSystemSnapshotService(connection);
    }

    /**
     * Nothing stays open between requests, so closing releases nothing.
     */
    @Override
    public void close() {
    }
}
