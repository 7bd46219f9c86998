/*
 * Builds a persistent job-execution event with id joex113 that reports a failed pre-action of a
 * job. The constructor links the event to the parent job's id. It renders a title from the job's
 * vid and name, and a description from the phase plus the same vid and name. The error code and
 * error stream are stored as a Custom object and as its serialized UTF-8 bytes.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.nio.charset.StandardCharsets;

@EventObject(id = JobPreActionFailedAlarm.JOEX_113,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING},
        uuid = "C04CC93EC7ED4E1A90164403461D6483",
        isTransient = false)
public class JobPreActionFailedAlarm extends AbstractJobActionFailureEvent {

	public static final String JOEX_113 = "joex113";

	public JobPreActionFailedAlarm(Job parent, String phase, String errorCode, String errorStream) {
		super();

		setJobInfo(EventJobInfo.create(parent.getId()));

		// Unlike joex111, the title carries the job's identity rather than the phase, and there is
		// no free-text description argument.
		setL7Title("notification." + JOEX_113 + ".title", InventoryTypeService.toVid(parent), parent.getName());

		setL7Description("notification." + JOEX_113 + ".text", phase, InventoryTypeService.toVid(parent), parent.getName());

		// customInfoHolder keeps the object, while setCustomInfo gets a string copy fixed at this
		// point.
		Custom custom = new Custom(errorCode,errorStream);
		customInfoHolder = custom;
		
		setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
	}
}
