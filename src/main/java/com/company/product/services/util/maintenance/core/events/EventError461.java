/*
 * Builds a notification event reporting that some or all tenants failed. The description key is
 * chosen by comparing the number of failed names with the total tenant count. The failed names are
 * attached as custom info, serialized and encoded as UTF-8 bytes. The annotation declares info,
 * error and warning as the supported severities.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@EventObject(uuid = "20260813C4F27A9E5B1D08364AE7F250",
             id = "error461",
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                    PlatformEventConstants.SEVERITY.ERROR,
                                    PlatformEventConstants.SEVERITY.WARNING})
public class EventError461 extends AbstractEvent implements CustomInfoAware {

    /**
     * serialized list of failed tenant names, as UTF-8 bytes
     */
    private byte[] customInfo;

    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }

    // The list must be non-null because size() is called on it at once; the title is set before
    // the description and the custom info.
    public EventError461(List<String> failedTenantNames,
                         int totalTenants) {
        super();
        setL7Title("notification.error461.title");
        int failedCount = failedTenantNames.size();
        // Only exact equality picks the "all" text, e.g. 5 failed of 5 passes just the total 5,
        // while 2 of 5 passes 2 then 5; a count above the total also takes the partial branch.
        if (failedCount == totalTenants) {
            // full failure
            setL7Description("notification.error461.text.all",
                             totalTenants);
        } else {
            // partial failure
            setL7Description("notification.error461.text",
                             failedCount,
                             totalTenants);
        }
        // The names are copied into a new ArrayList before serializing, so the serializer always
        // gets an ArrayList whatever list type the caller passed.
        setCustomInfo(RenderingUtils.serialize(new ArrayList<>(failedTenantNames))
                                    .getBytes(StandardCharsets.UTF_8));
    }

}
