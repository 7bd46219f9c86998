package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.BackupRepositoryInfo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The backup repository information gathered for a support bundle.
 */
@Data
@Accessors(chain = true)
public class CollectSupportInformationForBackupRepositoriesResponse {
    private List<BackupRepositoryInfo> repositoryInfoList;

    public CollectSupportInformationForBackupRepositoriesResponse(List<BackupRepositoryInfo> repositoryInfoList) {
        this.repositoryInfoList = repositoryInfoList;
    }
}
