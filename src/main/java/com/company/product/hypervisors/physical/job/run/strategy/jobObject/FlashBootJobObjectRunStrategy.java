package com.company.product.hypervisors.physical.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v.FlashBootDataCopy;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Describes composition of actions to be applied for flash boot job objects of physical machines.
 */
@Component("PhysicalFlashBootJobObjectRunStrategy")
public class FlashBootJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * A run boots the machine of the backup as a VM on the VMware target. The booted VM is kept until
     * the next run, declared as discarding, has the data copy discard it.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        FlashBootDataCopy flashBootDataCopy = (FlashBootDataCopy) create(EventConstants.ACTIVITY.FLASH_BOOT, FlashBootDataCopy.BEAN_NAME);
        FlashBootJobState flashBootJobState = jobRunContext.getActionState(FlashBootJobState.class);
        flashBootDataCopy.setAction(flashBootJobState != null && flashBootJobState.getState() == FlashBootJobState.STATE.DISCARDING
                ? FlashBootDataCopy.ACTION.DISCARD : FlashBootDataCopy.ACTION.FLASH_BOOT);
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) flashBootDataCopy
                ),
                CollectionUtils.arl(
                        (SupportsPostJoRun) flashBootDataCopy
                )
        );
    }
}
