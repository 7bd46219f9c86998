package com.company.product.api.services.datasecurity.report.dto.ransomware;

import com.company.product.api.services.datasecurity.report.dto.HeaderInfoDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MonitoringRansomwareSummaryReportInfoDto {

    private HeaderInfoDto headerInfo;
    private MonitoringRansomwareSummaryDto summaryDto;
    private MonitoringReportSettingDto settingDto;
    private List<MonitoringRansomwareThreatDetailDto> threatDetailDtos;
}
