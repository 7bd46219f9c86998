/*
 * Adapts VME inventory objects to the hooks called by the shared transporter selection base class.
 * A source virtual machine resolves to its host through getHost, and a target object counts as a
 * host only when it is a VmeHost. The fixed transporter for a host comes from the VME transporter
 * host service. Parent lookup and proxy resolution are not provided and return an empty array and
 * null. getSourceHostTransporter chains source lookup, host mapping and transporter lookup for one
 * job source object.
 */
package com.company.product.hypervisors.vme.job.run.action.transporter;

import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmeTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    protected VmeTransporterHostService vmeTransporterHostService;

    /**
     * Every host gets an empty parent array, so the base class has no parent objects to consider.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        return new Identifiable[0];
    }

    /**
     * The result is always null, so no proxy transporter is resolved for any VME host.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    /**
     * Only VmeVirtualMachine sources have a host; any other type, and null (instanceof is false),
     * yields null.
     */
    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return sourceObject instanceof VmeVirtualMachine ? getHost((VmeVirtualMachine) sourceObject) : null;
    }

    /**
     * A target that is not a VmeHost, including null, gives null rather than an exception.
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject instanceof VmeHost ? (VmeHost)targetLuObject : null;
    }

    /**
     * Follows the same rule as getSourceHost, wrapped in an array: a virtual machine gives a
     * one-element array holding its host, and anything else gives an empty array.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        if (sourceObject instanceof VmeVirtualMachine)
            return new Identifiable[]{getHost((VmeVirtualMachine) sourceObject) };
        else
            return new Identifiable[0];
    }

    /**
     * A null target yields an empty array; otherwise the target itself is the only element.
     */
    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject==null ? new Identifiable[0] : new Identifiable[]{ targetLuObject };
    }

    /**
     * Hosts of any other type get null; only a VmeHost is passed to the VME transporter host
     * service.
     */
    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        if (virtualHost instanceof VmeHost)
            return vmeTransporterHostService.getTransporterOnVmeHost((VmeHost)virtualHost);
        return null;
    }

    public TransporterHost getSourceHostTransporter(SourceObject sourceObject) throws TransporterSelectionException{
        // The inventory object for the source's vid is mapped to its host, and a null host
        // short-circuits to null. Any Throwable, including a null sourceObject or the checked
        // Exception from getFixedTransporterOnHost, is wrapped in TransporterSelectionException,
        // so callers handle a single exception type.
        try {
            VirtualHost host = getSourceHost( InventoryUtils.get(gr, sourceObject.getSourceVid()));
            return host==null ? null : getFixedTransporterOnHost(host);
        }
        catch (Throwable t) { throw new TransporterSelectionException(t); }
    }
}
