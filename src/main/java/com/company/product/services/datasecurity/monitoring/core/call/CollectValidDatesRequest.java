/*
 * Mutable request for the valid dates of one object's data: a vid, hypervisor type, optional
 * from/to bounds and a counter type. Setters return this for chaining.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.constants.CommonConstants;

public class CollectValidDatesRequest {

    /**
     * Nested enum with four counters, distinct from MonitoringCollectedData.COUNTER_TYPE used by
     * the other requests, so a value from one cannot be passed where the other is expected.
     */
    public enum COUNTER_TYPE {

        CPU_USAGE_AVERAGE,
        MEMORY_USAGE_AVERAGE,
        DISK_USAGE_AVERAGE,
        CPU_USAGEMHZ_AVERAGE
    }

    private String vid;
    private CommonConstants.HvType hvType;
    /**
     * Boxed Longs, so null means the bound was left unset.
     */
    private Long fromDate;
    private Long toDate;
    private COUNTER_TYPE counterType;

    public String getVid() {
        return vid;
    }

    public CollectValidDatesRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public CollectValidDatesRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public CollectValidDatesRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public Long getToDate() {
        return toDate;
    }

    public CollectValidDatesRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    public COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public CollectValidDatesRequest setCounterType(COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }
}
