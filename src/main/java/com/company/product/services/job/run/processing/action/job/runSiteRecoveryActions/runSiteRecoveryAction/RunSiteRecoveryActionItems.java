package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.RunSiteRecoveryActions;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryProtectiveSnapshot;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the items (VMs) of a site recovery action one after another, or all at once when the
 * action's mode is PARALLEL, each with the actions that the
 * item strategy of the action's type lists: the main actions in order, an action that fails and can
 * be retried again up to the job run retry count, then the post actions. Every item gets a
 * {@link SiteRecoveryActionItemExecution}; the locks that the item's lock action kept are released
 * when its post run is over.
 */
@Component("RunSiteRecoveryActionItems")
@Scope("prototype")
public class RunSiteRecoveryActionItems extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    @Autowired
    private JobRunnerService jobRunnerService;

    @Autowired
    private JobService jobService;

    @Autowired
    private LockService lockService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    private long retryInMs;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        JobRunContext context = request.getJobRunContext();
        JobExecution jobExecution = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.get(JobExecution.class, context.getJobExecutionId());
            }
        });
        List<String> settings = settingsService.getValues("system.job.run.retry.count", "system.job.run.retry.interval");
        int maxRetryCount = Integer.parseInt(settings.get(0));
        retryInMs = TimeUnit.MINUTES.toMillis(Integer.parseInt(settings.get(1)));
        List<SourceObject> objects = request.getActionRunContext().getActionObjects();
        SiteRecoveryActionExecution.STATE[] states = new SiteRecoveryActionExecution.STATE[objects.size()];
        List<Thread> parallelItems = new ArrayList<>();
        EventJobInfo jobInfo = alerter.getJobInfo();
        for (int position = 0; position < objects.size(); position++) {
            int item = position;
            if (request.getSiteRecoveryActionWithDetails().getActionMode() == SiteRecoveryAction.ACTION_MODE.PARALLEL) {
                Thread thread = new Thread(() -> runAsService.runAsNoException(() -> {
                    alerter.setJobInfo(jobInfo);
                    alerter.setLogPrefix(Options.prefixedBy(context.getJob()));
                    states[item] = runItem(request, jobExecution, objects.get(item), item, maxRetryCount);
                }, context.getAccountInfo()));
                parallelItems.add(thread);
                thread.start();
            } else {
                states[item] = context.isStopped() ? SiteRecoveryActionExecution.STATE.STOPPED
                        : runItem(request, jobExecution, objects.get(item), item, maxRetryCount);
                request.getProgressListener().report(CommonConstants.PROGRESS_10000 * (item + 1) / objects.size());
            }
        }
        for (int position = 0; position < parallelItems.size(); position++) {
            parallelItems.get(position).join();
            request.getProgressListener().report(CommonConstants.PROGRESS_10000 * (position + 1) / objects.size());
        }
        boolean failed = false;
        boolean stopped = false;
        for (SiteRecoveryActionExecution.STATE state : states) {
            failed |= state == null || state == SiteRecoveryActionExecution.STATE.FAILED;
            stopped |= state == SiteRecoveryActionExecution.STATE.STOPPED;
        }
        return stopped ? RunSiteRecoveryActionResponse.stopped() : failed ? RunSiteRecoveryActionResponse.failed((Object) null)
                : RunSiteRecoveryActionResponse.succeeded();
    }

    @Override
    public int getRunWeight() {
        return 100;
    }

    private SiteRecoveryActionExecution.STATE runItem(RunSiteRecoveryActionRequest actionRequest, JobExecution jobExecution, SourceObject object,
                                                      int position, int maxRetryCount) throws Exception {
        JobRunContext context = actionRequest.getJobRunContext();
        SourceObjectInfo srcInfo = createSourceObjectInfo(object);
        SiteRecoveryActionItemExecution execution = new SiteRecoveryActionItemExecution()
                .setSiteRecoveryActionExecution(actionRequest.getActionRunContext().getActionState(SiteRecoveryActionExecution.class))
                .setItemVid(object.getSourceVid()).setItemName(srcInfo.getName()).setPosition(position).setProgress(0)
                .setStarted(DatetimeUtils.getCurrentDatetime());
        save(execution);
        List<JobObject> replicationJobObjects = jobService.collectJobObjectsByTargetVidList(new String[] {object.getSourceVid()}, Job.TYPE.REPLICATION);
        RunSiteRecoveryActionItemContext itemContext = new RunSiteRecoveryActionItemContext(srcInfo,
                replicationJobObjects.isEmpty() ? null : replicationJobObjects.get(0), object.getTargetVid(),
                context.getJob().getJobOptions().getSkipSwapFilesPartitions() == JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED, maxRetryCount,
                ProgressListener.createHighPrecision(0, CommonConstants.PROGRESS_10000, progress -> save(execution.setProgress(progress))));
        // The item's actions reach what the action-level actions left, such as the transporter load.
        itemContext.addActionState(actionRequest.getActionRunContext());
        RunSiteRecoveryActionItemRequest request = new RunSiteRecoveryActionItemRequest().setJobRunContext(context)
                .setSiteRecoveryActionWithDetails(actionRequest.getSiteRecoveryActionWithDetails()).setActionItemContext(itemContext)
                .setSiteRecoveryObject(object).setTestMode(jobExecution.isTestSiteRecovery()).setPlannedFailover(jobExecution.isPlannedFailover());
        GetSiteRecoveryActionItemActionsResponse actions = new GetSiteRecoveryActionItemActionsResponse(List.of(), List.of());
        JobObjectRunStrategy.ACTION_RESULT result = JobObjectRunStrategy.ACTION_RESULT.OK;
        try {
            actions = jobRunnerService.getSiteRecoveryActionItemRunStrategy(actionRequest.getSiteRecoveryActionWithDetails().getType()).getActions(context);
            for (SupportsMainSiteRecoveryActionItemRun action : actions.getMainRunActions()) {
                RunSiteRecoveryActionItemResponse response = runWithRetries(request, action);
                result = response.getResult();
                if (RunSiteRecoveryActions.toState(result) != SiteRecoveryActionExecution.STATE.SUCCEEDED) {
                    break;
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            result = JobObjectRunStrategy.ACTION_RESULT.FAILED;
        }
        if (RunSiteRecoveryActions.toState(result) == SiteRecoveryActionExecution.STATE.FAILED) {
            AbstractSiteRecoveryProtectiveSnapshot.markRunActionFailed(itemContext);
        }
        for (SupportsPostSiteRecoveryActionItemRun action : actions.getPostRunActions()) {
            action.postRun(request);
        }
        // A protective snapshot taken by the main run is reverted to when the item failed, and removed.
        for (SupportsMainSiteRecoveryActionItemRun action : actions.getMainRunActions()) {
            if (action instanceof AbstractSiteRecoveryProtectiveSnapshot snapshot) {
                snapshot.runCleanupAfterMainRun(request);
            }
        }
        LockContainer locks = itemContext.getActionState(LockContainer.class);
        if (locks != null) {
            lockService.unlock(locks);
        }
        save(execution.setState(RunSiteRecoveryActions.toState(result)).setProgress(CommonConstants.PROGRESS_10000).setFinished(DatetimeUtils.getCurrentDatetime()));
        return execution.getState();
    }

    /**
     * A failed action that may be retried runs again, after the retry interval, while the item's
     * retries last and the job is not stopped.
     */
    private RunSiteRecoveryActionItemResponse runWithRetries(RunSiteRecoveryActionItemRequest request, SupportsMainSiteRecoveryActionItemRun action)
            throws InterruptedException {
        RunSiteRecoveryActionItemContext itemContext = request.getActionItemContext();
        while (true) {
            if (request.getJobRunContext().isStopped()) {
                return RunSiteRecoveryActionItemResponse.stopped();
            }
            DateTime start = DatetimeUtils.getCurrentDatetime();
            RunSiteRecoveryActionItemResponse response = action.run(request);
            RunSiteRecoveryActions.logDone(alerter, action, response.getResult(), start, response.getReason());
            if (response.getResult() != JobObjectRunStrategy.ACTION_RESULT.FAILED || !response.isCanRetry()
                    || itemContext.getRetryCount() >= itemContext.getMaxRetryCount()) {
                return response;
            }
            itemContext.setRetryCount(itemContext.getRetryCount() + 1);
            synchronized (request.getJobRunContext().getSleepLock()) {
                if (!request.getJobRunContext().isStopped()) {
                    request.getJobRunContext().getSleepLock().wait(retryInMs);
                }
            }
        }
    }

    private SourceObjectInfo createSourceObjectInfo(SourceObject object) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Identifiable source = InventoryUtils.get(gr, object.getSourceVid());
                return (T) new SourceObjectInfo(object.getSourceVid(), source == null ? object.getName() : source.getName(),
                        source == null ? null : source.getId(), InventoryTypeService.getTypeInfoFromVid(object.getSourceVid()).getHvType(), false);
            }
        });
    }

    private void save(SiteRecoveryActionItemExecution execution) {
        synchronized (execution) {
            try {
                gr.write(() -> gr.save(execution));
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }
}
