// Stands in for VMware's vSphere Web Services SDK (vim25) ManagedObjectReference: the type and value
// that name one server-side managed object. Not VMware code.
package com.vmware.vim25;

public class ManagedObjectReference {

    public String type;

    public String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
