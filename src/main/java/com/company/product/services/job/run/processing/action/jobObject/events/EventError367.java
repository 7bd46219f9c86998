/*
 * Builds the job notification for error367. The title carries the affected object, and the
 * description carries the error reason and the infected nodes. The full ransomware scan log is
 * serialized to JSON through RenderingUtils and stored as UTF-8 bytes, which getCustomInfo exposes
 * for CustomInfoAware consumers. Job info is set only when a job is given.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;

import java.nio.charset.StandardCharsets;

@EventObject(uuid = "5B3839DEC13C4F37939CF97312B5BE1A", id = EventError367.ERROR_367, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError367 extends AbstractJobEvent implements CustomInfoAware {
    static final String ERROR_367 = "error367";
    private byte[] customInfo;

    public EventError367(Job job, String object, String errorReason, String infectNodes, RansomwareScanLog ransomwareScanLog) {
        // A null job skips job info but still builds the text and payload.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error367.title", object);
        setL7Description("notification.error367.text", errorReason, infectNodes);
        String json = RenderingUtils.serialize(ransomwareScanLog);
        // An explicit UTF-8 charset keeps the stored bytes independent of the platform default
        // charset.
        setCustomInfo(json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    // Replaces the payload reference as given; no copy or validation is made.
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
