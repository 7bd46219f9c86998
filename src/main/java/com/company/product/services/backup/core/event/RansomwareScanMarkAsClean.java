/*
 * Builds an event recording that a source was marked as clean after a ransomware scan. The title
 * names the source and the descriptor's source object, and the description carries the reason.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "12B1D93434AD444A86F735031C35CD6E", id = "clean1", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class RansomwareScanMarkAsClean extends AbstractEvent {
    public RansomwareScanMarkAsClean(String sourceName, JobTypeDescriptor descriptor, String reason) {
        // descriptor must be non-null since getSourceObject is called on it here, with false as
        // its argument.
        setL7Title("services.ransomware.scan.mark.as.clean.title", sourceName, descriptor.getSourceObject(false));
        setL7Description("services.ransomware.scan.mark.as.clean.text", reason);
    }
}
