package com.company.product.api.services.datasecurity.monitoring;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.datasecurity.common.dto.DonutChartDto;
import com.company.product.api.services.datasecurity.common.dto.FirstTimeDataRequestDto;
import com.company.product.api.services.datasecurity.common.dto.HorizontalBarChartDto;
import com.company.product.api.services.datasecurity.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.datasecurity.common.dto.RadialBarChartDto;
import com.company.product.api.services.datasecurity.monitoring.dto.CollectChartDataRequestDto;
import com.company.product.api.services.datasecurity.monitoring.dto.InfrastructureChartRequestDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringSummaryDto;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.ui.api.filter.ListResponse;
import org.joda.time.DateTime;

import java.util.List;

/**
 * Remote API of monitoring.
 */
public interface MonitoringManagement {

    void saveMonitoring(MonitoringDto dto) throws MonitoringManagementException;

    MonitoringDto getMonitoring(ApiConstants.HvType hvType) throws MonitoringManagementException;

    RadialBarChartDto getRadialBarChartData(CollectChartDataRequestDto request) throws MonitoringManagementException;

    MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringManagementException;

    String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType, SiteRecoveryActionDto.TYPE actionType) throws MonitoringManagementException;

    List<DateTime> collectValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException;

    boolean isExistedMonitoredItem(ApiConstants.HvType hvType) throws MonitoringManagementException;

    List<String> getMonitoredContainerVids(ApiConstants.HvType hvType) throws MonitoringManagementException;

    DateTime getFirstDateTimeCollectedData(FirstTimeDataRequestDto request) throws MonitoringManagementException;

    DonutChartDto getInfraDonutChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException;

    HorizontalBarChartDto getInfraHorizontalBarChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException;

    MonitoringSummaryDto getMonitoringSummary(ApiConstants.HvType hvType) throws MonitoringManagementException;

    ListResponse<InventoryNode> getMonitoringNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;
}
