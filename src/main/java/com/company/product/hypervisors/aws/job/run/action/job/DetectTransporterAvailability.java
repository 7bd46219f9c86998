package com.company.product.hypervisors.aws.job.run.action.job;

import com.company.product.hypervisors.aws.job.run.action.transporter.AwsTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.AbstractDetectTransporterAvailability;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DetectTransporterAvailability extends AbstractDetectTransporterAvailability {

    public static final String BEAN_NAME = "AwsDetectTransporterAvailability";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS);

    @Autowired
    protected AwsTransporterSelectionService transporterSelectionService;

    @Override
    protected AbstractTransporterSelectionService getService() {
        return transporterSelectionService;
    }

    /**
     * An EC2 instance runs on no host that a transporter could be probed against: its transporter
     * is fixed, and found when the instance is processed.
     */
    @Override
    protected boolean isDetectionRequiredOnJobStart(Job job) {
        return false;
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }
}
