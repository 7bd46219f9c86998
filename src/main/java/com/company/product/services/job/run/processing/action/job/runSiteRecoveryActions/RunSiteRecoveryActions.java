package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryRunScriptAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This job action runs the site recovery actions of the job in the order of their position, each
 * with the actions that the strategy of its type lists (a script action runs on its own). Every
 * action gets a {@link SiteRecoveryActionExecution} that DeclareJobState, the job summary and the
 * reports read. A test run skips the actions not enabled for tests; a failed action whose error
 * handling mode is STOP ends the run; an action that does not wait lets the next one start at once.
 */
@Component(RunSiteRecoveryActions.BEAN_NAME)
@Scope("prototype")
public class RunSiteRecoveryActions extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RunSiteRecoveryActions";

    @Autowired
    private JobRunnerService jobRunnerService;

    @Autowired
    private RunSiteRecoveryRunScriptAction runScriptAction;

    @Autowired
    private RunAsService runAsService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        List<Thread> notAwaited = new ArrayList<>();
        try {
            JobExecution jobExecution = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.get(JobExecution.class, context.getJobExecutionId());
                }
            });
            List<SiteRecoveryAction> actions = loadActionsWithDetails(context);
            EventJobInfo jobInfo = alerter.getJobInfo();
            for (int position = 0; position < actions.size() && !context.isStopped(); position++) {
                SiteRecoveryAction action = actions.get(position);
                SiteRecoveryActionExecution execution = new SiteRecoveryActionExecution().setJobExecution(jobExecution)
                        .setActionUuid(action.getUuid()).setActionPosition(position).setActionType(action.getType())
                        .setProgress(0).setStarted(DatetimeUtils.getCurrentDatetime());
                if (jobExecution.isTestSiteRecovery() && !Boolean.TRUE.equals(action.getEnabled())) {
                    finish(execution, SiteRecoveryActionExecution.STATE.SKIPPED);
                    continue;
                }
                save(execution);
                if (action.getWaitingBehavior() == SiteRecoveryAction.WAITING_BEHAVIOR.DO_NOT_WAIT) {
                    Thread thread = new Thread(() -> runAsService.runAsNoException(() -> {
                        alerter.setJobInfo(jobInfo);
                        alerter.setLogPrefix(Options.prefixedBy(context.getJob()));
                        runAction(context, action, execution);
                    }, context.getAccountInfo()));
                    notAwaited.add(thread);
                    thread.start();
                } else if (runAction(context, action, execution) == SiteRecoveryActionExecution.STATE.FAILED
                        && action.getErrorHandlingMode() == SiteRecoveryAction.ERROR_HANDLING_MODE.STOP) {
                    break;
                }
            }
            for (Thread thread : notAwaited) {
                thread.join();
            }
            return context.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 100;
    }

    /**
     * Runs the main actions of the site recovery action until one ends the run, then all its
     * post actions, and records how the action ended.
     */
    private SiteRecoveryActionExecution.STATE runAction(JobRunContext context, SiteRecoveryAction action, SiteRecoveryActionExecution execution) {
        SiteRecoveryActionExecution.STATE state = SiteRecoveryActionExecution.STATE.FAILED;
        try {
            GetSiteRecoveryActionActionsResponse actions = action.getSiteRecoveryRunScriptActionDetails() != null
                    ? new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(runScriptAction), new ArrayList<>())
                    : jobRunnerService.getSiteRecoveryActionRunStrategy(action.getType()).getActions(context);
            RunSiteRecoveryActionContext actionContext = new RunSiteRecoveryActionContext(new ArrayList<>(action.getObjects()),
                    !SiteRecoveryActionUtils.isFailoverAction(action) && !SiteRecoveryActionUtils.isFailbackAction(action)
                            ? activity : SiteRecoveryActionUtils.getEventActivity(action));
            actionContext.addActionState(execution);
            RunSiteRecoveryActionRequest request = new RunSiteRecoveryActionRequest().setJobRunContext(context)
                    .setSiteRecoveryActionWithDetails(action).setActionRunContext(actionContext)
                    .setProgressListener(ProgressListener.createHighPrecision(0, CommonConstants.PROGRESS_10000, progress -> save(execution.setProgress(progress))));
            request.setStopListener(request.getProgressListener().setParentStopListener(context::isStopped));
            try {
                state = SiteRecoveryActionExecution.STATE.SUCCEEDED;
                for (SupportsMainSiteRecoveryActionRun mainAction : actions.getMainRunActions()) {
                    DateTime start = DatetimeUtils.getCurrentDatetime();
                    RunSiteRecoveryActionResponse response = context.isStopped() ? RunSiteRecoveryActionResponse.stopped() : mainAction.run(request);
                    logDone(alerter, mainAction, response.getResult(), start, response.getReason());
                    state = toState(response.getResult());
                    if (state != SiteRecoveryActionExecution.STATE.SUCCEEDED) {
                        break;
                    }
                }
            } finally {
                for (SupportsPostSiteRecoveryActionRun postAction : actions.getPostRunActions()) {
                    postAction.postRun(request);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            state = SiteRecoveryActionExecution.STATE.FAILED;
        }
        finish(execution, state);
        return state;
    }

    private List<SiteRecoveryAction> loadActionsWithDetails(JobRunContext context) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                List<SiteRecoveryAction> actions = new ArrayList<>(gr.reattach(context.getJob()).getActions());
                for (SiteRecoveryAction action : actions) {
                    gr.initialize(action.getObjects());
                    gr.initialize(action.getOptions());
                    gr.initialize(action.getSiteRecoveryFailoverActionDetails());
                    gr.initialize(action.getSiteRecoveryFailbackActionDetails());
                    gr.initialize(action.getSiteRecoveryRunScriptActionDetails());
                }
                return (T) actions;
            }
        });
    }

    /**
     * As RunExecutionSteps declares a job object: OK and SKIPPED succeed and move on to the next action, SKIP_RUN skips the
     * rest; any other result ends the run.
     */
    public static SiteRecoveryActionExecution.STATE toState(JobObjectRunStrategy.ACTION_RESULT result) {
        switch (result) {
            case OK:
            case SKIPPED:
                return SiteRecoveryActionExecution.STATE.SUCCEEDED;
            case SKIP_RUN:
                return SiteRecoveryActionExecution.STATE.SKIPPED;
            case STOPPED:
                return SiteRecoveryActionExecution.STATE.STOPPED;
            default:
                return SiteRecoveryActionExecution.STATE.FAILED;
        }
    }

    /**
     * Logs how an action of a site recovery action or of its item ended, as RunExecutionSteps logs the actions of a job object.
     */
    public static void logDone(Alerter alerter, Object action, JobObjectRunStrategy.ACTION_RESULT result, DateTime start, Object reason) {
        alerter.l7info("services.jobrunner.job.action.jo.done", CommonUtils.resolveClass(action).getSimpleName(), result,
                Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), reason == null ? "" : Lang.get("common.reason", reason));
    }

    private void finish(SiteRecoveryActionExecution execution, SiteRecoveryActionExecution.STATE state) {
        save(execution.setState(state).setProgress(CommonConstants.PROGRESS_10000).setFinished(DatetimeUtils.getCurrentDatetime()));
    }

    private void save(Object execution) {
        synchronized (execution) {
            try {
                gr.write(() -> gr.save(execution));
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }
}
