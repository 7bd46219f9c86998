/*
 * Creates an error or warning event about a backup; its title names the backup and its description
 * takes no arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;

@EventObject(
		uuid = "3A7C4D6FD0D143F88D80A6BB8806A12B",
		id = "mal00",
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventMal00 extends AbstractJobEvent {
	public EventMal00(Long jobId, String backupName) {
		// A null jobId leaves the event without job info; the title and description are set either
		// way.
		if (jobId != null) {
			this.setJobInfo(EventJobInfo.create(jobId));
		}
		this.setL7Title("notification.error.mal00.title", backupName);
		this.setL7Description("notification.error.mal00.text");
	}
}
