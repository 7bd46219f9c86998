/*
 * Builds a platform event reporting that a ransomware scan exceeded its workload. The constructor
 * sets a localized title naming the source and a description with no arguments, then stores the
 * operation uuid, status and activity id.
 */
package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

@EventObject(uuid = "7BCC05C023F7438CABFADD243EC0709C", id = "scsv1", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
@Getter
public class RansomwareScanExceedWorkloadEvent extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Shared static activity type uuid, exposed through getRParam alongside the activity id held
    // in lParam.
    private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();

    private String operationUuid;
    private Activity.STATUS status;

    public RansomwareScanExceedWorkloadEvent(String operationUuid, Long activityId, String sourceName, Activity.STATUS status) {
        setL7Title("services.ransomware.scan.exceed.workload.title", sourceName);

        // Unlike the title, this description key gets no arguments.
        setL7Description("services.ransomware.scan.exceed.workload.text");

        this.operationUuid = operationUuid;
        this.status = status;
        this.lParam = activityId;
    }

    // Hand-written because class-level @Getter does not generate getters for static fields.
    public Long getRParam() {
        return rParam;
    }
}
