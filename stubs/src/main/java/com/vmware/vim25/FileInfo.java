// Stands in for VMware's vSphere Web Services SDK (vim25) data object FileInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class FileInfo {

    public String path;

    public Long fileSize;

    public XMLGregorianCalendar modification;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public XMLGregorianCalendar getModification() {
        return modification;
    }

    public void setModification(XMLGregorianCalendar modification) {
        this.modification = modification;
    }
}
