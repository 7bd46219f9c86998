/*
 * Builds a platform event reporting that a ransomware scan run could not find a drive letter for a
 * source. The title names the source and its type, the description shows the time spent, and the
 * activity id is kept as lParam.
 */
package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

@EventObject(uuid = "2CA36CC5F7E44728A16EC54E03AEF6E4", id = "rd10", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
@Getter
public class RansomwareScanRunDriveLetterNotFoundEvent extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static activity type uuid, returned through a hand-written getRParam because class-level
    // @Getter does not cover static fields.
    private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();

    public RansomwareScanRunDriveLetterNotFoundEvent(String sourceName, String sourceType, Long activityId, int secondsSpent) {
        setL7Title("services.ransomware.scan.run.drive.letter.not.found.title", sourceName, sourceType);

        setL7Description("services.ransomware.scan.run.drive.letter.not.found.text", com.company.product.utils.RenderingUtils.prettySeconds(secondsSpent));

        this.lParam = activityId;
    }

    public Long getRParam() {
        return rParam;
    }
}
