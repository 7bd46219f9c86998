/*
 * Builds a job event about a problem with one source VM during a job run. It links the event to
 * the job id and to the VM's inventory id, then fills localized title and description templates
 * with wording from the job type descriptor. The constructor reads everything it needs up front
 * and keeps only message arguments, and the annotation limits its severity to warning or error.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.util.Objects;

@EventObject(uuid = "8A8380814F07F854714F07F854E11234", id = "becr001", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr001 extends AbstractJobEvent {

    public EventBecr001(final Job job, final Identifiable sourceVm, final JobTypeDescriptor jobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        final Object actionName = Lang.lowercase(jobTypeDescriptor.getName(true));
        final String vmName = sourceVm.getName();
        final Object itemName = jobTypeDescriptor.getSourceObject(false);
        // Objects.equals keeps a null hypervisor type from throwing. Only an OFFICE365 job gets
        // the fixed office365.item key; every other type, null included, uses the descriptor's
        // source-disk wording.
        final Object targetName =
                Objects.equals(job.getHvType(), CommonConstants.HvType.OFFICE365) ? Lang.toKey("office365.item") : jobTypeDescriptor.getSourceDisk(false);

        setL7Title("notification.becr001.title", actionName, vmName, itemName);
        setL7Description("notification.becr001.text", vmName, actionName, itemName, targetName);
    }
}
