// Stands in for HostSystem of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.ManagedObjectReference;

public class HostSystem extends ManagedEntity {

    public HostSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public HostConfigInfo getConfig() {
        return (HostConfigInfo) getCurrentProperty("config");
    }

    public HostListSummary getSummary() {
        return (HostListSummary) getCurrentProperty("summary");
    }

    public HostHardwareInfo getHardware() {
        return (HostHardwareInfo) getCurrentProperty("hardware");
    }

    public HostRuntimeInfo getRuntime() {
        return (HostRuntimeInfo) getCurrentProperty("runtime");
    }

    public Datastore[] getDatastores() {
        return getManagedObjects("datastore", Datastore.class);
    }

    public Network[] getNetworks() {
        return getManagedObjects("network", Network.class);
    }

    /** The host's advanced settings (configManager.advancedOption). */
    public OptionManager getOptionManager() {
        return (OptionManager) getManagedObject("configManager.advancedOption");
    }
}
