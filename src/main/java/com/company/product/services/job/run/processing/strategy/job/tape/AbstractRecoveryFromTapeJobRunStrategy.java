/*
 * Builds the ordered lists of main-run and post-run actions for jobs that recover backups from
 * tape. `getJobActions` dispatches on the job's recovery target: repository targets get a fixed
 * action list built here, and VM targets are left to subclasses. Several actions are created once
 * and placed in both lists, so the same instance serves its main-run and post-run roles. Post-run
 * actions contributed by located integrations are put ahead of the built-in post-run actions.
 */
package com.company.product.services.job.run.processing.strategy.job.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRecoveryFromTapeJobRunStrategy  extends AbstractJobRunStrategy
{

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Override
    public GetJobActionsResponse getJobActions( JobRunContext jobRunContext )
    {

        // The repository check comes first, so a job reporting both recovery targets is treated as
        // a repository recovery.
        if (  jobRunContext.getJob().isRecoveryTapeBackupToRepository() )
        {
            return getRecoveryFromTapeToRepoJobActions( );
        }
        else if ( jobRunContext.getJob().isRecoveryTapeBackupToVm() )
        {
            return getRecoveryFromTapeToVmJobActions( );
        }

        // Any job that is neither a tape-to-repository nor a tape-to-VM recovery fails here, with
        // its type and target storage type in the message.
        throw new FeatureNotSupportedException( MessageFormat.format( "unsupported job type: {0}, target storage type: {1}", jobRunContext.getJob().getType(), jobRunContext.getJob().getTargetStorageType() ) );
    }

    protected GetJobActionsResponse getRecoveryFromTapeToRepoJobActions( )
    {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        // These actions are kept in variables because each instance is added to both the main-run
        // and the post-run list, letting one object carry state from its run to its postRun call.
        JobAction lockJob = create( type, "LockJob" );
        JobAction refreshStorageInfo = create( type, "RefreshStorageInfo" );
        JobAction declareJobState = create( type, "DeclareJobState" );
        JobAction runLocalExecutable = create( type, "RunLocalExecutable" );
        JobAction applyJobEditChanges = create( type, "ApplyJobEditChanges" );
        JobAction createJobRepository = create( type, "CreateJobRepository" );
        // Configured before the response is built; this action only appears in the post-run list.
        applyJobEditChanges.configure(  CollectionUtils.arl( JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION ) );
        IntegrationHolder<JobRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations( JobRunStrategyIntegration.class );
        // The raw List holds `SupportsPostRun` instances created from each integration's post-run
        // action names.
        List additionalPostRunActionList = collectAdditionalPostRunActions( integrations.getIntegrations(), type );

        // Every created action is cast to the interface of the list it joins, so a created object
        // that does not implement it fails with ClassCastException while the lists are built.
        GetJobActionsResponse response = new GetJobActionsResponse( CollectionUtils.arl( ( SupportsMainRun ) lockJob,
                                                                         ( SupportsMainRun ) create( type, "CreateExecutionSteps" ),
                                                                         ( SupportsMainRun ) create( type, "CreateTapeCartridgeExecutionOrder" ),
                                                                         ( SupportsMainRun ) declareJobState,
                                                                         ( SupportsMainRun ) runLocalExecutable,
                                                                         ( SupportsMainRun ) refreshStorageInfo,
                                                                         ( SupportsMainRun ) create( type, "CreatePluginJobServiceInstance" ),
                                                                         ( SupportsMainRun ) createJobRepository,
                                                                         ( SupportsMainRun ) create( type, "RunExecutionSteps" ) ),
                CollectionUtils.arlm( ( SupportsPostRun ) createJobRepository,

                      ( SupportsPostRun ) applyJobEditChanges,

                      ( SupportsPostRun ) create( type, "EjectTapeCartridge" ),

                      ( SupportsPostRun ) create( type, "UnlockTapeResources" ),
                      ( SupportsPostRun ) runLocalExecutable,
                      ( SupportsPostRun ) refreshStorageInfo,
                      ( SupportsPostRun ) declareJobState,

                      ( SupportsPostRun ) create( type, "SendJobReport" ),
                      ( SupportsPostRun ) lockJob,
                      ( SupportsPostRun ) create( type, "ApplySaveSlot" ) ) );

        // Inserting at index 0 puts all integration actions before `createJobRepository`'s
        // post-run step, keeping their relative order: integrations in iteration order, names in
        // list order.
        response.getPostRunActions().addAll( 0, additionalPostRunActionList );
        return response;
    }

    /**
     * Subclasses supply the action lists for tape recovery straight to a VM.
     */
    public abstract GetJobActionsResponse getRecoveryFromTapeToVmJobActions( );

    /**
     * With no integrations, or integrations returning empty name lists, the result is empty and
     * the post-run list is unchanged.
     */
    private List collectAdditionalPostRunActions( Collection<JobRunStrategyIntegration> integrations, EventConstants.ACTIVITY type )
    {
        List<SupportsPostRun> additionalPostRunActionList = new ArrayList<>( );

        for ( JobRunStrategyIntegration integration : integrations )
        {
            List<String> postRunActionNames = integration.getPostRunActionNames();

            for ( String beanName : postRunActionNames)
            {
                additionalPostRunActionList.add( ( SupportsPostRun ) create( type, beanName ) );
            }

        }

        return additionalPostRunActionList;
    }


}
