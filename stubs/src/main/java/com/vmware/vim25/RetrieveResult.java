// Stands in for VMware's vSphere Web Services SDK (vim25) data object RetrieveResult: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class RetrieveResult {

    public String token;

    public ObjectContent[] objects;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ObjectContent[] getObjects() {
        return objects;
    }

    public void setObjects(ObjectContent[] objects) {
        this.objects = objects;
    }
}
