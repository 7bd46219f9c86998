// Stands in for the Argument of VMware's vSphere Java client (vim25 web-service layer): one named,
// typed parameter of a vSphere call. Not VMware code.
package com.vmware.vim25.ws;

public class Argument {

    private final String name;
    private final String type;
    private final Object value;

    public Argument(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The vim25 type name of the value, e.g. "ManagedObjectReference" or "PropertyFilterSpec[]". */
    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
