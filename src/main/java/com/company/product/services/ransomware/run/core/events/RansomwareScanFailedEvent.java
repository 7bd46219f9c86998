/*
 * Builds a platform event reporting a failed ransomware disk scan. The constructor first turns the
 * scan response's failure reason into a localized sentence. It then puts that sentence, with the
 * formatted time spent, into the description, and stores the operation uuid, status and activity
 * id.
 */
package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanResponse;

import lombok.Getter;

@EventObject(uuid = "07454A64FCB744CFBBDF7EF6AE36EEE6", id = "rd1", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
@Getter
public class RansomwareScanFailedEvent extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();

    private String operationUuid;
    private Activity.STATUS status;

    public RansomwareScanFailedEvent(String operationUuid, Long activityId, String activityName, Activity.STATUS status, ExecuteDiskScanResponse.FAILED_REASON reason, int secondsSpent) {
        // Final and assigned in every branch, including default, so the compiler guarantees it is
        // set before use.
        final String reasonFailed;
        // A switch on a null enum throws NullPointerException, so a reason must always be passed.
        switch (reason) {
            case NONE_SAVEPOINT_SCANNED:
                reasonFailed = Lang.get("services.ransomware.scan.failed.text1");
                break;
            case TIMEOUT:
                reasonFailed = Lang.get("services.ransomware.scan.failed.text2");
                break;
            case SCAN_SERVER_UNAVAILABLE:
                reasonFailed = Lang.get("services.ransomware.scan.failed.text3");
                break;
            case SAVEPOINT_SCAN_FAILED:
                reasonFailed = Lang.get("services.ransomware.scan.failed.text5");
                break;
            // Every reason not listed above falls back to the text4 message; keys do not follow
            // case order, so text5 belongs to SAVEPOINT_SCAN_FAILED.
            default:
                reasonFailed = Lang.get("services.ransomware.scan.failed.text4");
                break;
        }

        setL7Title("services.ransomware.scan.failed.title", activityName);
        // Description arguments go duration first, then the reason sentence.
        setL7Description("services.ransomware.scan.failed.text", com.company.product.utils.RenderingUtils.prettySeconds(secondsSpent), reasonFailed);

        this.operationUuid = operationUuid;
        this.status = status;
        this.lParam = activityId;
    }

    public Long getRParam() {
        return rParam;
    }
}
