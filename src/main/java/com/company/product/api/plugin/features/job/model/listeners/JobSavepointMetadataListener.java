package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.model.StatefulJob;

/**
 * Lets a plugin have the product edit a savepoint's source item metadata; each method returns the
 * edited metadata, or the original when the edit fails.
 */
public interface JobSavepointMetadataListener {

	/**
	 * Records a savepoint's extended expiration date (milliseconds) in its metadata.
	 */
	byte[] updateExpiredDate(String metadata, Long extendedExpiredDate);

	/**
	 * Records the job's backup encryption info in the savepoint's metadata.
	 */
	byte[] updateBackupEncryptionInfo(StatefulJob job, String metadata);
}
