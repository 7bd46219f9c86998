package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the ESXi hosts that discovery finds and looks them up. A host's uuid is the hardware
 * uuid it reports, which stays the same when it moves between a vCenter and standalone use.
 */
@Service("VmwareEsxHostService")
public class EsxHostService {

    private static final long BYTES_IN_MB = 1024L * 1024L;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Creates or updates the host, found by its MOR id in the datacenter of the context, with what
     * it reports (name, addresses, version, hardware, power state) and the datastores and networks
     * of the context it uses, and stamps it with the time of the refresh. A host that is not
     * connected keeps what was stored and is marked inaccessible.
     *
     * @return the host; null when a host never seen before cannot be read
     */
    @Transactional
    public EsxHost store(DiscoveryContext context, Cluster cluster, Folder folder, HostSystem hostSystem)
            throws EsxHostServiceException {
        try {
            Datacenter datacenter = gr.reattach(context.getDatacenter());
            String morId = hostSystem.getMOR().getValue();
            EsxHost host = gr.getSingleByAttribute(EsxHost.class, null, "datacenter", datacenter, "morId", morId);

            HostRuntimeInfo runtime = hostSystem.getRuntime();
            boolean connected = runtime == null || runtime.getConnectionState() == null
                    || runtime.getConnectionState() == HostSystemConnectionState.CONNECTED;
            if (host == null) {
                if (!connected) {
                    alerter.l7warn("vmware.services.discovery.esx.not.connected", hostSystem.getName(), morId);
                    return null;
                }
                host = new EsxHost()
                        .setMorId(morId)
                        .setAdded(context.getTimestamp());
            }

            host.setName(hostSystem.getName())
                    .setDatacenter(datacenter)
                    .setVirtualCenter(context.getVirtualCenter() == null ? null : gr.reattach(context.getVirtualCenter()))
                    .setCluster(cluster == null ? null : gr.reattach(cluster))
                    .setFolder(folder == null ? null : gr.reattach(folder))
                    .setUpdated(context.getTimestamp());

            if (!connected) {
                host.setPowerState(EsxHost.PowerState.UNKNOWN);
                host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                return gr.save(host);
            }

            HostHardwareInfo hardware = hostSystem.getHardware();
            String uuid = hardware != null && hardware.getSystemInfo() != null ? hardware.getSystemInfo().getUuid() : null;
            host.setUuid(uuid != null ? uuid : morId);

            HostListSummary summary = hostSystem.getSummary();
            if (summary != null) {
                if (summary.getConfig() != null) {
                    host.setHostname(summary.getConfig().getName());
                    AboutInfo product = summary.getConfig().getProduct();
                    if (product != null) {
                        host.setIdentityInfo(new EsxIdentityInfo()
                                .setVersion(product.getVersion())
                                .setApiVersion(product.getApiVersion()));
                    }
                }
                HostHardwareSummary hw = summary.getHardware();
                if (hw != null) {
                    host.setSocketCount((int) hw.getNumCpuPkgs())
                            .setCoreCount((int) hw.getNumCpuCores())
                            .setThreadCount(hw.getNumCpuThreads())
                            .setMemorySize(hw.getMemorySize() == null ? null : hw.getMemorySize() / BYTES_IN_MB);
                }
            }
            host.setIpaddresses(readAddresses(hostSystem));
            host.setPowerState(toPowerState(runtime));

            host.setDatastores(resolve(hostSystem.getDatastores(), context.getDatastores()));
            host.setNetworks(resolve(hostSystem.getNetworks(), context.getNetworks()));
            host.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(host);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    private static String readAddresses(HostSystem hostSystem) {
        HostConfigInfo config = hostSystem.getConfig();
        if (config == null || config.getNetwork() == null || config.getNetwork().getVnic() == null) {
            return null;
        }
        Set<String> addresses = new LinkedHashSet<>();
        for (HostVirtualNic vnic : config.getNetwork().getVnic()) {
            if (vnic.getSpec() != null && vnic.getSpec().getIp() != null && vnic.getSpec().getIp().getIpAddress() != null
                    && !vnic.getSpec().getIp().getIpAddress().isEmpty()) {
                addresses.add(vnic.getSpec().getIp().getIpAddress());
            }
        }
        return addresses.isEmpty() ? null : String.join(",", addresses);
    }

    private static EsxHost.PowerState toPowerState(HostRuntimeInfo runtime) {
        if (runtime == null || runtime.getPowerState() == null) {
            return EsxHost.PowerState.UNKNOWN;
        }
        switch (runtime.getPowerState()) {
            case POWERED_ON:
                return EsxHost.PowerState.ON;
            case POWERED_OFF:
                return EsxHost.PowerState.OFF;
            case STAND_BY:
                return EsxHost.PowerState.STAND_BY;
            default:
                return EsxHost.PowerState.UNKNOWN;
        }
    }

    /**
     * The stored items of the context that the managed objects are, by MOR id; those the context
     * does not hold are left out.
     */
    private <T> List<T> resolve(com.vmware.vim25.mo.ManagedEntity[] entities, Map<String, T> byMorId) {
        List<T> result = new ArrayList<>();
        if (entities == null || byMorId == null) {
            return result;
        }
        for (com.vmware.vim25.mo.ManagedEntity entity : entities) {
            T item = byMorId.get(entity.getMOR().getValue());
            if (item != null) {
                result.add(gr.reattach(item));
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    public List<EsxHost> getByDi(VmwareDiscoveryItem di) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.withAlias("datacenter"), "datacenter.discoveryItem", di);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<EsxHost> getByVc(VirtualCenter vc) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<EsxHost> getByDatacenter(Datacenter datacenter) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<EsxHost> getByDatacenter(Collection<? extends Datacenter> datacenters) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "datacenter", new ArrayList<>(datacenters));
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<EsxHost> getByCluster(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * The hosts directly in the host folder (not in a cluster).
     */
    @Transactional(readOnly = true)
    public List<EsxHost> getFolderContents(Folder folder) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "folder", folder, "cluster", null);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * The hosts stored with the hardware uuid, under any discovery item.
     */
    @Transactional(readOnly = true)
    public List<EsxHost> getByUuid(String uuid) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.asc("id"), "uuid", uuid);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public EsxHost getByVid(String vid) throws EsxHostServiceException {
        try {
            return InventoryUtils.get(gr, vid);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * The number of resource pools and VMs on the host.
     */
    @Transactional(readOnly = true)
    public int countDescendants(EsxHost host) throws EsxHostServiceException {
        try {
            int count = gr.getInstanceCount(ResourcePool.class, null, "esxHost", host);
            count += gr.getInstanceCount(VirtualMachine.class, null, "host", host);
            return count;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Unlinks the host from the datastores and networks it uses, so that they can be removed.
     */
    @Transactional
    public void removeAllDatastoresAndNetworks(EsxHost host) throws EsxHostServiceException {
        try {
            EsxHost local = gr.reattach(host);
            if (local == null) {
                return;
            }
            local.getDatastores().clear();
            local.getNetworks().clear();
            gr.save(local);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Removes the host.
     *
     * @param withContents whether the host's VMs and resource pools are removed with it; when
     *                     false they must be gone before
     */
    @Transactional
    public void remove(EsxHost host, boolean withContents) throws EsxHostServiceException {
        try {
            EsxHost local = gr.reattach(host);
            if (local == null) {
                return;
            }
            if (withContents) {
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", local)) {
                    gr.remove(vm);
                }
                List<ResourcePool> pools = new ArrayList<>(gr.getMultipleByAttribute(ResourcePool.class, null, "esxHost", local));
                pools.sort(Comparator.comparingInt(EsxHostService::depth).reversed());
                for (ResourcePool pool : pools) {
                    gr.remove(pool);
                }
            }
            local.getDatastores().clear();
            local.getNetworks().clear();
            gr.remove(local);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    @Transactional
    public void remove(Collection<? extends EsxHost> hosts) throws EsxHostServiceException {
        for (EsxHost host : new ArrayList<>(hosts)) {
            remove(host, false);
        }
    }

    private static int depth(ResourcePool pool) {
        int depth = 0;
        for (ResourcePool p = pool.getParentPool(); p != null; p = p.getParentPool()) {
            depth++;
        }
        return depth;
    }
}
