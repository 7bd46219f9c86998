package com.company.product.api.plugin.features.job.model.progress;

/**
 * A report that counts the bytes a job has copied since it started.
 */
public interface DataTransferInfo {

	Long getTotalCopied();

	Long getTotalCopiedUncompressed();

	/**
	 * True when the savepoint being written will not hold all of the source's data.
	 */
	boolean isIncompleteSavepoint();
}
