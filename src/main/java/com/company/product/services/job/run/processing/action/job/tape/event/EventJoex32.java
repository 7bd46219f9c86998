/*
 * Builds the joex32 job event, registered as non-transient with debug, error, info and warning
 * severities, bound to the job and related to one source object. Its title combines a capitalized
 * copy key, the object's name and a backup key, and its text shows timePeriod, taken as
 * milliseconds, in readable form.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "2C909434550134420155013442620001",
        id = "joex32",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventJoex32 extends AbstractTapeJobEvent {
    public EventJoex32(final Job job, final Identifiable sourceBo, final long timePeriod) {
        super(job);

        setRelatedVids(InventoryTypeService.toVid(sourceBo));
        // The copy and backup words are passed as i18n keys rather than finished text.
        setL7Title("notification.joex32.title", I18nKeyUtils.capitalize("common.copy"), sourceBo.getName(), I18nKeyUtils.i18nKey("common.backup"));
        setL7Description("notification.joex32.text", RenderingUtils.prettyMilliseconds(timePeriod));
    }
}
