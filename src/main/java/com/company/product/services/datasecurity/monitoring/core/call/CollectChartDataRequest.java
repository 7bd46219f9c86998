/*
 * Mutable request for chart data about one object: a vid, hypervisor type, counter type, a from/to
 * range and a date filter. Each setter returns this, so a request is built in one chained
 * expression, and toString prints every field for display.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

public class CollectChartDataRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    private MonitoringCollectedData.COUNTER_TYPE counterType;
    /**
     * Boxed Long, so null means the bound was never set; the shown code does not check that
     * fromDate precedes toDate.
     */
    private Long fromDate;
    private Long toDate;
    private VmwareMntConstants.MONITORING_DATE_FILTER filter;

    public String getVid() {
        return vid;
    }

    public CollectChartDataRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public CollectChartDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringCollectedData.COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public CollectChartDataRequest setCounterType(MonitoringCollectedData.COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public CollectChartDataRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public Long getToDate() {
        return toDate;
    }

    public CollectChartDataRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    public VmwareMntConstants.MONITORING_DATE_FILTER getFilter() {
        return filter;
    }

    public CollectChartDataRequest setFilter(VmwareMntConstants.MONITORING_DATE_FILTER filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String toString() {
        // vid is printed inside single quotes; null fields print as the text null.
        return "CollectChartDataRequest{" +
                "vid='" + vid + '\'' +
                ", hvType=" + hvType +
                ", counterType=" + counterType +
                ", fromDate=" + fromDate +
                ", toDate=" + toDate +
                ", filter=" + filter +
                '}';
    }
}
