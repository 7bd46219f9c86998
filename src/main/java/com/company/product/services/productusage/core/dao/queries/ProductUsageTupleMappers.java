/*
 * Converts JPA Tuple rows from product-usage queries into job statistic, successful-run and
 * failed-run objects, reading each column by its alias. Failed-run queries return one row per
 * error, so toFailedJobRunInfos builds one FailedJobRunInfo per jobRunId from that run's first
 * row. It merges errors that share code, rendered reason and object type into a single entry with
 * an occurrence count. Each error's object type comes from optional columns when they are present,
 * and otherwise from the run's job type, hv type or related vid. Optional columns are detected
 * with hasAlias, so the same mappers serve query variants with or without them, and no state is
 * kept between calls.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobRunErrorInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CommonUtils;

import jakarta.persistence.Tuple;
import jakarta.persistence.TupleElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public final class ProductUsageTupleMappers {
    /**
     * Display labels returned as an error's object type; HYPER_V and TAPE are compared against or
     * returned as raw enum-style names instead.
     */
    private static final String VM = "VM";
    private static final String VM_TEMPLATE = "VM Template";
    private static final String PHYSICAL_MACHINE = "Physical machine";
    private static final String OFFICE_365 = "Microsoft 365 item";
    private static final String FILE_SHARE = "File share";
    private static final String HYPER_V = "HYPER_V";
    private static final String INSTANCE = "Instance";
    private static final String TAPE = "TAPE";
    private static final String FINISHED = "finished";
    private static final String EVENT_ID = "eventId";

    private ProductUsageTupleMappers() {
    }

    /**
     * String.valueOf turns a null jobType or hvType into the text "null" rather than null; the
     * count columns are cast straight to Integer, so the query must yield Integer or null for
     * them.
     */
    public static JobStatisticInfo toJobStatisticInfo(Tuple t) {
        return new JobStatisticInfo()
            .setJobType(String.valueOf(t.get("jobType")))
            .setHvType(String.valueOf(t.get("hvType")))
            .setNoOfIncrementalRps((Integer) t.get("noOfIncrementalRps"))
            .setNoOfFullSyntheticRps((Integer) t.get("noOfFullSyntheticRps"))
            .setNoOfFullActiveRps((Integer) t.get("noOfFullActiveRps"))
            .setNoOfSuccessfulJobRuns((Integer) t.get("noOfSuccessfulJobRuns"))
            .setNoOfFailedJobRuns((Integer) t.get("noOfFailedJobRuns"));
    }

    public static SuccessfulJobRunInfo toSuccessfulJobRunInfo(Tuple t) {
        // A null size maps to 0.0; otherwise it is divided by 1.073741824E09 and passed to
        // roundDecimal with 1, e.g. 1610612736 gives 1.5.
        var totalSize = t.get("backupDataSizeTotal") != null
            ? CommonUtils.roundDecimal(((Long) t.get("backupDataSizeTotal")).doubleValue() / 1.073741824E09, 1)
            : 0.0;

        return new SuccessfulJobRunInfo()
            .setJobType(String.valueOf(t.get("jobType")))
            .setHvType(String.valueOf(t.get("hvType")))
            .setNoOfJobObjects((Integer) t.get("noOfJobObjects"))
            .setBackupDataSizeTotal(totalSize)
            .setJobRunDurationInMilliseconds((Long) t.get("jobRunDurationInMilliseconds"))
            .setFinished(getFinished(t));
    }

    /**
     * The LinkedHashMap keeps runs in the order their first row appears, and that order is the
     * order of the returned list; an empty input gives an empty list.
     */
    public static List<FailedJobRunInfo> toFailedJobRunInfos(List<Tuple> tuples) {
        Map<Long, FailedJobRunInfo> jobRunIdToFailedJobRunInfo = new LinkedHashMap<>();
        // Per run, maps the key list [code, reason, objectType] to the first error seen with it;
        // Arrays.asList compares element by element and accepts null elements.
        Map<Long, Map<List<String>, JobRunErrorInfo>> jobRunIdToErrors = new HashMap<>();

        for (var t : tuples) {
            var jobRunId = ((Number) t.get("jobRunId")).longValue();

            // Only a run's first row supplies its run-level fields; later rows of the same run
            // contribute just their error columns.
            var failedJobRunInfo = jobRunIdToFailedJobRunInfo.computeIfAbsent(jobRunId, id -> toFailedJobRunInfo(t));

            //whole query can have optional cte for obtain eventId, hence escape errors, when query wanted cte for event Id, but tuple have null field
            if (hasAlias(t, EVENT_ID) && t.get(EVENT_ID) == null) {
                // The run entry was already created above, so a run whose only row lacks an
                // eventId is still returned, with an empty error list.
                continue;
            }

            var error = toJobRunErrorInfo(t, failedJobRunInfo);

            // putIfAbsent returns null for a new key, which adds the error to the run; a repeat
            // instead bumps the stored error's count, so three identical rows give one error
            // incremented twice.
            var same = jobRunIdToErrors
                .computeIfAbsent(jobRunId, id -> new HashMap<>())
                .putIfAbsent(Arrays.asList(error.getCode(), error.getReason(), error.getObjectType()), error);
            if (same == null) {
                failedJobRunInfo.getJobRunErrors().add(error);
            } else {
                same.setNoOfOccurrences(same.getNoOfOccurrences() + 1);
            }
        }

        return new ArrayList<>(jobRunIdToFailedJobRunInfo.values());
    }

    /**
     * Numeric columns are read through Number so any boxed numeric type the query returns is
     * accepted; a null noOfJobObjects or duration throws NullPointerException on unboxing.
     */
    private static FailedJobRunInfo toFailedJobRunInfo(Tuple t) {
        var backupDataSizeTotal = t.get("backupDataSizeTotal");
        double totalSize = backupDataSizeTotal != null
            ? CommonUtils.roundDecimal(((Number) backupDataSizeTotal).doubleValue() / 1.073741824E09, 1)
            : 0.0;

        return new FailedJobRunInfo()
            .setJobType(String.valueOf(t.get("jobType")))
            .setHvType(String.valueOf(t.get("hvType")))
            .setNoOfJobObjects(((Number) t.get("noOfJobObjects")).intValue())
            .setBackupDataSizeTotal(totalSize)
            .setJobRunDurationInMilliseconds(((Number) t.get("jobRunDurationInMilliseconds")).longValue())
            .setFinished(getFinished(t));
    }

    private static DateTime getFinished(Tuple t) {
        // Yields null when the query did not select a finished column, and otherwise casts the
        // value to a Joda DateTime.
        return hasAlias(t, FINISHED) ? (DateTime) t.get(FINISHED) : null;
    }

    private static JobRunErrorInfo toJobRunErrorInfo(Tuple t, FailedJobRunInfo failedJobRunInfo) {
        // The rendered text, not the raw reason, becomes part of the dedup key, so raw reasons
        // that render identically are merged.
        var formattedReason = EventRenderingUtils.renderEventText((String) t.get("reason"), null, false);

        return new JobRunErrorInfo()
            .setCode((String) t.get("code"))
            .setReason(formattedReason)
            .setObjectType(resolveFailedObjectType(t, failedJobRunInfo));
    }

    /**
     * Checked in order: a non-null sourceHvType column wins, then a VMware BACKUP run with a
     * vmwareVmTemplate column, then the fallback. isVmTemplate is read only for TAPE runs;
     * otherwise it stays null and VMWARE maps to VM.
     */
    private static String resolveFailedObjectType(Tuple t, FailedJobRunInfo failedJobRunInfo) {
        if (hasAlias(t, "sourceHvType") && t.get("sourceHvType") != null) {
            var sourceHvType = (CommonConstants.HvType) t.get("sourceHvType");
            var isVmTemplate = TAPE.equals(failedJobRunInfo.getHvType()) && hasAlias(t, "isVmTemplate")
                ? (Boolean) t.get("isVmTemplate")
                : null;
            return getObjectTypeBySourceHvType(sourceHvType, isVmTemplate);
        } else if (Job.TYPE.BACKUP.name().equals(failedJobRunInfo.getJobType()) &&
            CommonConstants.HvType.VMWARE.name().equals(failedJobRunInfo.getHvType()) &&
            hasAlias(t, "vmwareVmTemplate")) {
            // A null vmwareVmTemplate value throws NullPointerException when unboxed.
            return (Boolean) t.get("vmwareVmTemplate") ? VM_TEMPLATE : VM;

        }

        return getFallbackObjectType(failedJobRunInfo, (String) t.get("relatedVid1"));
    }

    private static String getObjectTypeByRecoveryHvType(String hvType) {
        // valueOf throws IllegalArgumentException for any string that is not an HvType name,
        // including the text "null" that String.valueOf can produce.
        return switch (CommonConstants.HvType.valueOf(hvType)) {
            case PHYSICAL -> PHYSICAL_MACHINE;
            case HYPERV -> HYPER_V;
            case AWS -> INSTANCE;
            default -> VM;
        };
    }

    private static String getObjectTypeBySourceHvType(CommonConstants.HvType hvType, Boolean isVmTemplate) {
        return switch (hvType) {
            case PHYSICAL -> PHYSICAL_MACHINE;
            case HYPERV -> HYPER_V;
            case AWS -> INSTANCE;
            // Only an explicit TRUE yields the template label; null or false gives VM.
            case VMWARE -> Boolean.TRUE.equals(isVmTemplate) ? VM_TEMPLATE : VM;
            case OFFICE365 -> OFFICE_365;
            case NAS -> FILE_SHARE;
            default -> VM;
        };
    }

    private static String getFallbackObjectType(FailedJobRunInfo failedJobRunInfo, String relatedVid1) {
        var jobType = failedJobRunInfo.getJobType();
        // Recovery-type jobs are labelled from the run's hv type; every other job type uses the
        // related vid through InventoryTypeService, or an empty string when there is no vid.
        if (Job.TYPE.RECOVERY_VMS.name().equals(jobType) ||
            Job.TYPE.FLASH_BOOT.name().equals(jobType) ||
            Job.TYPE.RECOVERY_VMS_FROM_TAPE.name().equals(jobType)) {
            return getObjectTypeByRecoveryHvType(failedJobRunInfo.getHvType());
        }

        return relatedVid1 != null ? InventoryTypeService.fromVid(relatedVid1).getOne() : "";
    }

    private static boolean hasAlias(Tuple t, String alias) {
        // Linear scan over the selected columns; equals is called on the given alias, so columns
        // without an alias never match.
        for (TupleElement<?> element : t.getElements()) {
            if (alias.equals(element.getAlias())) {
                return true;
            }
        }
        return false;
    }

}
