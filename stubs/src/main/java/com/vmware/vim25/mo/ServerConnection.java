// Stands in for ServerConnection of VMware's vSphere Java client (mo layer): the session that a
// ServiceInstance opened and its managed objects share. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.VimPortType;

public class ServerConnection {

    private final VimPortType vimService;
    private final ServiceInstance serviceInstance;

    ServerConnection(VimPortType vimService, ServiceInstance serviceInstance) {
        this.vimService = vimService;
        this.serviceInstance = serviceInstance;
    }

    public VimPortType getVimService() {
        return vimService;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }
}
