package com.company.product.services.savepoint.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.facade.operations.GetSavepointListOperation;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.ui.api.filter.DataFilter;

/**
 * Recovery points looked up by their backup (a backup object's vid), begun behind the licence check: a VMware backup job of two VMs
 * with differential tracking on runs twice (its second run selects the backup mode from each backup's latest recovery point; a selected
 * recovery point's page counts its place among its backup's points), and a copy job of its backups gives each copied recovery point
 * the file index of its source under the VM's name (found by the copy's backup and the source's recovery point uuid) and answers its
 * summary, which sizes each copy by its latest recovery point, and its CSV and PDF run reports, which name the VMs.
 */
class BackupObjectSavepointJobTest {

    @Test
    void runsADifferentialBackupTwiceAndSummarisesItsCopy() throws Exception {
        List<Long> vcenters = EmulatedVcenter.discoveryItemIds();
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<String> repoIds = new ArrayList<>();
        List<Long> jobIds = new ArrayList<>();
        try {
            repoIds.add(RunningProduct.createLocalRepository(session, "Savepoints of backups", "/tmp/bo-savepoints-" + run));
            repoIds.add(RunningProduct.createLocalRepository(session, "Savepoints of copies", "/tmp/bo-savepoints-copy-" + run));
            List<JobObjectDto> objects = new ArrayList<>();
            List<String> vmNames = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> gr.getAll(VirtualMachine.class).stream()
                .filter(vm -> vcenters.get(0).equals(vm.getDiscoveryItem().getId())).forEach(vm -> {
                    vmNames.add(vm.getName());
                    objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm))
                        .setTargetStorageVid("BACKUP_REPOSITORY-" + repoIds.get(0)).setPosition(objects.size()));
                })));
            JobDto backup = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.VMWARE).setName("Differential " + run)
                .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setSchedules(new ScheduleDto[0])
                .setOptions(new JobOptionsDto().setProfilingEnabled(false).setDifferentialTrackingMode(ApiConstants.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR))
                .setObjects(objects.toArray(new JobObjectDto[0]));
            BackupJobRun.runAs(() -> jobIds.add(context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(backup)).getJobId()));
            BackupJobRun.run(jobIds.get(0));
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED"), BackupJobRun.outcome(jobIds.get(0)).subList(0, 2));
            BackupJobRun.run(jobIds.get(0));
            String twice = repoIds.get(0) + ":2";
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED", "SUCCEEDED", "SUCCEEDED", twice, twice), BackupJobRun.outcome(jobIds.get(0)));

            // no emulated backup indexes the files of its VMs: each recovery point gets an index as a backup's indexing makes one (the
            // file indexing start action writes the collected index through a writer session, the finish action keeps it)
            FileIndexingService indexing = context.getBean(FileIndexingService.class);
            List<Job> backupJob = new ArrayList<>();
            List<Savepoint> backupPoints = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> {
                backupJob.add(gr.get(Job.class, jobIds.get(0)));
                for (JobObject object : backupJob.get(0).getObjects()) {
                    backupPoints.addAll(((BackupObject) InventoryUtils.get(gr, object.getTargetVid())).getSavepoints());
                }
            }));
            // one recovery point to a page: the page of each of a backup's two points is its place among them, oldest first
            List<Integer> pages = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> {
                String boVid = backupJob.get(0).getObjects().get(0).getTargetVid();
                for (Savepoint sp : ((BackupObject) InventoryUtils.get(gr, boVid)).getSavepoints().stream()
                        .sorted(Comparator.comparing(Savepoint::getCreated)).toList()) {
                    pages.add(context.getBean(GetSavepointListOperation.class).run(new GetSavepointListRequest().setVid(boVid)
                        .setFilter(new DataFilter().setCount(1)).setSelectedPointId(sp.getId())).getSelectedSavepointPageIndex());
                }
            }));
            assertEquals(List.of(0, 1), pages);
            BackupJobRun.runAs(() -> {
                for (Savepoint sp : backupPoints) {
                    List<File> files;
                    try (FileSystemIndexWriterSession writer = indexing.createWriterSession()) {
                        files = writer.createEmptyFiles(UUID.randomUUID().toString(), List.of("disk-0"));
                        writer.write(files.get(0), List.of(new FileIndexingObject().setPath("/etc").setDirectory(true)));
                    }
                    indexing.keepIndex(sp, backupJob.get(0), sp.getName(), files);
                }
            });
            // listed one recovery point a page, a backup has one latest recovery point, not one a page
            String listed = "";
            for (int start = 0; start < 2; start++) {
                listed += RunningProduct.call(session, "JobManagement", "getSavepointList", "[{\"vid\":\"" + backupJob.get(0).getObjects().get(0).getTargetVid()
                    + "\",\"filter\":{\"start\":" + start + ",\"count\":1}}]");
            }
            assertEquals(1, listed.split("\"latest\":true", -1).length - 1, listed);
            jobIds.add(BackupJobRun.copy(ApiConstants.HvType.VMWARE, "Differential copy " + run, repoIds.get(1), jobIds.get(0)));
            String copied = repoIds.get(1) + ":2";
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED", copied, copied), BackupJobRun.outcome(jobIds.get(1)));
            List<String> indexes = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> {
                for (File folder : indexFolders(gr, jobIds.get(1))) {
                    FileIndexingSavepoint index = indexing.getFileIndexingSavepointsBySavepointId(Long.valueOf(folder.getName()));
                    File[] files = folder.listFiles();
                    indexes.add((index == null ? null : index.getJobId() + " " + index.getVmName()) + " "
                        + (files != null && files.length == 1 && Files.readString(files[0].toPath()).contains("\"/etc\",\"true\"")));
                }
            }));
            // each copied index records the copy job and the name of the VM (the copy job's object is named after its backup)
            assertEquals(vmNames.stream().flatMap(vm -> Stream.of(vm, vm)).map(vm -> jobIds.get(1) + " " + vm + " true").sorted().toList(),
                indexes.stream().sorted().toList());
            // the summary sizes the copy by the disks of each backup's latest recovery point
            long[] sizes = new long[2];
            BackupJobRun.runAs(() -> gr.read(() -> {
                for (JobObject object : gr.get(Job.class, jobIds.get(0)).getObjects()) {
                    sizes[0] += ((BackupObject) InventoryUtils.get(gr, object.getTargetVid())).getSavepoints().stream()
                        .max(Comparator.comparing(Savepoint::getCreated)).orElseThrow().getVirtualDisks().stream().mapToLong(Disk::getCapacityInKb).sum();
                }
            }));
            List<String> names = new ArrayList<>();
            BackupJobRun.runAs(() -> {
                Job copy = gr.get(Job.class, jobIds.get(1));
                JobInfoDto summary = context.getBean(JobSummaryService.class).getJobInfo(copy, DateTimeZone.UTC, null, null, null).get(0);
                sizes[1] = summary.getSourcesSize();
                for (JobObjectInfoDto object : summary.getObjects()) {
                    names.add(object.getSourceName());
                }
            });
            assertTrue(sizes[0] > 0 && sizes[0] == sizes[1], sizes[0] + " " + sizes[1]);
            assertEquals(vmNames.stream().sorted().toList(), names.stream().sorted().toList());
            // its run reports name both VMs
            for (ReportingConstants.OUTPUT_TYPE type : List.of(ReportingConstants.OUTPUT_TYPE.CSV, ReportingConstants.OUTPUT_TYPE.PDF)) {
                String report = JobRunReport.text(jobIds.get(1), type);
                assertTrue(vmNames.stream().allMatch(report::contains), report);
            }
            // after a full run more, each backup has two healthy full recovery points: listed one a page, neither is the last one left
            BackupJobRun.runAs(() -> context.getBean(JobService.class).run(new RunJobRequest().setJobIds(new Long[] {jobIds.get(0)})
                .setRunType(JobRunTask.RUN_TYPE.ALL).setBackupType(JobRunTask.BACKUP_TYPE.FULL)));
            List<String> third = BackupJobRun.outcome(jobIds.get(0));
            assertTrue(third.contains(repoIds.get(0) + ":3"), third.toString());
            listed = "";
            for (int start = 0; start < 3; start++) {
                listed += RunningProduct.call(session, "JobManagement", "getSavepointList", "[{\"vid\":\"" + backupJob.get(0).getObjects().get(0).getTargetVid()
                    + "\",\"filter\":{\"start\":" + start + ",\"count\":1}}]");
            }
            assertFalse(listed.contains("\"lastUncorruptedRemaining\":true"), listed);
        } finally {
            for (Long id : jobIds.reversed()) {
                BackupJobRun.remove(id);
            }
            for (String id : repoIds) {
                RunningProduct.call(session, "BackupManagement", "remove", "[" + id + ",true]");
            }
        }
    }

    /**
     * The index folders of the recovery points of the job's backups (file-indexing-data/REPOSITORY/BACKUP/SAVEPOINT), in a reading
     * transaction.
     */
    private static List<File> indexFolders(GenericResolver gr, long jobId) throws Exception {
        File root = RunningProduct.context().getBean(StorageFolderService.class).getFolder("file-indexing-data");
        List<File> folders = new ArrayList<>();
        for (JobObject object : gr.get(Job.class, jobId).getObjects()) {
            BackupObject bo = InventoryUtils.get(gr, object.getTargetVid());
            for (Savepoint sp : bo.getSavepoints()) {
                folders.add(new File(root, bo.getRepository().getUuid() + "/" + bo.getUuid() + "/" + sp.getId()));
            }
        }
        return folders;
    }
}
