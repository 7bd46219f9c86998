package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.nio.charset.StandardCharsets;

/**
 * Stored event type for a failed post-action; it can be emitted at any of the four listed
 * severities.
 */
@EventObject(id = JobPostActionFailedAlarm.JOEX_115,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING},
        uuid = "6F1C0B7E2D9A4C8B9E3F51A7D24C8B15",
        isTransient = false)
public class JobPostActionFailedAlarm extends AbstractJobActionFailureEvent {

	public static final String JOEX_115 = "joex115";

	// The parent job must not be null, since its id, vid and name are read.
	public JobPostActionFailedAlarm(Job parent, String phase, String errorCode, String errorStream) {
		super();

		setJobInfo(EventJobInfo.create(parent.getId()));

		setL7Title("notification." + JOEX_115 + ".title", InventoryTypeService.toVid(parent), parent.getName());

		setL7Description("notification." + JOEX_115 + ".text", phase, InventoryTypeService.toVid(parent), parent.getName());

		Custom custom = new Custom(errorCode, errorStream);
		customInfoHolder = custom;

		setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
	}
}
