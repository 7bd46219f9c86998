package com.company.product.hypervisors.proxmox.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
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
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

/**
 * A backup of two VMs of an emulated Proxmox server in a repository of the emulated transporter, made once per test JVM, begun behind the
 * licence check (the facades that add a Proxmox server, save and run a job are licensed): the services below them add the server, save
 * the job and run it. Test classes that use it extend with {@link Removal}, which removes it once all tests of the JVM have run.
 */
final class ProxmoxBackup {

    /** Repository folders of the emulated transporter outlive the run: each run uses its own. */
    private static final long RUN = System.currentTimeMillis();

    private static ProxmoxBackup made;

    final String repoId;
    final Long jobId;
    final ProxmoxDiscoveryItem discoveryItem;
    /** "repository id:recovery point count" of each backed-up VM that has recovery points. */
    final List<String> recoveryPoints = new ArrayList<>();
    final List<Long> backupObjectIds = new ArrayList<>();
    final List<Long> recoveryPointIds = new ArrayList<>();

    private ProxmoxBackup(String repoId, Long jobId, ProxmoxDiscoveryItem discoveryItem) {
        this.repoId = repoId;
        this.jobId = jobId;
        this.discoveryItem = discoveryItem;
    }

    /** The backup, made at the first call; the job has ended when it answers. */
    static synchronized ProxmoxBackup made() throws Exception {
        if (made == null) {
            made = make();
        }
        return made;
    }

    private static ProxmoxBackup make() throws Exception {
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated PVE", "/tmp/proxmox-backup-" + RUN);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        ProxmoxDiscoveryService discovery = context.getBean(ProxmoxDiscoveryService.class);
        JobService jobService = context.getBean(JobService.class);
        JobExecutionService runs = context.getBean(JobExecutionService.class);
        List<Job> jobs = new ArrayList<>();
        List<ProxmoxDiscoveryItem> items = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            ProxmoxDiscoveryItem di = discovery.create(new CreateProxmoxDiscoveryItemRequest().setName("Emulated PVE").setType(ProxmoxDiscoveryItem.TYPE.HOST)
                .setHost("pve.emulated").setUsername("root@pam").setPassword("secret").setPort(8006).setSshPort(22));
            items.add(di);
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
            JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.PROXMOX).setName("Proxmox backup " + RUN)
                .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                .setObjects(objects.toArray(new JobObjectDto[0]));
            jobs.add(gr.get(Job.class, jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId()));
            jobService.run(new RunJobRequest().setJobIds(new Long[] {jobs.get(0).getId()}).setRunType(JobRunTask.RUN_TYPE.ALL));
        }, BasicAccountInfo.createMasterSystem());

        ProxmoxBackup backup = new ProxmoxBackup(repoId, jobs.get(0).getId(), items.get(0));
        for (int i = 0; i < 120 && backup.recoveryPoints.size() < 2; i++) {
            Thread.sleep(1000);
            backup.recoveryPoints.clear();
            backup.backupObjectIds.clear();
            backup.recoveryPointIds.clear();
            context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
                for (JobObject jo : gr.get(Job.class, backup.jobId).getObjects()) {
                    BackupObject bo = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                    if (bo != null && !bo.getSavepoints().isEmpty()) {
                        backup.recoveryPoints.add(bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size());
                        backup.backupObjectIds.add(bo.getId());
                        backup.recoveryPointIds.add(bo.getSavepoints().get(0).getId());
                    }
                }
            }), BasicAccountInfo.createMasterSystem());
        }
        for (int i = 0; i < 120 && runs.isRunningNow(jobs.get(0)); i++) {
            Thread.sleep(1000);
        }
        return backup;
    }

    /** The other tests find the installation as they left it. */
    static final class Removal implements BeforeAllCallback {

        @Override
        public void beforeAll(ExtensionContext context) {
            context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(Removal.class, k -> (AutoCloseable) Removal::remove);
        }

        private static synchronized void remove() throws Exception {
            if (made == null) {
                return;
            }
            ApplicationContext context = RunningProduct.context();
            GenericResolver gr = context.getBean(GenericResolver.class);
            context.getBean(RunAsService.class).runAs(() -> {
                context.getBean(JobService.class).remove(gr.get(Job.class, made.jobId), false);
                context.getBean(ProxmoxDiscoveryService.class).rollback(made.discoveryItem);
            }, BasicAccountInfo.createMasterSystem());
            call(RunningProduct.admin(), "BackupManagement", "remove", "[" + made.repoId + ",true]");
            made = null;
        }
    }
}
