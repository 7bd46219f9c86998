/*
 * Builds the event emitted when a ransomware scan finishes. An optional scan log is serialized to
 * UTF-8 bytes as custom info. The description combines the activity name, the scanned savepoint
 * count with a pluralized label, the time spent and an optional detail line.
 */
package com.company.product.services.ransomware.run.core.events;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;

import java.nio.charset.StandardCharsets;

import lombok.Data;

@EventObject(uuid = "B9743D18A5F0413386C575FC93A463CF", id = "rd5", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
@Data
public class RansomwareScanFinishedEvent extends AbstractEvent implements CustomInfoAware {
    // Same value as the id in @EventObject, kept as a constant for other code to refer to.
    public final static String RANSOMWARE_SCAN_FINISHED_EVENT = "rd5";

    private String operationUuid;
    private Activity.STATUS status;
    private byte[] customInfo;

    public RansomwareScanFinishedEvent(String operationUuid, String activityName, int secondsSpent, Activity.STATUS status, int scannedSavepointCount, RansomwareScanLog scanLog) {
        setL7Title("services.ransomware.scan.finished.title");

        // Stays empty when there is no scan log, so the detail argument is blank and customInfo
        // stays null.
        String detail = "";
        if (scanLog != null) {
            setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
            detail = Lang.get("services.ransomware.scan.finished.detail.text");
        }

        // The localized savepoint label gets a {0} placeholder appended and is passed with the
        // count to pluralFormat.
        final String savepointText = RenderingUtils.pluralFormat(Lang.get("common.type.sp") + "{0}", scannedSavepointCount);

        setL7Description("services.ransomware.scan.finished.text", activityName, scannedSavepointCount, savepointText, com.company.product.utils.RenderingUtils.prettySeconds(secondsSpent), detail);

        this.operationUuid = operationUuid;
        this.status = status;
    }
}
