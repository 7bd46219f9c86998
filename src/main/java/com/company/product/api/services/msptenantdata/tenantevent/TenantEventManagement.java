package com.company.product.api.services.msptenantdata.tenantevent;

import com.company.product.api.services.event.EventManagementException;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventsRequest;
import com.company.product.api.services.msptenantdata.tenantevent.call.TenantEventCollectRequest;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventListDto;
import com.company.product.ui.api.filter.DataFilter;
import org.joda.time.DateTime;

/**
 * Remote API of the events collected from tenants.
 */
public interface TenantEventManagement {

    CollectTenantEventDataResponse collectTenantEventData(DateTime latestDateTime, DateTime oldestDateTime, int collectCount, Integer limitCollect, int totalRecords, boolean enabledDebugMode) throws EventManagementException;

    CollectTenantEventDataResponse collectTenantEventDataInCompatibilityMode(TenantEventCollectRequest request) throws EventManagementException;

    GetTenantEventResponse getListTenantEvents(GetTenantEventsRequest request) throws EventManagementException;

    void dismissTenantEvent(Long tenantEventId, Long eventId, String tid) throws EventManagementException;

    void dismissTenantEventById(Long id) throws EventManagementException;

    void dismissTenantEventsWithCriteria(DataFilter dataFilter) throws EventManagementException;

    void dismissTenantEventWithCriteria(DataFilter dataFilter) throws EventManagementException;

    TenantEventListDto<TenantEventDto> listEvents(GetTenantEventsRequest request) throws EventManagementException;
}
