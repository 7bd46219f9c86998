package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import java.util.Set;

/**
 * Receives the state reports of a bare metal recovery and turns them into the progress of the
 * session. The progress listener also carries the session's stop flag, which the plugin reads
 * through the returned value of report.
 */
public class BmrProgressListener implements JobProgressListener {

    private final Alerter alerter;
    private final RunAsService runAsService;
    private final String sessionUuid;
    private final String backupObjectName;
    private final String transporterName;
    private final AccountInfo accountInfo;
    private final ProgressListener progressListener;

    private volatile JobStateInfo lastReport;
    private int lastProgress;

    public BmrProgressListener(Alerter alerter, RunAsService runAsService, String sessionUuid, String backupObjectName,
                               String transporterName, AccountInfo accountInfo, ProgressListener progressListener) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.sessionUuid = sessionUuid;
        this.backupObjectName = backupObjectName;
        this.transporterName = transporterName;
        this.accountInfo = accountInfo;
        this.progressListener = progressListener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Plugin progress runs from 0 to 10000 and is scaled to the listener's 0 to 100; only a rise
     * is reported. A final report sets 100. Returns false once the session was stopped, which
     * tells the plugin to end the recovery.
     */
    @Override
    public boolean report(JobStateInfo raw) {
        lastReport = raw;
        runAsService.runAsNoException(() -> {
            int progress = lastProgress;
            if (raw instanceof UnfinishedJobStateInfo) {
                progress = Math.max(0, Math.min(100, ((UnfinishedJobStateInfo) raw).getProgress() / 100));
            } else if (raw instanceof FinishedJobStateInfo) {
                progress = 100;
            }
            if (progress > lastProgress) {
                lastProgress = progress;
                progressListener.report(progress);
            }
            if (raw instanceof DataTransferInfo && ((DataTransferInfo) raw).getTotalCopied() != null) {
                alerter.l7info("physical.bmr.session.progress", sessionUuid, backupObjectName, transporterName, progress,
                        RenderingUtils.prettyBytes(((DataTransferInfo) raw).getTotalCopied()));
            }
        }, accountInfo);
        return !progressListener.isStopped();
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
        runAsService.runAsNoException(() -> alerter.l7info("physical.bmr.session.transport.modes", sessionUuid,
                isSource ? "source" : "target", String.valueOf(transportModes)), accountInfo);
    }
}
