package com.company.product.hypervisors.oraclerman.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.OracleRmanValidateBackup;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.SelectRecoveryInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The actions of each database of an Oracle database recovery job, the object-level half of
 * OracleRmanRecoveryJobRunStrategy: the recovery point and incarnation are selected, then RMAN
 * validates that the backups restore the database to them.
 */
@Component("OracleRmanRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.RECOVERY_ORACLE_DATABASE, CommonConstants.HvType.ORACLERMAN, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		if (type != JobObjectRunStrategy.ACTION_TYPE.RUN) {
			throw new FeatureNotSupportedException("unsupported action: " + type);
		}
		return new GetJobObjectActionsResponse(
				CollectionUtils.arl((SupportsMainJoRun) create(EventConstants.ACTIVITY.RECOVER_BACKUP, SelectRecoveryInfo.BEAN_NAME),
						(SupportsMainJoRun) create(EventConstants.ACTIVITY.RECOVER_BACKUP, OracleRmanValidateBackup.BEAN_NAME)),
				CollectionUtils.<SupportsPostJoRun>arl());
	}
}
