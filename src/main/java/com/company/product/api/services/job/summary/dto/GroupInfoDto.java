package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Summary of a job group (or of all jobs, for the root group): counters summed over its jobs,
 * the status, storages and transporters they use, and the averaged bottleneck of their last runs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GroupInfoDto {

    /**
     * Id given to the root group, which holds every job and has no entity of its own.
     */
    public static final Long ROOT_GROUP = 0L;

    private String vid;
    private Long id;
    private String name;
    private boolean enabled;
    private boolean hasLastRun;
    private STATUS status;
    private Long[] childJobIds;
    private Long[] immediateChildJobIds;
    private Collection<StorageInfoDto> storages;
    private Collection<TransporterInfoDto> transporters;

    private int vmCount;
    private int vmTemplateCount;
    private int diskCount;
    private int jobCountEnabled;
    private int jobCountLicensed;
    private long sourcesSize;
    private long sourcesAllocatedSize;
    private int crJobRunningCount;
    private int crVmRunningCount;
    private int lrJobOk;
    private int lrJobFailed;
    private int lrJobStopped;
    private int lrJobSkipped;

    /**
     * Job count per hv type and job type; every hv type and job type has an entry, zero at first.
     */
    private Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCount = createJobCount();
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackupCount =
            new EnumMap<>(ApiConstants.HvType.class);
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackupHasRootDiskCount =
            new EnumMap<>(ApiConstants.HvType.class);

    private Integer lrBottleneckSourcePercent;
    private Integer lrBottleneckSourceTransporterPercent;
    private Integer lrBottleneckNetworkPercent;
    private Integer lrBottleneckTargetTransporterPercent;
    private Integer lrBottleneckTargetWritePercent;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private final long[] bottleneckSums = new long[5];
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private final int[] bottleneckCounts = new int[5];

    /**
     * Job types in the order reports list them.
     */
    public static List<ApiConstants.JOB_TYPE> orderedJobTypeValues() {
        return Arrays.asList(ApiConstants.JOB_TYPE.values());
    }

    /**
     * Hv types in the order reports list them.
     */
    public static List<ApiConstants.HvType> orderedHyTypeValues() {
        return Arrays.asList(ApiConstants.HvType.values());
    }

    private static Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> createJobCount() {
        Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> result = new EnumMap<>(ApiConstants.HvType.class);
        for (ApiConstants.HvType hvType : ApiConstants.HvType.values()) {
            Map<ApiConstants.JOB_TYPE, Integer> perJobType = new EnumMap<>(ApiConstants.JOB_TYPE.class);
            for (ApiConstants.JOB_TYPE jobType : ApiConstants.JOB_TYPE.values()) {
                perJobType.put(jobType, 0);
            }
            result.put(hvType, perJobType);
        }
        return result;
    }

    private static int valueOf(Integer value) {
        return value == null ? 0 : value;
    }

    public GroupInfoDto incrementVmCount(Integer count) {
        vmCount += valueOf(count);
        return this;
    }

    public GroupInfoDto incrementVmTemplateCount(Integer count) {
        vmTemplateCount += valueOf(count);
        return this;
    }

    public GroupInfoDto incrementDiskCount(int count) {
        diskCount += count;
        return this;
    }

    public GroupInfoDto incrementJobCountEnabled() {
        jobCountEnabled++;
        return this;
    }

    public GroupInfoDto incrementJobCountLicensed() {
        jobCountLicensed++;
        return this;
    }

    public GroupInfoDto incSourcesSize(long size) {
        sourcesSize += size;
        return this;
    }

    /**
     * A missing or negative size (no data) on either side leaves the sum at no data (-1).
     */
    public GroupInfoDto incSourcesAllocatedSize(Long size) {
        if (size == null || size < 0 || sourcesAllocatedSize < 0) {
            sourcesAllocatedSize = -1;
        } else {
            sourcesAllocatedSize += size;
        }
        return this;
    }

    public GroupInfoDto incrementCrJobRunningCount() {
        crJobRunningCount++;
        return this;
    }

    public GroupInfoDto incrementCrVmRunningCount(Integer count) {
        crVmRunningCount += valueOf(count);
        return this;
    }

    public GroupInfoDto incrementLrJobOkCount(int count) {
        lrJobOk += count;
        return this;
    }

    public GroupInfoDto incrementLrJobFailedCount(int count) {
        lrJobFailed += count;
        return this;
    }

    public GroupInfoDto incrementLrJobStoppedCount(int count) {
        lrJobStopped += count;
        return this;
    }

    public GroupInfoDto incrementLrJobSkippedCount(int count) {
        lrJobSkipped += count;
        return this;
    }

    public GroupInfoDto incrementJobCountForType(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        jobCount.computeIfAbsent(hvType, k -> new EnumMap<>(ApiConstants.JOB_TYPE.class))
                .merge(jobType, 1, Integer::sum);
        return this;
    }

    public GroupInfoDto accountBackupCount(Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> counts) {
        addCounts(hvTypeBackupCount, counts);
        return this;
    }

    public GroupInfoDto accountBackupHasRootDiskCount(Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> counts) {
        addCounts(hvTypeBackupHasRootDiskCount, counts);
        return this;
    }

    private static void addCounts(Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> target,
                                  Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> counts) {
        if (counts == null) {
            return;
        }
        counts.forEach((hvType, perSourceType) -> {
            if (perSourceType == null) {
                return;
            }
            Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> sums =
                    target.computeIfAbsent(hvType, k -> new EnumMap<>(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class));
            perSourceType.forEach((sourceType, count) -> sums.merge(sourceType, valueOf(count), Integer::sum));
        });
    }

    /**
     * Adds the job's last-run bottleneck percents to the sums that finalizeLrBottleneck averages.
     * A percent the job does not report is left out of its average.
     */
    public GroupInfoDto accumulateLrBottleneck(JobInfoDto job) {
        Integer[] values = {job.getLrBottleneckSourcePercent(), job.getLrBottleneckSourceTransporterPercent(),
                job.getLrBottleneckNetworkPercent(), job.getLrBottleneckTargetTransporterPercent(),
                job.getLrBottleneckTargetWritePercent()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                bottleneckSums[i] += values[i];
                bottleneckCounts[i]++;
            }
        }
        return this;
    }

    /**
     * Sets each bottleneck percent to the rounded average over the accumulated jobs, or to null
     * when no job reported it.
     */
    public GroupInfoDto finalizeLrBottleneck() {
        Integer[] averages = new Integer[bottleneckSums.length];
        for (int i = 0; i < averages.length; i++) {
            averages[i] = bottleneckCounts[i] == 0 ? null : (int) Math.round((double) bottleneckSums[i] / bottleneckCounts[i]);
        }
        lrBottleneckSourcePercent = averages[0];
        lrBottleneckSourceTransporterPercent = averages[1];
        lrBottleneckNetworkPercent = averages[2];
        lrBottleneckTargetTransporterPercent = averages[3];
        lrBottleneckTargetWritePercent = averages[4];
        return this;
    }

    public enum STATUS {
        GRAY,
        GREEN,
        RED,
        YELLOW;

        /**
         * GRAY, the status of a disabled job, is final: the results of its runs do not change it.
         */
        public boolean isFinal() {
            return this == GRAY;
        }
    }
}
