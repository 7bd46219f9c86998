package com.company.product.hypervisors.nas.ict;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The ICT of a NAS backup job, begun behind the licence check: the services below the facades add an emulated NAS, save a backup job
 * of one of its file shares and check the job's share as a job run does; the share passes while the NAS has it, and once it is gone
 * the run fails for good. The job ICT that runs over all NAS jobs runs through the same check and fails on none.
 */
class NasIctJobTest {

    @Test
    void aShareThatTheNasNoLongerHasFailsTheJobRunWithoutRetry() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        IctService ictService = context.getBean(IctService.class);
        List<Object> made = new ArrayList<>();
        String repoId = createRepository();
        List<NasGroup> groupsBefore = new ArrayList<>();
        runAs.runAs(() -> groupsBefore.addAll(gr.getAll(NasGroup.class)), BasicAccountInfo.createMasterSystem());
        try {
            runAs.runAs(() -> {
                NasDiscoveryItem di = gr.save(new NasDiscoveryItem().setConnectionType(NasDiscoveryItem.CONNECTION_TYPE.CIFS).setPath("\\\\emu-nas\\cifs-share")
                    .setTransporterHost(gr.get(TransporterHost.class, 1L)).setStateInfo(StateInfo.createAfterInitialCreationState()).setName("emu-nas"));
                made.add(di);
                context.getBean(NasDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                NasFileShare share = gr.getMultipleByAttribute(NasFileShare.class, null, "discoveryItem", di).get(0);
                JobDto dto = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.NAS).setName("NAS ICT " + di.getId())
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                    .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(InventoryTypeService.toVid(share))
                    .setTargetStorageVid("BACKUP_REPOSITORY-" + repoId).setPosition(0)});
                made.add(gr.get(Job.class, context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(dto)).getJobId()));
                made.add(share);
            }, BasicAccountInfo.createMasterSystem());
            Job job = (Job) made.get(1);

            assertEquals(RunIctOnSourceObjectResponse.RUN.NEUTRAL, runCheck(context, job).getRun());
            List<Integer> failedJobs = new ArrayList<>();
            runAs.runAs(() -> failedJobs.add(ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE,
                CommonConstants.HvType.NAS)).getFailedJobCount()), BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(0), failedJobs);

            runAs.runAs(() -> gr.write(() -> gr.remove(gr.reattach((NasFileShare) made.get(2)))), BasicAccountInfo.createMasterSystem());
            RunIctOnSourceObjectResponse gone = runCheck(context, job);
            assertEquals(RunIctOnSourceObjectResponse.RUN.FAIL, gone.getRun());
            assertFalse(gone.shouldRetry());
        } finally {
            runAs.runAs(() -> {
                if (made.size() > 1) {
                    context.getBean(JobService.class).remove(gr.get(Job.class, ((Job) made.get(1)).getId()), false);
                }
                if (!made.isEmpty()) {
                    context.getBean(NasDiscoveryService.class).remove(gr.get(NasDiscoveryItem.class, ((NasDiscoveryItem) made.get(0)).getId()));
                }
                if (groupsBefore.isEmpty()) {
                    gr.write(() -> gr.getAll(NasGroup.class).forEach(gr::remove));
                }
            }, BasicAccountInfo.createMasterSystem());
            call(RunningProduct.admin(), "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    private static String createRepository() throws Exception {
        HttpClient session = RunningProduct.admin();
        String repo = "[{\"type\":\"LOCAL\",\"name\":\"NAS ICT\",\"description\":\"\",\"repositoryType\":\"NORMAL\",\"path\":\"/tmp/ictnas-repo-"
            + System.currentTimeMillis() + "\",\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"encryption\":false}]";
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

    private static RunIctOnSourceObjectResponse runCheck(ApplicationContext context, Job job) throws Exception {
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<RunIctOnSourceObjectResponse> response = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
            Job attached = gr.reattach(job);
            response.add(context.getBean(IctService.class).runIctOnSourceObject(new RunIctOnSourceObjectRequest().setReason(IctService.REASON.JOB_RUN)
                .setSourceObject(attached.getObjects().get(0)).setSourceObjectParent(attached).setActivity(EventConstants.ACTIVITY.BACKUP)));
        }), BasicAccountInfo.createMasterSystem());
        return response.get(0);
    }
}
