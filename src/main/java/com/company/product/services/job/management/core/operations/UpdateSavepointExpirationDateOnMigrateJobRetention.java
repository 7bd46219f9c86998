package com.company.product.services.job.management.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * When a job starts keeping savepoints by schedule, the savepoints its schedules made and that
 * follow the job's retention get the expiration date of their schedule's own retention.
 */
@Component
public class UpdateSavepointExpirationDateOnMigrateJobRetention extends AbstractJobManagementOperation {

    @Autowired
    @Lazy
    private JobSchedulingService jobSchedulingService;

    /**
     * Returns the ids of the savepoints whose expiration date changed.
     */
    public List<Long> run(Job job) throws JobServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) update(gr.reattach(job));
                }
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private List<Long> update(Job job) throws Exception {
        List<Long> changed = new ArrayList<>();
        for (JobObject jobObject : job.getObjects()) {
            Identifiable target = jobObject.getTargetVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetVid());
            if (!(target instanceof BackupObject)) {
                continue;
            }
            for (Savepoint savepoint : gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", target.getId())) {
                JobScheduleProperties schedule = scheduleOf(job, savepoint);
                if (schedule == null || !schedule.hasCustomRetentionSettingInfo() || !savepoint.followsJobRetention()) {
                    continue;
                }
                savepoint.setExpirationDate(jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepoint.getCreated(),
                        schedule.getCustomKeepSavepointType(), schedule.getCustomKeepSavepointCount()));
                gr.save(savepoint);
                changed.add(savepoint.getId());
            }
        }
        return changed;
    }

    private static JobScheduleProperties scheduleOf(Job job, Savepoint savepoint) {
        return job.getJobSchedules().stream()
                .filter(schedule -> schedule.getScheduleName() != null && schedule.getScheduleName().equals(savepoint.getScheduleName()))
                .findFirst()
                .orElse(null);
    }
}
