package com.company.product.hypervisors.nas;

import static com.company.product.bootstrap.RunningProduct.call;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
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
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * An emulated NAS, a repository of the emulated transporter and a NAS backup job of one of the NAS's file shares into it, made behind
 * the licence check through the services below the facades; closing it removes the job, the NAS and the repository again.
 */
public final class NasShareJob implements AutoCloseable {

    public final String repoId;
    public NasDiscoveryItem discoveryItem;
    public NasFileShare share;
    public Job job;
    private final List<NasGroup> groupsBefore = new ArrayList<>();

    private NasShareJob(String repoId) {
        this.repoId = repoId;
    }

    public static NasShareJob made(String name) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        NasShareJob made = new NasShareJob(RunningProduct.createLocalRepository(RunningProduct.admin(), name, "/tmp/nas-repo-" + System.currentTimeMillis()));
        try {
            runAs.runAs(() -> {
                made.groupsBefore.addAll(gr.getAll(NasGroup.class));
                made.discoveryItem = gr.save(new NasDiscoveryItem().setConnectionType(NasDiscoveryItem.CONNECTION_TYPE.CIFS).setPath("\\\\emu-nas\\cifs-share")
                    .setTransporterHost(gr.get(TransporterHost.class, 1L)).setStateInfo(StateInfo.createAfterInitialCreationState()).setName("emu-nas"));
                context.getBean(NasDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(made.discoveryItem).setAsync(false));
                made.share = gr.getMultipleByAttribute(NasFileShare.class, null, "discoveryItem", made.discoveryItem).get(0);
                JobDto dto = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.NAS).setName(name + " " + made.discoveryItem.getId())
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                    .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(InventoryTypeService.toVid(made.share))
                    .setTargetStorageVid("BACKUP_REPOSITORY-" + made.repoId).setPosition(0)});
                made.job = gr.get(Job.class, context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(dto)).getJobId());
            }, BasicAccountInfo.createMasterSystem());
        } catch (Exception | AssertionError e) {
            made.close();
            throw e;
        }
        return made;
    }

    /**
     * Runs the job behind the licence check and answers the vid of the share's backup once the run has ended with a recovery point.
     */
    public String backUp() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        runAs.runAs(() -> context.getBean(JobService.class).run(new RunJobRequest().setJobIds(new Long[] {job.getId()})
            .setRunType(JobRunTask.RUN_TYPE.ALL)), BasicAccountInfo.createMasterSystem());
        String[] vid = new String[1];
        for (int i = 0; i < 120 && vid[0] == null; i++) {
            Thread.sleep(1000);
            runAs.runAs(() -> gr.read(() -> {
                String target = gr.get(Job.class, job.getId()).getObjects().get(0).getTargetVid();
                BackupObject bo = target == null ? null : InventoryUtils.get(gr, target);
                boolean ended = !context.getBean(JobExecutionService.class).isRunningNow(job);
                vid[0] = ended && bo != null && !bo.getSavepoints().isEmpty() ? target : null;
            }), BasicAccountInfo.createMasterSystem());
        }
        return vid[0];
    }

    @Override
    public void close() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        context.getBean(RunAsService.class).runAs(() -> {
            if (job != null) {
                context.getBean(JobService.class).remove(gr.get(Job.class, job.getId()), false);
            }
            if (discoveryItem != null) {
                context.getBean(NasDiscoveryService.class).remove(gr.get(NasDiscoveryItem.class, discoveryItem.getId()));
            }
            if (groupsBefore.isEmpty()) {
                gr.write(() -> gr.getAll(NasGroup.class).forEach(gr::remove));
            }
        }, BasicAccountInfo.createMasterSystem());
        call(RunningProduct.admin(), "BackupManagement", "remove", "[" + repoId + ",true]");
    }
}
