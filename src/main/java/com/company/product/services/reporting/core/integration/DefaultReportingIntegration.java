/*
 * Builds the storage section of reports for backup repositories and tape targets, and gives fixed
 * default answers for protection coverage. getReportStorageInfo asks JobSummaryService for a
 * storage summary and, by the summary's runtime type, fills a ReportStorageInfoDto with an icon,
 * an icon position and an ordered map of localized property keys to display values. Repository
 * properties join the summary with the repository object looked up through InventoryUtils to
 * produce the status text. The space-saving line is computed from compression and deduplication
 * ratios, either for the whole repository or summed over per-member statistics. Coverage
 * collection is reported as disabled, and failed machines are ignored.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.FiJobRepositoryMemberStatsDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeDeviceStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageType;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultReportingIntegration extends AbstractReportingIntegration {

    /**
     * Source of per-storage summaries; its checked exception is rethrown as
     * ReportingServiceException.
     */
    @Autowired
    private JobSummaryService jobSummaryService;
    @Autowired
    private GenericResolver gr;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) throws ReportingServiceException {
        try {
            // Uuid and name come from the input storage; the type-specific helper below then adds
            // the icon, position and properties.
            final ReportStorageInfoDto reportStoragesInfoDto = new ReportStorageInfoDto().setUuid(storageInfo.getVid()).setName(storageInfo.getName());
            final Object summaryInfo = jobSummaryService.getSummaryInfo(null, storageInfo.getVid(), null);
            if (summaryInfo instanceof TapeTargetStorageSummaryDto) {
                addTapeStorageInfo(reportStoragesInfoDto, (TapeTargetStorageSummaryDto) summaryInfo);
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.tape"));
            } else {
                // Any summary that is not a tape target summary is cast to a repository summary,
                // so this branch assumes only those two summary kinds come back.
                addBackupRepositoryStorageInfo(storageInfo, reportStoragesInfoDto, (BackupRepositorySummaryDto) summaryInfo);
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.repo"));
            }
            return reportStoragesInfoDto;
        } catch (JobSummaryServiceException e) {
            // Wraps the summary failure so callers only deal with ReportingServiceException.
            throw new ReportingServiceException(e);
        }
    }

    private void addTapeStorageInfo(ReportStorageInfoDto dto, TapeTargetStorageSummaryDto summaryInfo) {
        final TapeTargetStorageType.TYPE targetStorageType = summaryInfo.getType();
        Map<Object, Object> properties = CollectionUtils.lmap();
        // A target that is neither a tape device nor a media pool gets an empty type label.
        final String type = targetStorageType.isTapeDevice()
                ? Lang.get("service.reporting.tape.tape_device")
                : (targetStorageType.isTapeMediaPool() ? Lang.get("service.reporting.tape.tape_mediapool") : "");
        properties.put("service.reporting.tape.type", type);
        properties.put("service.reporting.tape", summaryInfo.getTapeCartridgeCount());

        String icon = "";
        // icon position: 0 - ok, 1 - warning, 2 - error
        Integer iconPos = 0;
        if (targetStorageType.isTapeDevice()) {
            final String location = ((TapeDeviceStorageSummaryDto)summaryInfo).getLocation();
            properties.put("service.reporting.tape.location", location);

            // The device state comes from the inventory object rather than the summary, and it
            // decides the icon position.
            final TapeDevice tapeDevice = (TapeDevice) InventoryUtils.get(gr, summaryInfo.getVid());
            final ApiConstants.STATE state = DtoHelperService.convertTo(ApiConstants.STATE.class, tapeDevice.getStateInfo().getState());
            // Example: ERROR or INACCESSIBLE gives position 2, WARNING gives 1, and any other
            // state gives 0.
            switch (state) {
                case WARNING:
                    iconPos = 1;
                    break;
                case ERROR:
                case INACCESSIBLE:
                    iconPos = 2;
                    break;
                default:
                    iconPos = 0;
                    break;
            }

            // EnumUtils.getEnum returns null when the target type's name matches no
            // TARGET_TAPE_STORAGE constant. The device type is passed only for tape devices.
            icon = RenderingUtils.getTapeTargetStorageIconPath(RenderingUtils.ICON_SIZE.SZ_24, EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()), DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, tapeDevice.getType()));
        } else {
            // Media pools have no single device, so the device type argument is null and the
            // position stays 0.
            icon = RenderingUtils.getTapeTargetStorageIconPath(RenderingUtils.ICON_SIZE.SZ_24, EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()), null);
        }
        dto.setIcon(icon).setIconPos(iconPos).setProperties(properties);
    }

    private void addBackupRepositoryStorageInfo(StorageInfoDto storageInfo, ReportStorageInfoDto dto, BackupRepositorySummaryDto summaryInfo) {
        Map<Object, Object> properties = createBackupRepositoryProperties(storageInfo, summaryInfo);

        // Unlike tape targets, the repository icon and position come from the state and location
        // held in StorageInfoDto.
        final ImmutablePair<String, Integer> icon = getStorageIconAndPosition(storageInfo);
        dto.setIcon(icon.getOne()).setIconPos(icon.getTwo()).setProperties(properties);
    }

    private Map<Object, Object> createBackupRepositoryProperties(final StorageInfoDto storageInfo, final BackupRepositorySummaryDto repositorySummaryDto) {
        // LinkedHashMap keeps insertion order, so the properties are displayed in the order they
        // are added below.
        Map<Object, Object> properties = new LinkedHashMap<>();

        // Enum valueOf throws IllegalArgumentException if the summary's type string matches no
        // TYPE constant.
        final BackupRepository.TYPE type = BackupRepository.TYPE.valueOf(repositorySummaryDto.getType());

        if (BackupRepository.TYPE.isCloudRepository(type)) {
            // Only cloud repositories get a storage type label; the S3 storage class is converted
            // so AMAZON_S3 can be refined.
            properties.put("service.reporting.storage.type", getStorageTypeBy(type, DtoHelperService.convertTo(BackupRepository.S3_STORAGE_CLASS.class, repositorySummaryDto.getS3StorageClass())));
        }

        properties.put("service.reporting.storage.status", getBackupRepositoryTextStatus(storageInfo.getVid()));

        // BACKBLAZE, S3_COMPATIBLE and QUOBJECT show the storage name as the account, and
        // AZURE_BLOB shows the account from the summary. Other types get no account entry.
        if (type == BackupRepository.TYPE.BACKBLAZE || type == BackupRepository.TYPE.S3_COMPATIBLE || type == BackupRepository.TYPE.QUOBJECT) {
            properties.put("service.reporting.storage.account", storageInfo.getName());
        } else if (type == BackupRepository.TYPE.AZURE_BLOB) {
            properties.put("service.reporting.storage.account", repositorySummaryDto.getStorageAccount());
        }

        if (type == BackupRepository.TYPE.AZURE_BLOB) {
            properties.put("service.reporting.storage.container", repositorySummaryDto.getStorageContainer());
        }

        if (BackupRepository.TYPE.isS3Compatible(type)) {
            properties.put("service.reporting.storage.bucket", repositorySummaryDto.getBucket());
        }

        // Free space is shown only for non-cloud repositories: free bytes, free bytes as a share
        // of the summary size, and the total size taken from StorageInfoDto rather than the
        // summary.
        if (!BackupRepository.TYPE.isCloudRepository(type)) {
            String freeSpace = Lang.get("service.reporting.storage.free.info",
                    com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getFree()),
                    com.company.product.utils.RenderingUtils.percentToStr(repositorySummaryDto.getFree().longValue(), repositorySummaryDto.getSize().longValue()),
                    com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(storageInfo.getSize())));
            properties.put("service.reporting.storage.free", freeSpace);
        }

        // Example: allocated 120 GB and consumed 100 GB show consumed 100 GB plus a second value
        // of 20 GB, which is allocated minus consumed. When the two are equal (Objects.equals also
        // treats two nulls as equal), or the type is FEDERATED, only consumed space is shown.
        final boolean shouldNotDisplayUsedSpaceReclaimed = type == BackupRepository.TYPE.FEDERATED || Objects.equals(repositorySummaryDto.getAllocated(), repositorySummaryDto.getConsumed());
        String usedSpace;
        if (shouldNotDisplayUsedSpaceReclaimed) {
            usedSpace = Lang.get("service.reporting.storage.used.info.without.reclaimed.info", com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()));
        } else {
            usedSpace = Lang.get("service.reporting.storage.used.info",
                    com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()),
                    com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(repositorySummaryDto.getAllocated().longValue() - repositorySummaryDto.getConsumed().longValue())));
        }
        properties.put("service.reporting.storage.used", usedSpace);

        // Savings are left out for FEDERATED repositories and for the SAAS_REPOSITORY data storage
        // type.
        if (type != BackupRepository.TYPE.FEDERATED && isSupportSavingSpace(repositorySummaryDto.getDataStorageType())) {
            String savingSpace = getStorageSavingsString(repositorySummaryDto.getConsumed(), repositorySummaryDto.getCompression(),
                    repositorySummaryDto.getCompressionRatio(), repositorySummaryDto.getDeduplication(),repositorySummaryDto.getDeduplicationRatio(), repositorySummaryDto.getLogicalSize(), repositorySummaryDto.getFiJobRepositoryMemberStatsDto());
            properties.put("service.reporting.storage.saving.space", savingSpace);
        }

        return properties;
    }

    /**
     * Maps a cloud TYPE to its localized label. Types without a case fall back to the raw enum
     * name, and AMAZON_S3 is refined further by storage class.
     */
    private String getStorageTypeBy(BackupRepository.TYPE type, BackupRepository.S3_STORAGE_CLASS s3StorageClass) {
        switch (type) {
            case AZURE_BLOB:
                return Lang.get("service.reporting.storage.type.azure");
            case BACKBLAZE:
                return Lang.get("service.reporting.storage.type.backblaze");
            case S3_COMPATIBLE:
                return Lang.get("service.reporting.storage.type.s3Compatible");
            case QUOBJECT:
                return Lang.get("service.reporting.storage.type.quobject");
            case WASABI:
                return Lang.get("service.reporting.storage.type.wasabi");
            case AMAZON_S3:
                return getAwsStorageTypeBy(s3StorageClass);
            default:
                return type.toString();
        }
    }

    private String getAwsStorageTypeBy(BackupRepository.S3_STORAGE_CLASS s3StorageClass) {
        // A missing storage class gets the plain label, the same as any class without its own
        // case.
        if (s3StorageClass == null) {
            return Lang.get("service.reporting.storage.type.amazonS3");
        }
        switch (s3StorageClass) {
            case STANDARD_INFREQUENT_ACCESS:
                return Lang.get("service.reporting.storage.type.amazonS3.standardInfrequentAccess");
            case ONE_ZONE_INFREQUENT_ACCESS:
                return Lang.get("service.reporting.storage.type.amazonS3.oneZoneInfrequentAccess");
            default:
                return Lang.get("service.reporting.storage.type.amazonS3");
        }
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
        // Builds a new list on each call, holding one entry with enabled set to false, which tells
        // callers that coverage is not collected here.
        responses.add(new CollectProtectionCoverageInfoResponse().setEnabled(false));
        return responses;
    }

    /**
     * Does nothing: failed machines are neither added to the map nor reported.
     */
    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String machineUuid, String machineName, String errorDescription, DateTime from, boolean isOldData) {
    }

    /**
     * Returns null for every name. getStorageIconAndPosition hands this method to RenderingUtils,
     * so an override changes the icon names used there.
     */
    @Override
    public String getIconNameFor(String s) {
        return null;
    }

    protected BackupRepository getBackupRepository(String vid) {
        // The cast assumes the inventory object for this vid is a BackupRepository.
        return (BackupRepository) InventoryUtils.get(gr, vid);
    }

    protected ImmutablePair<String, Integer> getStorageIconAndPosition(StorageInfoDto storageInfo) {
        return RenderingUtils.getStorageIconAndPos(RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor, storageInfo.getLocation());
    }

    private boolean isSupportSavingSpace(String dataStorageType) {
        // The comparison with the SAAS_REPOSITORY name ignores case, and dataStorageType must not
        // be null.
        return !dataStorageType.equalsIgnoreCase(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.toString());
    }

    /**
     * Picks one text in a fixed order. Compression disabled together with no deduplication wins
     * even when consumed is null. Next, null consumed means no data yet and zero consumed means no
     * data. A non-empty member list uses per-member totals; otherwise one calculation covers the
     * whole repository.
     */
    String getStorageSavingsString(
            final Long consumed,
            final ApiConstants.COMPRESSION compression,
            final int compressionRatio,
            final boolean deduplication,
            final int deduplicationRatio,
            final Long logicalSize,
            final List<FiJobRepositoryMemberStatsDto> fiJobRepositoryMemberStats) {

        String result;
        // The disabled check uses the compression setting and the deduplication flag, not the
        // ratios.
        if (compression.equals(ApiConstants.COMPRESSION.DISABLED) && !deduplication) {
            result = Lang.get("service.reporting.storage.saving.space.DISABLED");
        } else if (consumed == null) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA_YET");
        } else if (0L == consumed) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA");
        } else if ((fiJobRepositoryMemberStats != null) && !fiJobRepositoryMemberStats.isEmpty()) {
            result = getFiJobStorageSavingInfo(fiJobRepositoryMemberStats);
        } else {
            result = getStorageSavingInfo(consumed, compressionRatio, deduplicationRatio, logicalSize);
        }
        return result;
    }

    /**
     * A null result, meaning neither ratio was usable, is shown as no data. Otherwise the text
     * shows the saving percent and the saved bytes rounded to whole bytes.
     */
    String getStorageSavingInfo(
            final Long consumed,
            final int compressionRatio,
            final int deduplicationRatio,
            final Long logicalSize) {

        final ImmutablePair<Double, Double> savings = calculateStorageSavings(consumed, compressionRatio, deduplicationRatio, logicalSize);

        if (savings == null) {
            return Lang.get("service.reporting.storage.saving.space.NO_DATA");
        }
        return Lang.get("service.reporting.storage.saving.space.info",
                com.company.product.utils.RenderingUtils.percentPointsToStr(savings.getOne()),
                com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(Math.round(savings.getTwo()))));
    }

    /**
     * Returns the saving percent and the saved bytes, or null when no ratio can be used. Ratios
     * are treated as hundredths of a percent, so 10000 is 100. Callers pass a non-null consumed,
     * since it is unboxed below.
     */
    ImmutablePair<Double, Double> calculateStorageSavings(
            final Long consumed,
            final int compressionRatio,
            final int deduplicationRatio,
            final Long logicalSize) {

        // There is info about logical size and consumed space, so we can do more precise
        // calculation based on real compression and deduplication ratios.
        final boolean hasLogical = logicalSize != null && consumed != null && consumed > 0 && logicalSize >= consumed;

        // A compression ratio of 0 or 10,000 means no compression,
        // using it would give a saving ratio of 0.
        final boolean doNotUseCompression = compressionRatio == 0 || compressionRatio == 10000;
        // A deduplication ratio of 0 or 10,000 means no deduplication,
        // using it would give a saving ratio of 0.
        // When there is logical size we just use that instead.
        final boolean doNotUseDeduplication = !hasLogical && (deduplicationRatio == 0 || deduplicationRatio == 10000);

        // When a logical size is known, doNotUseDeduplication is false, so null is returned only
        // without a logical size and with both ratios unusable.
        if (doNotUseCompression && doNotUseDeduplication) {
            return null;
        }

        final double cr = (double) compressionRatio / 100.0;
        // idr is the percent of data kept after deduplication. With a logical size, consumed 100
        // and logical 400 give 25. Without one, a deduplication ratio of 2500 gives 100 - 25 = 75.
        final double idr = hasLogical
                ? Math.min(100.0, (100.0 * (double) consumed) / (double) logicalSize) // Calculate 'percentage' and make sure its <= 100%
                : 100.0 - (double) deduplicationRatio / 100.0;

        // dsrr is the stored share of the original data, and the two shares multiply when both
        // apply: cr 50 and idr 25 give 12.5.
        final double dsrr = doNotUseCompression ? idr : (doNotUseDeduplication ? cr : (cr / 100.0) * (idr / 100.0) * 100.0);
        // eos estimates the original size. Consumed 100 at dsrr 12.5 gives 800, so the saving is
        // 87.5 percent and 700 bytes. With compression only, ratio 5000 gives dsrr 50, eos 200 and
        // 100 bytes saved. A zero dsrr keeps eos equal to consumed.
        final double eos = dsrr > 0 ? consumed / (dsrr / 100.0) : consumed;
        final double savingPercent = 100.0 - dsrr;
        final double savingSpace = eos - consumed;
        return new ImmutablePair<>(savingPercent, savingSpace);
    }

    /**
     * Sums saved and consumed bytes over the members whose calculation succeeds. A member that is
     * null, lacks consumed data, or gets a null result adds nothing to either total.
     */
    String getFiJobStorageSavingInfo(List<FiJobRepositoryMemberStatsDto> fiJobRepositoryMemberStats) {
        double totalSavingSpace = 0;
        double totalConsumed = 0;
        boolean anyMemberMeasured = false;

        for (FiJobRepositoryMemberStatsDto memberStats : fiJobRepositoryMemberStats) {
            // Skip members without consumed space data
            if (memberStats == null || (memberStats.getConsumed() == null)) {
                continue;
            }

            final ImmutablePair<Double, Double> savings = calculateStorageSavings(
                    memberStats.getConsumed(),
                    memberStats.getCompressionRatio(),
                    memberStats.getDeduplicationRatio(),
                    memberStats.getLogicalSize());

            if (savings != null) {
                anyMemberMeasured = true;
                totalSavingSpace += savings.getTwo();
                totalConsumed += memberStats.getConsumed().doubleValue();
            }
        }

        // If no member could be measured, the whole line is shown as no data.
        if (!anyMemberMeasured) {
            return Lang.get("service.reporting.storage.saving.space.NO_DATA");
        }

        // The percent is saved divided by saved plus consumed. Example: two members each consuming
        // 100 and saving 100 and 300 give 400 / 600, about 66.7 percent. A total saving of zero or
        // less gives 0.
        final double totalSavingPercent = totalSavingSpace > 0
                ? (totalSavingSpace / (totalSavingSpace + totalConsumed)) * 100.0 * 100 / 100 : 0;

        return Lang.get("service.reporting.storage.saving.space.info",
                com.company.product.utils.RenderingUtils.percentPointsToStr(totalSavingPercent),
                com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(Math.round(totalSavingSpace))));
    }

    /**
     * Builds the repository status text. A repository or state info that cannot be found gives the
     * not-available text.
     */
    private String getBackupRepositoryTextStatus(String vid) {
        final BackupRepository br = (BackupRepository) InventoryUtils.get(gr, vid);

        if (br == null) {
            return Lang.get("common.na");
        }

        StateInfo stateInfo = br.getStateInfo();
        BackupRepositoryStats backupRepositoryStats = br.getStats();

        // A null backup count counts as zero, so an empty repository reaches the no-backup text.
        final long backupCount = null != backupRepositoryStats.getBackupCount() ? backupRepositoryStats.getBackupCount() : 0;

        if (null == stateInfo) {
            return Lang.get("common.na");
        }

        String result;
        // Checks run in priority order: inaccessible, then inconsistent, then detached, then the
        // backup count, where free space is added only when the repository has capacity.
        if (stateInfo.getState().isInaccessible()) {
            result = Lang.get("service.reporting.storage.backup.repo.inaccessible");
        } else if (!stateInfo.getConsistent()) {
            result = Lang.get("service.reporting.storage.backup.repo.inconsistent");
        } else if (!stateInfo.getAttached()) {
            result = Lang.get("service.reporting.storage.backup.repo.detached");
        } else if (backupCount == 0) {
            result = br.hasCapacity()
                    ? Lang.get("service.reporting.storage.backup.repo.no.backup", com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(br.getFreeSpace())))
                    : Lang.get("service.reporting.storage.backup.repo.no.backup.no.free");
        } else if (backupCount > 0) {
            result = br.hasCapacity()
                    ? Lang.get("service.reporting.storage.backup.repo.backup.exist", Long.valueOf(backupCount), com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(br.getFreeSpace())))
                    : Lang.get("service.reporting.storage.backup.repo.backup.exist.no.free", Long.valueOf(backupCount));
        } else {
            // This switch runs only when the backup count is below zero. Any status other than the
            // six listed throws FeatureNotSupportedException.
            switch (stateInfo.getStatus()) {
                case SELF_HEALING:
                case STOPPING_SELF_HEALING:
                    result = Lang.get("service.reporting.storage.backup.repo.self.healing");
                    break;
                case SPACE_RECLAIM:
                case STOPPING_SPACE_RECLAIM:
                    result = Lang.get("service.reporting.storage.backup.repo.reclaim.space");
                    break;
                case VERIFY_BACKUPS:
                case STOPPING_VERIFY_BACKUPS:
                    result = Lang.get("service.reporting.storage.backup.repo.verify.backup");
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        return result;
    }

}
