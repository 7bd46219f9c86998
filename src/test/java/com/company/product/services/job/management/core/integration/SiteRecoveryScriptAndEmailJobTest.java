package com.company.product.services.job.management.core.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunScriptActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.util.storage.core.StorageFolderService;

/**
 * Site recovery actions of no hypervisor, saved through the job service behind the licence check (the facades that save and run a job
 * are licensed), each of them going on after an error (CONTINUE): a script action on the server itself runs its script when the job
 * runs, after a send-email action that fails (no run of it is held), and a send-email action keeps its attachment in the "site-recovery"
 * storage folder under the file name its details give back.
 */
class SiteRecoveryScriptAndEmailJobTest {

    @Test
    void aScriptActionOnTheServerRunsItsScript() throws Exception {
        Path folder = Files.createTempDirectory("site-recovery-script");
        Path script = folder.resolve("script.sh");
        Files.writeString(script, "#!/bin/sh\necho ran > " + folder.resolve("ran.txt") + "\n");
        script.toFile().setExecutable(true);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        Long jobId = save(context, action(SiteRecoveryActionDto.TYPE.SEND_EMAIL), action(SiteRecoveryActionDto.TYPE.SCRIPT).setPosition(1)
            .setSiteRecoveryRunScriptActionDetails(new SiteRecoveryRunScriptActionDetailsDto()
            .setTargetType(SiteRecoveryRunScriptActionDetailsDto.TARGET_TYPE.THIS_SERVER).setScriptPath(script.toString())));
        List<Object> outcome = run(context, jobId);
        outcome.add(Files.exists(folder.resolve("ran.txt")) ? Files.readString(folder.resolve("ran.txt")) : null);
        // the send-email action, saved without details, comes back with its details (no attachment), which JobFacade.cloneJob reads
        context.getBean(RunAsService.class).runAs(() -> outcome.add(context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, jobId))
            .getActions()[0].getSiteRecoverySendEmailActionDetails().getAttachments()), BasicAccountInfo.createMasterSystem());
        context.getBean(RunAsService.class).runAs(() -> context.getBean(JobService.class).remove(gr.get(Job.class, jobId), false), BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.FAILED, SiteRecoveryActionExecution.STATE.SUCCEEDED, "ran\n",
            List.of()), outcome);
    }

    /**
     * Two script actions on the server whose script cannot run fail, and each raises its alarm, named by its position, with the reason;
     * the run report names each action (the PDF) and is made as CSV.
     */
    @Test
    void failingScriptActionsRaiseTheirAlarmsWithTheReason() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        SiteRecoveryActionDto[] actions = new SiteRecoveryActionDto[2];
        for (int position = 0; position < actions.length; position++) {
            actions[position] = action(SiteRecoveryActionDto.TYPE.SCRIPT).setPosition(position).setSiteRecoveryRunScriptActionDetails(
                new SiteRecoveryRunScriptActionDetailsDto().setTargetType(SiteRecoveryRunScriptActionDetailsDto.TARGET_TYPE.THIS_SERVER)
                .setScriptPath("/nonexistent/script.sh"));
        }
        Long jobId = save(context, actions);
        List<Object> outcome = run(context, jobId);
        String pdf = JobRunReport.text(jobId, ReportingConstants.OUTPUT_TYPE.PDF);
        outcome.add(List.of(pdf.contains("1. Run script Failed"), pdf.contains("2. Run script Failed"),
            JobRunReport.text(jobId, ReportingConstants.OUTPUT_TYPE.CSV).contains("\n\"Successful\",")));
        context.getBean(RunAsService.class).runAs(() -> {
            gr.read(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId).stream().map(Event::getDescription)
                .filter(text -> text.contains("Run script")).forEach(text -> outcome.add(text.replace(gr.get(Job.class, jobId).getName(), "J"))));
            context.getBean(JobService.class).remove(gr.get(Job.class, jobId), false);
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.FAILED, SiteRecoveryActionExecution.STATE.FAILED,
            List.of(true, true, true), "1. Run script of the job J failed: The script was not successful",
            "2. Run script of the job J failed: The script was not successful"), outcome);
    }

    /**
     * The attachment's file stands in the folder under the name that the job's DTO (where edit and clone start) gives back, with its
     * content and original name; an edit that lists it keeps it, a clone (as JobFacade.cloneJob reopens each file) stores it anew;
     * removing the action from the job while keeping the physical items keeps its file, removing the clone's whole job removes the other.
     */
    @Test
    void aSendEmailActionKeepsItsAttachmentInTheSiteRecoveryFolder() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        JobDtoConversionService conversion = context.getBean(JobDtoConversionService.class);
        Long jobId = save(context, action(SiteRecoveryActionDto.TYPE.SEND_EMAIL).setSiteRecoverySendEmailActionDetails(new SiteRecoverySendEmailActionDetailsDto()
            .setFiles(List.of(new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo().setOriginalName("runbook.txt")
                .setStream(new ByteArrayInputStream("steps".getBytes(StandardCharsets.UTF_8)))))));
        List<Object> outcome = new ArrayList<>();
        List<Long> cloneId = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            File folder = context.getBean(StorageFolderService.class).getFolder("site-recovery");
            jobService.saveJob(new SaveJobRequest().setDto(conversion.create(gr.get(Job.class, jobId))));
            JobDto edited = conversion.create(gr.get(Job.class, jobId));
            SiteRecoverySendEmailActionDetailsAttachmentDto attachment = edited.getActions()[0].getSiteRecoverySendEmailActionDetails().getAttachments().get(0);
            outcome.add(List.of(attachment.getOriginalName(), Files.readString(new File(folder, attachment.getFileName()).toPath())));
            JobDto clone = conversion.create(gr.get(Job.class, jobId)).setId(null).setName("Clone " + UUID.randomUUID());
            SiteRecoverySendEmailActionDetailsDto details = clone.getActions()[0].getSiteRecoverySendEmailActionDetails();
            try (InputStream file = Files.newInputStream(new File(folder, details.getAttachments().get(0).getFileName()).toPath())) {
                details.setFiles(List.of(new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo().setStream(file).setOriginalName("runbook.txt")))
                    .getAttachments().get(0).setId(null);
                cloneId.add(jobService.saveJob(new SaveJobRequest().setDto(clone).setEnabled(false).setOrigin(SaveJobRequest.SAVE_ORIGIN.CLONE)).getJobId());
            }
            SiteRecoverySendEmailActionDetailsAttachmentDto cloned = conversion.create(gr.get(Job.class, cloneId.get(0))).getActions()[0]
                .getSiteRecoverySendEmailActionDetails().getAttachments().get(0);
            File clonedFile = new File(folder, cloned.getFileName());
            outcome.add(List.of(cloned.getOriginalName(), Files.readString(clonedFile.toPath()), cloned.getFileName().equals(attachment.getFileName())));
            edited.getActions()[0].setRemoved(true).setKeepPhysicalItems(true);
            jobService.saveJob(new SaveJobRequest().setDto(edited));
            jobService.remove(gr.get(Job.class, cloneId.get(0)), false);
            outcome.add(List.of(new File(folder, attachment.getFileName()).delete(), clonedFile.exists()));
            jobService.remove(gr.get(Job.class, jobId), false);
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(List.of("runbook.txt", "steps"), List.of("runbook.txt", "steps", false), List.of(true, false)), outcome);
    }

    /**
     * Runs the job and waits for its end: the state of each run, each followed by the states of its actions.
     */
    private static List<Object> run(ApplicationContext context, Long jobId) throws Exception {
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Object> outcome = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> context.getBean(JobService.class)
            .run(new RunJobRequest().setJobIds(new Long[] {jobId}).setRunType(JobRunTask.RUN_TYPE.ALL)), BasicAccountInfo.createMasterSystem());
        for (int i = 0; i < 120 && (outcome.isEmpty() || outcome.get(0) == JobExecution.STATE.RUNNING); i++) {
            Thread.sleep(1000);
            outcome.clear();
            context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
                Job job = gr.get(Job.class, jobId);
                for (JobExecution run : gr.getMultipleByAttribute(JobExecution.class, null, "job", job)) {
                    outcome.add(context.getBean(JobExecutionService.class).isRunningNow(job) ? JobExecution.STATE.RUNNING : run.getState());
                    context.getBean(SiteRecoveryActionExecutionService.class).getByJobExecution(run).forEach(action -> outcome.add(action.getState()));
                }
            }), BasicAccountInfo.createMasterSystem());
        }
        return outcome;
    }

    private static SiteRecoveryActionDto action(SiteRecoveryActionDto.TYPE type) {
        return new SiteRecoveryActionDto().setType(type).setPosition(0).setUuid(UUID.randomUUID().toString()).setEnabled(true)
            .setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.WAIT).setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.CONTINUE)
            .setActionMode(SiteRecoveryActionDto.ACTION_MODE.SEQUENTIAL).setOptions(new JobOptionsDto().setProfilingEnabled(false));
    }

    private static Long save(ApplicationContext context, SiteRecoveryActionDto... actions) throws Exception {
        JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY).setHvType(ApiConstants.HvType.PROXMOX).setName("Site recovery " + UUID.randomUUID())
            .setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setActions(actions);
        List<Long> jobId = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> jobId.add(context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(job)).getJobId()),
            BasicAccountInfo.createMasterSystem());
        return jobId.get(0);
    }
}
