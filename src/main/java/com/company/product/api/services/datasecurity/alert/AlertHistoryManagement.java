package com.company.product.api.services.datasecurity.alert;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistoryDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistoryRequestDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistorySummaryDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of alert history.
 */
public interface AlertHistoryManagement {

    ListResponse<AlertHistoryDto> listAlertHistory(AlertHistoryRequestDto requestDto) throws AlertHistoryManagementException;

    AlertHistorySummaryDto getAlertHistorySummary(ApiConstants.HvType hvType) throws AlertHistoryManagementException;

    void dismissAlertHistory(String[] vids, ApiConstants.HvType hvType) throws AlertHistoryManagementException;
}
