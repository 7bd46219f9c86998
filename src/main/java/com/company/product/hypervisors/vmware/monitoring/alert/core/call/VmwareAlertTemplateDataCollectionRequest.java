package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC;
import com.vmware.vim25.mo.ServiceInstance;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

import java.util.List;
import java.util.Map;

/**
 * Asks to collect, for an alert template, the metrics given of the VMs given (by MOR id, each with
 * its vid) since a date, through a connection that the caller holds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareAlertTemplateDataCollectionRequest {
    private Long alertTemplateId;
    private ServiceInstance si;
    private List<String> morIdList;
    private Map<String, String> mapMorIdVid;
    private List<METRIC> counterTypes;
    private DateTime startDate;
}
