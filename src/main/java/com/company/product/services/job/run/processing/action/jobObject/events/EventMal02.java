/*
 * Creates an error or warning event about a backup whose description carries a message and a disk
 * name, plus a serialized payload in customInfo exposed through CustomInfoAware. The two
 * constructors differ only in where that payload comes from: a RansomwareScanLog or a
 * RansomwareEventInfo, each turned into bytes by RansomwareEventCustomInfoUtil.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.ransomware.run.core.dto.RansomwareEventInfo;
import com.company.product.services.ransomware.util.RansomwareEventCustomInfoUtil;

@EventObject(
        uuid = "4302441212F84C13BC117D3293A3BCA7",
        id = EventMal02.MAL_02,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventMal02 extends AbstractJobEvent implements CustomInfoAware {
    // This is a compile-time constant, so the @EventObject annotation can reference it as its id.
    public static final String MAL_02 = "mal02";

    private byte[] customInfo;

    public EventMal02(Long jobId, String backupName, String message, String diskName, RansomwareScanLog scanLog) {
        // A null jobId skips only the job info; the title, description and custom info are still
        // set.
        if (jobId != null) {
            this.setJobInfo(EventJobInfo.create(jobId));
        }
        this.setL7Title("notification.error.mal02.title", backupName);
        this.setL7Description("notification.error.mal02.text", message, diskName);
        this.setCustomInfo(RansomwareEventCustomInfoUtil.toCustomInfoBytes(scanLog));
    }

    public EventMal02(Long jobId, String backupName, String message, String diskName, RansomwareEventInfo eventInfo) {
        if (jobId != null) {
            this.setJobInfo(EventJobInfo.create(jobId));
        }
        this.setL7Title("notification.error.mal02.title", backupName);
        this.setL7Description("notification.error.mal02.text", message, diskName);
        this.setCustomInfo(RansomwareEventCustomInfoUtil.toCustomInfoBytes(eventInfo));
    }

    @Override
    public byte[] getCustomInfo() {
        // The stored array itself is returned, so callers share it with the event.
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
