/*
 * Defines the event for the removal of monitoring reports. It carries the ids of the removed
 * reports and the monitoring type, fixes its title and description at construction, and exposes
 * both values through read-only getters.
 */
package com.company.product.services.datasecurity.report.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

/**
 * The uuid and id register this event type. It is marked transient and silent, and only the three
 * listed severities are accepted.
 */
@EventObject(uuid = "C8B4EF184EB511EDBDC30242AC120002",
        id = "monitoringReportRemove",
        isTransient = true, isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})

public class MonitoringReportDeletedEvent extends AbstractEvent {


    private List<Long> idList;
    private CommonConstants.MONITORING_TYPE hvType;

    // The list is stored as the reference passed in, so later changes the caller makes to it show
    // through getIdList.
    public MonitoringReportDeletedEvent(List<Long> idList, CommonConstants.MONITORING_TYPE hvType) {
        this.idList = idList;
        this.hvType = hvType;

        // The title and the description are set to the same key string.
        setL7Title("monitoring.report.event.di.deleted.data.text");
        setL7Description("monitoring.report.event.di.deleted.data.text");
    }

    public List<Long> getIdList() {
        return idList;
    }

    public CommonConstants.MONITORING_TYPE getHvType() {
        return hvType;
    }
}
