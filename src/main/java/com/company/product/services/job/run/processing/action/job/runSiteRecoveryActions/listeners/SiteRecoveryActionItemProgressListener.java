package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;

import org.apache.commons.lang3.StringUtils;

import java.util.Set;

/**
 * Passes the progress that a plugin job reports for a site recovery item on to the item's
 * progress listener. Each report runs under the account given at construction; a final report
 * counts as complete.
 */
public class SiteRecoveryActionItemProgressListener implements JobProgressListener {
    private final Alerter alerter;
    private final RunAsService runAsService;
    private final String sourceName;
    private final String targetName;
    private final AccountInfo accountInfo;
    private final ProgressListener progressListener;
    private final String parentThreadLogPrefix;

    private JobStateInfo lastReport;

    public SiteRecoveryActionItemProgressListener(Alerter alerter, RunAsService runAsService, String sourceName, String targetName,
                                                  AccountInfo accountInfo, ProgressListener progressListener) {
        this.alerter = alerter;
        this.parentThreadLogPrefix = alerter.getLogPrefix();
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.progressListener = progressListener;
    }

    @Override
    public boolean report(JobStateInfo raw) {
        this.runAsService.runAsNoException(() -> {
            this.alerter.setLogPrefix(this.parentThreadLogPrefix);
            int progress = (raw instanceof UnfinishedJobStateInfo) ? ((UnfinishedJobStateInfo) raw).getProgress() : CommonConstants.PROGRESS_10000;
            this.progressListener.report(progress);
            this.alerter.l7info("services.jobrunner.site.recovery.item.processing.report.received", raw.getState(), progress / 100F,
                    this.sourceName, this.targetName);
            this.lastReport = raw;
        }, this.accountInfo);
        return true;
    }

    @Override
    public JobStateInfo getLastReport() {
        return this.lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
        this.runAsService.runAsNoException(() -> {
            this.alerter.setLogPrefix(this.parentThreadLogPrefix);
            this.alerter.l7info("services.jobrunner.jo.action.vm.processing.mode.report.received",
                    StringUtils.join(transportModes, ","), this.sourceName, this.targetName);
        }, this.accountInfo);
    }
}
