/*
 * Raises a persistent warning or error job event for an action on a job caused by a single source
 * VM. That VM is linked as a related vid and named inside a nested reason key.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
		uuid = "8A8380814F07F854114F085F48BF0009",
		id = "ft2",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventFt2 extends AbstractJobEvent {

	public EventFt2(Job job, Object actionName, Identifiable sourceVm) {
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(toVid(sourceVm));
		// The reason wraps the VM name in its own message key and is handed to the description as
		// a single argument after the job vid and name.
		I18nKey reason = I18nKeyUtils.i18nKey("notification.ft.reason", sourceVm.getName());
		this.setL7Title("notification.ft2.title", toVid(job), job.getName());
		this.setL7Description("notification.ft2.text", actionName, toVid(job), job.getName(), reason);
	}

}
