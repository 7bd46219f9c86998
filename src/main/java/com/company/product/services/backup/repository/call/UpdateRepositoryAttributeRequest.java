/*
 * Bundles a repository with optional S3 transfer settings. Each setting is boxed and stays null
 * until set, and Lombok generates getters plus setters that return the request for chaining.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class UpdateRepositoryAttributeRequest {
    private BackupRepository backupRepository;

    private Integer s3UploadChunkSizeInMb;
    private Integer s3DownloadChunkSizeInKb;
    private Integer s3MinRetryDelayInSecond;
    private Integer s3MaxRetryCount;
    private Integer s3CopyRangeSizeInMb;
    private Integer s3ReadParallelism;
    private Integer s3ReadChunkSizeInMb;
    private Integer s3ReadAheadSizeInMb;
    private Boolean s3UseCaCertificate;
}
