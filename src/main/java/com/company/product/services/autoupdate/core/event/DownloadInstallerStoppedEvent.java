package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * This event is sent when the download of the installer was stopped
 */
@EventObject(
    uuid = "F0403720A5B2443989D80F14DA3F7C2B",
    id = "autoupdate.download.installer.stopped",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class DownloadInstallerStoppedEvent extends AbstractEvent {

    public DownloadInstallerStoppedEvent(int secondsSpent) {
        setL7Title("autoupdate.event.download.installer.stopped.title");
        setL7Description("autoupdate.event.download.installer.stopped.text", RenderingUtils.prettySeconds(secondsSpent));
    }
}
