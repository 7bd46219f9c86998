/*
 * Builds a persistent job-execution event with id joex111 that reports an action failure which was
 * skipped. The constructor ties the event to the parent job's id and fills a localized title from
 * the phase. It fills a localized description from the job's vid, the job's name and the given
 * description. The error code and error stream are kept both as a Custom object and as its
 * serialized UTF-8 bytes.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.nio.charset.StandardCharsets;

@EventObject(id = JobActionFailureSkippedAlarm.JOEX_111,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING},
        uuid = "8A8380814BAF506C014BAF506CFE0000",
        isTransient = false)
public class JobActionFailureSkippedAlarm extends AbstractJobActionFailureEvent {

	public static final String JOEX_111 = "joex111";

	// The parent must be non-null, because its id, vid and name are read at once.
	public JobActionFailureSkippedAlarm(Job parent, String phase, String description, String errorCode,String errorStream) {
		super();

		setJobInfo(EventJobInfo.create(parent.getId()));

		setL7Title("notification." + JOEX_111 + ".title", phase);

		setL7Description("notification." + JOEX_111 + ".text", InventoryTypeService.toVid(parent), parent.getName(), description);

		// The bytes passed to setCustomInfo are a snapshot taken here, so changing the held Custom
		// object later does not change them.
		Custom custom = new Custom(errorCode,errorStream);
		customInfoHolder = custom;
		
		setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
	}
}
