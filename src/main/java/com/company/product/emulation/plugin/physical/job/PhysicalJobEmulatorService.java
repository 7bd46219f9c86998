/*
 * Emulates the execution of physical-machine jobs. execute picks a routine by job type. Each
 * routine feeds made-up progress, with short sleeps and random byte counts, to the job listeners
 * and ends with a finished state. Physical backups also add a new savepoint to the target
 * repository's metadata, which is written while the repository is locked. P2V recovery either
 * registers the recovered VM in an emulated vSphere inventory or removes a booted VM from it.
 * Repository access and logging go through the inherited repositoryService and log.
 */
package com.company.product.emulation.plugin.physical.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.vmware.vsphere.EmuInventory;
import com.company.product.emulation.plugin.vmware.vsphere.EmuVmBuilder;
import com.company.product.emulation.plugin.vmware.vsphere.EmulatedVsphereClientFactory;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.job.FinishedJobStateInfoImpl;
import com.nakivo.nbr.controller.physical.backup.BackupRecoveryToVmwareFinishedJobStateInfoImpl;
import com.nakivo.nbr.controller.physical.backup.FileLevelBackupFinishedJobStateInfoImpl;
import com.vmware.vim25.ManagedObjectReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Job emulator for physical-machine job types, built on the shared emulator base, which holds the
 * repository service, the logger and doBackupCopy.
 */
public class PhysicalJobEmulatorService extends AbstractJobEmulatorService {

  /**
   * Passes the logging, metadata and localization services to the base class unchanged.
   */
  public PhysicalJobEmulatorService(LogService ls, ProductMetadataService pms,
                                    LocalizationService locs) {
    super(ls, pms, locs);
  }

  /* Emulation behavior */
  public static final boolean JOB_ALLOW_STOP = true;
  /**
   * When true, doBackup's copy loop waits 120000 ms in total instead of 1000 ms, in ten equal
   * sleeps.
   */
  public static final boolean BACKUP_JOB_LONG_RUN = false;
  public static final boolean BACKUP_JOB_FAIL_RUN = false;
  public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;

  public static final boolean EMULATE_SOURCE_PM_TEMP_SNAPSHOT_REMOVE_FAIL = true;

  
  /* Capacity of each emulated physical disk stored in disk mapping metadata object = 100GB (in KBytes) */
  private static final long DISK_CAPACITY_KB = 1024 * 1024 * 100L;

