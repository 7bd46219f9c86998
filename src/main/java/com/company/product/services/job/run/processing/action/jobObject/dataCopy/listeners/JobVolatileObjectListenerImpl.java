package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Volatile object listener of runs that involve no hypervisor item (backup copy, backup migration).
 * Such runs only report transporter requests, uncommitted savepoints and unreleased savepoints,
 * which the parent class handles; any other object type is refused.
 */
public class JobVolatileObjectListenerImpl extends AbstractJobVolatileObjectListener {

	public JobVolatileObjectListenerImpl(VolatileObjectService volatileObjectService, RunAsService runAsService, AccountInfo accountInfo, Job job, EventConstants.ACTIVITY activity) {
		super(volatileObjectService, runAsService, accountInfo, job, activity);
	}

	@Override
	protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
		throw new FeatureNotSupportedException("unsupported volatile object type " + request.getObjectType());
	}

	@Override
	protected CommonConstants.HvType getHvType() {
		return CommonConstants.HvType.NONE;
	}

	@Override
	protected String getIntegrationObjectType() {
		return DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.BACKUP_OBJECT.toString();
	}
}
