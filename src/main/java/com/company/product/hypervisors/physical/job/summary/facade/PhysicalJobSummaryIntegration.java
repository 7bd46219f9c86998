package com.company.product.hypervisors.physical.job.summary.facade;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Job summary of physical machines: a machine is read by the transporter installed on it.
 */
@Component
public class PhysicalJobSummaryIntegration extends AbstractJobSummaryIntegration {
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    /**
     * A lookup failure is reported to the alerter, and the machine then has no fixed transporter.
     */
    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        if (sourceItem instanceof PhysicalMachine) {
            try {
                TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) sourceItem);
                return th == null ? null : th.getId();
            } catch (PhysicalTransporterHostServiceException e) {
                alerter.error(e);
            }
        }
        return null;
    }
}
