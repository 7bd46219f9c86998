/*
 * Builds a critical job event reporting that a source's backup exceeded a repository limit,
 * linking the source and the repository. S3-compatible repositories get an over-quota text with
 * only the repository id and name. Every other repository gets a text that also shows the quota
 * size, plus optional hints for federated repositories and for forever-incremental storage.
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
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D60001", id = "error27", isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError27 extends AbstractJobEvent {
    public EventError27(final Job job, final Identifiable source, final BackupRepository repo, final long quota, final JobTypeDescriptor jobTypeDescriptor) {
        // The optional parts default to empty strings, so the long description keeps a fixed
        // argument order when a hint does not apply.
        String spaceReclaimKey = "";
        String learnMoreKey = "";
        String federatedMemberKey = "";
        if (repo.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
            spaceReclaimKey = Lang.get("notification.error27.text.run.space.reclaim");
            learnMoreKey = Lang.get("notification.error22.text.run.space.learn.more");
        }
        // Any federated repository adds this hint; membership and FI job repository status are not
        // checked here.
        if (repo.isFederatedRepository()) {
            federatedMemberKey = Lang.get("notification.error27.federated.text");
        }
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(repo));
        setL7Title("notification.error27.title", jobTypeDescriptor.getName(true), source.getName(),
                jobTypeDescriptor.getSourceObject(false));

        if (BackupRepository.TYPE.isS3Compatible(repo.getType())) {
            setL7Description("notification.error27.text.over.quota", InventoryTypeService.toVid(repo), repo.getName());
        } else {
            // RenderingUtils.prettyBytes turns the quota into a readable size. The quota is not
            // used on the S3-compatible path.
            setL7Description("notification.error27.text", RenderingUtils.prettyBytes(quota), federatedMemberKey,
                    InventoryTypeService.toVid(repo), repo.getName(), spaceReclaimKey, learnMoreKey);
        }
    }
}
