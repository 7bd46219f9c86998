package com.company.product.services.reporting.core.operations.jobrun;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.MappedItem;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.operations.jobrun.collector.JobRunReportDataCollector;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Builds job and job group run reports through the data collector bean that supports the
 * requested output type, and renders the values that the collectors of every output type share.
 */
@Component
public class CreateJobReportOperation {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Looked up on first use rather than at startup: the collectors depend on this operation, so
     * they may still be in creation while it is initialised.
     */
    private volatile Map<String, JobRunReportDataCollector> collectorStrategyBeans;

    /**
     * The report of one run when the execution id is given, of the runs between the dates when
     * both are given, and of the last run otherwise.
     */
    public CreateJobReportResponse run(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                       @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate,
                                       boolean sendToMail) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.report.request", job.getName(), outputType);
        try (LocaleUtils.MachineReadableDatesScope ignored = LocaleUtils.machineReadableDates(outputType == ReportingConstants.OUTPUT_TYPE.CSV)) {
            return getCollector(outputType).create(job, clientZone, outputType, jobExecutionId, startDate, finishDate, sendToMail);
        }
    }

    /**
     * The report of the last runs of the jobs in the group; a null group stands for all jobs.
     */
    public CreateJobReportResponse run(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                       @N DateTime startDate, @N DateTime finishDate,
                                       boolean sendToMail) throws ReportingServiceException {
        alerter.l7info("service.reporting.group.report.request", group == null ? null : group.getName(), outputType);
        try (LocaleUtils.MachineReadableDatesScope ignored = LocaleUtils.machineReadableDates(outputType == ReportingConstants.OUTPUT_TYPE.CSV)) {
            return getCollector(outputType).create(group, clientZone, outputType, startDate, finishDate, sendToMail);
        }
    }

    private JobRunReportDataCollector getCollector(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        Map<String, JobRunReportDataCollector> collectors = collectorStrategyBeans;
        if (collectors == null) {
            collectors = applicationContext.getBeansOfType(JobRunReportDataCollector.class, false, true);
            collectorStrategyBeans = collectors;
        }
        for (JobRunReportDataCollector collector : collectors.values()) {
            if (collector.supports(outputType)) {
                return collector;
            }
        }
        throw new ReportingServiceException(new FeatureNotSupportedException("unsupported type: " + outputType));
    }

    /**
     * The prefix of the message keys of the hypervisor type, for example "nutanix."; empty for no
     * type.
     */
    public static String getHvTypePrefix(@N ApiConstants.HvType hvType) {
        if (hvType == null || hvType == ApiConstants.HvType.NONE) {
            return "";
        }
        return hvType.name().toLowerCase() + ".";
    }

    /**
     * The message key that labels the number of jobs of the type for the hypervisor type, or null
     * when the pair has no label.
     */
    public static @N String buildJobTypeHvKey(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        if (jobType == null || hvType == null || hvType == ApiConstants.HvType.NONE) {
            return null;
        }
        String jobTypeKey = switch (jobType) {
            case BACKUP -> "backup";
            case BACKUP_COPY -> "backup.copy";
            case FILE_LEVEL -> "filelevel.backup";
            case REPLICATION -> "replication";
            case REAL_TIME_REPLICATION -> "realtime.replication";
            case SITE_RECOVERY -> "site.recovery";
            case RECOVERY_VMS, RECOVERY_ORACLE_DATABASE -> "recovery";
            case FLASH_BOOT -> "flash.boot";
            case REPLICA_FAILOVER -> "replica.failover";
            case REPLICA_FAILBACK -> "replica.failback";
            case REAL_TIME_REPLICA_FAILOVER -> "realtime.replica.failover";
            case RECOVERY_BACKUPS_FROM_TAPE -> "recovery.backups.from.tape";
            case RECOVERY_VMS_FROM_TAPE -> "recovery.tape";
        };
        return getHvTypePrefix(hvType) + "service.reporting.group.jobs." + jobTypeKey;
    }

    /**
     * The duration as hours, minutes and seconds; N/A for no duration.
     */
    public String getDurationStr(@N Long durationMs) {
        if (durationMs == null || durationMs < 0) {
            return Lang.get("common.na");
        }
        return Lang.getString(RenderingUtils.prettyDuration(durationMs));
    }

    /**
     * The data transferred with the average speed, for example "1.5 GB at 80.0 Mbit/s".
     */
    public String getTransferredAndAvgSpeedStr(@N Long dataTransferred, @N Long averageSpeed) {
        if (dataTransferred == null) {
            return Lang.get("common.na");
        }
        String data = RenderingUtils.prettyBytes(dataTransferred);
        if (averageSpeed == null || averageSpeed <= 0) {
            return data;
        }
        return Lang.get("service.reporting.transferred.and.average.speed.pattern", data,
                RenderingUtils.prettySpeedToBiPSFromBytePS(null, averageSpeed));
    }

    /**
     * The bandwidth limit in Mbit/s, or the no-limit text.
     */
    public String getBandwidthLimitStr(@N Long bandwidthLimit) {
        if (bandwidthLimit == null || bandwidthLimit <= 0) {
            return Lang.get("service.reporting.bandwidth.limit.none");
        }
        return Lang.get("service.reporting.bandwidth.limit.pattern", bandwidthLimit);
    }

    /**
     * The transport modes the data moved by, joined with ", "; N/A for none.
     */
    public String getTransportModesStr(@N ApiConstants.TRANSPORTER_MODE[] transporterModes) {
        if (transporterModes == null || transporterModes.length == 0) {
            return Lang.get("common.na");
        }
        List<String> modes = new ArrayList<>(transporterModes.length);
        for (ApiConstants.TRANSPORTER_MODE mode : transporterModes) {
            String text = Lang.get("service.reporting.transport.mode." + mode.name().toLowerCase());
            if (!modes.contains(text)) {
                modes.add(text);
            }
        }
        return String.join(", ", modes);
    }

    /**
     * The verification result of the job's objects: the number of verified objects out of those
     * checked. Templates are not verified and are left out. Plain text for CSV, coloured HTML
     * otherwise.
     */
    public String getJobVerificationStatus(JobInfoDto jobInfo, boolean plainText) {
        int total = 0;
        int succeeded = 0;
        int failed = 0;
        List<JobObjectInfoDto> objects = jobInfo.getObjects();
        if (objects != null) {
            for (JobObjectInfoDto jo : objects) {
                if (jo.getVerificationState() == null) {
                    continue;
                }
                total++;
                switch (jo.getVerificationState().name()) {
                    case "SUCCEEDED" -> succeeded++;
                    case "FAILED" -> failed++;
                    default -> {
                    }
                }
            }
        }
        if (total == 0) {
            return Lang.get("common.na");
        }
        String text = Lang.get("service.reporting.vm.verification.summary", succeeded, total);
        if (!plainText && failed > 0) {
            return HtmlUtils.spanRed(text);
        }
        return text;
    }

    /**
     * The verification result of one object. Templates, objects whose run did not succeed and
     * objects still waiting for verification show N/A or the waiting text.
     */
    public String getVmVerificationStatus(@N ApiConstants.JOB_OBJECT_STATE lrState,
                                          @N ApiConstants.VM_VERIFICATION_STATE verificationState,
                                          boolean plainText, boolean isVmTemplate) {
        if (isVmTemplate || verificationState == null || lrState == null || !"SUCCEEDED".equals(lrState.name())) {
            return Lang.get("common.na");
        }
        String state = verificationState.name();
        String text = Lang.get("service.reporting.vm.verification.state." + state.toLowerCase());
        if (plainText) {
            return text;
        }
        return switch (state) {
            case "FAILED" -> HtmlUtils.spanRed(text);
            case "STOPPED" -> HtmlUtils.spanYellow(text);
            case "SKIPPED" -> HtmlUtils.spanGrey(text);
            default -> text;
        };
    }

    /**
     * The item as a report cell: its path when it has one, its name otherwise, HTML-escaped.
     */
    public String renderPathValue(@N MappedItem item) {
        if (item == null) {
            return Lang.get("common.na");
        }
        String value = item.getName();
        if (item instanceof MappedItemDto dto && StringUtils.isNotBlank(dto.getPath())) {
            value = dto.getPath();
        }
        if (value == null) {
            return Lang.get("common.na");
        }
        return StringEscapeUtils.escapeHtml4(value);
    }

    /**
     * Whether the backup type (full or incremental) of the last recovery point is worth showing:
     * for backups to a repository that keeps full backups, not for replicas nor forever-incremental
     * repositories.
     */
    public boolean showBackupType(@N String targetParentVid, ApiConstants.JOB_TYPE jobType) {
        if (jobType != ApiConstants.JOB_TYPE.BACKUP && jobType != ApiConstants.JOB_TYPE.BACKUP_COPY
                && jobType != ApiConstants.JOB_TYPE.FILE_LEVEL) {
            return false;
        }
        if (targetParentVid == null) {
            return false;
        }
        try {
            Object parent = InventoryUtils.get(gr, targetParentVid);
            return parent instanceof BackupRepository repository && !repository.isForeverIncremental();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }
}
