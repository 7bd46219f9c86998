// Stands in for VMware's vSphere Web Services SDK (vim25) data object FileQueryFlags: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class FileQueryFlags {

    public boolean fileType;

    public boolean fileSize;

    public boolean modification;

    public Boolean fileOwner;

    public boolean isFileType() {
        return fileType;
    }

    public void setFileType(boolean fileType) {
        this.fileType = fileType;
    }

    public boolean isFileSize() {
        return fileSize;
    }

    public void setFileSize(boolean fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isModification() {
        return modification;
    }

    public void setModification(boolean modification) {
        this.modification = modification;
    }

    public Boolean isFileOwner() {
        return fileOwner;
    }

    public void setFileOwner(Boolean fileOwner) {
        this.fileOwner = fileOwner;
    }
}
