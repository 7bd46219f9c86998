package com.company.product.hypervisors.proxmox.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.http.HttpClient;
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
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

/**
 * A backup job run, begun behind the licence check (the facades that add a Proxmox server, save and run a job are licensed): the
 * services below them add a Proxmox server that the emulated plugin serves, save a backup job of two of its VMs into a repository of the
 * emulated transporter and run it; each VM then has a recovery point in the repository.
 */
class ProxmoxBackupRunJobTest {

    /** Repository folders of the emulated transporter outlive the run: each run uses its own. */
    private static final long RUN = System.currentTimeMillis();

    @Test
    void backsUpTwoVmsOfAnEmulatedProxmoxServerIntoARepository() throws Exception {
        HttpClient session = RunningProduct.admin();
        String repoId = createRepository(session);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        ProxmoxDiscoveryService discovery = context.getBean(ProxmoxDiscoveryService.class);
        JobService jobService = context.getBean(JobService.class);
        JobExecutionService runs = context.getBean(JobExecutionService.class);
        List<Object> made = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            ProxmoxDiscoveryItem di = discovery.create(new CreateProxmoxDiscoveryItemRequest().setName("h33b pve").setType(ProxmoxDiscoveryItem.TYPE.HOST)
                .setHost("pve.emulated").setUsername("root@pam").setPassword("secret").setPort(8006).setSshPort(22));
            made.add(di);
            discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
            List<JobObjectDto> objects = new ArrayList<>();
            gr.read(() -> {
                for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                    if (vm.getName().startsWith("emu-vm-") && di.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                        objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm)).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId)
                            .setPosition(objects.size()));
                    }
                }
            });
            assertEquals(2, objects.size());
            JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.PROXMOX).setName("h33b backup " + RUN)
                .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                .setObjects(objects.toArray(new JobObjectDto[0]));
            Long jobId = jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId();
            made.add(jobId);
            made.add(gr.get(Job.class, jobId));
            jobService.run(new RunJobRequest().setJobIds(new Long[] {jobId}).setRunType(JobRunTask.RUN_TYPE.ALL));
        }, BasicAccountInfo.createMasterSystem());

        List<String> recoveryPoints = new ArrayList<>();
        for (int i = 0; i < 120 && recoveryPoints.size() < 2; i++) {
            Thread.sleep(1000);
            recoveryPoints.clear();
            context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
                for (JobObject jo : gr.get(Job.class, (Long) made.get(1)).getObjects()) {
                    BackupObject bo = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                    if (bo != null && !bo.getSavepoints().isEmpty()) {
                        recoveryPoints.add(bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size());
                    }
                }
            }), BasicAccountInfo.createMasterSystem());
        }
        assertEquals(List.of(repoId + ":1", repoId + ":1"), recoveryPoints);

        // the other tests find the installation as they left it, once the run has ended
        for (int i = 0; i < 120 && runs.isRunningNow((Job) made.get(2)); i++) {
            Thread.sleep(1000);
        }
        List<JobExecutionStep.STATE> states = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
            for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                if (made.get(1).equals(step.getJob().getId())) {
                    states.add(step.getState());
                }
            }
        }), BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), states);
        context.getBean(RunAsService.class).runAs(() -> {
            jobService.remove(gr.get(Job.class, (Long) made.get(1)), false);
            discovery.rollback((ProxmoxDiscoveryItem) made.get(0));
        }, BasicAccountInfo.createMasterSystem());
        call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
    }

    /**
     * For each job type and hypervisor that the job runner has a strategy for, every action bean that its strategies (job level and
     * object level, main and post run) ask for exists, and a job-level strategy that runs execution steps has its object-level half.
     */
    @Test
    void everyActionAndStrategyThatTheRunsAskForExists() throws Exception {
        ApplicationContext context = RunningProduct.context();
        JobRunnerService runner = context.getBean(JobRunnerService.class);
        Map<String, Object> jobLevel = strategies(runner, "jobStrategyMap");
        Map<String, Object> objectLevel = strategies(runner, "jobObjectStrategyMap");
        Path sources = Path.of(System.getProperty("product.dist"), "..", "java");
        Pattern create = Pattern.compile("create\\(\\s*[^,()]+,\\s*\"(\\w+)\"\\s*\\)");
        Set<String> missing = new TreeSet<>();
        for (Map<String, Object> level : List.of(jobLevel, objectLevel)) {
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

    @SuppressWarnings("unchecked")
    private static Map<String, Object> strategies(JobRunnerService runner, String name) throws Exception {
        Field field = JobRunnerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return new HashMap<>((Map<String, Object>) field.get(AopProxyUtils.getSingletonTarget(runner) == null ? runner
            : AopProxyUtils.getSingletonTarget(runner)));
    }

    private static String createRepository(HttpClient session) throws Exception {
        String repo = "[{\"type\":\"LOCAL\",\"name\":\"h33b pve\",\"description\":\"\",\"repositoryType\":\"NORMAL\",\"path\":\"/tmp/h33b-pve-" + RUN
            + "\",\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"encryption\":false}]";
        String created = call(session, "BackupManagement", "create", repo);
        for (int i = 0; i < 30 && created.contains("\"type\":\"exception\""); i++) {
            Thread.sleep(2000);
            created = call(session, "BackupManagement", "create", repo);
        }
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        String answer = "";
        for (int i = 0; i < 60 && !answer.contains("\"attached\":true"); i++) {
            answer = call(session, "BackupManagement", "getBackupRepository", "[" + id.group(1) + "]");
            Thread.sleep(1000);
        }
        assertTrue(answer.contains("\"attached\":true"), answer);
        return id.group(1);
    }
}
