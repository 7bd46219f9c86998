package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.IMMUTABILITY_CHECK;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a repository reports about itself when it is created, opened, attached or queried: sizes in
 * bytes, ratios in hundredths of a percent, and its clock in milliseconds.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class RepositoryQueryResponse extends RepositoryResponse {
	private String uuid;
	private long freeSize;
	private long totalSize;
	private long allocatedSize;
	private long consumedSize;
	private long logicalSize;
	private long deduplicatedSize;
	private DATA_STORAGE_TYPE dataStorageType;
	private COMPRESSION compression;
	private Boolean deduplication;
	private int compressionRatio;
	private int deduplicationRatio;
	private long repositoryTime;
	private boolean consistent = true;
	private boolean maintenanceInterrupted;
	private boolean hasMetadataBackup;
	private IMMUTABILITY_CHECK immutabilityCheck = IMMUTABILITY_CHECK.NOT_REPORTED;
	private String immutabilityCheckDetails;

	public RepositoryQueryResponse(REPOSITORY_CALL_ERROR error) {
		super(error);
	}

	public RepositoryQueryResponse(String uuid, long freeSize, long totalSize, long allocatedSize, long consumedSize,
			long logicalSize, long deduplicatedSize, DATA_STORAGE_TYPE dataStorageType, COMPRESSION compression,
			boolean deduplication, int compressionRatio, int deduplicationRatio, long repositoryTime) {
		this.uuid = uuid;
		this.freeSize = freeSize;
		this.totalSize = totalSize;
		this.allocatedSize = allocatedSize;
		this.consumedSize = consumedSize;
		this.logicalSize = logicalSize;
		this.deduplicatedSize = deduplicatedSize;
		this.dataStorageType = dataStorageType;
		this.compression = compression;
		this.deduplication = deduplication;
		this.compressionRatio = compressionRatio;
		this.deduplicationRatio = deduplicationRatio;
		this.repositoryTime = repositoryTime;
	}
}
