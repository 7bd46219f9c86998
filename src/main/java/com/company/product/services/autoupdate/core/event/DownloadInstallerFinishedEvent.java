package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * This event is sent when the installer of a new product version has been downloaded
 */
@EventObject(
    uuid = "885D3D8B1B9C4602AAEFCA2BC08DBCEE",
    id = "autoupdate.download.installer.finished",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
@Getter
public class DownloadInstallerFinishedEvent extends AbstractEvent {

    /**
     * The version that the downloaded installer updates to.
     */
    private final String productVersion;

    public DownloadInstallerFinishedEvent(String productVersion, int secondsSpent) {
        this.productVersion = productVersion;
        setL7Title("autoupdate.event.download.installer.finished.title");
        setL7Description("autoupdate.event.download.installer.finished.text", productVersion, RenderingUtils.prettySeconds(secondsSpent));
    }
}
