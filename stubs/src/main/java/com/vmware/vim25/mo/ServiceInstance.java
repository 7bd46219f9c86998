// Stands in for ServiceInstance of VMware's vSphere Java client (mo layer): a logged-in session on a
// vCenter or ESXi host, and the root of its managed objects. This replacement carries no SOAP client:
// a host answers only through the VimEmulationHandler registered for it with
// EmulatedServiceInstances, and opening any other host fails. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.ws.emu.VimEmulationHandler;

import java.net.URL;
import java.rmi.RemoteException;

public class ServiceInstance extends ManagedObject implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(ServiceInstance.class.getName());

    private final ServiceContent serviceContent;
    private boolean closed;

    /**
     * Opens a session on the host of the URL (e.g. https://vc.example.com/sdk) and logs in.
     *
     * @param ignoreCert whether the host's certificate would go unchecked; the emulation has none
     * @throws RemoteException when no emulation is registered for the host, or the login fails
     */
    public ServiceInstance(URL url, String username, String password, boolean ignoreCert) throws RemoteException {
        this(username, password, EmulatedServiceInstances.handlerFor(url.getHost()));
    }

    ServiceInstance(String username, String password, VimEmulationHandler handler) throws RemoteException {
        super(null, serviceInstanceReference());
        VimPortType vimService = new VimPortType(handler);
        setServerConnection(new ServerConnection(vimService, this));
        serviceContent = vimService.retrieveServiceContent(getMOR());
        vimService.login(serviceContent.getSessionManager(), username, password, null);
    }

    private static ManagedObjectReference serviceInstanceReference() {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("ServiceInstance");
        mor.setValue("ServiceInstance");
        return mor;
    }

    @Override
    public VimPortType getVimService() {
        return super.getVimService();
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public AboutInfo getAboutInfo() {
        return serviceContent.getAbout();
    }

    public Folder getRootFolder() {
        return new Folder(getServerConnection(), serviceContent.getRootFolder());
    }

    /** The file manager, null when the server has none. */
    public FileManager getFileManager() {
        ManagedObjectReference mor = serviceContent.getFileManager();
        return mor == null ? null : new FileManager(getServerConnection(), mor);
    }

    /** The performance manager, null when the server has none. */
    public PerformanceManager getPerformanceManager() {
        ManagedObjectReference mor = serviceContent.getPerfManager();
        return mor == null ? null : new PerformanceManager(getServerConnection(), mor);
    }

    /** The license manager, null when the server has none. */
    public LicenseManager getLicenseManager() {
        ManagedObjectReference mor = serviceContent.getLicenseManager();
        return mor == null ? null : new LicenseManager(getServerConnection(), mor);
    }

    /** The guest operations manager, null when the server has none (before vSphere 5.0). */
    public GuestOperationsManager getGuestOperationsManager() {
        ManagedObjectReference mor = serviceContent.getGuestOperationsManager();
        return mor == null ? null : new GuestOperationsManager(getServerConnection(), mor);
    }

    /** The I/O filter manager, null when the server has none (before vSphere 6.0, or on an ESXi host). */
    public IoFilterManager getIoFilterManager() {
        ManagedObjectReference mor = serviceContent.getIoFilterManager();
        return mor == null ? null : new IoFilterManager(getServerConnection(), mor);
    }

    /**
     * Logs the session out; a second call does nothing. A failed logout is only logged, since the
     * session then ends on the server by itself.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            getVimService().logout(serviceContent.getSessionManager());
        } catch (RemoteException e) {
            LOG.log(System.Logger.Level.WARNING, "vSphere logout failed", e);
        }
    }
}
