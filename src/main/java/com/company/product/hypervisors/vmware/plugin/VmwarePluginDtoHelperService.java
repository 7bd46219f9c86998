package com.company.product.hypervisors.vmware.plugin;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns VMware inventory items and connection data into the types that the VMware plugin takes.
 */
@Service
public class VmwarePluginDtoHelperService {

    @Autowired
    private GenericResolver gr;

    /**
     * The inventory type of a type the plugin reports; OTHER for a type the inventory has none for.
     */
    public static VmwareConstants.TYPE toVmwareType(Constants.TYPE value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case ESX:
                return VmwareConstants.TYPE.VMWARE_ESX;
            case SNAPSHOT:
                return VmwareConstants.TYPE.VMWARE_SNAPSHOT;
            case VM:
                return VmwareConstants.TYPE.VM;
            default:
                return VmwareConstants.TYPE.OTHER;
        }
    }

    /**
     * The plugin's type of an inventory type; null for a type the plugin has none for.
     */
    public static Constants.TYPE toPluginType(VmwareConstants.TYPE value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case VMWARE_ESX:
                return Constants.TYPE.ESX;
            case VMWARE_SNAPSHOT:
                return Constants.TYPE.SNAPSHOT;
            case VM:
                return Constants.TYPE.VM;
            default:
                return null;
        }
    }

    /**
     * How the plugin connects to the vCenter or ESXi host.
     */
    public VmwareHypervisorHostInfo toPluginType(VmwareHostInfo hostInfo) {
        if (hostInfo == null) {
            return null;
        }
        return new VmwareHypervisorHostInfo()
                .setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setFreeEsx(hostInfo.isFreeEsx());
    }

    /**
     * The ESXi host that a recovery or replication target (a host, a cluster or a resource pool)
     * stands for, as the plugin addresses it: the vCenter or host address of the discovery item,
     * the host's MOR id and the MOR id of its datacenter. A cluster stands for its first available
     * host by host name.
     */
    @Transactional(readOnly = true)
    public TargetHostInfo toPluginType(Identifiable targetLu, VmwareDiscoveryItem targetDi) {
        EsxHost host = resolveHost(gr.reattach(targetLu));
        if (host == null) {
            throw new IllegalStateException("No available ESXi host for the target " + targetLu.getName());
        }
        VmwareDiscoveryItem di = gr.reattach(targetDi);
        return new TargetHostInfo()
                .setHost(di.getHost())
                .setUuid(host.getMorId())
                .setDatacenterUuid(host.getDatacenter().getMorId())
                .setType(Constants.TYPE.ESX);
    }

    private EsxHost resolveHost(Identifiable target) {
        Hierarchical item = target instanceof ResourcePool ? ((ResourcePool) target).getFirstNonResourcePoolParent() : (Hierarchical) target;
        if (item instanceof EsxHost) {
            return (EsxHost) item;
        }
        if (item instanceof Cluster) {
            List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, Restriction.asc("hostname"), "cluster", item);
            for (EsxHost host : hosts) {
                if (host.isAccessible()) {
                    return host;
                }
            }
        }
        return null;
    }

    /**
     * How the plugin reaches a transporter that runs as a VM of the inventory, with the VM's MOR id
     * and how to connect to the host that manages it, so that the plugin can attach disks to it
     * (hot add).
     *
     * @param hostInfo how to connect to the host that manages the transporter's VM
     */
    public VmwareTransporterHostInfo toPluginType(TransporterHost transporterHost, VmwareHostInfo hostInfo, VirtualMachine vm)
            throws Exception {
        TransporterHostInfo base = PluginDtoHelperService.toPluginType(gr, transporterHost);
        if (base == null) {
            return null;
        }
        VmwareTransporterHostInfo info = new VmwareTransporterHostInfo();
        info.setName(base.getName())
                .setHost(base.getHost())
                .setPort(base.getPort())
                .setDataPortRangeStart(base.getDataPortRangeStart())
                .setDataPortRangeEnd(base.getDataPortRangeEnd())
                .setLoadFactor(base.getLoadFactor())
                .setUsername(base.getUsername())
                .setPassword(base.getPassword())
                .setPrivateKey(base.getPrivateKey())
                .setKeyPassword(base.getKeyPassword())
                .setLoggingLevel(base.getLoggingLevel())
                .setKey(base.getKey())
                .setFingerprint(base.getFingerprint())
                .setProxyTransporter(base.isProxyTransporter())
                .setPublicIP(base.getPublicIP())
                .setPublicPort(base.getPublicPort())
                .setUuid(base.getUuid())
                .setActiveDirectConnect(base.isActiveDirectConnect())
                .setInternalPort(base.getInternalPort())
                .setInternalIp(base.getInternalIp())
                .setRouterIp(base.getRouterIp())
                .setSupportsBottleneckDetection(base.isSupportsBottleneckDetection())
                .setSupportJavaTransporter(base.isSupportJavaTransporter())
                .setLinuxTransporter(base.isLinuxTransporter())
                .setWorkstationDetectionSkipIndicators(base.getWorkstationDetectionSkipIndicators())
                .setTransporterHostProxyInfo(base.getTransporterHostProxyInfo());
        info.setVmMorId(vm == null ? null : vm.getMorId()).setHostInfo(toPluginType(hostInfo));
        return info;
    }
}
