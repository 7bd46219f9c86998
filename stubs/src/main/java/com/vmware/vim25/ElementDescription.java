// Stands in for VMware's vSphere Web Services SDK (vim25) data object ElementDescription: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class ElementDescription extends Description {

    public String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
