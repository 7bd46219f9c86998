// Stands in for VMware's vSphere Web Services SDK (vim25) data object AboutInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class AboutInfo {

    public String name;

    public String fullName;

    public String vendor;

    public String version;

    public String osType;

    public String productLineId;

    public String apiType;

    public String apiVersion;

    public String instanceUuid;

    public String licenseProductName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getProductLineId() {
        return productLineId;
    }

    public void setProductLineId(String productLineId) {
        this.productLineId = productLineId;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getLicenseProductName() {
        return licenseProductName;
    }

    public void setLicenseProductName(String licenseProductName) {
        this.licenseProductName = licenseProductName;
    }
}
