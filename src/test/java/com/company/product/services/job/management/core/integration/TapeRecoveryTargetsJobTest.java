package com.company.product.services.job.management.core.integration;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A recovery of backups from tape (a job of no hypervisor), saved through the job service behind the licence check, keeps the backup
 * repository that its container names as target, and is refused with a target of another type (a transporter).
 */
class TapeRecoveryTargetsJobTest {

    @Test
    void keepsARepositoryTargetAndRefusesATransporter() throws Exception {
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        String name = "Tape targets " + UUID.randomUUID();
        String repoId = RunningProduct.createLocalRepository(session, name, "/tmp/tape-targets-" + name.substring(13));
        String repoVid = "BACKUP_REPOSITORY-" + repoId;
        List<Object> outcome = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                for (String target : List.of(InventoryTypeService.toVid(gr.get(TransporterHost.class, 1L)), repoVid)) {
                    try {
                        Long id = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                            .setHvType(ApiConstants.HvType.NONE).setName(name + " " + target).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                            .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setContainers(new JobContainerDto[] {new JobContainerDto()
                                .setSourceVid(repoVid).setPosition(0).setTargetVid(new String[] {target})}))).getJobId();
                        gr.read(() -> outcome.add(List.copyOf(gr.get(Job.class, id).getContainers().get(0).getTargetVid())));
                        jobService.remove(gr.get(Job.class, id), false);
                    } catch (Exception refused) {
                        outcome.add(ExceptionUtils.getRootCauseMessage(refused).replaceAll(".*: ", ""));
                    }
                }
            }, BasicAccountInfo.createMasterSystem());
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(List.of("The target storage of the job is not valid", List.of(repoVid)), outcome);
    }
}
