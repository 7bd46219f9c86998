/*
 * Defines the failure event for a protection coverage report that cannot be created, registered as
 * non-transient with error, warning or info severity. Unlike the group and job variants, the
 * description has no subject name and carries only the reason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "2C904F825D669C06015D669C068B0000",
        id = "reporting.protection.coverage.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class CannotCreateProtectionCoverageReportEvent extends AbstractEvent {

    public CannotCreateProtectionCoverageReportEvent(String reason) {
        setL7Title("event.reporting.protection.coverage.failed.title");
        // A null reason is replaced by the common.reason.logs key before getReason wraps it.
        setL7Description("event.reporting.protection.coverage.failed.text",
                getReason(null != reason ? reason : I18nKeyUtils.i18nKey("common.reason.logs")));
    }

}
