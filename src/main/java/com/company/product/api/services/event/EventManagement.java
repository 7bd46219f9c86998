package com.company.product.api.services.event;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventListDto;
import com.company.product.api.services.event.dto.GetAlarmSnapshotRequest;
import com.company.product.api.services.event.dto.GetEventsCountResponse;
import com.company.product.api.services.event.dto.GetEventsRequest;
import com.company.product.api.services.event.dto.GetEventsResponse;
import com.company.product.ui.api.filter.DataFilter;

import java.io.File;

/**
 * Remote API of events.
 */
public interface EventManagement {

    void dismissEvents(ApiConstants.TYPE type, Long id, ApiConstants.EVENT_SEVERITY severity, String searchPhrase) throws EventManagementException;

    void dismissEventsWithSource(ApiConstants.EVENT_SOURCE source, Long lParam, ApiConstants.EVENT_SEVERITY... severities) throws EventManagementException;

    void dismissEventsWithCriteria(DataFilter dataFilter) throws EventManagementException;

    void dismissEvent(Long id) throws EventManagementException;

    String getCustomInfo(Long id) throws EventManagementException;

    String getCustomTenantEventInfo(Long id, String tid) throws EventManagementException;

    AlarmsJobSnapshotDto getCountAlarmSnapshot(GetEventsRequest request) throws EventManagementException;

    AlarmsJobSnapshotDto getAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException;

    GetEventsCountResponse getNumberEvents(GetEventsRequest request) throws EventManagementException;

    GetEventsResponse getEvents(GetEventsRequest request) throws EventManagementException;

    EventListDto<EventDto> listEvents(GetEventsRequest request) throws EventManagementException;

    void removeAllEvents() throws EventManagementException;

    File exportEvents() throws EventManagementException;

    EventCounterHolderDto getCountByAlarmSeverity() throws EventManagementException;

    void createSampleEvents() throws EventManagementException;

    Object getEventsBySync(GetEventsRequest request) throws EventManagementException;
}
