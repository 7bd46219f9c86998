/*
 * Request object that carries the fields for saving a ransomware scan configuration, including its
 * schedule and retry settings.
 */
package com.company.product.services.ransomware.configuration.core.call;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Lombok generates accessors, equals, hashCode and toString, and chain = true makes each setter
 * return this.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SaveRansomwareScanConfigurationRequest {

    private Long id;
    private ApiConstants.RANSOMWARE_SCAN_CONFIGURATION_STATE state;
    private ApiConstants.SCAN_MODE scanMode;
    private DateTime startDate;
    private DateTime endDate;
    private ApiConstants.SCAN_METHOD scanMethod;
    private Long scanServerId;
    private Long scanTimeOut;
    private ApiConstants.SCAN_TRIGGER_TYPE triggerType;

    // Schedule related fields

    private Long scheduleId;
    /**
     * Lombok names the accessors isScheduleChanged() and setScheduleChanged(boolean), and the
     * field is false unless set.
     */
    private boolean isScheduleChanged;

    private Integer autoRetryFailedSavepoints;

    private Integer retryInterval;
}
