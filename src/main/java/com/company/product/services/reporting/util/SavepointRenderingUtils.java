/*
 * Static helpers that turn job and savepoint attributes into localized labels, icon positions and
 * formatted values for reports. Each one maps its inputs to a message key via Lang, or to a
 * formatted date or byte count, and holds no state beyond the fixed icon-position table.
 */
package com.company.product.services.reporting.util;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.math.BigInteger;
import java.util.Map;

import org.joda.time.DateTime;

public class SavepointRenderingUtils {

    // Static fields
    public static final Map<Job.TYPE, Integer> JOB_ICON_POS = CollectionUtils.map(Job.TYPE.BACKUP, 8,
            Job.TYPE.BACKUP_COPY, 16,
            Job.TYPE.FILE_LEVEL, 8);


    // Methods
    public static Integer renderJobIconPos(final Job.TYPE jobType) {
        // Looks up JOB_ICON_POS: BACKUP and FILE_LEVEL share position 8 and BACKUP_COPY uses 16;
        // any other type is absent from the map and yields null, as does a null type.
        if (jobType == null) {
            return null;
        }
        return JOB_ICON_POS.get(jobType);
    }

    public static String renderJobTypeName(final Job.TYPE jobType, final CommonConstants.HvType hvType) {
        // Either input missing gives an empty string, not null, so callers can set the result
        // directly as a header line.
        if (jobType == null || hvType == null) {
            return "";
        }

        // Keys depend on the hypervisor: an hvType whose toString is "X" gives
        // "x.service.reporting.type.backup" for BACKUP.
        String hvTypePrefix = hvType.toString().toLowerCase() + ".";
        String jobTypeName = "";
        switch (jobType) {
            case BACKUP:
                jobTypeName = Lang.get(hvTypePrefix + "service.reporting.type.backup");
                break;
            case FILE_LEVEL:
                jobTypeName = Lang.get(hvTypePrefix + "service.reporting.type.filelevel.backup");
                break;
            case BACKUP_COPY:
                // Backup copy uses one key for every hypervisor, so the prefix is ignored here.
                jobTypeName = Lang.get("service.reporting.type.backup.copy");
                break;
            // Job types other than the three listed return the empty string.
            default:
                break;
        }

        return jobTypeName;
    }

    public static String prettyBytesReport(final String value, final @N Integer storageType) {
        String result = Lang.get("common.na");
        // The text stays "not available" when the storage type equals the FOREVER_INCREMENTAL
        // ordinal or when the value is null; a null storage type still allows a size.
        if (storageType == null
                || storageType != BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal()) {
            if (value != null) {
                // The value must be a decimal integer string, otherwise BigInteger throws;
                // longValue keeps only the low 64 bits of larger numbers.
                Long bytes = new BigInteger(value).longValue();
                result = RenderingUtils.prettyBytes(bytes);
            }
        }

        return result;
    }

    public static String renderProtectUntil(final Savepoint.REMOVAL_STATE removalState, final Savepoint.PROTECTED_POLICY protectedPolicy, final DateTime expirationDate) {
        // Pending removal takes priority over any policy or expiration date.
        if (Savepoint.REMOVAL_STATE.REMOVED == removalState) {
            return Lang.get("service.reporting.recovery.point.protected.policy.pending.removal");
        }
        if (expirationDate == null) {
            if (Savepoint.PROTECTED_POLICY.KEEP_FOREVER == protectedPolicy) {
                return Lang.get("service.reporting.recovery.point.protected.policy.keep.forever");
            } else if (Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION == protectedPolicy || protectedPolicy == null) {
                return Lang.get("service.reporting.recovery.point.protected.policy.use.job.retention");
            } else {
                return Lang.get("service.reporting.recovery.point.protected.policy.na");
            }
        } else {
            // An expiration strictly earlier than now reads as expired; a date equal to now or
            // later is shown as a formatted timestamp.
            return expirationDate.getMillis() < DateTime.now().getMillis()
                    ? Lang.get("service.reporting.recovery.point.protected.policy.expired")
                    : RenderingUtils.prettyDate(expirationDate, LocaleUtils.getTimestampFormat9());
        }
    }

    public static String renderStatus(final Savepoint.REMOVAL_STATE removalState, final Savepoint.CHECK_STATE checkState, final boolean isAccessible) {
        // Checks run in order: pending removal, then inaccessibility, then the check state.
        if (Savepoint.REMOVAL_STATE.REMOVED == removalState) {
            return Lang.get("service.reporting.recovery.point.status.pending.removal");
        }
        if (!isAccessible) {
            return Lang.get("service.reporting.recovery.point.status.inaccessible");
        }
        switch (checkState) {
            case VERIFIED:
                return Lang.get("service.reporting.recovery.point.status.full.verification");
            case CORRUPTED:
                return Lang.get("service.reporting.recovery.point.status.corrupted");
            case NOT_FOUND:
            // These four states, like NOT_FOUND, are shown with the same inaccessible label as an
            // unreachable point.
            case DUPLICATED:
            case ORPHANED:
            case MIGRATE_PENDING:
                return Lang.get("service.reporting.recovery.point.status.inaccessible");
            // Any other check state is shown as unverified.
            default:
                return Lang.get("service.reporting.recovery.point.status.unverified");
        }
    }

    public static String renderType(Savepoint.TYPE type) {
        // Only FULL is labelled full; every other type, including null, is labelled incremental.
        return Savepoint.TYPE.FULL == type
                ? Lang.get("common.backup.type.full")
                : Lang.get("common.backup.type.incremental");
    }
}
