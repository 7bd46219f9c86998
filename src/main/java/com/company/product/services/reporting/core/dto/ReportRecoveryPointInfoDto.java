/*
 * Holds the data for a recovery point report: a header, a properties map and a list of per-job
 * entries. Each job entry collects running totals through increase and holds one entry per backup
 * object. Each backup-object entry is built from a BackupObject by keeping only the savepoints
 * created inside a start/finish window, summing their consumed sizes and turning them into
 * savepoint rows, newest first. Whether sizes are shown depends on the tape flag and the
 * repository's data storage type.
 */
package com.company.product.services.reporting.core.dto;

import static com.company.product.services.reporting.util.SavepointRenderingUtils.prettyBytesReport;
import static com.company.product.services.reporting.util.SavepointRenderingUtils.renderProtectUntil;
import static com.company.product.services.reporting.util.SavepointRenderingUtils.renderStatus;
import static com.company.product.services.reporting.util.SavepointRenderingUtils.renderType;
import static com.company.product.utils.RenderingUtils.prettyBytes;
import static com.company.product.utils.RenderingUtils.prettyDate;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.BooleanUtils.isTrue;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovery point information DTO for report processing.
 */
@Accessors(chain = true)
public class ReportRecoveryPointInfoDto {

    @Setter
    @Getter
    private HeaderInfoDto headerInfo;

    @Getter
    @Setter
    private Map<Object, Object> mainProps;

    @Getter
    @Setter
    private List<JobInfoDto> jobInfos;

    /**
     * Job information DTO for report processing.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class JobInfoDto {
        private String jobName;
        private long jobAdded;
        /**
         * The counters grow only through increase; the explicit getters below replace the ones
         * Lombok would generate and return plain values instead of the atomic holders.
         */
        private AtomicLong points = new AtomicLong(0);
        private AtomicInteger backups = new AtomicInteger(0);
        private AtomicLong totalSizes = new AtomicLong(0);

        private Job.TARGET_STORAGE_TYPE dataStorageType;
        private Job.TYPE jobType;
        private CommonConstants.HvType hvType;
        private String uuid;

        private List<BackupObjectInfoDto> backupObjectInfos;
        private HeaderInfoDto headerInfo;
        private boolean isBackupToTape;
        private boolean showTotalSize;

        /**
         * Adds each delta to its counter, so increase(3, 1024, 1) called twice leaves points 6,
         * totalSizes 2048 and backups 2.
         */
        public void increase(long points, long size, int backups) {
            this.points.addAndGet(points);
            this.totalSizes.addAndGet(size);
            this.backups.addAndGet(backups);
        }

        public String getTotalSizesStr() {
            // When showTotalSize is false, null is passed instead of the total, and prettyBytes
            // decides how a missing size is rendered.
            return prettyBytes(showTotalSize ? totalSizes.get() : null);
        }

        public long getPoints() {
            return points.get();
        }

        public int getBackups() {
            return backups.get();
        }

