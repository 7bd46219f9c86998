// Stands in for DynamicID of VMware's vSphere Automation SDK (vAPI std): names a vCenter object by its
// type and identifier. Not VMware code.
package com.vmware.vapi.std;

public final class DynamicID {

    private final String type;
    private final String id;

    public DynamicID(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
