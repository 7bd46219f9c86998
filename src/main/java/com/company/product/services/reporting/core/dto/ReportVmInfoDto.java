package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recover VM information DTO class
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportVmInfoDto {

    /**
     * Recovered VM as shown in a report, with its screenshot, last recovery point, last job state
     * and detected threats.
     */
    private String id;
    private String name;
    private String icon;
    private int iconPos;
    private String screenshotName;
    private String screenshotPath;
    private String screenshotId;
    private Map<String, Object> properties;
    private STATE lrState;
    private DateTime lastSavePoint;
    private String detectedThreats;

    /**
     * Constructor -- set all data members.
     *
     * @param id              VM identifier
     * @param name            VM name
     * @param icon            VM icon
     * @param iconPos         VM icon position
     * @param properties      VM properties map
     * @param screenshotPath  screenshot path
     * @param screenshotName  screenshot name
     * @param screenshotId    screenshot identifier
     * @param lastSavePoint   date of last recover point
     * @param lrState         status of last job
     * @param detectedThreats detected threats
     */
    public ReportVmInfoDto(final String id, final String name, final String icon, final int iconPos,
                           final Map<String, Object> properties, final String screenshotPath,
                           final String screenshotName, final String screenshotId, final DateTime lastSavePoint,
                           final ReportVmInfoDto.STATE lrState, final String detectedThreats) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.iconPos = iconPos;
        // The map is stored as given, so later changes by the caller show up in this object.
        this.properties = properties;
        this.screenshotName = screenshotName;
        this.screenshotPath = screenshotPath;
        this.screenshotId = screenshotId;
        this.lastSavePoint = lastSavePoint;
        this.lrState = lrState;
        this.detectedThreats = detectedThreats;
    }

    /**
     * VM status states enumeration
     */
    public enum STATE {
        SCHEDULED, DEMAND, WAITING,
        RUNNING, STOPPED, FAILED, SUCCEEDED, SKIPPED
    }

}
