package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the source VM and the target VM of the job object before it is processed, for the
 * hypervisors whose VMs need nothing beyond the shared refresh; any job type.
 */
@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class RefreshJobObjectResources extends AbstractRefreshJobObjectResources {

    public static final String BEAN_NAME = "RefreshJobObjectResources";

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return null;
    }

    @Override
    protected String getSourceVid(RunJobObjectActionRequest request) {
        return request.getContext().getSourceObject().getSourceVid();
    }
}
