package com.company.product.services.job.management.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.job.management.core.model.Job;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RemoveBackupObjectsFromJobsResponse {

    /**
     * The backups that stay in jobs because those jobs are running.
     */
    private List<BackupObject> cannotBeRemoved = new ArrayList<>();

    private List<Job> changedJobs;
}
