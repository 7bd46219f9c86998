package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy.FlashBootDataCopy;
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
 * Defines the action of each VM of a Proxmox flash boot job, the object-level half of
 * ProxmoxRecoveryJobRunStrategy: the data copy boots the VM of the backup, or discards the VM
 * that an earlier run booted when the run is declared as discarding.
 */
@Component("ProxmoxFlashBootJobObjectRunStrategy")
public class FlashBootJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		if (type != JobObjectRunStrategy.ACTION_TYPE.RUN) {
			throw new FeatureNotSupportedException("unsupported action: " + type);
		}
		FlashBootDataCopy flashBootDataCopy = (FlashBootDataCopy) create(EventConstants.ACTIVITY.FLASH_BOOT, FlashBootDataCopy.BEAN_NAME);
		FlashBootJobState flashBootJobState = jobRunContext.getActionState(FlashBootJobState.class);
		flashBootDataCopy.setAction(flashBootJobState != null && flashBootJobState.getState() == FlashBootJobState.STATE.DISCARDING
				? FlashBootDataCopy.ACTION.DISCARD : FlashBootDataCopy.ACTION.FLASH_BOOT);
		return new GetJobObjectActionsResponse(
				CollectionUtils.arl((SupportsMainJoRun) flashBootDataCopy),
				CollectionUtils.arl((SupportsPostJoRun) flashBootDataCopy));
	}
}
