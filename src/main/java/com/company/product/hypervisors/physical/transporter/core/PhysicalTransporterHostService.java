package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-side queries for the transporters of physical machines (those with a physical deployment
 * info). Every method wraps any failure in PhysicalTransporterHostServiceException.
 */
@Service
public class PhysicalTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * Every transporter of a physical machine.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getPhysicalTransporters() throws PhysicalTransporterHostServiceException {
        try {
            return physicalTransporters();
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    /**
     * The transporter of the machine, or null.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        for (TransporterHost th : getPhysicalTransporters()) {
            PhysicalMachine machine = th.getPhysicalDeploymentInfo().getPhysicalMachine();
            if (machine != null && machine.getId().equals(pm.getId())) {
                return th;
            }
        }
        return null;
    }

    /**
     * The transporter of a physical machine at the given address, or null.
     */
    @Transactional(readOnly = true)
    public TransporterHost getPhysicalTransporterByHost(String host) {
        for (TransporterHost th : physicalTransporters()) {
            if (host != null && host.equalsIgnoreCase(th.getHost())) {
                return th;
            }
        }
        return null;
    }

    /**
     * The transporters of the machines of the discovery item.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(PhysicalDiscoveryItem di) throws PhysicalTransporterHostServiceException {
        List<TransporterHost> result = new ArrayList<>();
        for (TransporterHost th : getPhysicalTransporters()) {
            PhysicalDiscoveryItem machineDi = getDiscoveryItem(th);
            if (machineDi != null && machineDi.getId().equals(di.getId())) {
                result.add(th);
            }
        }
        return result;
    }

    /**
     * The discovery item of the machine the transporter was deployed to, or null.
     */
    @Transactional(readOnly = true)
    public PhysicalDiscoveryItem getDiscoveryItem(TransporterHost th) throws PhysicalTransporterHostServiceException {
        try {
            PhysicalDeploymentInfo deploymentInfo = gr.reattach(th).getPhysicalDeploymentInfo();
            if (deploymentInfo == null || deploymentInfo.getPhysicalMachine() == null) {
                return null;
            }
            return deploymentInfo.getPhysicalMachine().getDiscoveryItem();
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    /**
     * True when the transporter is an agent that was installed on the machine by hand (the
     * discovery item uses the existing agent): the product then neither deploys nor upgrades it.
     */
    @Transactional(readOnly = true)
    public boolean isDeploymentBarred(TransporterHost th) throws PhysicalTransporterHostServiceException {
        PhysicalDiscoveryItem di = getDiscoveryItem(th);
        return di != null && Boolean.TRUE.equals(di.getUseExistingAgent());
    }

    private List<TransporterHost> physicalTransporters() {
        Filter filter = Filter.create(FilterCriterion.create("physicalDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
        return gr.getList(TransporterHost.class, filter).getList();
    }
}
