/*
 * Builds a critical job event about a source running out of space on a backup repository, linking
 * both the source and the repository. The repository type picks the description template.
 * S3-compatible repositories get a short over-quota text with only the repository id and name.
 * Others get a longer text whose optional parts are message keys chosen from the repository's
 * storage mode and federation membership.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F02783E014F03BD78870006", id = "error135", isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError135 extends AbstractJobEvent {

    public EventError135(final Job job, final Identifiable sourceVm, final BackupRepository repo, final JobTypeDescriptor jobTypeDescriptor) {
        // Empty strings fill the optional slots of the long description when a condition adds no
        // key, so that template always receives five arguments in the same order.
        Object spaceReclaimKey = "";
        Object learnMoreKey = "";
        Object federatedMemberKey = "";
        // equals is called on the returned storage type, so getDataStorageType must not return
        // null here. Only forever-incremental storage adds the space-reclaim hint and its
        // learn-more key.
        if (repo.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
            spaceReclaimKey = Lang.toKey("notification.error135.text.run.space.reclaim");
            learnMoreKey = Lang.toKey("notification.error135.text.run.space.reclaim.learn.more");
        }

        // A federated member that is also an FI job repository is described as standalone.
        if (repo.isFederatedRepositoryMember() && !repo.isFiJobRepository()) {
            federatedMemberKey = Lang.toKey("notification.error135.text.repo.federated.member");
        } else {
            federatedMemberKey = Lang.toKey("notification.error135.text.repo.standalone");
        }

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repo));
        setL7Title("notification.error135.title", jobTypeDescriptor.getName(true), sourceVm.getName(),
                jobTypeDescriptor.getSourceObject(false));

        if (BackupRepository.TYPE.isS3Compatible(repo.getType())) {
            setL7Description("notification.error135.text.over.quota", InventoryTypeService.toVid(repo), repo.getName());
        } else {
            setL7Description("notification.error135.text", InventoryTypeService.toVid(repo), repo.getName(), federatedMemberKey, spaceReclaimKey,
                    learnMoreKey);
        }
    }
}
