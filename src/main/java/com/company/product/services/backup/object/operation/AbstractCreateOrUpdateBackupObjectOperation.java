package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the operations that account a backup object reported by a repository or a tape in the
 * product database.
 */
public abstract class AbstractCreateOrUpdateBackupObjectOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected JobService jobService;

    /**
     * The backup object of the repository with the uuid, or null when the repository has none.
     */
    protected BackupObject getBoByUuid(BackupRepository br, String uuid) {
        return gr.getSingleByAttribute(BackupObject.class, null, "uuid", uuid, "repository", br);
    }

    /**
     * The backup object with the uuid that no repository holds (a backup on tape), or null when
     * there is none.
     */
    protected BackupObject getBoByUuid(String uuid) {
        List<BackupObject> bos = gr.getMultipleByAttribute(BackupObject.class, null, "uuid", uuid);
        for (BackupObject bo : bos) {
            if (bo.getRepository() == null) {
                return bo;
            }
        }
        return null;
    }

    protected BackupObject.SOURCE_TYPE toBackupSourceType(AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        return DtoHelperService.convertTo(BackupObject.SOURCE_TYPE.class, sourceType);
    }

    /**
     * Records on the backup object the name and uuid of the job that writes it, when a job targets
     * it; the values stored before are kept otherwise, so a backup keeps the name of a removed job.
     */
    protected void updateJobNameAndJobUuidInternal(BackupObject bo) {
        if (bo.getId() == null) {
            return;
        }
        List<Job> jobs = jobService.collectJobsByTargetVidList(new String[] { InventoryTypeService.toVid(bo) }, null);
        if (!jobs.isEmpty()) {
            Job job = jobs.get(0);
            bo.setJobName(job.getName()).setJobUuid(job.getUuid());
        }
    }
}
