package com.company.product.hypervisors.proxmox.job.run.action.transporter;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transporter selection for Proxmox. The source host is the node of a Proxmox VM and the target
 * host is the target node itself. A node's fixed transporter is the one deployed to it, and its
 * proxy transporter is the one set on its discovery item.
 */
@Service
public class ProxmoxTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    protected ProxmoxTransporterHostService proxmoxTransporterHostService;

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        // Only a clustered node has a parent here, its cluster.
        if (host instanceof ProxmoxHost) {
            final ProxmoxCluster cluster = getCluster((ProxmoxHost) host);
            return cluster == null ? new Identifiable[0] : new Identifiable[]{cluster};
        }
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        if (!(host instanceof ProxmoxHost)) {
            return null;
        }
        try {
            final ProxmoxDiscoveryItem di = getDiscoveryItem((ProxmoxHost) host);
            return di == null ? null : ProxmoxUtils.getProxyTransporter(gr, di);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // Source objects that are not Proxmox VMs have no source host and give null.
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject instanceof ProxmoxHost ? (ProxmoxHost) targetLuObject : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        // A standalone node yields only itself, a clustered one the node and its cluster.
        if (sourceObject instanceof VirtualMachine) {
            final ProxmoxHost host = (ProxmoxHost) getHost((VirtualMachine) sourceObject);
            final ProxmoxCluster cluster = getCluster(host);
            return cluster == null ? new Identifiable[]{host} : new Identifiable[]{host, cluster};
        }
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        // A null target gives an empty array, never an array holding null.
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        // Only Proxmox nodes carry a deployed transporter; any other host type gives null.
        if (virtualHost instanceof ProxmoxHost) {
            return proxmoxTransporterHostService.getTransporterOnProxmoxHost((ProxmoxHost) virtualHost);
        }
        return null;
    }

    /**
     * A node, a VM or a deployed transporter has a fixed proxy when its discovery item names a
     * proxy transporter.
     */
    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        try {
            if (sourceItem instanceof ProxmoxHost) {
                final ProxmoxDiscoveryItem di = getDiscoveryItem((ProxmoxHost) sourceItem);
                return di != null && di.hasProxyTransporter();
            }
            if (sourceItem instanceof VirtualMachine) {
                return ProxmoxUtils.getProxyTransporterFromVm(gr, (VirtualMachine) sourceItem) != null;
            }
            if (sourceItem instanceof TransporterHost) {
                final Boolean deployedToProxmox = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        final TransporterHost th = gr.reattach((TransporterHost) sourceItem);
                        return (T) Boolean.valueOf(th != null && th.isFromDeployment() && th.getProxmoxDeploymentInfo() != null);
                    }
                });
                return Boolean.TRUE.equals(deployedToProxmox);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return false;
    }

    @Override
    protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
        return resolveProxyTransporter(host);
    }

    @Override
    protected TransporterHost getFixedProxyTransporterOnVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine) throws Exception {
        return virtualMachine instanceof VirtualMachine ? ProxmoxUtils.getProxyTransporterFromVm(gr, (VirtualMachine) virtualMachine) : null;
    }

    /**
     * The fixed transporter on the node of the job object's source VM, or null when the source has
     * no node. Every failure is wrapped in TransporterSelectionException.
     */
    public TransporterHost getSourceHostTransporter(SourceObject sourceObject) throws TransporterSelectionException {
        try {
            final VirtualHost host = getSourceHost(InventoryUtils.get(gr, sourceObject.getSourceVid()));
            return host == null ? null : getFixedTransporterOnHost(host);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    private ProxmoxCluster getCluster(ProxmoxHost host) throws TransporterSelectionException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.reattach(gr.reattach(host).getCluster());
                }
            });
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    private ProxmoxDiscoveryItem getDiscoveryItem(ProxmoxHost host) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(gr.reattach(host).getDiscoveryItem());
            }
        });
    }
}
