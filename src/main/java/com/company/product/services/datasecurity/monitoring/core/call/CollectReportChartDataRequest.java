/*
 * Mutable request for report chart data: a vid, a type, a counter type, a from/to range and a date
 * filter, set through chained setters that return this. Unlike CollectChartDataRequest, the field
 * named hvType holds a CommonConstants.MONITORING_TYPE, not an HvType.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

public class CollectReportChartDataRequest {
    private String vid;
    /**
     * Typed MONITORING_TYPE despite its name, so the getter and setter below use that enum as
     * well.
     */
    private CommonConstants.MONITORING_TYPE hvType;
    private MonitoringCollectedData.COUNTER_TYPE counterType;
    /**
     * Boxed Longs: null means the bound was not given, and nothing here checks their order.
     */
    private Long fromDate;
    private Long toDate;
    private VmwareMntConstants.MONITORING_DATE_FILTER filter;

    public String getVid() {
        return vid;
    }

    public CollectReportChartDataRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.MONITORING_TYPE getHvType() {
        return hvType;
    }

    public CollectReportChartDataRequest setHvType(CommonConstants.MONITORING_TYPE hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringCollectedData.COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public CollectReportChartDataRequest setCounterType(MonitoringCollectedData.COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public CollectReportChartDataRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public Long getToDate() {
        return toDate;
    }

    public CollectReportChartDataRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    public VmwareMntConstants.MONITORING_DATE_FILTER getFilter() {
        return filter;
    }

    public CollectReportChartDataRequest setFilter(VmwareMntConstants.MONITORING_DATE_FILTER filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String toString() {
        // Prints all six fields, with vid in single quotes and nulls as the text null.
        return "CollectReportChartDataRequest{" +
                "vid='" + vid + '\'' +
                ", hvType=" + hvType +
                ", counterType=" + counterType +
                ", fromDate=" + fromDate +
                ", toDate=" + toDate +
                ", filter=" + filter +
                '}';
    }
}
