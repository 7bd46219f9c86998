package com.company.product.services.job.run.processing.strategy.jobObject.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;

import java.text.MessageFormat;

/**
 * Base for the job object strategies of recovery jobs that read from tape. Only the recovery of
 * VMs is run per job object; each hypervisor type supplies that workflow.
 */
public abstract class AbstractRecoveryFromTapeJobObjectRunStrategy extends AbstractJobObjectRunStrategy
{
    @Override
    public GetJobObjectActionsResponse getJobObjectActions( ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext )
    {
        Job job = jobRunContext.getJob();
        if ( actionType == ACTION_TYPE.RUN && job.isRecoveryTapeBackupToVm() )
        {
            return getRecoveryFromTapeToVmJobObjectActions();
        }

        throw new FeatureNotSupportedException( MessageFormat.format( "unsupported action: {0}, job type: {1}, target storage type: {2}", actionType,
                                                                      job.getType(), job.getTargetStorageType() ) );
    }

    /**
     * The workflow of one VM recovered from tape.
     */
    protected abstract GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions();
}
