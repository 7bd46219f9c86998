package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The backups or recovery points a removal would delete, and how many recovery points stay.
 */
@Getter
@AllArgsConstructor
public class CollectRemoveListResponseDto {

    private final List<ItemInfo> items;
    private final int uncorruptedSavepointCount;

    /**
     * One backup or recovery point to remove, as listed to the user.
     */
    @Getter
    @Builder
    public static class ItemInfo {
        private final String vid;
        private final String parentVid;
        private final String name;
        private final DateTime timestamp;
        private final String size;
        private final String jobName;
        private final String scheduleName;
        private final String jobType;
        private final String savepointType;
        private final String protectedUntil;
    }
}
