package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Every backup repository with its backups and their recovery points.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListSavepointsResponse {

    private List<BackupRepositoryInfo> backupRepositories;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class BackupRepositoryInfo {
        private Long id;
        private String vid;
        private String name;
        private List<BackupObjectInfo> backupObjects;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class BackupObjectInfo {
        private Long id;
        private String vid;
        private String name;
        private List<SavepointInfo> savepoints;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class SavepointInfo {
        private Long id;
        private String vid;
        private String name;
        private String uuid;
        private String added;
        private String expired;
        private ApiConstants.SAVEPOINT_TYPE type;
        private Long consumed;
        private String checked;
        private ApiConstants.CHECK_STATE checkState;
    }
}
