// Part of the replacement for VMware's vSphere Java client (no VMware counterpart): registers the
// VimEmulationHandler that answers for a host, and opens ServiceInstances on it. A ServiceInstance
// opened on a registered host, here or through its URL constructor, sends every vSphere call to the
// handler.
package com.vmware.vim25.mo;

import com.vmware.vim25.ws.emu.VimEmulationHandler;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EmulatedServiceInstances {

    private static final Map<String, VimEmulationHandler> HANDLERS = new ConcurrentHashMap<>();

    private EmulatedServiceInstances() {
    }

    /**
     * Registers the handler for the host, replacing any earlier one, and opens a logged-in
     * ServiceInstance on it.
     *
     * @param port the host's HTTPS port; one handler serves the host on every port
     */
    public static ServiceInstance create(String host, int port, String username, String password,
                                         VimEmulationHandler handler) throws RemoteException {
        HANDLERS.put(key(host), handler);
        return new ServiceInstance(username, password, handler);
    }

    /**
     * @throws RemoteException when no handler is registered for the host: this build has no client for a
     *                         real vSphere server
     */
    static VimEmulationHandler handlerFor(String host) throws RemoteException {
        VimEmulationHandler handler = HANDLERS.get(key(host));
        if (handler == null) {
            throw new RemoteException("Cannot connect to vSphere host " + host
                    + ": this build has no vSphere SOAP client, only emulated hosts can be reached");
        }
        return handler;
    }

    private static String key(String host) {
        return host.toLowerCase(Locale.ROOT);
    }
}
