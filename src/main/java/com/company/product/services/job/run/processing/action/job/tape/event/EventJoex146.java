/*
 * Builds the joex146 job event for a tape job, registered by the annotation as non-transient with
 * debug, error, info and warning severities. The constructor binds it to the job, relates it to
 * both the source object and the source cartridge, and fills the localized title and text from the
 * source name, the action, the cartridge, the job and the elapsed time.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "2C909434550134420155013442620016",
        id = "joex146",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventJoex146 extends AbstractTapeJobEvent {
    public EventJoex146(final Job job, final Identifiable source, final String actionKey, final TapeCartridge sourceCartridge, final long timePeriod) {
        super(job);

        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(sourceCartridge));
        // actionKey is localized through Lang.get before it enters the title, so callers pass a
        // key, not display text; timePeriod below is read as milliseconds by prettyMilliseconds.
        setL7Title("notification.joex146.title", source.getName(), Lang.get(actionKey));
        setL7Description("notification.joex146.text",
                CommonUtils.getNoneOnEmptyName(sourceCartridge),
                InventoryTypeService.toVid(job),
                job.getName(),
                RenderingUtils.prettyMilliseconds(timePeriod));
    }
}
