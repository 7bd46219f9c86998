package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.datasecurity.report.dto.HeaderInfoDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the VMware monitoring report template shows: the header, the settings, the summary figures
 * and the usage of each item of the report (name, CPU, memory, disk), as text.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringVmwareReportInfoDto {

    private HeaderInfoDto headerInfo;
    private MonitoringReportSettingDto settingDto;
    private MonitoringVmwareReportSummaryDto summaryDto;
    private List<String[]> usage;
}
