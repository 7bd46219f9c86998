// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostHardwareSummary: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostHardwareSummary {

    public String vendor;

    public String model;

    public Long memorySize;

    public String cpuModel;

    public short numCpuPkgs;

    public short numCpuCores;

    public short numCpuThreads;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
    }

    public String getCpuModel() {
        return cpuModel;
    }

    public void setCpuModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public short getNumCpuPkgs() {
        return numCpuPkgs;
    }

    public void setNumCpuPkgs(short numCpuPkgs) {
        this.numCpuPkgs = numCpuPkgs;
    }

    public short getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(short numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public short getNumCpuThreads() {
        return numCpuThreads;
    }

    public void setNumCpuThreads(short numCpuThreads) {
        this.numCpuThreads = numCpuThreads;
    }
}
