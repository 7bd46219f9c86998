/*
 * Builds the job notification for error354. The title carries the backup job name and the
 * description carries the restore job name. Ransomware scan detail is attached as bytes that
 * getCustomInfo exposes for CustomInfoAware consumers. The two constructors differ only in where
 * those bytes come from: a whole scan log or a single infected-file record, each converted by
 * RansomwareEventCustomInfoUtil. Job info is set only when a job id is supplied.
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

/**
 * Event for error 354
 */
@EventObject(uuid = "7ABC4D0AD81041768CCC4FAE88806BA5", id = EventError354.ERROR_354, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError354 extends AbstractJobEvent implements CustomInfoAware {

    public static final String ERROR_354 = "error354";
    // Holds the bytes stored by the constructor; the getter returns this same array reference, not
    // a copy.
    private byte[] customInfo;

    public EventError354(Long jobId, String backupJobName, String restoreJobName, RansomwareScanLog log) {
        // A null job id leaves job info unset instead of passing null to EventJobInfo.create; the
        // title, description and payload are still filled.
        if (jobId != null) {
            setJobInfo(EventJobInfo.create(jobId));
        }
        setL7Title("notification.error354.title", backupJobName);
        setL7Description("notification.error354.text", restoreJobName);
        setCustomInfo(RansomwareEventCustomInfoUtil.toCustomInfoBytes(log));
    }

    public EventError354(Long jobId, String backupJobName, String restoreJobName, RansomwareEventInfo infectedFile) {
        if (jobId != null) {
            setJobInfo(EventJobInfo.create(jobId));
        }
        setL7Title("notification.error354.title", backupJobName);
        setL7Description("notification.error354.text", restoreJobName);
        // Same text as the scan-log constructor, but the payload describes one infected file
        // instead of the whole log.
        setCustomInfo(RansomwareEventCustomInfoUtil.toCustomInfoBytes(infectedFile));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
