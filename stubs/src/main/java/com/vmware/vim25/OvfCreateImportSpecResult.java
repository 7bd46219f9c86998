// Stands in for VMware's vSphere Web Services SDK (vim25) data object OvfCreateImportSpecResult: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class OvfCreateImportSpecResult {

    public ImportSpec importSpec;

    public OvfFileItem[] fileItem;

    public ImportSpec getImportSpec() {
        return importSpec;
    }

    public void setImportSpec(ImportSpec importSpec) {
        this.importSpec = importSpec;
    }

    public OvfFileItem[] getFileItem() {
        return fileItem;
    }

    public void setFileItem(OvfFileItem[] fileItem) {
        this.fileItem = fileItem;
    }
}
