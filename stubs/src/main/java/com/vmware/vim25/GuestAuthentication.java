// Stands in for VMware's vSphere Web Services SDK (vim25) data object GuestAuthentication, the base of
// the guest logins that guest operations take. Not VMware code; no server is contacted.
package com.vmware.vim25;

public abstract class GuestAuthentication {

    public boolean interactiveSession;

    public boolean isInteractiveSession() {
        return interactiveSession;
    }

    public void setInteractiveSession(boolean interactiveSession) {
        this.interactiveSession = interactiveSession;
    }
}
