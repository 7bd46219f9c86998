/*
 * Builds an event for a ransomware scan that could not run. The failure reason enum picks a reason
 * message and decides whether a requirements link is added.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;

/*
 * This event is fired when ransomware scan cannot be executed.
 */
@EventObject(uuid = "1E91638DA3C54302811F0DDD4DA4FAED", id = "error351", supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError351 extends AbstractJobEvent {

    public enum FAILED_REASON {
        MOUNT_DISK_FAILED, OS_DISK_NOT_SELECTED, SCAN_SERVER_NOT_AVAILABLE
    }

    // Switching on failedReason throws NullPointerException when it is null, so callers must pass
    // one of the three enum values.
    public EventError351(final Long jobId, final FAILED_REASON failedReason, final String scanServerName, final String backupName) {
        boolean needLearnMoreLink = false;
        if (jobId != null) {
            setJobInfo(EventJobInfo.create(jobId));
        }

        I18nKey reasonKey = null;
        // SCAN_SERVER_NOT_AVAILABLE gives text1 with the server name plus the link.
        // MOUNT_DISK_FAILED gives text2 with the server name and no link. OS_DISK_NOT_SELECTED
        // gives text3 without the server name but with the link.
        switch (failedReason) {
            case SCAN_SERVER_NOT_AVAILABLE:
                reasonKey = Lang.toKey("notification.error351.text1", scanServerName);
                needLearnMoreLink = true;
                break;
            case MOUNT_DISK_FAILED:
                reasonKey = Lang.toKey("notification.error351.text2", scanServerName);
                break;
            case OS_DISK_NOT_SELECTED:
                reasonKey = Lang.toKey("notification.error351.text3");
                needLearnMoreLink = true;
                break;
            default:
                break;
        }

        setL7Title("notification.error351.title", backupName);
        // The reason key is passed as a nested argument. When the link flag is false, an empty
        // string fills the second slot.
        setL7Description("notification.error351.text", reasonKey, needLearnMoreLink ? ScanServerServiceConstants.LINK_REQUIREMENTS : "");
    }
}
