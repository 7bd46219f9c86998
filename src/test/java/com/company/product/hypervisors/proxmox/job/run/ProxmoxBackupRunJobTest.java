package com.company.product.hypervisors.proxmox.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.operations.ScheduleIntervalOutOfRangeException;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.schedule.core.ScheduleServiceImpl;

/**
 * A backup job run, begun behind the licence check (the facades that add a Proxmox server, save and run a job are licensed): the
 * services below them add a Proxmox server that the emulated plugin serves, save a backup job of two of its VMs into a repository of the
 * emulated transporter and run it; each VM then has a recovery point in the repository, which a backup copy job copies into another
 * repository (its run ends with its post-run steps, the ICT among them). Two backup jobs saved with schedules are queued by the scheduler,
 * whose licence check refuses their runs with no licence; begun behind that check, a scheduled run of each makes its recovery point.
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxBackupRunJobTest {

    @Test
    void backsUpTwoVmsOfAnEmulatedProxmoxServerIntoARepository() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        assertEquals(List.of(backup.repoId + ":1", backup.repoId + ":1"), backup.recoveryPoints);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<JobExecutionStep.STATE> states = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
            for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                if (backup.jobId.equals(step.getJob().getId())) {
                    states.add(step.getState());
                }
            }
        }), BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), states);

        String copyRepoId = RunningProduct.createLocalRepository(RunningProduct.admin(), "PVE copies", "/tmp/proxmox-copy-" + System.currentTimeMillis());
        long copyJobId = -1;
        try {
            copyJobId = BackupJobRun.copy(ApiConstants.HvType.PROXMOX, "Proxmox backup copy " + backup.jobId, copyRepoId, backup.jobId);
            String copied = copyRepoId + ":1";
            assertEquals(List.of(List.of("SUCCEEDED", "SUCCEEDED", copied, copied), List.of("SUCCEEDED")),
                List.of(BackupJobRun.outcome(copyJobId), BackupJobRun.postRuns(copyJobId)));
        } finally {
            if (copyJobId >= 0) {
                BackupJobRun.remove(copyJobId);
            }
            call(RunningProduct.admin(), "BackupManagement", "remove", "[" + copyRepoId + ",true]");
        }
    }

    @Test
    void scheduledJobsAreQueuedRefusedByTheLicenceAndRunBehindIt() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        String repoId = RunningProduct.createLocalRepository(RunningProduct.admin(), "PVE scheduled", "/tmp/proxmox-scheduled-" + System.currentTimeMillis());
        List<Long> jobIds = new ArrayList<>();
        try {
            BackupJobRun.runAs(() -> {
                for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                    if (vm.getName().startsWith("emu-vm-") && backup.discoveryItem.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                        JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.PROXMOX)
                            .setName("Proxmox scheduled " + repoId + " " + vm.getName()).setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK)
                            .setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(everyMinutes(jobIds.size() + 1))
                            .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm))
                                .setTargetStorageVid("BACKUP_REPOSITORY-" + repoId).setPosition(0)});
                        jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId());
                    }
                }
            });
            assertQueuedWithin(jobIds, 60, 120);

            Path log = Path.of("logs/product.log");
            String names = "Proxmox scheduled " + repoId + " emu-vm-";
            String refused = Lang.get("services.job.execution.cannot.run4", names);
            refused = refused.substring(0, refused.indexOf(names) + names.length());
            for (int i = 0; i < 90 && !Files.readString(log).contains(refused); i++) {
                Thread.sleep(1000);
            }
            assertTrue(Files.readString(log).contains(refused), refused);
            List<JobExecution> runs = new ArrayList<>();
            BackupJobRun.runAs(() -> jobIds.forEach(id -> runs.addAll(gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, id)))));
            assertEquals(List.of(), runs);

            BackupJobRun.runAs(() -> {
                assertThrows(ScheduleIntervalOutOfRangeException.class, () -> jobService.saveJobSchedules(new SaveJobSchedulesRequest(gr.get(Job.class, jobIds.get(0)),
                    everyMinutes(0), false, false, null)));
                for (int i = 0; i < jobIds.size(); i++) {
                    jobService.saveJobSchedules(new SaveJobSchedulesRequest(gr.get(Job.class, jobIds.get(i)), everyMinutes(i + 3), false, false, null));
                }
            });
            assertQueuedWithin(jobIds, 180, 240);

            List<List<String>> outcomes = new ArrayList<>();
            for (Long id : jobIds) {
                BackupJobRun.runAs(() -> {
                    Long[] scheduleId = new Long[1];
                    gr.read(() -> scheduleId[0] = gr.get(Job.class, id).getJobSchedules().get(0).getId());
                    BasicAccountInfo system = BasicAccountInfo.createSystem();
                    context.getBean(JobExecutionService.class).queueJobRun(new QueueJobRunRequest(gr.get(Job.class, id), system, system, null, true,
                        JobRunTask.RUN_TYPE.ALL, null, null, null, null, null, null, null, null, null, scheduleId[0], false));
                });
                outcomes.add(BackupJobRun.outcome(id));
            }
            assertEquals(List.of(List.of("SUCCEEDED", repoId + ":1"), List.of("SUCCEEDED", repoId + ":1")), outcomes);
        } finally {
            for (Long id : jobIds) {
                BackupJobRun.remove(id);
            }
            call(RunningProduct.admin(), "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    private static ScheduleDto[] everyMinutes(int minutes) {
        return new ScheduleDto[] {new ScheduleDto().setEnabled(true).setType(ApiConstants.ScheduleType.PERIODICALLY).setEvery(minutes)
            .setEveryType(ApiConstants.EveryType.MINUTE).setTimezone("UTC").setPosition(1)};
    }

    /**
     * Waits (20 seconds at most) until each job's only schedule, at position 1, is in the scheduler's queue with its next run worked out,
     * and asserts that each next run comes within the job's interval (in seconds).
     */
    private static void assertQueuedWithin(List<Long> jobIds, long... intervals) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        ScheduleServiceImpl scheduler = RunningProduct.context().getBean(ScheduleServiceImpl.class);
        List<Long> seconds = new ArrayList<>();
        for (int i = 0; i < 20 && seconds.size() < jobIds.size(); i++) {
            Thread.sleep(1000);
            seconds.clear();
            BackupJobRun.runAs(() -> gr.read(() -> {
                for (Long id : jobIds) {
                    Job job = gr.get(Job.class, id);
                    JobScheduleProperties schedule = job.getJobSchedules().get(0);
                    if (schedule.getNextRun() != null && Integer.valueOf(1).equals(schedule.getPosition())
                        && scheduler.get("REGULAR_" + InventoryTypeService.toVid(job) + "_1") != null) {
                        seconds.add((schedule.getNextRun().getMillis() - System.currentTimeMillis()) / 1000);
                    }
                }
            }));
        }
        assertEquals(jobIds.size(), seconds.size(), seconds.toString());
        for (int i = 0; i < intervals.length; i++) {
            assertTrue(seconds.get(i) > -5 && seconds.get(i) <= intervals[i], seconds.toString());
        }
    }

    /**
     * For each job type and hypervisor that the job runner has a strategy for, every action bean that its strategies (job level and
     * object level, main and post run) ask for exists, and a job-level strategy that runs execution steps has its object-level half; so
     * does every action bean of the site recovery strategies (action level and item level).
     */
    @Test
    void everyActionAndStrategyThatTheRunsAskForExists() throws Exception {
        ApplicationContext context = RunningProduct.context();
        JobRunnerService runner = context.getBean(JobRunnerService.class);
        Map<String, Object> jobLevel = strategies(runner, "jobStrategyMap");
        Map<String, Object> objectLevel = strategies(runner, "jobObjectStrategyMap");
        Path sources = Path.of(System.getProperty("product.dist"), "..", "java");
        Pattern create = Pattern.compile("create\\(\\s*(?:[^,()]+,\\s*)?\"(\\w+)\"\\s*\\)");
        Set<String> missing = new TreeSet<>();
        for (Map<String, Object> level : List.of(jobLevel, objectLevel, strategies(runner, "siteRecoveryActionStrategyMap"),
            strategies(runner, "siteRecoveryActionItemStrategyMap"))) {
            for (Map.Entry<String, Object> strategy : level.entrySet()) {
                String code = "";
                for (Class<?> type = AopUtils.getTargetClass(strategy.getValue()); type != Object.class; type = type.getSuperclass()) {
                    Path file = sources.resolve(type.getName().replace('.', '/') + ".java");
                    code += Files.exists(file) ? Files.readString(file) : "";
                }
                Matcher name = create.matcher(code);
                while (name.find()) {
                    if (!context.containsBean(name.group(1))) {
                        missing.add(strategy.getKey() + " action " + name.group(1));
                    }
                }
                if (level == jobLevel && code.contains("\"RunExecutionSteps\"") && !objectLevel.containsKey(strategy.getKey())) {
                    missing.add(strategy.getKey() + " object-level strategy");
                }
                if (level == objectLevel && !jobLevel.containsKey(strategy.getKey())) {
                    missing.add(strategy.getKey() + " job-level strategy");
                }
            }
        }
        assertEquals(Set.of(), missing);
    }

    private static Map<String, Object> strategies(JobRunnerService runner, String name) throws Exception {
        Field field = JobRunnerService.class.getDeclaredField(name);
        field.setAccessible(true);
        Map<String, Object> strategies = new HashMap<>();
        ((Map<?, ?>) field.get(AopProxyUtils.getSingletonTarget(runner) == null ? runner : AopProxyUtils.getSingletonTarget(runner)))
            .forEach((key, strategy) -> strategies.put(key.toString(), strategy));
        return strategies;
    }
}
