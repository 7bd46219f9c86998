package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Merge job, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MergeJobDto {

    private Long id;
    private String name;
    private ApiConstants.JOB_TYPE jobType;
    private String mergeJobSlot;
    private ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType;
    private Boolean fromBackup;
    private String vid;
    private Boolean editingJob;
    private Collection<StorageInfoDto> storages;
    private boolean usingBackupEncryption;
}
