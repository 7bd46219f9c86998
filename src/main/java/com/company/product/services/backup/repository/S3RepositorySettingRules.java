package com.company.product.services.backup.repository;

import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.model.SettingWriteRule;
import com.company.product.services.util.logging.Alerter;

import java.math.BigInteger;

/**
 * Validates and reads the S3 repository override settings.
 */
public final class S3RepositorySettingRules {

    /** Zero means the vendor default. */
    public static final int VENDOR_DEFAULT = 0;

    /** S3 override settings with their allowed ranges. */
    public enum S3Setting {
        /**
         * Besides these ranges, 0 is always accepted as the vendor default.
         */
        UPLOAD_CHUNK("system.repository.s3.upload.chunk", 1, 1000),
        DOWNLOAD_CHUNK("system.repository.s3.download.chunk", 1, 1024000),
        COPY_RANGE_SIZE("system.repository.s3.copy.range.size", 12, 5120),
        READ_PARALLELISM("system.repository.s3.read.parallelism", 1, 256),
        READ_CHUNK("system.repository.s3.read.chunk", 16, 64),
        READ_AHEAD("system.repository.s3.read.ahead", 1, 128);

        private final String key;
        private final int min;
        private final int max;
        private final SettingWriteRule rule;

        S3Setting(String key, int min, int max) {
            this.key = key;
            this.min = min;
            this.max = max;
            // Rejects a write outside the range. The message carries the key, the value and both
            // bounds.
            this.rule = (settingKey, value) -> {
                if (!this.isValid(value)) {
                    throw new SettingServiceException(
                            Lang.get(
                                    "services.backup.repository.s3.setting.invalid",
                                    settingKey, value, this.min, this.max
                            )
                    );
                }
            };
        }

        public String getKey() {
            return this.key;
        }

        public int getMin() {
            return this.min;
        }

        public int getMax() {
            return this.max;
        }

        public SettingWriteRule getRule() {
            return this.rule;
        }

        /** Accepts the vendor default and any value within the declared range. */
        boolean isValid(String value) {
            // Allowing at most 7 digits keeps parseInt within int range. Leading zeros pass ("007"
            // is 7), but the 8-digit "00000012" is rejected.
            if (value == null || !value.matches("[0-9]{1,7}")) {
                return false;
            }
            int number = Integer.parseInt(value);
            return number == S3RepositorySettingRules.VENDOR_DEFAULT
                    || number >= this.min && number <= this.max;
        }

        /** The maximum for a stored number above it, compared exactly however large, otherwise null. */
        Integer capAboveMaximum(String value) {
            // BigInteger compares values of any length. Example: READ_CHUNK "99999999999" yields
            // 64. Values that are not plain digits yield null.
            if (value == null || !value.matches("[0-9]+")) {
                return null;
            }
            BigInteger number = new BigInteger(value);
            return number.compareTo(BigInteger.valueOf(this.max)) > 0 ? this.max : null;
        }
    }

    private S3RepositorySettingRules() {
        // Static helper.
    }

    /**
     * Reads one override, returning null when none is set:
     * <ul>
     * <li>An empty value or the vendor default yields null;</li>
     * <li>A value above the maximum is capped with a warning;</li>
     * <li>Any other invalid value is ignored with a warning.</li>
     * </ul>
     */
    public static Integer readOverride(SettingsService settingsService, Alerter alerterBackup, S3Setting setting) {
        String stored = settingsService.getStringValue(setting.getKey(), null);
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        // Only values above the maximum are capped. A value below the minimum, such as READ_CHUNK
        // "8", is ignored.
        if (!setting.isValid(stored)) {
            Integer capped = setting.capAboveMaximum(stored);
            if (capped != null) {
                alerterBackup.l7warn("services.backup.repository.s3.setting.capped",
                        setting.getKey(), stored, capped);
                return capped;
            }
            alerterBackup.l7warn("services.backup.repository.s3.setting.ignored",
                    setting.getKey(), stored);
            return null;
        }
        int value = Integer.parseInt(stored);
        return value == S3RepositorySettingRules.VENDOR_DEFAULT ? null : value;
    }

    /**
     * Assembles the attribute request carrying all S3 overrides. {@code s3UseCaCertificate}
     * is always set, defaulting to false when the option is absent from settings.
     */
    public static UpdateRepositoryAttributeRequest newAttributeRequest(
            BackupRepository br, SettingsService settingsService, Alerter alerterBackup) {
        return new UpdateRepositoryAttributeRequest()
                .setBackupRepository(br)
                .setS3UploadChunkSizeInMb(readOverride(settingsService, alerterBackup, S3Setting.UPLOAD_CHUNK))
                .setS3DownloadChunkSizeInKb(readOverride(settingsService, alerterBackup, S3Setting.DOWNLOAD_CHUNK))
                .setS3MinRetryDelayInSecond(settingsService.getIntegerValue("system.repository.s3.min.retry.delay"))
                .setS3MaxRetryCount(settingsService.getIntegerValue("system.repository.s3.max.retry.count"))
                .setS3CopyRangeSizeInMb(readOverride(settingsService, alerterBackup, S3Setting.COPY_RANGE_SIZE))
                .setS3ReadParallelism(readOverride(settingsService, alerterBackup, S3Setting.READ_PARALLELISM))
                .setS3ReadChunkSizeInMb(readOverride(settingsService, alerterBackup, S3Setting.READ_CHUNK))
                .setS3ReadAheadSizeInMb(readOverride(settingsService, alerterBackup, S3Setting.READ_AHEAD))
                .setS3UseCaCertificate(settingsService.getBooleanValue("system.repository.s3.use.ca.certificate", false));
    }
}
