package com.company.product.services.reporting.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Reads the recovery points that jobs made within a period, for the recovery point size report.
 */
@Repository
public class ReportingDao {

    @Autowired
    private GenericResolver gr;

    /**
     * The recovery points of the jobs in the group and its subgroups.
     */
    public RecoveryPointSizeReportDataResponse getInfoReportForJobs(Long groupId, @N DateTime start, @N DateTime finish) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<Job> jobs = new ArrayList<>();
                collectJobs(gr.get(Group.class, groupId), jobs);
                return (T) collect(jobs, start, finish);
            }
        });
    }

    /**
     * The recovery points of the job.
     */
    public RecoveryPointSizeReportDataResponse getInfoReportForJob(Long jobId, @N DateTime start, @N DateTime finish) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) collect(List.of(gr.get(Job.class, jobId)), start, finish);
            }
        });
    }

    private void collectJobs(Group group, List<Job> jobs) {
        jobs.addAll(gr.getMultipleByAttribute(Job.class, null, Group.FIELD_GROUP, group));
        for (Group child : gr.getMultipleByAttribute(Group.class, null, Group.FIELD_GROUP, group)) {
            collectJobs(child, jobs);
        }
    }

    private RecoveryPointSizeReportDataResponse collect(List<Job> jobs, DateTime start, DateTime finish) {
        List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfos = new ArrayList<>(jobs.size());
        long totalPoints = 0;
        long totalSize = 0;
        boolean anySize = false;
        int totalBackups = 0;
        for (Job job : jobs) {
            boolean toTape = job.isBackupCopyToTape();
            ReportRecoveryPointInfoDto.JobInfoDto jobInfo = new ReportRecoveryPointInfoDto.JobInfoDto()
                    .setJobName(job.getName())
                    .setJobAdded(job.getAdded() == null ? 0 : job.getAdded().getMillis())
                    .setDataStorageType(job.getTargetStorageType())
                    .setJobType(job.getType())
                    .setHvType(job.getHvType())
                    .setUuid(job.getUuid())
                    .setBackupToTape(toTape)
                    .setShowTotalSize(!toTape);
            List<ReportRecoveryPointInfoDto.BackupObjectInfoDto> backupInfos = new ArrayList<>();
            for (BackupObject backupObject : backupObjectsOf(job)) {
                ReportRecoveryPointInfoDto.BackupObjectInfoDto backupInfo =
                        new ReportRecoveryPointInfoDto.BackupObjectInfoDto(backupObject, job.getName(), toTape, start, finish);
                backupInfos.add(backupInfo);
                long size = backupInfo.getTotalSizes() == null ? 0 : backupInfo.getTotalSizes();
                jobInfo.increase(backupInfo.getPoints(), size, 1);
            }
            jobInfo.setBackupObjectInfos(backupInfos);
            jobInfos.add(jobInfo);
            totalPoints += jobInfo.getPoints();
            totalBackups += jobInfo.getBackups();
            if (!toTape) {
                totalSize += jobInfo.getTotalSizes();
                anySize = true;
            }
        }
        return new RecoveryPointSizeReportDataResponse(jobInfos, totalPoints, anySize ? totalSize : null, totalBackups);
    }

    /**
     * The backup objects that the objects of the job write to.
     */
    private Set<BackupObject> backupObjectsOf(Job job) {
        Set<BackupObject> backupObjects = new LinkedHashSet<>();
        for (JobObject jobObject : job.getObjects()) {
            Object target = jobObject.getTargetVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetVid());
            if (target instanceof BackupObject backupObject) {
                backupObjects.add(backupObject);
            }
        }
        return backupObjects;
    }
}
