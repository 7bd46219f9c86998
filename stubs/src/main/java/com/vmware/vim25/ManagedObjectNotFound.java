// Stands in for VMware's vSphere Web Services SDK (vim25) fault ManagedObjectNotFound: the called or
// named managed object does not exist on the server. Not VMware code.
package com.vmware.vim25;

public class ManagedObjectNotFound extends RuntimeFault {

    public ManagedObjectReference obj;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference obj) {
        this.obj = obj;
    }

    /** Names the missing object, e.g. "ManagedObjectNotFound: VirtualMachine:vm-12". */
    @Override
    public String getMessage() {
        return obj == null ? super.getMessage() : super.getMessage() + ": " + obj;
    }
}
