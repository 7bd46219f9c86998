package com.company.product.hypervisors.oraclerman.job.summary.facade;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostServiceException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Job summary of Oracle RMAN: a database is read by the transporter on the host of its discovery
 * item, which runs RMAN there.
 */
@Component
public class OracleRmanJobSummaryIntegration extends AbstractJobSummaryIntegration {
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    /**
     * A lookup failure is reported to the alerter, and the database then has no fixed transporter.
     */
    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        if (sourceItem instanceof OracleRmanDatabase && ((OracleRmanDatabase) sourceItem).getDiscoveryItem() != null) {
            try {
                TransporterHost th = oracleRmanTransporterHostService.getTransporterByDi(((OracleRmanDatabase) sourceItem).getDiscoveryItem());
                return th == null ? null : th.getId();
            } catch (OracleRmanTransporterHostServiceException e) {
                alerter.error(e);
            }
        }
        return null;
    }
}
