package com.company.product.api.services.globalsearch.dto.repository;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryDetailResponse {

    private BackupRepositoryInfoDto backupRepositoryInfo;
}
