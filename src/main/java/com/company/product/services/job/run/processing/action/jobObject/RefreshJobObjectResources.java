package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the source VM of a job object, and its target VM when it has one, before the object is
 * processed, for the hypervisors whose job objects name their VM as source; the site recovery items
 * refresh their objects through it too.
 */
@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshJobObjectResources extends AbstractRefreshJobObjectResources {

    public static final String BEAN_NAME = "RefreshJobObjectResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected String getSourceVid(RunJobObjectActionRequest request) {
        return request.getContext().getSourceObject().getSourceVid();
    }
}
