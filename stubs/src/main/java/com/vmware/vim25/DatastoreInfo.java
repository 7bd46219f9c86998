// Stands in for VMware's vSphere Web Services SDK (vim25) data object DatastoreInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class DatastoreInfo {

    public String name;

    public String url;

    public Long freeSpace;

    public Long maxFileSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public Long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(Long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }
}
