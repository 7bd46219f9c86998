package com.company.product.hypervisors.oraclerman.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The actions of each database of an Oracle RMAN backup job, the object-level half of
 * OracleRmanBackupJobRunStrategy: RMAN backs the database up into its own storage, so the data copy
 * is the whole run.
 */
@Component("OracleRmanBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.ORACLERMAN, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		if (type != JobObjectRunStrategy.ACTION_TYPE.RUN) {
			throw new FeatureNotSupportedException("unsupported action: " + type);
		}
		JobObjectAction backupDataCopy = create(EventConstants.ACTIVITY.BACKUP, "OracleRmanBackupDataCopy");
		return new GetJobObjectActionsResponse(
				CollectionUtils.arlm((SupportsMainJoRun) backupDataCopy),
				CollectionUtils.arl((SupportsPostJoRun) backupDataCopy));
	}
}
