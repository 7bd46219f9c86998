/*
 * Prepares the source VM of a backup, replication or replica-failback job object by getting an
 * agent onto it, and undoes that in a later cleanup run. The main run first decides whether
 * installation can be skipped and checks the VM power state. With installed VM agents it also
 * checks and may lock the existing agent, then asks PrepareSourceVmService to install the agent.
 * The outcome goes into the shared run context as an AgentHolder, holding either host info or a
 * failure message, plus a FileIndexingInstallFailure when file indexing is wanted. The cleanup run
 * reads that AgentHolder to undo the installation and, in its finally block, releases the locks
 * that lockVmAgent left in the context.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventErrorPvma2;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventError111;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.fileIndexing.FileIndexingInstallFailure;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.PrepareSourceVmService;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(PrepareSourceVm.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PrepareSourceVm extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "PrepareSourceVm";

    @Autowired
    private PrepareSourceVmService prepareSourceVmService;

    @Autowired
    protected LockService lockService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Job types accepted by assertSupportedJob at the start of run; any exception it raises is
     * handled by the generic catch in run, like other unexpected failures.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK
    );

    /**
     * MessageFormat pattern for the lock owner name; {0} is filled with a fresh random UUID on
     * each lockVmAgent call, so no two lock attempts share an owner.
     */
    private static final String LOCK_OWNER = "Prepare source vm lock vm agent, uuid=[{0}].";

    /**
     * Expected outcomes are skipped (no agent needed, or install returned no host info) and failed
     * (installed agent lacks a feature or cannot be locked). Exceptions during preparation do not
     * fail the action: they are recorded in an AgentHolder and the method still ends as succeeded
     * or stopped.
     */
    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final Job job = jobObjectRunContext.getJob();
        final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // A null enabled flag counts as false, so indexing is on only for Boolean TRUE or when a
        // credential vid is set. Example: flag null and credential vid present gives true.
        final boolean useFileIndexing = (sourceObject.getFileIndexingEnabled() != null && sourceObject.getFileIndexingEnabled())
                || sourceObject.getFileIndexingCredentialVid() != null;
        // Drops any FileIndexingInstallFailure already in the context so that only failures from
        // this attempt are seen afterwards.
        jobObjectRunContext.removeActionState(FileIndexingInstallFailure.class);

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Both support checks and isUseAgentBasedVSS are hooks that return false here, so this
            // class alone never uses agent-based VSS; subclasses override them per object type.
            final boolean isNativeVssSupported = isNativeVssSupported(sourceObject);
            final boolean isNativeScriptExecutionSupported = isNativeScriptExecutionSupported(sourceObject);
            final boolean isAgentBasedVSSEnabled = job.getJobOptions().getApplicationAwareAgentMode()
                    == JobOptions.APP_AWARE_AGENT_MODE.ENABLED;
            final boolean useAgentBasedVSS = isUseAgentBasedVSS(isAgentBasedVSSEnabled);

            final boolean useInstalledVmAgentsEnabled = job.getJobOptions().getUseInstalledVmAgents() ==
                    JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED;
            // A null result means no installed VM agent is registered for the source VM.
            final TransporterHost vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());
            final boolean useInstalledVmAgentForSource = useInstalledVmAgentsEnabled && vmAgent != null;

            // Skipping is allowed only when agent-based VSS is not in use and the service finds
            // nothing else that needs an agent.
            if (!useAgentBasedVSS && prepareSourceVmService.shouldSkipAgentInstallation(sourceObject, isNativeVssSupported,
                    isNativeScriptExecutionSupported, useInstalledVmAgentForSource)) {
                return RunJobObjectActionResponse.skipped();
            }

            // check that vm is running
            AgentHolder prematureAgentHolder = prepareSourceVmService.checkVmPowerState(sourceObject);
            // A non-null holder means the VM cannot be prepared; storing it lets cleanup and later
            // actions see the failure message while this action reports success.
            if (prematureAgentHolder != null) {
                // agent is NOT installed - we failed to prepare source vm
                jobObjectRunContext.addActionState(prematureAgentHolder);
                return RunJobObjectActionResponse.succeeded();
            }

            // Same condition as useInstalledVmAgentForSource: the job wants installed agents and
            // one exists for this VM.
            if (useInstalledVmAgentsEnabled && vmAgent != null) {
                final boolean hasFeaturesUseAgentButPermanentAgentDoesNotSupport = prepareSourceVmService
                        .hasFeaturesUseAgentButPermanentAgentDoesNotSupport(sourceObject, isNativeScriptExecutionSupported);
                if (hasFeaturesUseAgentButPermanentAgentDoesNotSupport) {
                    // Log truncation is switched off on the source object before the action fails,
                    // and the alarm names the VM looked up from inventory.
                    prepareSourceVmService.setLogTruncationsDisabled(sourceObject);
                    final RunJobObjectActionResponse responseNotSupport = RunJobObjectActionResponse.failed();
                    final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    alarm(new EventErrorPvma2(job, sourceItem,
                            Lang.get("services.jobrunner.jo.action.vm.agent.not.support.log.truncation.yet"),
                            Lang.get("services.jobrunner.jo.action.log.truncation.name")));
                    return responseNotSupport;
                }
                // Locking is driven by the job's app-aware agent mode flag, not by
                // useAgentBasedVSS, so it happens even when the hook returns false.
                if (isAgentBasedVSSEnabled) {
                    //LOCK_VM_AGENT (vm agent become BUSY)
                    try {
                        // On success lockVmAgent stores the LockContainer in the context;
                        // runCleanupAfterMainRun releases it later.
                        RunJobObjectActionResponse responseLock = lockVmAgent(jobObjectRunContext);
                        if (responseLock.isFail()) {
                            final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                            alarm(new EventErrorPvma2(job, sourceItem, responseLock.getReason(),
                                    Lang.get("services.jobrunner.jo.action.os.quiscing.name")));
                            return responseLock;
                        }
                    } catch (Throwable t) {
                        return RunJobObjectActionResponse.failed(t);
                    }
                }
            }

            // The lambda polls the job's progress listener, letting the service notice a stop
            // request while it installs.
            final InstallAgentResponse response = prepareSourceVmService.installAgent(sourceObject,
                    () -> request.getJobObjectRunListener().getProgressListener().isStopped(), useInstalledVmAgentsEnabled);

            // Null host info means the agent was not installed. File indexing gets a classified
            // failure, and the skip reason is the failure reason as text ("null" if none was
            // given).
            if (response.getHostInfo() == null) {
                if (useFileIndexing) {
                    tryToProcessFailureReason(jobObjectRunContext, job, sourceObject, response);
                }
                return RunJobObjectActionResponse.skipped(String.valueOf(response.getFailureReason()));
            }

            // agent is installed - we are ready to run job action
            jobObjectRunContext.addActionState(new AgentHolder(response.getHostInfo()));

        } catch (AgentServiceException ex) {
            // A missing reason is reported as a connection timeout.
            AgentServiceConstants.REASON reason = ex.getReason();
            final String reasonMessage =
                    Objects.isNull(reason) ?
                            Lang.get("services.jobrunner.jo.action.os.install.agent.connection.timeout") :
                            reason.getDescription(ex.getUsername(), null);

            if (useFileIndexing) {
                final String activityName = Lang.get("services.jobrunner.jo.action.os.install.agent.name");
                final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                // Compares message text with the ALREADY_EXISTS description built with null
                // arguments; a match raises an EventError111 alarm instead of recording an
                // indexing failure.
                if (reasonMessage.equals(AgentServiceConstants.REASON.ALREADY_EXISTS.getDescription(null, null))) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                            new EventError111(activityName, sourceItem.getName(),
                                    Lang.get("notification.error111.reason.agent.already.installed")));
                } else {
                    jobObjectRunContext.addActionState(
                            new FileIndexingInstallFailure(toFsiCategory(reason), toFsiReason(reason, reasonMessage)));
                }
            }

            // agent is NOT installed - we failed to prepare source vm
            jobObjectRunContext.addActionState(new AgentHolder(reasonMessage));
            // The exception is only logged, never rethrown; the AgentHolder above carries the
            // failure on to later steps.
            alerter.error(ex);
        } catch (Throwable t) {

            if (useFileIndexing) {
                jobObjectRunContext.addActionState(new FileIndexingInstallFailure(FileIndexingInstallFailure.CATEGORY.GENERIC,
                        Lang.get("services.jobrunner.jo.action.os.install.agent.error.generic")));
            }

            // agent is NOT installed - we failed to prepare source vm
            jobObjectRunContext.addActionState(new AgentHolder(Utils.getMessage(t)));
            alerter.error(t);
        }

        // A stop request takes precedence over success.
        return isStopped() ? RunJobObjectActionResponse.stopped() : RunJobObjectActionResponse.succeeded();
    }

    /**
     * Turns an install result with no host info into a FileIndexingInstallFailure. Missing
     * credentials become CREDENTIAL; a missing IP on a VMware VM goes to the subclass hook, and an
     * exception from the hook becomes GENERIC. Every other reason becomes GENERIC with the
     * invalid-domain message. When the hook returns normally no state is added here.
     */
    private void tryToProcessFailureReason(JobObjectRunContext jobObjectRunContext, Job job, SourceObject sourceObject, InstallAgentResponse response) {
        alerter.l7info("services.jobrunner.jo.action.os.install.agent.error.detect", response.getFailureReason());
        final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        if (InstallAgentResponse.FAILURE_REASON.VM_CREDENTIALS_MISSING.equals(response.getFailureReason())) {
            jobObjectRunContext.addActionState(
                new FileIndexingInstallFailure(FileIndexingInstallFailure.CATEGORY.CREDENTIAL,
                    Lang.get("services.jobrunner.jo.action.os.install.agent.error.incorrect.credentials", sourceItem.getName())));
        } else if (InstallAgentResponse.FAILURE_REASON.VM_IP_ADDRESS_MISSING.equals(response.getFailureReason()) &&
            sourceItem instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
            try {
                tryToProcessVmWareFailureReason(sourceItem);
            } catch (Exception ex) {
                alerter.error(ex);
                jobObjectRunContext.addActionState(new FileIndexingInstallFailure(FileIndexingInstallFailure.CATEGORY.GENERIC,
                        Lang.get("services.jobrunner.jo.action.os.install.agent.error.invalid.domain")));
            }
        } else {
            jobObjectRunContext.addActionState(new FileIndexingInstallFailure(FileIndexingInstallFailure.CATEGORY.GENERIC,
                    Lang.get("services.jobrunner.jo.action.os.install.agent.error.invalid.domain")));
        }
    }

    /**
     * Maps an agent failure reason to an indexing category, with null and unlisted reasons as
     * GENERIC. Example: ACCESS_DENIED, USER_NOT_SUDO and PAM_REQUIRED all give PERMISSION.
     */
    FileIndexingInstallFailure.CATEGORY toFsiCategory(AgentServiceConstants.REASON reason) {
        if (reason == null) {
            return FileIndexingInstallFailure.CATEGORY.GENERIC;
        }
        switch (reason) {
            case INVALID_CREDENTIAL: return FileIndexingInstallFailure.CATEGORY.CREDENTIAL;
            case USER_NOT_SUDO:
            case PAM_REQUIRED:
            case ACCESS_DENIED: return FileIndexingInstallFailure.CATEGORY.PERMISSION;
            case UNSUPPORTED_OS: return FileIndexingInstallFailure.CATEGORY.UNSUPPORTED_OS;
            default: return FileIndexingInstallFailure.CATEGORY.GENERIC;
        }
    }

    /**
     * Only UNSUPPORTED_OS and PASSWORD_EXPIRED get indexing-specific text with the requirements
     * link; every other reason, and null, keeps the message built in run.
     */
    String toFsiReason(AgentServiceConstants.REASON reason, String reasonMessage) {
        if (reason == null) {
            return reasonMessage;
        }
        final String requirementsLink = Lang.get("services.rts.link.requirements");
        switch (reason) {
            case UNSUPPORTED_OS: return Lang.get("services.job.indexing.error.os.not.supported", requirementsLink);
            case PASSWORD_EXPIRED: return Lang.get("services.job.indexing.error.password.expired", requirementsLink);
            default: return reasonMessage;
        }
    }

    /**
     * Empty hook for VMware VMs that lack an IP address; subclasses may add state or throw, and a
     * throw is recorded as a GENERIC failure by the caller.
     */
    protected void tryToProcessVmWareFailureReason(VirtualMachine sourceItem) throws Exception {
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(final RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            // Skips when the main run never recorded an AgentHolder, or when installed VM agents
            // are used, since those agents must stay on the VM.
            if (!jobObjectRunContext.hasActionState(AgentHolder.class)
                    || jobObjectRunContext.getJob().getJobOptions().getUseInstalledVmAgents()
                    == JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED) {
                return RunJobObjectActionResponse.skipped(); // install agent was not executed or wont be executed
            }

            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // The holder may carry only a failure message rather than host info; the service
            // receives it either way.
            prepareSourceVmService.cleanupAgentInstall(sourceObject, jobObjectRunContext.getActionState(AgentHolder.class));
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            unlockResources(request.getContext());
        }

        return isStopped() ? RunJobObjectActionResponse.stopped() : RunJobObjectActionResponse.succeeded();
    }

    /**
     * Overwrite this method in order to use native VSS for specific jobObject Type
     */
    protected boolean isNativeVssSupported(final SourceObject sourceObject) {
        return false;
    }

    /**
     * Overwrite this method in order to use native script execution for specific jobObjectType
     */
    protected boolean isNativeScriptExecutionSupported(final SourceObject sourceObject) {
        return false;
    }

    /**
     * Returns false whatever the job option says; subclasses decide whether agent-based VSS
     * applies.
     */
    protected boolean isUseAgentBasedVSS(final boolean agentBasedVSSEnabled) {
        return false;
    }

    /**
     * Requires the source object to be a JobObject, because of the cast below. It locks the
     * transporter host named by the object's transporter host vid. A removed host or a denied lock
     * yields a failed response with a reason and no exception. Only a full grant stores the locks
     * in the context.
     */
    private RunJobObjectActionResponse lockVmAgent(final JobObjectRunContext context)
            throws TransporterServiceException {
        LockOwner lockOwner = LockOwner.create(MessageFormat.format(LOCK_OWNER, UUID.randomUUID().toString()));
        SourceObject sourceObject = context.getSourceObject();
        String vmVid = ((JobObject) sourceObject).getTransporterHostVid();
        TransporterHost transporterHost;
        try {
            transporterHost = InventoryUtils.getExisting(gr, vmVid);
        } catch (ItemNoLongerExistsException e) {
            String reason = Lang.get("services.vm.agent.was.removed", sourceObject.getName());
            return RunJobObjectActionResponse.failed().setReason(reason);
        }
        LockTransporterForProcessingRequest sourceRequest = new LockTransporterForProcessingRequest(transporterHost,
                lockOwner, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, false, true, false);

        LockContainer lock = transporterService.lockTransporterForProcessing(sourceRequest);
        if (lock.areAllGranted()) {
            context.setLocks(lock);
            return RunJobObjectActionResponse.succeeded();
        }
        BlockingLockInfo blockingInfo = lock.getFirstBlockingLockInfo();
        String reason;
        // Another backup run holding the lock is reported as a busy agent; any other blocker is
        // reported through the generic lock message naming the blocking activity.
        if (blockingInfo != null && blockingInfo.getLockReason() == LockingConstants.LOCK_REASON.BACKUP_JOB_RUN) {
            reason = Lang.get("services.jobrunner.jo.action.vm.agent.is.busy");
        } else {
            String activityName = LockUtils.getBlockingActivity(lock, gr);
            reason = Lang.get("common.lock.reason", Lang.get("services.jobrunner.jo.action.vm.agent"), activityName);
        }
        return RunJobObjectActionResponse.failed().setReason(reason);
    }

    /**
     * Clears the context's locks after unlocking so a repeated cleanup does not unlock twice; if
     * unlocking throws, the error is only logged and the reference is kept.
     */
    private void unlockResources(final JobObjectRunContext context) {
        try {
            cleanupLocks(context.getLocks());

            context.setLocks(null);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Null containers are skipped, so callers can pass locks that were never taken.
     */
    private void cleanupLocks(final LockContainer... locks) {
        for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(final int mainRunCounter, final Job.TYPE jobType) {
        // Always DATA_TRANSFER, whatever the run counter or job type.
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
