package com.company.product.services.reporting.core.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One run of a job as a report shows it: the header, the main properties (message key to value),
 * the processed VMs and templates, the target storages, the site recovery actions and the alarms
 * raised during the run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportJobInfoDto {
    private Long id;
    /**
     * Unique within one report, for example "job12-3".
     */
    private String uuid;
    private String jobName;
    private ApiConstants.JOB_TYPE jobType;
    private HeaderInfoDto headerInfo;
    private Map<Object, Object> mainProps;
    private String processedVms;
    private String processedVmTemplates;
    private List<ReportVmInfoDto> vmProps;
    private List<ReportVmInfoDto> vmTemplateProps;
    /**
     * Processed-items label key to the VMs listed under it.
     */
    private Map<Object, Object> vmInfoProps;
    private Map<Object, Object> vmTemplateInfoProps;
    private List<ReportStorageInfoDto> storages;
    private List<ReportSiteRecoveryActionInfo> actionProps;
    private List<EventDto> events;
}
