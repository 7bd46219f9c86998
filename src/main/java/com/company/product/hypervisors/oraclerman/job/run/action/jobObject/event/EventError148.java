/*
 * Builds the persistent job event used for a failed Oracle RMAN backup, which may be raised as an
 * error or a warning. It ties the event to the job and the database, puts the activity description
 * and the database name in the title, and falls back to a localized reason about the logs when no
 * reason text is given.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C90943455013442011H5HT4426R0001", isTransient = false, id = "error148", supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING } )
public class EventError148 extends AbstractJobEvent {
	
	public EventError148(Job job, OracleRmanDatabase database, JobTypeDescriptor descriptor, String reason) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(database));
		
		setL7Title("notification.error148.title", descriptor.getName(true), database.getName());
		// A null or empty reason is replaced by the common logs reason key, so the description
		// always carries some reason.
		setL7Description("notification.error148.text", getReason(reason != null && !reason.isEmpty() ? (Object) reason : (Object) I18nKeyUtils.i18nKey("common.reason.logs")));
	}
	
}
