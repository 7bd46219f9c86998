package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

/**
 * Input for automatic transporter detection over the hosts of the given source objects. Every
 * setter returns this so calls can be chained.
 */
public class DetectTransportersRequest extends AbstractStoppableRequest {
    private Job job;
    private SiteRecoveryAction siteRecoveryAction;
    private List<? extends SourceObject> sourceObjects;
    private CommonConstants.HvType hvType;
    private EventConstants.ACTIVITY activity;

    public Job getJob() {
        return job;
    }

    public DetectTransportersRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryAction() {
        return siteRecoveryAction;
    }

    public DetectTransportersRequest setSiteRecoveryAction(SiteRecoveryAction siteRecoveryAction) {
        this.siteRecoveryAction = siteRecoveryAction;
        return this;
    }

    public List<? extends SourceObject> getSourceObjects() {
        return sourceObjects;
    }

    public DetectTransportersRequest setSourceObjects(List<? extends SourceObject> sourceObjects) {
        this.sourceObjects = sourceObjects;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public DetectTransportersRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public DetectTransportersRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    /**
     * The site recovery action's options when it has them, otherwise the job's options.
     */
    public JobOptions getOptions() {
        if (siteRecoveryAction != null && siteRecoveryAction.getOptions() != null) {
            return siteRecoveryAction.getOptions();
        }
        return job.getJobOptions();
    }
}
