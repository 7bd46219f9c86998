package com.company.product.services.job.summary.facade.integration.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.FiJobRepositoryMemberStatsDto;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositorySummaryDto {

    private String type;

    private String s3StorageClass;

    private String storageAccount;

    private String storageContainer;

    private String bucket;

    private Long free;

    private Long size;

    private Long allocated;

    private Long consumed;

    private String dataStorageType;

    private ApiConstants.COMPRESSION compression;

    private int compressionRatio;

    private Boolean deduplication;

    private int deduplicationRatio;

    private Long logicalSize;

    private List<FiJobRepositoryMemberStatsDto> fiJobRepositoryMemberStatsDto;
}
