/*
 * Exposes alert history listing, summary and dismissal over the remoting API by turning API
 * request objects into core calls on AlertHistoryService. Each method first converts the API-level
 * ApiConstants.HvType into the internal CommonConstants.HvType through DtoHelperService.convertTo
 * and then delegates. Every failure is rethrown as AlertHistoryManagementException. The class
 * keeps no state beyond the injected service.
 */
package com.company.product.services.datasecurity.alert.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.alert.AlertHistoryManagement;
import com.company.product.api.services.datasecurity.alert.AlertHistoryManagementException;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistoryDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistoryRequestDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistorySummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.alert.core.AlertHistoryService;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesResponse;
import com.company.product.ui.api.filter.ListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitoring alert history operations facade implementation
 */
@Service
@RemotingApiAction(AlertHistoryManagement.class)
public class AlertHistoryFacade implements AlertHistoryManagement {

    /**
     * Core service that does the real work; the facade only adapts arguments and exceptions around
     * it.
     */
    @Autowired
    private AlertHistoryService alertHistoryService;

    @RemotingApiMethod
    public ListResponse<AlertHistoryDto> listAlertHistory(AlertHistoryRequestDto requestDto)
            throws AlertHistoryManagementException {
        try {
            // Copies the filter, the total-count flag and the search flag unchanged; only the
            // hypervisor type needs converting between the two enum families.
            AlertHistoriesRequest request = new AlertHistoriesRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            AlertHistoriesResponse response = alertHistoryService.listAlertHistories(request);

            // Builds a raw ListResponse from the service's items and total, so generic type
            // checking on the returned list is bypassed here.
            return new ListResponse(response.getItems(), response.getTotal());
        } catch(Exception e) {
            // Every exception is wrapped, including runtime ones such as a NullPointerException
            // from a null requestDto, so callers only ever see AlertHistoryManagementException.
            throw new AlertHistoryManagementException(e);
        }
    }

    @RemotingApiMethod
    public AlertHistorySummaryDto getAlertHistorySummary(ApiConstants.HvType hvType) throws AlertHistoryManagementException {
        try {
            return alertHistoryService.getAlertHistorySummary(
                    DtoHelperService.convertTo(CommonConstants.HvType.class, hvType)
            );
        } catch(Exception e) {
            throw new AlertHistoryManagementException(e);
        }
    }

    /**
     * The vids array is passed on as received, with no null or empty check in this method.
     */
    @RemotingApiMethod
    public void dismissAlertHistory(String[] vids, ApiConstants.HvType hvType)
            throws AlertHistoryManagementException {
        try {
            alertHistoryService.dismissAlertHistory(
                    vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType)
            );
        } catch(Exception e) {
            throw new AlertHistoryManagementException(e);
        }
    }

}
