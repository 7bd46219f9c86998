/*
 * Builds a ransomware scan result event for a backup, with an optional job link, a title carrying
 * the backup name and a fixed description. RansomwareEventCustomInfoUtil converts the scan log to
 * bytes, which are kept in the customInfo field and exposed through the CustomInfoAware getter and
 * setter.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.ransomware.util.RansomwareEventCustomInfoUtil;

@EventObject(uuid = "BA4D8E0414A64E6C9353E996A3A04F02", id = "error348", supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError348 extends AbstractJobEvent implements CustomInfoAware {
    // This constant holds the same text as the id in the EventObject annotation.
    public final static String ERROR_348 = "error348";

    private byte[] customInfo;

    /***
     * @param jobId       the jobId.
     * @param backupName  the name of the backup.
     * @param scanLog Ransomware scan log
     */
    public EventError348(final Long jobId, final String backupName, final RansomwareScanLog scanLog) {
        // A null job id leaves the job info unset instead of failing, so callers without a job can
        // still build the event.
        if (jobId != null) {
            setJobInfo(EventJobInfo.create(jobId));
        }

        setL7Title("notification.error348.title", backupName);
        setL7Description("notification.error348.text");

        setCustomInfo(RansomwareEventCustomInfoUtil.toCustomInfoBytes(scanLog));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
