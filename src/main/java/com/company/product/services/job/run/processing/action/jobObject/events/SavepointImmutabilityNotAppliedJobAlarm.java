/*
 * Builds a persistent job event for a savepoint on which immutability was not applied. It fills in
 * the job id, the inventory id of the backup object, and the localized title and description
 * arguments. The constructor does all the work, and a private helper formats the savepoint
 * creation time for the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.LocaleUtils;

/**
 * The event may be raised with info, error or warning severity, and it is marked non-transient.
 */
@EventObject(uuid = "59B73AC8A2DE4153AE98C67F8FDAB894",  id = "immu003"   , isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SavepointImmutabilityNotAppliedJobAlarm extends AbstractJobEvent {

    // The title gets the backup object name and the descriptor's source object text. The
    // description gets the savepoint creation time and then the repository name, in that order.
    public SavepointImmutabilityNotAppliedJobAlarm(Job job, BackupObject bo, Savepoint sp, BackupRepository br, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(bo));

        setL7Title("event.sp.immutability.not.applied.job.title"
                , bo.getName(), descriptor.getSourceObject(false));
        setL7Description("event.sp.immutability.not.applied.job.text"
                , created(sp)
                , br.getName());
    }

    // Returns the key for the generic unknown text when the savepoint has no creation time.
    // Otherwise it returns the time formatted with the third timestamp format, passing both its
    // localized and its English variant.
    private static Object created(Savepoint sp) {
        if(sp.getCreated() == null){
            return I18nKeyUtils.i18nKey("common.unknown");
        }
        else{
            return I18nKeyUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3(), LocaleUtils.getTimestampFormat3En());
        }
    }

}
