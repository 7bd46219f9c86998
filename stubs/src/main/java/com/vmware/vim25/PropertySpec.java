// Stands in for VMware's vSphere Web Services SDK (vim25) data object PropertySpec: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class PropertySpec {

    public String type;

    public Boolean all;

    public String[] pathSet;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean isAll() {
        return all;
    }

    public void setAll(Boolean all) {
        this.all = all;
    }

    public String[] getPathSet() {
        return pathSet;
    }

    public void setPathSet(String[] pathSet) {
        this.pathSet = pathSet;
    }
}
