package com.company.product.hypervisors.hyperv.job.summary.facade;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostServiceException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Job summary of Hyper-V: a VM is read, and a host written, by the transporter deployed on the host.
 */
@Component
public class HypervJobSummaryIntegration extends AbstractJobSummaryIntegration {
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        return sourceItem instanceof VirtualMachine ? getTransporterIdOnHost(((VirtualMachine) sourceItem).getHost()) : null;
    }

    @Override
    protected Long getFixedTargetTransporterId(Identifiable targetLu) {
        return targetLu instanceof HypervHost ? getTransporterIdOnHost((HypervHost) targetLu) : null;
    }

    /**
     * A lookup failure is reported to the alerter, and the host then has no fixed transporter.
     */
    private Long getTransporterIdOnHost(HypervHost host) {
        try {
            TransporterHost th = hypervTransporterHostService.getTransporterOnHypervHost(host);
            return th == null ? null : th.getId();
        } catch (HypervTransporterHostServiceException e) {
            alerter.error(e);
            return null;
        }
    }
}
