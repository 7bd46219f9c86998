/*
 * Builds the warning-only job notification for error433. It reports a wasted-size total in its
 * title and uses a fixed description with no arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 433
 */
@EventObject(uuid = "6921371312174CD1B8034A33004CAB2A",
	id = "error433", isTransient = false, supportedSeverities = PlatformEventConstants.SEVERITY.WARNING)
public class EventError433 extends AbstractJobEvent {

	public EventError433(Job job, int totalWasted) {
		setJobInfo(EventJobInfo.create(job.getId()));
		// The singular unit key is used only when totalWasted is exactly 1. Any other value,
		// including 0 or a negative number, takes the plural key. For example, 5 renders with
		// office365.mb.plural.
		setL7Title("notification.error433.title", totalWasted, Lang.toKey(totalWasted == 1 ? "office365.mb" : "office365.mb.plural"));
		setL7Description("notification.error433.text");
	}
}
