package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.util.RansomwareEventCustomInfoUtil;

@EventObject(uuid = "9A5B884BC13C4FEB9753DB38EF70A47D", id = "error349", supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError349 extends AbstractJobEvent implements CustomInfoAware {

    private byte[] customInfo;

    /***
     * @param job       to retrieve id and source details.
     * @param backupName  the name of the backup.
     * @param reason    the reason shown in the description.
     * @param diskName  the name of the disk.
     * @param scanLog Ransomware scan log
     */
    public EventError349(final Job job, final String backupName, final String reason, final String diskName, final RansomwareScanLog scanLog) {

        // job may be null; the event then has no job info but still gets its title, text and scan
        // data.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error349.title", backupName);
        // The reason and disk name fill the text in that order.
        setL7Description("notification.error349.text", reason, diskName);

        // The scan log is stored as custom info bytes built by the util.
        setCustomInfo(RansomwareEventCustomInfoUtil.toCustomInfoBytes(scanLog));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        // Stores the given array as is, without copying it.
        this.customInfo = customInfo;
    }
}
