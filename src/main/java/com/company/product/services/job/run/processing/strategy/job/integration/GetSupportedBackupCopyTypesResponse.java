package com.company.product.services.job.run.processing.strategy.job.integration;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

public class GetSupportedBackupCopyTypesResponse
{
    private final List<Job.TYPE> types;

    public GetSupportedBackupCopyTypesResponse( List<Job.TYPE> types )
    {
        this.types = types;
    }

    public List<Job.TYPE> getTypes()
    {
        return types;
    }
}
