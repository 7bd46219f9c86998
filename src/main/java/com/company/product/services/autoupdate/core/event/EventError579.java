/*
 * Event reporting that a download went over the maximum size, with the limit in gigabytes as its
 * description parameter.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "D5464BBB69AC4A91AEF16F350D99DCFE",
    id = "error579",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class EventError579 extends AbstractEvent {

    // DownloadInstallerOperation raises this as an alarm with 2, the same figure its size check
    // and failure message use.
    public EventError579(long maxDownloadSizeGb) {
        setL7Title("notification.error579.title");
        setL7Description("notification.error579.text", maxDownloadSizeGb);
    }

}
