package com.company.product.bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

/**
 * A backup job of inventory items into a repository, saved and run behind the licence check (through the job service below the
 * licensed facade, as the master system account), as the job tests of the hypervisors do.
 */
public final class BackupJobRun {

    private BackupJobRun() {
    }

    /**
     * Saves a backup job of the given hypervisor type with the items into the repository (none where repoId is null) and runs it;
     * answers the saved job's id.
     */
    public static long saveAndRun(ApiConstants.HvType hvType, String name, String repoId, List<String> itemVids) throws Exception {
        return saveAndRun(ApiConstants.JOB_TYPE.BACKUP, hvType, name, repoId, itemVids, new JobOptionsDto());
    }

    /**
     * Saves a backup copy job of the backups that the backup job made (the targets of its objects) into the repository, keeping ten
     * recovery points, and runs it; answers the saved job's id.
     */
    public static long copy(ApiConstants.HvType hvType, String name, String repoId, long backupJobId) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        List<String> backupVids = new ArrayList<>();
        runAs(() -> gr.read(() -> gr.get(Job.class, backupJobId).getObjects().forEach(jo -> backupVids.add(jo.getTargetVid()))));
        return saveAndRun(ApiConstants.JOB_TYPE.BACKUP_COPY, hvType, name, repoId, backupVids,
            new JobOptionsDto().setRetentionPolicy(new RetentionPolicyDto().setMaxCount(10)));
    }

    private static long saveAndRun(ApiConstants.JOB_TYPE type, ApiConstants.HvType hvType, String name, String repoId, List<String> itemVids,
            JobOptionsDto options) throws Exception {
        List<JobObjectDto> objects = new ArrayList<>();
        for (String vid : itemVids) {
            objects.add(new JobObjectDto().setSourceVid(vid).setTargetStorageVid(repoId == null ? null : "BACKUP_REPOSITORY-" + repoId)
                .setPosition(objects.size()));
        }
        JobDto dto = new JobDto().setType(type).setHvType(hvType).setName(name)
            .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(options.setProfilingEnabled(false))
            .setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]));
        JobService jobService = RunningProduct.context().getBean(JobService.class);
        long[] id = new long[1];
        runAs(() -> {
            id[0] = jobService.saveJob(new SaveJobRequest().setDto(dto)).getJobId();
            jobService.run(new RunJobRequest().setJobIds(new Long[] {id[0]}).setRunType(JobRunTask.RUN_TYPE.ALL));
        });
        return id[0];
    }

    /**
     * Waits (two minutes at most) for the run to end and answers the states of its execution steps, then for each job object its
     * backup object's repository id and savepoint count ("repoId:count"), or null where the object has no backup object.
     */
    public static List<String> outcome(long jobId) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Job> job = new ArrayList<>();
        runAs(() -> job.add(gr.get(Job.class, jobId)));
        for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job.get(0))); i++) {
            Thread.sleep(1000);
        }
        List<String> outcome = new ArrayList<>();
        runAs(() -> gr.read(() -> {
            for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                if (step.getJob().getId() == jobId) {
                    outcome.add(step.getState().name());
                }
            }
            for (JobObject jo : gr.get(Job.class, jobId).getObjects()) {
                BackupObject bo = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                outcome.add(bo == null ? null : bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size());
            }
        }));
        return outcome;
    }

    /**
     * Runs the saved job again.
     */
    public static void run(long jobId) throws Exception {
        runAs(() -> RunningProduct.context().getBean(JobService.class).run(new RunJobRequest().setJobIds(new Long[] {jobId})
            .setRunType(JobRunTask.RUN_TYPE.ALL)));
    }

    /**
     * The states of the post-run steps (report, infrastructure change tolerance, locks ... after the items) of the job's runs.
     */
    public static List<String> postRuns(long jobId) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        List<String> states = new ArrayList<>();
        runAs(() -> gr.read(() -> {
            for (JobProcessExecutionStep step : gr.getAll(JobProcessExecutionStep.class)) {
                if (step.getType() == JobProcessExecutionStep.TYPE.POST_JOB_PROCESS && step.getJobExecution().getJob().getId() == jobId) {
                    states.add(step.getState().name());
                }
            }
        }));
        return states;
    }

    /**
     * Removes the job with the targets that it made (backups, recovered VMs), waiting (a minute at most) until the queued removal has
     * taken its backups out of the inventory, so that their repository may go next.
     */
    public static void remove(long jobId) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        List<String> targetVids = new ArrayList<>();
        runAs(() -> gr.read(() -> gr.get(Job.class, jobId).getObjects().forEach(jo -> targetVids.add(jo.getTargetVid()))));
        runAs(() -> RunningProduct.context().getBean(JobService.class).remove(gr.get(Job.class, jobId), false));
        boolean[] left = {true};
        for (int i = 0; i < 60 && left[0]; i++) {
            runAs(() -> gr.read(() -> left[0] = targetVids.stream()
                .anyMatch(vid -> vid != null && InventoryUtils.get(gr, vid) instanceof BackupObject)));
            if (left[0]) {
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The reason of each item of the job that failed, as its event tells it ("emu-vm-100: FlashBootDataCopy failed: ..."), sorted.
     */
    public static List<String> failureReasons(long jobId) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        Pattern failed = Pattern.compile("Processing of the VM (\\S+) in the job .* failed\\. Reason: (\\S+ failed: \\w+)");
        List<String> reasons = new ArrayList<>();
        runAs(() -> gr.read(() -> {
            for (Event event : gr.getAll(Event.class)) {
                Matcher reason = failed.matcher(String.valueOf(event.getDescription()));
                if (Long.valueOf(jobId).equals(event.getJobId()) && reason.find()) {
                    reasons.add(reason.group(1) + ": " + reason.group(2));
                }
            }
        }));
        reasons.sort(null);
        return reasons;
    }

    /**
     * Runs the action as the master system account.
     */
    public static void runAs(ExecuteClosure action) throws Exception {
        RunningProduct.context().getBean(RunAsService.class).runAs(action, BasicAccountInfo.createMasterSystem());
    }
}
