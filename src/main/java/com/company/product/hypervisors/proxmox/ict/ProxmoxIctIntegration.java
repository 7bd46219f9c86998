package com.company.product.hypervisors.proxmox.ict;

import com.company.product.hypervisors.proxmox.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.proxmox.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.DefaultIctServiceIntegration;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Proxmox implementation of the ICT integration: jobs and site recovery actions are checked by the
 * Proxmox collect operation and changed by the Proxmox apply operation.
 */
@Service
public class ProxmoxIctIntegration implements IctServiceIntegration {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	@Qualifier("ProxmoxCollectJobIctChangesOperation")
	private CollectJobIctChangesOperation collectJobIctChangesOperation;

	@Autowired
	@Qualifier("ProxmoxApplyJobIctChangesOperation")
	private ApplyJobIctChangesOperation applyJobIctChangesOperation;

	@Autowired
	private IctOperationUtilityService ictOperationUtilityService;

	@Autowired
	private DefaultIctServiceIntegration defaultIctServiceIntegration;

	/**
	 * A single static owner shared by every job ICT run made through this class.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Proxmox ICT check service");

	@Override
	public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
		// The apply operation follows the actions of a site recovery job, not the job itself: the
		// default integration hands each action to the integration of its hypervisor. A backup
		// copy job has nothing to apply, as the default integration has it.
		if (request.getJob().getType() == Job.TYPE.SITE_RECOVERY || request.getJob().getType() == Job.TYPE.BACKUP_COPY) {
			defaultIctServiceIntegration.runIctOnJob(request);
			return;
		}
		ictOperationUtilityService.runIctOnJob(
				request,
				collectJobIctChangesOperation,
				applyJobIctChangesOperation,
				DEFAULT_LOCK_OWNER,
				alerter);
	}

	@Override
	public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
		// The apply operation picks what each Proxmox action type follows for the reason.
		ictOperationUtilityService.runIctOnSiteRecoveryAction(
				request, collectJobIctChangesOperation, applyJobIctChangesOperation);
	}

	@Override
	public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
		try {
			return collectJobIctChangesOperation.checkSourceObjectForIct(request);
		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	@Override
	public boolean isReplicationFromBackupJobTypeSupported() {
		// The apply operation follows the backup objects of a replication made from a backup job.
		return true;
	}
}