  /* Main emulator entry point */
  @Override
  public ExtendedCallResult execute(final ExecuteJobRequest request) {
    // The instanceof checks run in order, so the first matching job type wins. A tape-based P2V
    // recovery job, or any type not listed, ends in FeatureNotSupportedException instead of a
    // result.
    if (request.getJob() instanceof BackupCopyJob) {
      return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(),
                          request.getCustomStateListener(), request.getJobStopListener(),
                          request.getJobEventListener());
    } else if (request.getJob() instanceof PhysicalBackupJob) {
      return doBackup((PhysicalBackupJob) request.getJob(), request.getJobProgressListener(),
                      request.getCustomStateListener(), request.getJobVolatileObjectListener(),
                      request.getJobStopListener(), request.getJobEventListener());
    } else if (request.getJob() instanceof BareMetalRecoveryJob) {
      // Bare-metal recovery ignores the job itself and uses only the listeners.
      return doBmr(request.getJobProgressListener(), request.getCustomStateListener(),
                   request.getJobStopListener());
    } else if (request.getJob() instanceof FileLevelBackupJob) {
      return doFileLevelBackup((FileLevelBackupJob) request.getJob(),
                               request.getJobProgressListener(), request.getCustomStateListener(),
                               request.getJobStopListener());
    } else if (request.getJob() instanceof PhysicalToVmwareBackupRecoveryJob ||
               request.getJob() instanceof PhysicalToVmwareBootJob) {
      // Both P2V job types share one routine, which tells them apart with instanceof because they
      // are passed as Object.
      return doP2VRecovery(request.getJob(), request.getJobProgressListener(),
                           request.getCustomStateListener(), request.getJobStopListener());
    } else if (request.getJob() instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
      throw new FeatureNotSupportedException();// this feature is not supported by the emulator
    } else {
      throw new FeatureNotSupportedException();
    }
  }

  /* emulation methods */

  private ExtendedCallResult doBackup(final PhysicalBackupJob job,
                                      final JobProgressListener jobProgressListener,
                                      final JobCustomStateListener customStateListener,
                                      final JobVolatileObjectListener jobVolatileObjectListener,
                                      final JobStopListener jobStopListener,
                                      final PluginEventListener jobEventListener) {

    // One holds the repository metadata to change, and Two holds the file behind it. A null Two is
    // treated as an unreadable repository.
    Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result;

    boolean locked = false;
    try {
      // If the metadata file is missing, this returns before anything is posted or locked, so the
      // finally block has nothing to release.
      result = repositoryService.getMetadata(job.getTargetBackupRepository());
      if (result.getTwo() == null) {
        return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
      }

      // The start event is posted before the lock is taken, so it is sent even if locking fails
      // afterwards.
      jobEventListener.create(NotificationService.ID.empty).post();

      // locked records whether this call owns the lock. The finally block unlocks only when it is
      // still true, so early returns and exceptions after this point release the lock exactly
      // once.
      locked = repositoryService.lock(job.getTargetBackupRepository(), false);
      if (!locked) {
        return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
      }

      // The detached check runs under the lock. Returning here still unlocks through finally.
      if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
        return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
      }

      /* Metadata we need to update */
      final BackupEmulatorMetadata md = result.getOne();

      // Map of backup objects keyed by identifier. The job's target backup object is looked up
      // here to decide between appending and creating.
      final Map<String, AbstractPluginBackupObject> boMap = md.getMap();

      final DateTime now = DatetimeUtils.getCurrentDatetime();
      // One UUID serves as the savepoint UUID, as part of the temporary snapshot name and as the
      // single savepoint id in the finished report.
      final String spUuid = UUID.randomUUID().toString();
      // The source PM identifier becomes both the savepoint name and the BIOS GUID.
      final String sourceVmUuid = job.getSourcePm().getIdentifier();

      final String tempSpName = "Snapshot " + spUuid;
      final String volumeId = "D:";

      // Announces a temporary volume snapshot on volume D: through the volatile-object listener.
      // Its id is the "Snapshot <uuid>" name built above.
      final ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.VOLUME, // container type
                                                                      volumeId, // container id
                                                                      Constants.TYPE.VOLUME_SNAPSHOT, // snapshot type
                                                                      tempSpName, // snapshot id
                                                                      RoleHint.source());
      jobVolatileObjectListener.reportCreation(request);


      final PhysicalMachine sourcePm = new PhysicalMachine();
      sourcePm.setMemorySize(100000L)
        .setOsName("Window server 2k8 fake")
        .setCpus(Collections.emptyList())
        .setBiosGuid(job.getSourcePm().getIdentifier());

      PhysicalPluginSavepoint sp = new PhysicalPluginSavepoint();
      long memoryMb = sourcePm.getMemorySize();
      int coreCount = sourcePm.getCpus().size();
      // Appending to an existing object needs both a non-null target backup object and an entry
      // for its identifier in the metadata map. Otherwise a new object is created.
      boolean boExists = job.getTargetBackupObject() != null &&
                         boMap.containsKey(job.getTargetBackupObject().getIdentifier());

      RepositoryConstants.DATA_STORAGE_TYPE storageType = job.getTargetBackupRepository().getDataStorageType();

      // The savepoint is INCREMENTAL only when the object exists, the job is not full and the
      // repository is not FOREVER_INCREMENTAL. An existing object with an incremental job in a
      // forever-incremental repository therefore still gets FULL.
      RepositoryConstants.SAVEPOINT_TYPE savepointType = boExists && !job.isFullBackup() &&
        (storageType != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : //
                                                      RepositoryConstants.SAVEPOINT_TYPE.FULL;

      sp.setMemorySize(memoryMb * 1024 * 1024).setBiosGuid(sourcePm.getBiosGuid())
      	.setCoreCount(coreCount)
      	.setCreated(now)
        .setType(savepointType)
        .setName(sourceVmUuid)
        .setUuid(spUuid)
        .setVirtualDisks(selectedDisks(job)) // only the disks selected in the job's disk mapping
        .setSourceItemMetadata(job.getSourcePmMetadata());
      // Sizes the savepoint through the base class against the target repository.
      addConsumedSize(sp, job.getTargetBackupRepository());


      PhysicalPluginBackupObject bo;

      // For an existing object, the savepoint is appended to the list returned by getSavepoints.
      // Unlike the other branch, neither addOrUpdateObject nor setLastUpdated is called.
      if (boExists) {
        bo = (PhysicalPluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
        List<PhysicalPluginSavepoint> savepoints = bo.getSavepoints();

        savepoints.add(sp);
      } else {
        // A new object gets a fresh UUID, the current time, the VM_BACKUP source type and a list
        // holding just this savepoint, and is then added to the metadata.
        List<PhysicalPluginSavepoint>  savepoints = new ArrayList<PhysicalPluginSavepoint>(5);
        savepoints.add(sp);
        bo = new PhysicalPluginBackupObject();
        bo.setUuid(UUID.randomUUID().toString());
        bo.setLastUpdated(now);
        bo.setSavepoints(savepoints);
        bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        addConsumedSize(bo, job.getTargetBackupRepository());
        md.addOrUpdateObject(bo);
      }

      // The metadata is written back while the lock is still held. A failed write returns a
      // failure with a null reason, and finally still unlocks.
      RepositoryResponse updateResult = repositoryService.updateRepo(job.getTargetBackupRepository(), md);

      if (!updateResult.isSuccess()) {
        return ExtendedCallResultImpl.failed(false, null);
      }

      // Unlocks before the slow copy emulation so the repository is not held during it. Clearing
      // locked stops finally from unlocking a second time.
      if (locked) {
        repositoryService.unlock(job.getTargetBackupRepository(), false);
        locked = false;
      }

      /* doing job emulation - copying data */
      Long total = 100000000 + (long) (100000000 * Math.random());
      // total starts between 100000000 and 200000000. The uncompressed figure is 1.5 times that,
      // e.g. 150000000 gives 225000000.
      Long totalUncompressed = (long) (total * 1.5);
      // waitTime is a tenth of waitPeriod, so the loop makes exactly ten passes of 100 ms each, or
      // 12000 ms each in long-run mode.
      int waitPeriod = (BACKUP_JOB_LONG_RUN ? 1000 * 120 : 1000);
      int waited = 0;
      // Progress goes 1200, 2700, 4200, 5700, 7200, 8700, 10000. The increment is capped at
      // 10000, so it stays at 10000 for the last passes.
      int progress = 1200;
      int progressIncrement = 1500;
      int waitTime = waitPeriod / 10;

      // First RUNNING report, with progress 1000, before any copy pass.
      jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                                                                totalUncompressed,
                                                                1000,
                                                                Job.JobState.RUNNING,
                                                                "")); // RUN

      // A stop request is checked at the start of each pass. It reports STOPPED and returns; the
      // metadata write above has already happened and is not undone.
      do {
        if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
          jobProgressListener.report(new PhysicalMachineBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
          return ExtendedCallResultImpl.stopped();
        }
        // Each pass reports twice, before and after its sleep, so the listener sees a progress
        // value held across each sleep.
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                                                                  totalUncompressed,
                                                                  progress,
                                                                  Job.JobState.DATA_COPY,
                                                                  ""));
        Utils.sleepPeacefully(waitTime);
        waited += waitTime;
        if (progress < 10000) {
          progress = Math.min(10000, progress + progressIncrement);
        }
        // Totals grow by 100000000 and 150000000 per pass. After ten passes a start of 150000000
        // reaches 1150000000, and 225000000 reaches 1725000000 uncompressed.
        total += 100000000L;
        totalUncompressed += 150000000L;
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                                                                  totalUncompressed,
                                                                  progress,
                                                                  Job.JobState.DATA_COPY,
                                                                  ""));
      } while (waited < waitPeriod);

      // Final RUNNING report before the finished state, carrying the grown totals and progress
      // 10000.
      jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, "")); // RUN


      /* report success with a backup object carrying only the new savepoint */

      PhysicalPluginBackupObject boWithSingleSp = (PhysicalPluginBackupObject) new PhysicalPluginBackupObject()
        .setSavepoints(CollectionUtils.arl(sp))
        .setLastUpdated(bo.getLastUpdated())
        .setConsumedSize(bo.getConsumedSize())
        .setUuid(bo.getUuid());

      // The reported object holds only the new savepoint but copies the UUID, last-updated time
      // and consumed size of the stored object. For an existing object, the time is its earlier
      // stored value, not now.
      jobProgressListener.report(new PhysicalMachineBackupFinishedJobStateInfoImpl(boWithSingleSp,
                                 total.longValue(),
                                 totalUncompressed.longValue(),
                                 new String[] { spUuid }));

      // The same fixed two-byte custom state is reported by every successful routine here.
      customStateListener.report(new byte[] {10, 11});

      return ExtendedCallResultImpl.succeeded();

    } catch (Exception e) {
      // Any exception prints its stack trace, posts an error17 event carrying it and returns a
      // failure with the flag true. finally still releases the lock if held.
      e.printStackTrace();
      jobEventListener.create(NotificationService.ID.error17, e).post();
      return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
    } finally {
      if (locked) {
        repositoryService.unlock(job.getTargetBackupRepository(), false);
      }
    }

  }

  /**
   * Builds the disk list from the job's disk mapping. It returns an empty list when there is no
   * mapping and otherwise keeps only entries whose value is TRUE.
   */
  @SuppressWarnings("deprecation")
  private static List<PboDisk> selectedDisks(PhysicalBackupJob job) {

    /* a job for a PM with 0 disks may have no disk mapping specified */

    List<PboDisk> disks = new ArrayList<PboDisk>(5);

    if (job.getDiskMapping() == null) {
      return disks; // empty list, but no exceptions!
    }

    // Copying into a TreeMap orders disks by key. For example, {disk2=true, disk1=true,
    // disk3=false} yields disk1 then disk2, whatever the mapping's own order.
    for (Map.Entry<String, Boolean> entry : new TreeMap<String, Boolean>(job.getDiskMapping()).entrySet()) {
      // Boolean.TRUE.equals skips both false and null values without unboxing.
      if (Boolean.TRUE.equals(entry.getValue())) {
        // The key is both identifier and name, and every selected disk gets the fixed 100 GB
        // capacity.
        disks.add(new PboDisk().setIdentifier(entry.getKey())
                               .setName(entry.getKey())
                               .setCapacityKb(PhysicalJobEmulatorService.DISK_CAPACITY_KB));
      }
    }

    return disks;
  }


  /**
   * Bare-metal recovery follows a fixed timeline: RUNNING at 2000, one stop check, 1.5 s,
   * DATA_COPY at 6000, 0.5 s, then SUCCEEDED with the totals. Nothing is read from or written to a
   * repository.
   */
  @SuppressWarnings("unused")
  private ExtendedCallResult doBmr(JobProgressListener jobProgressListener,
                                   JobCustomStateListener customStateListener,
                                   JobStopListener jobStopListener) {

    /* Initial progress report - we're not yet copying data */
    jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));

    // The only stop check comes before the sleeps, so a stop requested later does not end the job
    // early.
    if (jobStopListener.isStopped()) {
      jobProgressListener.report(new FinishedJobStateInfoImpl(Job.JobState.STOPPED));
      return ExtendedCallResultImpl.stopped();
    }

    Utils.sleepPeacefully(1500);

    // total lies between 100000000 and 150000000. The uncompressed figure is 1.5 times it,
    // truncated to a long.
    long total = 100000000L + (long) (50000000 * Math.random());;
    long totalUncompressed = (long) (total * 1.5);

    jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 6000, Job.JobState.DATA_COPY, ""));

    Utils.sleepPeacefully(500);

    FinishedJobStateInfoImpl finishState = new FinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
        .setTotalCopied(total)
        .setTotalCopiedUncompressed(totalUncompressed);
    jobProgressListener.report(finishState);
    customStateListener.report(new byte[] {10, 11});


    return ExtendedCallResultImpl.succeeded();
  }

  /**
   * File-level backup follows the same timeline as bare-metal recovery. It builds its backup
   * object only in memory for the finished report and writes nothing to the repository metadata.
   */
  @SuppressWarnings("unused")
  private ExtendedCallResult doFileLevelBackup(FileLevelBackupJob job,
                                               JobProgressListener jobProgressListener,
                                               JobCustomStateListener customStateListener,
                                               JobStopListener jobStopListener) {

    /* Initial progress report - we're not yet copying data */
    jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));

    // As in the other short routines, stopping is honored only before the first sleep.
    if (jobStopListener.isStopped()) {
      jobProgressListener.report(new FileLevelBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
      return ExtendedCallResultImpl.stopped();
    }

    Utils.sleepPeacefully(1500);

    long total = 100000000L + (long) (50000000 * Math.random());;
    long totalUncompressed = (long) (total * 1.5);

    String spUuid = UUID.randomUUID().toString();

    jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 6000, Job.JobState.DATA_COPY, ""));

    Utils.sleepPeacefully(500);


    // Both the source size and its delta are set to the uncompressed total. The savepoint is typed
    // INCREMENTAL and named with a fixed prefix plus its UUID.
    FileLevelPluginSavepoint sp = new FileLevelPluginSavepoint();
    sp.setSourcesSize(totalUncompressed);
    sp.setSourcesSizeDelta(totalUncompressed);
    sp.setCreated(DatetimeUtils.getCurrentDatetime())
    	.setType(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
    	.setName("emu-physical-flr-" + spUuid)
    	.setUuid(spUuid);

    // A fresh object with a new UUID is created on every run, holding only this savepoint, with
    // the FILE_LEVEL source type.
    FileLevelPluginBackupObject bo = new FileLevelPluginBackupObject();
    bo.setSavepoints(CollectionUtils.arl(sp));
    bo.setUuid(UUID.randomUUID().toString())
    	.setLastUpdated(DatetimeUtils.getCurrentDatetime())
    	.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL);

    // The finished state carries the object, the savepoint's UUID as its only savepoint and the
    // random totals.
    jobProgressListener.report(new FileLevelBackupFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                 .setBackupObject(bo)
                                 .addSavepoint(spUuid)
                                 .setTotalCopied(total)
                                 .setTotalCopiedUncompressed(totalUncompressed));
    customStateListener.report(new byte[] {10, 11});

    return ExtendedCallResultImpl.succeeded();
  }

  /**
   * P2V recovery runs the same short timeline, then either removes or registers a VM in the
   * emulated inventory before reporting success.
   */
  private ExtendedCallResult doP2VRecovery(Object genericJob,
                                           JobProgressListener jobProgressListener,
                                           JobCustomStateListener customStateListener,
                                           JobStopListener jobStopListener) {

    /* Initial progress report - we're not yet copying data */
    jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));

    // A stop seen here returns before any inventory change.
    if (jobStopListener.isStopped()) {
      jobProgressListener.report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(Job.JobState.STOPPED));
      return ExtendedCallResultImpl.stopped();
    }

    Utils.sleepPeacefully(1500);

    long total = 100000000L + (long) (50000000 * Math.random());;
    long totalUncompressed = (long) (total * 1.5);

    jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 6000, Job.JobState.DATA_COPY, ""));

    Utils.sleepPeacefully(500);

    // A boot job that destroys the recovered VM reports no recovered VM.
    final boolean isDestroy = (genericJob instanceof PhysicalToVmwareBootJob) &&
                              ((PhysicalToVmwareBootJob) genericJob).isDestroy();

    // the VM it destroys leaves its emulated target host, as the host's Destroy_Task removes it
    if (isDestroy) {
      removeBootedVm((PhysicalToVmwareBootJob) genericJob);
    }

    // otherwise the VM is registered on an emulated target host, or a synthetic "vm-" identifier is used
    final String vmIdentification = isDestroy ? null : registerRecoveredVm(genericJob);

    // The recovered VM identifier is null when the boot job destroys its VM, and otherwise the
    // moref value or the synthetic id.
    BackupRecoveryToVmwareFinishedJobStateInfoImpl finishJobStateInfo = new BackupRecoveryToVmwareFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).setRecoveredVm(vmIdentification);
    finishJobStateInfo.setTotalCopied(total);
    finishJobStateInfo.setTotalCopiedUncompressed(totalUncompressed);

    jobProgressListener.report(finishJobStateInfo);
    customStateListener.report(new byte[] {10, 11});

    return ExtendedCallResultImpl.succeeded();
  }

  /* Removes the booted VM that a destroying boot job names from the inventory of its emulated target host, if any. */
  private void removeBootedVm(PhysicalToVmwareBootJob job) {
    // With no target host info, no inventory is looked up and nothing is removed.
    EmuInventory inventory = job.getTargetHostInfo() == null ? null : EmulatedVsphereClientFactory.inventoryIfEmulated(job.getTargetHostInfo().getHost());
    if (inventory != null && job.getTargetVm() != null) {
      // The target VM identifier is turned into a VirtualMachine moref, which keys the removal.
      inventory.remove(VmwareUtils.mor(job.getTargetVm().getIdentifier(), "VirtualMachine"));
    }
  }

  /* Registers the recovered VM on the target VMware host through the emulation layer (best effort).
   * Returns the VM moref value, or a synthetic identifier when no VM could be registered. */
  private String registerRecoveredVm(Object genericJob) {
    // Both job types expose the same getters but share no declared type here, so each branch casts
    // and copies the same fields into these locals.
    final TargetHostInfo targetHostInfo;
    final BackupRecoveryMappingInfo mappingInfo;
    final JobObjectInfo targetVm;
    final String targetVmName;
    final boolean powerVmOn;
    final long memoryMb;
    final int vcpus;
    if (genericJob instanceof PhysicalToVmwareBackupRecoveryJob) {
      PhysicalToVmwareBackupRecoveryJob job = (PhysicalToVmwareBackupRecoveryJob) genericJob;
      targetHostInfo = job.getTargetHostInfo();
      mappingInfo = job.getMappingInfo();
      targetVm = job.getTargetVm();
      targetVmName = job.getTargetVmName();
      powerVmOn = job.isPowerVmOn();
      memoryMb = job.getMemorySize();
      // vCPUs are CPUs times cores, with a core count below 1 treated as 1. For example, 2 CPUs
      // and 0 cores give 2, and 2 CPUs and 4 cores give 8.
      vcpus = job.getNumberOfCpus() * Math.max(1, job.getNumberOfCores());
    } else {
      PhysicalToVmwareBootJob job = (PhysicalToVmwareBootJob) genericJob;
      targetHostInfo = job.getTargetHostInfo();
      mappingInfo = job.getMappingInfo();
      targetVm = job.getTargetVm();
      targetVmName = job.getTargetVmName();
      powerVmOn = job.isPowerVmOn();
      memoryMb = job.getMemorySize();
      vcpus = job.getNumberOfCpus() * Math.max(1, job.getNumberOfCores());
    }

    ManagedObjectReference vmRef = null;
    // Without target host info no registration is tried, and the synthetic identifier is returned
    // below.
    if (targetHostInfo != null) {
      // The datastore comes from the mapping when present. A missing VM name becomes "emu-p2v-"
      // plus a UUID, and an existing target VM's identifier is passed on.
      EmuVmBuilder.TargetVm spec = new EmuVmBuilder.TargetVm(targetHostInfo.getHost(),
        targetHostInfo.getUuid(),
        targetHostInfo.getDatacenterUuid(),
        mappingInfo != null ? mappingInfo.getDatastoreUuid() : null,
        targetVmName != null ? targetVmName : "emu-p2v-" + UUID.randomUUID())
          .existing(targetVm != null ? targetVm.getIdentifier() : null)
          .poweredOn(powerVmOn)
          .hardware(memoryMb, vcpus);
      // Each disk mapping entry adds one disk on its target storage. A null mapping or disk list
      // adds none.
      if (mappingInfo != null && mappingInfo.getVdiskMapping() != null) {
        for (DiskMappingInfo disk : mappingInfo.getVdiskMapping()) {
          spec.addDisk(disk.getTargetStorage());
        }
      }
      // Only RuntimeException is caught and logged as a warning. vmRef then stays null and the
      // synthetic path is taken.
      try {
        vmRef = EmuVmBuilder.registerTargetVm(spec);
      } catch (RuntimeException e) {
        log.warn("Emulator: cannot register the P2V VM on " + targetHostInfo.getHost(), e);
      }
    }

    if (vmRef == null) {
      log.info("Emulator: no P2V VM registered on an emulated target host, reporting a synthetic VM.");
      // The synthetic identifier is "vm-emu-p2v-" plus a random UUID, so each fallback call
      // returns a different value.
      return "vm-emu-p2v-" + UUID.randomUUID();
    }
    // Returns only the value part of the registered moref, not its type.
    return vmRef.getValue();
  }
}
