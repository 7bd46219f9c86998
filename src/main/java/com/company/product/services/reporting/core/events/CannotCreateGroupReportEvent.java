/*
 * Defines the failure event for a group report that cannot be created, registered as a
 * non-transient event that accepts error, warning or info severity. The constructor sets localized
 * title and description keys, with the group name placed in the description.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "8A9E9ED23B3925BC013B3930620B0001",
        id = "reporting.group.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class CannotCreateGroupReportEvent extends AbstractEvent {

    public CannotCreateGroupReportEvent(String groupName, String reason) {
        setL7Title("event.reporting.group.failed.title");
        // A null reason is replaced by the common.reason.logs key before getReason wraps it, so
        // the description always carries a reason.
        setL7Description("event.reporting.group.failed.text", groupName,
                getReason(null != reason ? reason : I18nKeyUtils.i18nKey("common.reason.logs")));
    }

}
