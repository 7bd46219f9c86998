/*
 * Builds a persistent job event, raised as an error or a warning, for one Oracle RMAN database.
 * Its title holds only the database name, with no activity description. As in the other job
 * events, a null or empty reason falls back to a localized reason that points to the logs.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C90948G55013H22011H5HT4426R0110", isTransient = false, id = "error258", supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING } )
public class EventError258 extends AbstractJobEvent {
	
	public EventError258(Job job, OracleRmanDatabase database, String reason) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(database));
		
		setL7Title("notification.error258.title", database.getName());
		// An empty reason counts as missing, the same as null.
		setL7Description("notification.error258.text", getReason(reason != null && !reason.isEmpty() ? (Object) reason : (Object) I18nKeyUtils.i18nKey("common.reason.logs")));
	}
	
}
