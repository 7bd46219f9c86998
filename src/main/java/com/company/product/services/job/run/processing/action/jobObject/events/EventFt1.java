/*
 * Raises a persistent warning or error job event for an action on a job, with the affected VM
 * names listed inside a nested reason key. The job itself, by vid and name, appears in both the
 * title and the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
        uuid = "8A8380814F07F854014F085F48BF0009",
        id = "ft1",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventFt1 extends AbstractJobEvent {
    private static final String SEPARATOR = ", ";

    public EventFt1(Job job, Object actionName, String[] vmNames) {
        // The names are joined with the separator, so {"a", "b"} becomes "a, b" and an empty array
        // gives an empty string.
        I18nKey reason = I18nKeyUtils.i18nKey("notification.ft.reason", String.join(SEPARATOR, vmNames));

        setL7Title("notification.ft1.title", toVid(job), job.getName());
        setL7Description("notification.ft1.text", actionName, toVid(job), job.getName(), reason);
        // No related vids are set; the VMs appear only as text inside the reason.
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
