// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ComputerSystem;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.Date;
import java.util.List;

import lombok.Getter;

/**
 * A Hyper-V host or virtual machine. The properties read with it are plain values; the methods
 * that declare {@link HypervException} query or change it on its host through its connection.
 */
@Getter
public class Msvm_ComputerSystem extends CIM_ComputerSystem {
    private Integer enabledState;
    private Integer healthState;
    private Date timeOfLastConfigurationChange;
    private transient WsmanConnection connection;

    public Msvm_ComputerSystem setName(String name) {
        this.name = name;
        return this;
    }

    public Msvm_ComputerSystem setElementName(String elementName) {
        this.elementName = elementName;
        return this;
    }

    /**
     * Binds this object to a connection, over which its later requests go.
     */
    public void setConnection(WsmanConnection connection) {
        this.connection = connection;
    }

    /**
     * The virtual machine's instance id, "Microsoft:" and its GUID name.
     */
    public InstanceId getInstanceId() {
        return InstanceId.fromInstanceId("Microsoft:" + name);
    }

    public Integer getEnabledStateRemotely() throws HypervException {
        throw remote("read the enabled state of " + name);
    }

    public int requestStateChange(int requestedState) throws HypervException {
        return requestStateChange(requestedState, false);
    }

    /**
     * @param initiateOnly true returns once the host accepted the request, false waits for its job
     */
    public int requestStateChange(int requestedState, boolean initiateOnly) throws HypervException {
        throw remote("change the state of " + name + " to " + requestedState);
    }

    public int initiateShutdown(boolean force, String reason) throws HypervException {
        throw remote("shut down the guest of " + name);
    }

    public GetSummaryInformationResponse getSummaryInformation() throws HypervException {
        throw remote("read the summary information of " + name);
    }

    public Msvm_MemorySettingData getMemorySettingData() throws HypervException {
        throw remote("read the memory settings of " + name);
    }

    public Msvm_VirtualSystemSettingData getVirtualSystemSettingData() throws HypervException {
        throw remote("read the settings of " + name);
    }

    public List<Msvm_VirtualSystemSettingData> getSnapshots() throws HypervException {
        throw remote("list the snapshots of " + name);
    }

    public List<Msvm_EthernetPortAllocationSettingData> getEthernetPortSettingData() throws HypervException {
        throw remote("list the network connections of " + name);
    }

    public List<Msvm_SyntheticEthernetPortSettingData> getSyntheticEthernetPortSettingData() throws HypervException {
        throw remote("list the network adapters of " + name);
    }

    public List<Msvm_StorageAllocationSettingData> getStorageAllocationSettingData() throws HypervException {
        throw remote("list the storage of " + name);
    }

    public List<CIM_ResourceAllocationSettingData> getAllResourceAllocationSettingData() throws HypervException {
        throw remote("list the devices of " + name);
    }

    public GetVirtualHardDiskSettingData getVirtualHardDiskSettingData(String path) throws HypervException {
        throw remote("read the settings of disk " + path);
    }

    public GetVirtualHardDiskState getVirtualHardDiskState(String path) throws HypervException {
        throw remote("read the state of disk " + path);
    }

    public List<String> getIpAddresses() throws HypervException {
        throw remote("read the guest IP addresses of " + name);
    }

    public Long getOsPlatformId() throws HypervException {
        throw remote("read the guest platform of " + name);
    }

    public String getIntegrationServicesVersion() throws HypervException {
        throw remote("read the integration services version of " + name);
    }

    public IntegrationServicesData getIntegrationServicesData() throws HypervException {
        throw remote("read the integration services data of " + name);
    }

    private HypervException remote(String action) {
        return WsmanConnection.unbound(connection, action);
    }
}
