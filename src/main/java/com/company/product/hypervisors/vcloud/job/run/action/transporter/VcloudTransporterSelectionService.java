package com.company.product.hypervisors.vcloud.job.run.action.transporter;

import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for vCloud. A VM's source host is the ESXi host that runs it, whose parent
 * is its vCenter; a target is used as it is. vCloud items are never reached through a proxy
 * transporter.
 */
@Service
public class VcloudTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        if (host instanceof Host && ((Host) host).getVirtualCenter() != null) {
            return new Identifiable[] {((Host) host).getVirtualCenter()};
        }
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // Any source other than a VM (a vApp, for example) has no single host.
        return sourceObject instanceof VirtualMachine ? ((VirtualMachine) sourceObject).getHost() : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject instanceof Host ? (Host) targetLuObject : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        // A VM contributes its host, when it has one. Other types contribute none.
        if (sourceObject instanceof VirtualMachine && ((VirtualMachine) sourceObject).getHost() != null) {
            return new Identifiable[] {((VirtualMachine) sourceObject).getHost()};
        }
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[] {targetLuObject};
    }
}
