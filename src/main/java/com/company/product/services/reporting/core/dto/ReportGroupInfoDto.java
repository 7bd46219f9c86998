package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A group report, or a job history report built the same way: the header, the summary
 * properties, the runs of every job keyed by job, per-VM statistics, the target storages and the
 * calendar view of the runs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportGroupInfoDto {
    private DateTime createDate;
    private HeaderInfoDto headerInfo;
    private String lastRunStatus;
    private Map<Object, Object> mainProps;
    private Integer jobCount;
    private Map<Long, List<ReportJobInfoDto>> jobProps;
    private List<ReportJobGeneralInfoDto> jobGeneralProps;
    private String jobObjectType;
    private String processedVms;
    private String processedVmTemplates;
    private List<ReportVmStatsInfoDto> vmStats;
    private List<ReportVmStatsInfoDto> vmTemplateStats;
    private List<ReportStorageInfoDto> storages;
    private boolean showCalendarView;
    private ReportCalendarViewDto calendarView;
    private List<EventDto> events;
    private boolean showDetectedThreats;
}
