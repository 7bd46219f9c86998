/*
 * Builds the ordered lists of actions for a backup copy job run and registers this strategy with
 * the job runner at startup. init asks every JobRunStrategyIntegration for the job types it
 * supports as backup copies and registers this bean under each job type and hypervisor key pair.
 * At run time getJobActions reads the job's flags and picks one of three builders: repository to
 * tape, tape to repository, or repository to repository. Each builder returns the actions to run
 * in the main phase and in the post-run phase. Post-run actions declared by the integrations are
 * placed ahead of the built-in ones.
 */
package com.company.product.services.job.run.processing.strategy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupCopyJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Looked up again on every getJobActions call rather than cached, and also queried once in
     * init.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Runs once after injection, so the inherited beanFactory, beanName and jobRunnerService must
     * already be set by then.
     */
    @PostConstruct
    private void init() {
        IntegrationHolder<JobRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobRunStrategyIntegration.class);
        // The object registered is whatever the bean factory returns for this bean's name, not the
        // plain this reference.
        JobRunStrategy thisBean = (JobRunStrategy) beanFactory.getBean(beanName);
        // Each integration key is a hypervisor type; it is cast to CommonConstants.HvType when
        // registering, so a key of another enum type would throw ClassCastException.
        for (Enum hvType : integrations.getIntegrationKeys()) {
            GetSupportedBackupCopyTypesResponse response = integrations.get(hvType).getSupportedBackupCopyTypes();
            // An integration that reports no backup copy types adds no registration.
            if (response.getTypes().isEmpty()) {
                continue;
            }
            for (Job.TYPE type : response.getTypes()) {
                // A job type reported by two integrations is registered twice, once per hypervisor
                // key, with the same strategy bean both times.
                jobRunnerService.register(type, (CommonConstants.HvType) hvType, thisBean);
            }
        }
    }

    /**
     * The tape flag is checked first, so a job that has both the copy-to-tape and the
     * recovery-from-tape flags set gets the repository-to-tape actions. A job with neither flag
     * falls through to repository-to-repository.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        IntegrationHolder<JobRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobRunStrategyIntegration.class);
        if (context.getJob().isBackupCopyToTape()) {
            return getBackupCopyRepositoryToTapeJobActions(integrations.getIntegrations());
        }
        if (context.getJob().isRecoveryTapeBackupToRepository()) {
            return getRecoveryTapeBackupToRepositoryJobActions(integrations.getIntegrations());
        }
        return getBackupCopyRepositoryToRepositoryJobActions(integrations.getIntegrations());
    }

    /**
     * Repository-to-repository copy: it manages transporter load, refreshes inaccessible
     * transporters and creates the job repository, with no tape steps.
     */
    private GetJobActionsResponse getBackupCopyRepositoryToRepositoryJobActions(Collection<JobRunStrategyIntegration> integrations) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        JobAction lockJob =
                create(type, "LockJob");
        JobAction manageJobTransporterLoad =
                create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo =
                create(type, "RefreshStorageInfo");
        JobAction declareJobState =
                create(type, "DeclareJobState");
        JobAction runLocalExecutable =
                create(type, "RunLocalExecutable");
        JobAction createJobRepository =
                create(type, "CreateJobRepository");
        JobAction applyJobEditChanges =
                create(type, "ApplyJobEditChanges");
        // SAVEPOINT_RETENTION is the only change type given to the edit-changes action here.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        List<SupportsPostRun> additionalPostRunActionList = collectAdditionalPostRunActions(integrations, type);

        // Actions held in local variables are put in both lists, so one object serves both the
        // main run and the post run. Each of them must implement both SupportsMainRun and
        // SupportsPostRun, or the casts throw ClassCastException while the lists are built. The
        // lists run in the order written; for example, LockJob is first in the main run and comes
        // near the end of the post run.
        var response = new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) createJobRepository,
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arlm((SupportsPostRun) createJobRepository,
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot"),
                        (SupportsPostRun) create(type, "RunRansomwareScanAfterJobRun")
                ));
        // Integration actions go in at index 0 in the order they were collected. For example,
        // integration actions [A, B] give a post-run list that starts A, B, CreateJobRepository.
        // This needs the list built by arlm to accept insertion.
        response.getPostRunActions().addAll(0, additionalPostRunActionList);

        return response;
    }

    /**
     * Repository-to-tape copy: there is no CreateJobRepository and no transporter step. The main
     * run adds cartridge ordering, a tape device refresh and CheckAllFullBackup, and the post run
     * ejects the cartridge and unlocks tape resources.
     */
    private GetJobActionsResponse getBackupCopyRepositoryToTapeJobActions(Collection<JobRunStrategyIntegration> integrations) {

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        JobAction lockJob =
                create(type, "LockJob");
        JobAction refreshStorageInfo =
                create(type, "RefreshStorageInfo");
        JobAction declareJobState =
                create(type, "DeclareJobState");
        JobAction runLocalExecutable =
                create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges =
                create(type, "ApplyJobEditChanges");
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Collected before the response is built, using the same BACKUP_COPY activity as the
        // built-in actions.
        List<SupportsPostRun> additionalPostRunActionList = collectAdditionalPostRunActions(integrations, type);

        var response = new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable, (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshTapeDevice"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "CheckAllFullBackup"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arlm(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "RunRansomwareScanAfterJobRun")
                ));
        response.getPostRunActions().addAll(0, additionalPostRunActionList);

        return response;
    }

    /**
     * Tape-to-repository recovery is reported under the RECOVER_BACKUP_FROM_TAPE_TO_REPO activity
     * instead of BACKUP_COPY. It uses the tape cartridge order steps but creates the job
     * repository as well.
     */
    private GetJobActionsResponse getRecoveryTapeBackupToRepositoryJobActions(Collection<JobRunStrategyIntegration> integrations) {

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        JobAction lockJob =
                create(type, "LockJob");
        JobAction refreshStorageInfo =
                create(type, "RefreshStorageInfo");
        JobAction declareJobState =
                create(type, "DeclareJobState");
        JobAction runLocalExecutable =
                create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges =
                create(type, "ApplyJobEditChanges");
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        List<SupportsPostRun> additionalPostRunActionList = collectAdditionalPostRunActions(integrations, type);

        // Like the other shared actions, this one is placed in both the main-run and the post-run
        // list.
        JobAction createJobRepository =
                create(type, "CreateJobRepository");
        var response = new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable, (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) createJobRepository,
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arlm(
                        (SupportsPostRun) createJobRepository,
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                ));
        response.getPostRunActions().addAll(0, additionalPostRunActionList);

        return response;
    }

    /**
     * Creates one post-run action per name returned by each integration, following the order of
     * the integrations collection and then the order of each name list. An integration that
     * returns an empty list adds nothing. Duplicate names produce separate action objects.
     */
    private List<SupportsPostRun> collectAdditionalPostRunActions(Collection<JobRunStrategyIntegration> integrations,
                                                                  EventConstants.ACTIVITY type) {
        List<SupportsPostRun> additionalPostRunActionList = new ArrayList<>();
        for (JobRunStrategyIntegration integration : integrations) {
            List<String> postRunActionNames = integration.getPostRunActionNames();
            for (String beanName : postRunActionNames) {
                // Each named action is created under the activity passed in, and its result must
                // implement SupportsPostRun or the cast fails.
                additionalPostRunActionList.add((SupportsPostRun) create(type, beanName));
            }
        }
        return additionalPostRunActionList;
    }

}