        public long getTotalSizes() {
            return totalSizes.get();
        }
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class BackupObjectInfoDto {
        private String jobName;
        private String backupName;
        private String repositoryName;
        private Long points;
        private Long totalSizes;
        private Integer dataStorageType;
        private List<SavepointInfoDto> savepointInfos;
        private boolean isAccessible;
        private boolean showTotalSize;
        private boolean isBackupToTape;

        public BackupObjectInfoDto(BackupObject backupObject, String jobName, boolean isBackupToTape, DateTime start, DateTime finish) {
            backupName = backupObject.getName();

            // repositoryName is set only when the object has a parent; otherwise it stays null.
            // For tape, the parent is cast to TapeCartridge and the device name is used, or ""
            // when there is no device.
            if (backupObject.getParent() != null) {
                repositoryName = "";
                if (isBackupToTape) {
                    final TapeDevice tapeDevice = ((TapeCartridge) backupObject.getParent()).getDevice();
                    repositoryName = tapeDevice != null ? tapeDevice.getName() : "";
                } else {
                    repositoryName = backupObject.getRepository().getName();
                }
            }

            // points counts only the in-window savepoints. The sum starts at 0L and skips null
            // sizes, so an empty window gives 0 rather than null; for tape the total is null.
            final List<Savepoint> savepoints = filterSavepointsInScope(backupObject.getSavepoints(), start, finish);
            points = (long) savepoints.size();
            totalSizes = !isBackupToTape ? savepoints.stream()
                    .map(Savepoint::getConsumed)
                    .filter(Objects::nonNull)
                    .reduce(0L, Long::sum) : null;

            // The storage type is kept as its enum ordinal, or null without a repository.
            // showTotalSize must be set before getBackupObjectSavepoints runs, because each row
            // reads it to decide whether to carry a size.
            dataStorageType = backupObject.getRepository() != null ? backupObject.getRepository().getDataStorageType().ordinal() : null;
            isAccessible = backupObject.isAccessible();
            showTotalSize = !isBackupToTape && dataStorageType != null && DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal() != dataStorageType;
            savepointInfos = getBackupObjectSavepoints(savepoints, backupObject);
            this.jobName = jobName;
            this.isBackupToTape = isBackupToTape;
        }

        /**
         * Both bounds are inclusive and a null bound leaves that side open; savepoints with no
         * creation time are dropped. For example, with a window of 10:00 to 12:00, a savepoint
         * created at 12:00 is kept and one created at 12:01 is not.
         */
        private static List<Savepoint> filterSavepointsInScope(List<Savepoint> savepoints, DateTime start, DateTime finish) {
            if (CollectionUtils.isNullOrEmpty(savepoints)) {
                return new ArrayList<>();
            }

            return savepoints.stream()
                    .filter(sp -> sp.getCreated() != null
                            && (start == null || !sp.getCreated().isBefore(start))
                            && (finish == null || !sp.getCreated().isAfter(finish)))
                    .collect(toList());
        }

        private List<SavepointInfoDto> getBackupObjectSavepoints(List<Savepoint> savepoints, BackupObject backupObject) {
            if (CollectionUtils.isNullOrEmpty(savepoints)) {
                return new ArrayList<>();
            }

            // Sorts the given list in place, newest first, so the constructor's filtered list is
            // reordered as well. Comparing creation times is possible because the filter has
            // already removed null values.
            savepoints.sort(Comparator.comparing(Savepoint::getCreated).reversed());
            return savepoints.stream()
                    .map(savepoint -> new SavepointInfoDto()
                            .setType(renderType(savepoint.getType()))
                            .setSize(isTrue(showTotalSize) ? savepoint.getConsumed() : null)
                            .setName(prettyDate(savepoint.getCreated(), LocaleUtils.getTimestampFormat7()))
                            .setScheduleName(JobUtils.localizeJobScheduleName(savepoint.getScheduleName()))
                            .setStatus(renderStatus(savepoint.getRemovalState(), savepoint.getCheckState(), isTrue(backupObject.isAccessible())))
                            .setProtectedUntil(renderProtectUntil(savepoint.getRemovalState(), savepoint.getProtectedPolicy(), savepoint.getExpirationDate()))
                    )
                    .collect(toList());
        }

        public String getTotalSizesStr() {
            // The total is passed to prettyBytesReport as a decimal string, or null for tape,
            // together with the storage-type ordinal.
            return prettyBytesReport(totalSizes == null ? null : String.valueOf(totalSizes), dataStorageType);
        }

        public boolean showRecoveryPointType() {
            // && binds tighter than ||, so tape always returns true. Otherwise the type must be
            // known and be neither FOREVER_INCREMENTAL nor SAAS_REPOSITORY.
            return isBackupToTape || dataStorageType != null
                    && DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal() != dataStorageType
                    && DATA_STORAGE_TYPE.SAAS_REPOSITORY.ordinal() != dataStorageType;
        }
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class SavepointInfoDto {
        private String name;
        private Long size;
        private String type;
        private String scheduleName;
        private String status;
        private String protectedUntil;

        public String getSizeStr() {
            // size is null when the owning backup object hides sizes.
            return prettyBytes(size);
        }
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class TargetInfoDto {
        private long jobAdded;
        private String jobName;
        private String targetVid;
        private Job.TYPE jobType;
        private Job.TARGET_STORAGE_TYPE targetStorageType;
        private CommonConstants.HvType hvType;
        private String jobUuid;

        public boolean isBackupToTape() {
            // Returns false when targetStorageType is null.
            return Job.TARGET_STORAGE_TYPE.TAPE == targetStorageType;
        }
    }
}
