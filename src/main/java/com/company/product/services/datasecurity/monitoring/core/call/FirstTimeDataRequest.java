/*
 * Mutable request naming one object by vid, its hypervisor type and a MonitoringCollectedData
 * counter type, built through setters that return this for chaining.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

public class FirstTimeDataRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    private MonitoringCollectedData.COUNTER_TYPE counterType;

    public String getVid() {
        return vid;
    }

    public FirstTimeDataRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public FirstTimeDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringCollectedData.COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public FirstTimeDataRequest setCounterType(MonitoringCollectedData.COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }
}
