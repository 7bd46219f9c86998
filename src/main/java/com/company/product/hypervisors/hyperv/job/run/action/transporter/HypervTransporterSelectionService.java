package com.company.product.hypervisors.hyperv.job.run.action.transporter;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transporter selection for Hyper-V. The source host is the host of a Hyper-V VM and the target
 * host is the target host itself. A host's fixed transporter is the one deployed to it; a
 * clustered host has its cluster as parent.
 */
@Service
public class HypervTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    protected HypervTransporterHostService hypervTransporterHostService;

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        HypervCluster cluster = host instanceof HypervHost ? getCluster((HypervHost) host) : null;
        return cluster == null ? new Identifiable[0] : new Identifiable[]{cluster};
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject instanceof HypervHost ? (HypervHost) targetLuObject : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        // A standalone host yields only itself, a clustered one the host and its cluster.
        if (sourceObject instanceof VirtualMachine) {
            HypervHost host = (HypervHost) getHost((VirtualMachine) sourceObject);
            HypervCluster cluster = getCluster(host);
            return cluster == null ? new Identifiable[]{host} : new Identifiable[]{host, cluster};
        }
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        return virtualHost instanceof HypervHost ? hypervTransporterHostService.getTransporterOnHypervHost((HypervHost) virtualHost) : null;
    }

    private HypervCluster getCluster(HypervHost host) throws TransporterSelectionException {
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
