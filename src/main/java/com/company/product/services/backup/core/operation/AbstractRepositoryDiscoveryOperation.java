/*
 * Shared helpers for repository operations that react to a repository call response or need volume
 * requests for a repository's transporter. handleSpecialRepositoryResponse tests recovery cases in
 * a fixed order: metadata revert, then maintenance start or resume, then an Amazon EBS remount.
 * The first case that matches ends the call. The request builders fill their request inside
 * gr.read from the reattached repository and its desired transporter's AWS deployment info. The
 * transporter and federated-state helpers report any failure to alerter instead of throwing it.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.AwsEc2CloudFactory;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.VolumeManagerService;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRepositoryDiscoveryOperation extends AbstractRepositoryOperation {
	@Autowired
	protected VolumeManagerService volumeManagerService;

	@Autowired
	private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;

	/**
	 * Handles specific repository results that can be recovered from: reverts
	 * repository metadata, starts or resumes self-healing maintenance, or
	 * remounts a missing Amazon EBS repository path.
	 *
	 * @return a flag indicating whether the specific case was candidate for
	 * recovery
	 */
	protected boolean handleSpecialRepositoryResponse(BackupRepository br, RepositoryCallResponse response,
			Operation operation, boolean allowConsistencyCheck, AbstractRequest.INITIATOR initiator) throws BackupServiceException {
		// Reattached first so the state info and maintenance info read below come from the current
		// entity.
		br = gr.reattach(br);

		// Checked before the maintenance and remount cases, so a metadata backup always takes
		// precedence.
		if (response.isOneOf(REPOSITORY_RESULT.METADATA_BACKUP_EXISTS)) {
			revertRepositoryMetadata(br);
			return true;
		}

		// Maintenance runs when the response reports it in progress, or when consistency checks
		// are allowed, the repository is marked inconsistent and self-healing is desired.
		if ((response.isOneOf(REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS)) || ((allowConsistencyCheck) && (!(br.getStateInfo().getConsistent()))
				&& (br.getMaintenanceInfo().getSelfHealDesired()))) {
			// The given operation is unregistered before the maintenance run starts.
			operationService.unregister(operation);

			// An in-progress maintenance is resumed; otherwise a fresh one is started. Both share
			// the StartMaintenanceRequest type.
			StartMaintenanceRequest maintenanceRequest = response.isOneOf(REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS)
					? new ResumeMaintenanceRequest()
					: new StartMaintenanceRequest();

			// Only self-healing is requested: backup verification and space reclaim are both
			// switched off.
			maintenanceRequest
					.setBr(br)
					.setSelfHealing(true)
					.setVerifyBackups(false)
					.setSpaceReclaim(false)
					.setInterruptSpaceReclaim(false)
					.setInitiator(initiator);

			runRepositoryMaintenanceOperation.run(maintenanceRequest);
			return true;
		}

		// Only an Amazon EBS repository with a missing path is remounted; other repository types
		// fall through to false.
		if (response.isOneOf(REPOSITORY_RESULT.PATH_NOT_EXIST)
				&& br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
			try {
				MountRequest mountRequest = constructMountRequest(br);

				// The mount result is the recovery flag. Any exception from building the request
				// or mounting is reported and counts as not recovered.
				return volumeManagerService.tryToMount(mountRequest);
			} catch (Exception e) {
				alerter.error(e);
				return false;
			}
		}

		return false;
	}

	/**
	 * Refreshes the desired transporter's info, then powers it on if it had been auto powered off;
	 * any Throwable is reported, never propagated.
	 */
	protected void refreshTransporterInfo(BackupRepository br, AbstractRequest.INITIATOR initiator) {
		try {
			TransporterHost th = br.getTransporterHostDesired();
			transporterService.refreshTransporterInfo(th);

			// Reattached after the refresh so the auto-powered-off flag is read from the current
			// entity.
			th = gr.reattach(th);

			boolean shouldRestartTransporter = th.getStateInfo().getWasAutoPoweredOff();
			if (shouldRestartTransporter) {
				transporterService.powerOnTransporter(th);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	protected DeleteRepositoryVolumesRequest constructDeleteVolumesRequest(BackupRepository repository) throws Exception {
		DeleteRepositoryVolumesRequest request = new DeleteRepositoryVolumesRequest();

		// The request lives outside the lambda so the read block can fill it and the method can
		// return it afterwards.
		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();

			Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
			AwsDiscoveryItem di = region.getDiscoveryItem();

			// The cloud client is built for the region of the transporter's EC2 instance.
			AwsEc2Cloud cloud = AwsEc2CloudFactory.create(di,
					region.getUuid(),
					alerter,
					brandingResolver,
					volatileObjectService);

			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

			request.setOsPath(br.getPathDesired())
					.setHost(th.getHost())
					.setInstance(deploymentInfo.getEc2Instance())
					.setKeyMaterial(deploymentInfo.getKeyMaterial())
					.setEncrypted(br.getEncryption())
					.setCloud(cloud)
					.setUserName(deploymentInfo.getUserName())
					.setSshPort(deploymentInfo.getSshPort())
					.setRepositoryName(br.getNameDesired());
		});

		return request;
	}

	/**
	 * Unlike the delete request, a mount request carries only SSH connection details and the
	 * encryption flag, with no path, instance or cloud.
	 */
	protected MountRequest constructMountRequest(BackupRepository repository) throws Exception {
		MountRequest request = new MountRequest();

		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

			request.setHost(th.getHost())
					.setKeyMaterial(deploymentInfo.getKeyMaterial())
					.setEncrypted(br.getEncryption())
					.setUserName(deploymentInfo.getUserName())
					.setSshPort(deploymentInfo.getSshPort());
		});

		return request;
	}

	protected void updateFederatedRepositoryState(BackupRepository repository) {
		try {
			// Repositories that are neither federated nor a federated member are left untouched.
			if ((!repository.isFederatedRepository()) && (!repository.isFederatedRepositoryMember())) {
				return;
			}
			// A federated or FI job repository updates its own state; any other member instead
			// updates its parent, loaded by federated repository id, with the extra true flag.
			if ((repository.isFederatedRepository()) || (repository.isFiJobRepository())) {
				repositoryService.updateFederatedRepositoryState(repository);
			} else {
				repositoryService.updateFederatedRepositoryState(gr.get(BackupRepository.class, repository.getFederatedRepositoryId()), true);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * True only when the repository is both forever incremental and an FI job repository.
	 */
	protected boolean shouldImportFiJobBabyRepository(BackupRepository br) {
		return br.isForeverIncremental() && br.isFiJobRepository();
	}

}
