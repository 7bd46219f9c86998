package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Last step of a bare metal recovery: keeps the logs of the booted machine's transporter, which
 * goes away with the recovery media, so that a recovery can be looked into afterwards.
 */
@Component
public class CollectBmrTransporterLogsOperation {

    /**
     * Storage folder that holds the collected logs of bare metal recoveries.
     */
    private static final String BMR_LOGS_FOLDER = "bmr-logs";

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Whatever the outcome of the recovery; a failure to collect is only logged, so it never
     * changes the outcome.
     */
    public void run(RecoveryInfo recoveryInfo) {
        try {
            File targetDir = storageFolderService.getFolder(BMR_LOGS_FOLDER);
            File logs = transporterDiscoveryService.collectTransporterLogs(recoveryInfo.getTransporterHostInfo(), targetDir, null);
            alerter.l7info("physical.bmr.transporter.logs.collected", recoveryInfo.getSessionUuid(),
                    logs == null ? null : logs.getAbsolutePath());
        } catch (Throwable t) {
            alerter.l7warn("physical.bmr.transporter.logs.not.collected", recoveryInfo.getSessionUuid());
            alerter.error(t);
        }
    }
}
