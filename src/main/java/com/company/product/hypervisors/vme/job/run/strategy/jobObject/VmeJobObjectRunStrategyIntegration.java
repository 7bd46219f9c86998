/*
 * Answers VME-specific capability questions for job object run strategies with fixed values. There
 * are no backup VM verification actions, BACKUP_COPY is the only supported backup copy type, and
 * bandwidth allocation is enabled for every job object.
 */
package com.company.product.hypervisors.vme.job.run.strategy.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VmeJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration
{
    /**
     * Returns an immutable empty list, so callers get no verification steps and cannot add to it.
     */
    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions()
    {
        return Collections.emptyList();
    }

    /**
     * The list holds a single entry, so BACKUP_COPY is the only backup copy job type reported as
     * supported.
     */
    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes()
    {
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }

    /**
     * Ignores jobObject and answers true for any object, including null.
     */
    @Override
    public boolean isAllocateBandwidthSupported(SourceObject jobObject)
    {
        return true;
    }
}
