// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostDatastoreBrowserSearchResults: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostDatastoreBrowserSearchResults {

    public FileInfo[] file;

    public FileInfo[] getFile() {
        return file;
    }

    public void setFile(FileInfo[] file) {
        this.file = file;
    }
}
