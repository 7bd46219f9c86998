package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "FD91CD85B32D4AB3A626E3457BFCED3F", id = "joex30", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryTransporterNotAvailableAlarm extends AbstractJobEvent {

    public BackupRepositoryTransporterNotAvailableAlarm(Job job,
            BackupRepository repository,
            TransporterHost transporterHost,
            Identifiable sourceItem,
            JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(repository), toVid(transporterHost), toVid(sourceItem));
        setL7Title("notification.joex30.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex30.text",
                toVid(job),
                job.getName(),
                toVid(repository),
                repository.getName(),
                toVid(transporterHost),
                transporterHost.getName(),
                toVid(sourceItem),
                sourceItem.getName());
    }

    public BackupRepositoryTransporterNotAvailableAlarm(Job job,
            TapeCartridge tapeCartridge,
            TransporterHost transporterHost,
            Identifiable sourceItem,
            JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(tapeCartridge), toVid(transporterHost), toVid(sourceItem));
        setL7Title("notification.joex30.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex30.text",
                toVid(job),
                job.getName(),
                toVid(tapeCartridge),
                tapeCartridge.getName(),
                toVid(transporterHost),
                transporterHost.getName(),
                toVid(sourceItem),
                sourceItem.getName());
    }
}
