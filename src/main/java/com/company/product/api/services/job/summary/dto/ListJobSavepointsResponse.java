package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Every job with its objects and the recovery points of each object.
 */
@Getter
@AllArgsConstructor
public class ListJobSavepointsResponse {

    private final List<JobInfo> jobs;

    @Getter
    @AllArgsConstructor
    public static class JobInfo {
        private final Long id;
        private final String name;
        private final ApiConstants.JOB_TYPE type;
        private final ApiConstants.HvType hvType;
        private final List<JobObjectInfo> objects;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class JobObjectInfo {
        private final String sourceVid;
        private final String sourceName;
        private final String hwUuid;
        private final String uuid;
        private List<SavepointInfo> savepointList;

        public JobObjectInfo(String sourceVid, String sourceName, String hwUuid, String uuid) {
            this.sourceVid = sourceVid;
            this.sourceName = sourceName;
            this.hwUuid = hwUuid;
            this.uuid = uuid;
        }
    }

    @Getter
    @AllArgsConstructor
    public static class SavepointInfo {
        private final String vid;
        private final String uuid;
        private final String name;
        private final String hwVersion;
        private final String hwUuid;
        private final String created;
    }
}
