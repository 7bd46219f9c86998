/*
 * Creates a warning-only job event whose title and text name the bottleneck detection feature and
 * the job, with the job linked both by its id and by an inventory id inside the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

@EventObject(uuid = "8A8380814F0CC378014F0CF3E738DCA1", id = "dtc001", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING})
public class EventDtc001 extends AbstractJobEvent {
    public EventDtc001(final Job job, final List<String> transporterVids) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // A null transporter list becomes an empty array, so the event then carries no related ids
        // instead of failing. Otherwise the list's ids are copied into a new array in list order.
        setRelatedVids(transporterVids == null ? new String[0] : transporterVids.toArray(new String[0]));
        final String featureName = Lang.get("notification.dtc001.feature.bottleneckDetection");
        setL7Title("notification.dtc001.title", featureName, job.getName());
        setL7Description("notification.dtc001.text", featureName, InventoryTypeService.toVid(job), job.getName());
    }
}
