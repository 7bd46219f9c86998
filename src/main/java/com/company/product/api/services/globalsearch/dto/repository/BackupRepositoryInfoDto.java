package com.company.product.api.services.globalsearch.dto.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.FiJobRepositoryMemberStatsDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryInfoDto {

    private long allocated;
    private List<FiJobRepositoryMemberStatsDto> fiJobRepositoryMemberStatsDto;
    private long size;
    private long free;
    private long consumed;
    private Boolean attached;
    private ApiConstants.COMPRESSION compression;
    private Boolean deduplication;
    private int compressionRatio;
    private int deduplicationRatio;
    private Long logicalSize;
    private String transporterName;
    private Long transporterId;
    private String path;
    private String type;
    private String bucketName;
    private String container;
}
