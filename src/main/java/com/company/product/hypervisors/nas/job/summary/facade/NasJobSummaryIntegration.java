package com.company.product.hypervisors.nas.job.summary.facade;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Component;

/**
 * Job summary of NAS: a file share is read by the transporter of its NAS.
 */
@Component
public class NasJobSummaryIntegration extends AbstractJobSummaryIntegration {

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        if (sourceItem instanceof NasFileShare && ((NasFileShare) sourceItem).getDiscoveryItem() != null) {
            TransporterHost th = ((NasFileShare) sourceItem).getDiscoveryItem().getTransporterHost();
            return th == null ? null : th.getId();
        }
        return null;
    }
}
