// Stands in for VMware's vSphere Web Services SDK (vim25) data object ServiceContent: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class ServiceContent {

    public ManagedObjectReference rootFolder;

    public ManagedObjectReference propertyCollector;

    public ManagedObjectReference viewManager;

    public AboutInfo about;

    public ManagedObjectReference sessionManager;

    public ManagedObjectReference searchIndex;

    public ManagedObjectReference fileManager;

    public ManagedObjectReference licenseManager;

    public ManagedObjectReference perfManager;

    public ManagedObjectReference ovfManager;

    public ManagedObjectReference guestOperationsManager;

    public ManagedObjectReference ioFilterManager;

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(ManagedObjectReference rootFolder) {
        this.rootFolder = rootFolder;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference propertyCollector) {
        this.propertyCollector = propertyCollector;
    }

    public ManagedObjectReference getViewManager() {
        return viewManager;
    }

    public void setViewManager(ManagedObjectReference viewManager) {
        this.viewManager = viewManager;
    }

    public AboutInfo getAbout() {
        return about;
    }

    public void setAbout(AboutInfo about) {
        this.about = about;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference sessionManager) {
        this.sessionManager = sessionManager;
    }

    public ManagedObjectReference getSearchIndex() {
        return searchIndex;
    }

    public void setSearchIndex(ManagedObjectReference searchIndex) {
        this.searchIndex = searchIndex;
    }

    public ManagedObjectReference getFileManager() {
        return fileManager;
    }

    public void setFileManager(ManagedObjectReference fileManager) {
        this.fileManager = fileManager;
    }

    public ManagedObjectReference getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(ManagedObjectReference licenseManager) {
        this.licenseManager = licenseManager;
    }

    public ManagedObjectReference getPerfManager() {
        return perfManager;
    }

    public void setPerfManager(ManagedObjectReference perfManager) {
        this.perfManager = perfManager;
    }

    public ManagedObjectReference getOvfManager() {
        return ovfManager;
    }

    public void setOvfManager(ManagedObjectReference ovfManager) {
        this.ovfManager = ovfManager;
    }

    public ManagedObjectReference getGuestOperationsManager() {
        return guestOperationsManager;
    }

    public void setGuestOperationsManager(ManagedObjectReference guestOperationsManager) {
        this.guestOperationsManager = guestOperationsManager;
    }

    public ManagedObjectReference getIoFilterManager() {
        return ioFilterManager;
    }

    public void setIoFilterManager(ManagedObjectReference ioFilterManager) {
        this.ioFilterManager = ioFilterManager;
    }
}
