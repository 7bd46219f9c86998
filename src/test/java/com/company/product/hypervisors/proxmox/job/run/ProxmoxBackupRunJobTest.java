package com.company.product.hypervisors.proxmox.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.run.jobRunner.JobRunnerService;

/**
 * A backup job run, begun behind the licence check (the facades that add a Proxmox server, save and run a job are licensed): the
 * services below them add a Proxmox server that the emulated plugin serves, save a backup job of two of its VMs into a repository of the
 * emulated transporter and run it; each VM then has a recovery point in the repository, which a backup copy job copies into another
 * repository (its run ends with its post-run steps, the ICT among them).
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
