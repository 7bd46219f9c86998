// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualMachineSummary: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualMachineSummary {

    public ManagedObjectReference vm;

    public VirtualMachineRuntimeInfo runtime;

    public VirtualMachineGuestSummary guest;

    public VirtualMachineConfigSummary config;

    public ManagedEntityStatus overallStatus;

    public ManagedObjectReference getVm() {
        return vm;
    }

    public void setVm(ManagedObjectReference vm) {
        this.vm = vm;
    }

    public VirtualMachineRuntimeInfo getRuntime() {
        return runtime;
    }

    public void setRuntime(VirtualMachineRuntimeInfo runtime) {
        this.runtime = runtime;
    }

    public VirtualMachineGuestSummary getGuest() {
        return guest;
    }

    public void setGuest(VirtualMachineGuestSummary guest) {
        this.guest = guest;
    }

    public VirtualMachineConfigSummary getConfig() {
        return config;
    }

    public void setConfig(VirtualMachineConfigSummary config) {
        this.config = config;
    }

    public ManagedEntityStatus getOverallStatus() {
        return overallStatus;
    }

    public void setOverallStatus(ManagedEntityStatus overallStatus) {
        this.overallStatus = overallStatus;
    }
}
