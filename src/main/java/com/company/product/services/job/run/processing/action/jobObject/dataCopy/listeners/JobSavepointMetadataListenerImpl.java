/*
 * Edits savepoint metadata through the SavepointProcessingIntegration registered for the
 * configured hypervisor type, passing the job type along. Each public method wraps the original
 * metadata string in an EditSavepointMetadataRequest, asks the integration for edited bytes and
 * returns them. If the integration returns null, or any step inside the try throws, the error goes
 * to the alerter and the original metadata is returned instead, encoded as UTF-8. Both methods
 * reset the alerter's log prefix in a finally block whatever the outcome.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.constants.CommonConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;

import java.nio.charset.StandardCharsets;

public class JobSavepointMetadataListenerImpl implements JobSavepointMetadataListener {
	private final Alerter alerter;
	private final CommonConstants.HvType hvType;
	private final CommonConstants.JobType jobType;
	private final IntegrationLocatorService integrationLocatorService;

	public JobSavepointMetadataListenerImpl( //
			Alerter alerter, //
			IntegrationLocatorService integrationLocatorService, //
			CommonConstants.HvType hvType, //
			CommonConstants.JobType jobType) {
		this.alerter = alerter;
		this.hvType = hvType;
		this.jobType = jobType;
		this.integrationLocatorService = integrationLocatorService;
	}

	/**
	 * Adds the extended expiry date to the metadata. The metadata must be non-null, because it is
	 * encoded before the try block, so a failure there is not caught.
	 */
	public byte[] updateExpiredDate(String metadata, Long extendedExpiredDate) {
		// metadata d'origine, renvoyé si l'édition échoue
		byte[] updatedMetadata = metadata.getBytes(StandardCharsets.UTF_8);
		try {
			// Demande à l'intégration d'éditer le metadata pour y rajouter
			// la date d'expiration prolongée
			EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest() //
					.setOriginalSavepointMetadata(metadata) //
					.setExtendedExpiredDate(extendedExpiredDate);

			// The integration is looked up by hvType on each call, so an exception during the
			// lookup falls into the same catch and still yields the original bytes.
			SavepointProcessingIntegration integration = this.integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(this.hvType);

			byte[] editedMetadata = integration.editSavepointExpiredDateMetadata(editSavepointMetadataRequest, this.jobType);
			if (editedMetadata != null) {
				updatedMetadata = editedMetadata;
			}
		} catch (Exception e) {
			this.alerter.error(e);
		} finally {
			this.alerter.resetLogPrefix();
		}
		return updatedMetadata;
	}

	public byte[] updateBackupEncryptionInfo(StatefulJob job, String metadata) {
		// metadata d'origine, renvoyé si l'édition échoue
		byte[] updatedMetadata = metadata.getBytes(StandardCharsets.UTF_8);
		try {
			// Demande à l'intégration d'éditer le metadata pour y rajouter
			// des informations relatives à l'encryption
			EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest() //
					.setOriginalSavepointMetadata(metadata);

			// Encryption info is attached only for a BackupEncryptionJob whose info is non-null;
			// for any other job the request carries just the original metadata.
			if (job instanceof BackupEncryptionJob && ((BackupEncryptionJob) job).getBackupEncryptionInfo() != null) {
				editSavepointMetadataRequest.setBackupEncryptionInfo(((BackupEncryptionJob) job).getBackupEncryptionInfo().copyForMetadata());
			}

			SavepointProcessingIntegration integration = this.integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(this.hvType);

			byte[] editedMetadata = integration.editSavepointBackupEncryptionMetadata(editSavepointMetadataRequest, this.jobType);
			if (editedMetadata != null) {
				updatedMetadata = editedMetadata;
			}
		} catch (Exception e) {
			this.alerter.error(e);
		} finally {
			this.alerter.resetLogPrefix();
		}
		return updatedMetadata;
	}
}
