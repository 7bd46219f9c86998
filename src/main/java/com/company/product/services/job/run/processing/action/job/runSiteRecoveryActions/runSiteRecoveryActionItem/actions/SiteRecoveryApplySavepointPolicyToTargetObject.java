package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Planned failover: after the copies of the replication job have added recovery points to the
 * replica, applies the retention of the replication job to it, as a replication run does. Skipped
 * when the replica belongs to no replication job or the job stops. As in the job action, a failure
 * of the retention is reported and does not fail the item.
 */
@Component("SiteRecoveryApplySavepointPolicyToTargetObject")
@Scope("prototype")
public class SiteRecoveryApplySavepointPolicyToTargetObject extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private SavepointService savepointService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
        if (replicationJobObject == null) {
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        if (request.getJobRunContext().isStopped()) {
            alerter.l7info("services.jobrunner.jo.action.vm.sp.check.skip.stop");
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        try {
            ApplySavepointPolicyRequest applyRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    JobObject localJobObject = gr.reattach(replicationJobObject);
                    Job replicationJob = localJobObject.getJob();
                    JobOptions options = replicationJob.getJobOptions();
                    JobOptions.SAVEPOINT_RETENTION_MODE mode = options.getSavepointRetentionMode();
                    if (mode != null && !JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(mode)) {
                        throw new FeatureNotSupportedException(Lang.get("services.jobrunner.jo.action.sp.retention.not.supported", mode));
                    }
                    if (localJobObject.getTargetVid() == null) {
                        return null;
                    }
                    return (T) new ApplySavepointPolicyRequest()
                            .setMaxSavepointCount(options.getMaxSavepointCount())
                            .setKeepDayCount(options.getKeepDayCount())
                            .setKeepMonthCount(options.getKeepMonthCount())
                            .setKeepWeekCount(options.getKeepWeekCount())
                            .setKeepYearCount(options.getKeepYearCount())
                            .setKeepImmutableSavepointCount(options.getKeepImmutableCount())
                            .setTargetObjectVid(localJobObject.getTargetVid())
                            .setTargetTimezoneId(replicationJob.resolveTimezone());
                }
            });
            if (applyRequest == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            savepointService.applySavepointPolicy(applyRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return RunSiteRecoveryActionItemResponse.succeeded();
    }
}
