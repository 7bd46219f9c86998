/*
 * Defines the event for the saving of a single monitoring report. It carries the report id and the
 * monitoring type, sets a fixed title and description, and offers only getters, so the values
 * cannot change after construction.
 */
package com.company.product.services.datasecurity.report.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The registration is parallel to the delete event, with its own uuid and id but the same
 * transient, silent and severity settings.
 */
@EventObject(uuid = "59FFBCA02CBA11EDA2610242AC120002",
        id = "monitoringReportSave",
        isTransient = true, isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})

public class MonitoringReportSavedEvent extends AbstractEvent {


    private Long reportId;
    private CommonConstants.MONITORING_TYPE hvType;

    public MonitoringReportSavedEvent(Long reportId, CommonConstants.MONITORING_TYPE hvType) {
        this.reportId = reportId;
        this.hvType = hvType;

        // The title and the description use one key, distinct from the delete event's key.
        setL7Title("monitoring.report.event.di.saved.data.text");
        setL7Description("monitoring.report.event.di.saved.data.text");
    }

    public Long getReportId() {
        return reportId;
    }

    public CommonConstants.MONITORING_TYPE getHvType() {
        return hvType;
    }
}
