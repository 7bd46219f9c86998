/*
 * Holds the inputs for saving a monitoring report. Lombok generates a getter and setter for every
 * field, and chained accessors make each setter return the request itself, so a caller can build
 * one in a single expression. It adds no logic of its own beyond what AsyncSupportedRequest
 * brings.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class SaveMonitoringReportRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private String description;
    private CommonConstants.MONITORING_TYPE hvType;
    private MonitoringReport.REPORT_TYPE type;
    /**
     * The three array fields are unset until a setter assigns them, so readers must allow for null
     * as well as for empty arrays.
     */
    private MonitoringReportObjectDto[] objects;
    private MonitoringReportContainerDto[] containers;
    private String[] excludedVid;
    private String emailAddress;
    /**
     * This is a Boolean wrapper rather than a primitive, so it can be null, which is distinct from
     * false.
     */
    private Boolean isSentMail;
    private MonitoringReportScheduleDto schedule;
    private Long groupId;
    private MonitoringReport.REPORT_DATE_TYPE dateType;
    private DateTime fromDate;
    private DateTime toDate;

}
