// Stands in for VMware's vSphere Web Services SDK (vim25) data object NamePasswordAuthentication: a
// guest login by user name and password. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class NamePasswordAuthentication extends GuestAuthentication {

    public String username;

    public String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
