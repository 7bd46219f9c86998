package com.company.product.services.job.management.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import com.company.product.hypervisors.nas.NasShareJob;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Jobs of the jobs page on an installation without licence: the list can be read, creating a backup job is refused by the licence; a
 * job saved behind the check is opened, listed and removed; a recovery of backups from tape saved behind it is read back, and refused with a target that is no repository.
 */
class JobFacadeJobTest {

    @Test
    void listsNoJobsOnANewInstallation() throws Exception {
        HttpClient session = RunningProduct.admin();
        String list = call(session, "JobManagement", "getListJobs", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
        assertTrue(list.contains("\"children\":[]") && list.contains("\"totalCount\":0"), list);
        assertTrue(call(session, "JobManagement", "getJobId", "[\"hJ3 job\"]").contains("\"ids\":[]"));
        assertTrue(call(session, "JobManagement", "isDataConsistencyCheckRequired", "null").contains("\"result\":false"));
    }

    @Test
    void creatingABackupJobIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "LicensingManagement", "canDo", "[\"JOB_CAN_CREATE_BACKUP\",false]").contains("\"result\":false"));
        String saved = call(session, "JobManagement", "saveJob", "[{\"job\":{\"type\":\"BACKUP\",\"hvType\":\"PROXMOX\",\"name\":\"hJ3 job\"}}]");
        assertTrue(saved.contains("\"type\":\"exception\"") && saved.contains("Access Denied"), saved);
        assertTrue(call(session, "JobManagement", "getJobId", "[\"hJ3 job\"]").contains("\"ids\":[]"));
    }

    /** A NAS backup job, saved and run behind the licence check, is opened, its backup's recovery points are listed and it is removed. */
    @Test
    void aRunJobIsOpenedItsRecoveryPointsListedAndItIsRemoved() throws Exception {
        try (NasShareJob made = NasShareJob.made("hJ3 removed")) {
            String backup = made.backUp();
            HttpClient session = RunningProduct.admin();
            String points = call(session, "JobManagement", "getSavepoints", "[\"" + backup + "\",null]");
            assertTrue(points.contains("\"result\":[{") && !points.contains("\"type\":\"exception\""), points);
            Matcher lock = Pattern.compile("\"lockUuid\":\"([^\"]+)\"").matcher(call(session, "JobManagement", "getJobForEditing", "[" + made.job.getId() + ",null]"));
            assertTrue(lock.find());
            String opened = call(RunningProduct.admin(), "JobManagement", "getJobForEditing", "[" + made.job.getId() + ",null]");
            assertTrue(opened.contains("The job is in use: editing") && !opened.contains("services.job.lock"), opened);
            call(session, "JobManagement", "dropExclusiveLock", "[\"" + lock.group(1) + "\",\"BACKUP\"]");
            String removed = call(session, "JobManagement", "remove", "[" + made.job.getId() + ",false]");
            assertTrue(removed.contains("\"result\":{\"result\":\"OK\"}"), removed);
            made.job = null;
        }
    }

    /**
     * A recovery of backups from tape into a repository (a job of no hypervisor), saved through the job service behind the licence
     * check, is read back with the repository as its container's target; a transporter as target is refused.
     */
    @Test
    void aRecoveryOfBackupsFromTapeIsSavedAndReadBack() throws Exception {
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        String name = "hJ3 tape " + UUID.randomUUID();
        String repoId = RunningProduct.createLocalRepository(session, name, "/tmp/hJ3-tape-" + name.substring(9));
        String repoVid = "BACKUP_REPOSITORY-" + repoId;
        List<Object> outcome = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                for (String target : List.of(InventoryTypeService.toVid(gr.get(TransporterHost.class, 1L)), repoVid)) {
                    try {
                        Long id = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                            .setHvType(ApiConstants.HvType.NONE).setName(name).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                            .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setContainers(new JobContainerDto[] {new JobContainerDto()
                                .setSourceVid(repoVid).setPosition(0).setTargetVid(new String[] {target})}))).getJobId();
                        JobDto read = context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, id));
                        outcome.addAll(List.of(read.getType(), read.getHvType(), read.getName(), List.of(read.getContainers()[0].getTargetVid())));
                        jobService.remove(gr.get(Job.class, id), false);
                    } catch (Exception refused) {
                        outcome.add(ExceptionUtils.getRootCauseMessage(refused).replaceAll(".*: ", ""));
                    }
                }
            }, BasicAccountInfo.createMasterSystem());
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(List.of("The target storage of the job is not valid", ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE, ApiConstants.HvType.NONE,
            name, List.of(repoVid)), outcome);
    }
}
