package com.company.product.hypervisors.nutanix.job.run.action.transporter;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for Nutanix AHV. The source host is the node of a Nutanix VM (of a VM
 * that runs on none, the first node of its cluster) and its cluster is the node's parent. Transporters are VMs of the cluster reached over the network, so
 * no node has a fixed transporter and every one is chosen automatically.
 */
@Service
public class NutanixTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        NutanixCluster cluster = host instanceof NutanixHost ? getCluster((NutanixHost) host) : null;
        return cluster == null ? new Identifiable[0] : new Identifiable[]{cluster};
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return sourceObject instanceof VirtualMachine ? getVmHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject instanceof NutanixHost ? (NutanixHost) targetLuObject : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        if (sourceObject instanceof VirtualMachine) {
            NutanixHost host = getVmHost((VirtualMachine) sourceObject);
            if (host == null) {
                return new Identifiable[0];
            }
            NutanixCluster cluster = getCluster(host);
            return cluster == null ? new Identifiable[]{host} : new Identifiable[]{host, cluster};
        }
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    /**
     * The node the VM runs on; a VM that runs on none (powered off) is reached through the first
     * node of its cluster.
     */
    private NutanixHost getVmHost(VirtualMachine vm) throws TransporterSelectionException {
        NutanixHost host = (NutanixHost) getHost(vm);
        if (host != null) {
            return host;
        }
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<NutanixHost> hosts = gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_CLUSTER, gr.reattach(vm).getCluster());
                    return (T) (hosts.isEmpty() ? null : hosts.get(0));
                }
            });
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    private NutanixCluster getCluster(NutanixHost host) throws TransporterSelectionException {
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
}
