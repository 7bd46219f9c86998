package com.company.product.hypervisors.physical.job.run.action.transporter;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transporter selection for physical machine jobs. A physical machine sits on no host: its data is
 * read by the transporter installed on the machine itself, which is therefore the machine's fixed
 * transporter. A machine discovered through a proxy transporter is reached through that proxy.
 * A recovery or flash boot of a machine's backup goes to a VMware host, which is probed as VMware
 * jobs probe it.
 */
@Service
public class PhysicalTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        return new Identifiable[0];
    }

    /**
     * The proxy transporter of the VMware discovery item of a target host, or null.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        try {
            return host instanceof EsxHost ? VmwareUtils.getProxyTransporter(gr, (EsxHost) host) : null;
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    /**
     * The ESX host of a VMware target location (a cluster's first available host), or null.
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        for (Identifiable lu : vmwareTransporterSelectionService.getTargetLuObjects(targetLuObject)) {
            if (lu instanceof EsxHost) {
                return (EsxHost) lu;
            }
        }
        return null;
    }

    /**
     * A machine contributes its discovery item, so transporter mappings can name it.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        if (sourceObject instanceof PhysicalMachine && ((PhysicalMachine) sourceObject).getDiscoveryItem() != null) {
            return new Identifiable[] {((PhysicalMachine) sourceObject).getDiscoveryItem()};
        }
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[] {targetLuObject};
    }

    /**
     * The transporter installed on the machine.
     */
    @Override
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        if (!(virtualMachine instanceof PhysicalMachine)) {
            return null;
        }
        return physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) gr.reattach(virtualMachine));
    }

    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        return sourceItem instanceof PhysicalMachine;
    }

    /**
     * The proxy transporter of the machine's discovery item, or null when it has none.
     */
    @Override
    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return virtualMachine instanceof PhysicalMachine ? ((PhysicalMachine) virtualMachine).getProxyTransporterFromVm(gr) : null;
    }
}
