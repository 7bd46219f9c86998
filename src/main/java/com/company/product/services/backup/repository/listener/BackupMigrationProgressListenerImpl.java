package com.company.product.services.backup.repository.listener;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;

/**
 * Passes the progress that the plugin reports while migrating a backup on to the migration's
 * progress listener, under the account the migration runs as.
 */
public class BackupMigrationProgressListenerImpl implements JobProgressListener {
    private final Alerter alerter;
    private final RunAsService runAsService;
    private final String sourceName;
    private final String targetName;
    private final AccountInfo accountInfo;
    private final ProgressListener progressListener;
    private volatile JobStateInfo lastReport;

    public BackupMigrationProgressListenerImpl(Alerter alerter, RunAsService runAsService, String sourceName, String targetName,
                                               AccountInfo accountInfo, ProgressListener progressListener) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.progressListener = progressListener;
    }

    /**
     * Returns false once the migration is to stop, so the plugin stops the job.
     */
    @Override
    public boolean report(JobStateInfo raw) {
        lastReport = raw;
        runAsService.runAsNoException(() -> {
            if (raw instanceof UnfinishedJobStateInfo && progressListener != null) {
                progressListener.report(((UnfinishedJobStateInfo) raw).getProgress());
            }
            alerter.l7debug("services.backup.migration.progress", sourceName, targetName, String.valueOf(raw));
        }, accountInfo);
        return progressListener == null || !progressListener.isStopped();
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
        alerter.l7info("services.backup.migration.transport.modes", sourceName, isSource, String.valueOf(transportModes));
    }
}
