/*
 * Runs simulated Hyper-V jobs. execute picks a handler by the job's runtime type, and each handler
 * sleeps, reports progress through the request's JobProgressListener and returns an
 * ExtendedCallResult without moving real VM data. The backup handler changes repository state: it
 * locks the target repository, adds a new savepoint to its metadata, saves it, and unlocks before
 * the simulated copy starts. The replication and backup-recovery handlers record their outcome in
 * HypervDiscoveryEmulator's static state, so a later discovery sees the replica or recovered VM.
 * The longer handlers poll the JobStopListener between steps when JOB_ALLOW_STOP is set, and
 * report a STOPPED finished state before returning. Private helpers read NICs and disks from
 * Hyper-V management objects and create VMs or snapshots through HypervService.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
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
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.hyperv.discovery.HypervDiscoveryEmulator;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskState;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.services.HypervService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * repositoryService, log and addConsumedSize are not declared here; they come from
 * AbstractJobEmulatorService, which also receives the services given to the constructor.
 */
public class HypervJobEmulatorService extends AbstractJobEmulatorService {

    /**
     * Every stop check below is written as JOB_ALLOW_STOP && isStopped(). When this is false, no
     * handler reads the JobStopListener, and jobs run to their end.
     */
    public static final boolean JOB_ALLOW_STOP = true;

    public static final boolean FB_JOB_LONG_RUN = false;
    public static final boolean FB_JOB_RANDOM_FAIL = false;


    /**
     * Read by both replication handlers. When true, their copy loop runs 60 times instead of once,
     * and each pass sleeps 500 to 1499 ms.
     */
    public static final boolean REPLICATION_JOB_LONG_RUN = false;
    public static final boolean REPLICATION_JOB_RANDOM_FAIL_RUN  = false;


    public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN  = false;
    public static final boolean BACKUP_JOB_LONG_RUN  = false;
    public static final boolean BACKUP_JOB_FAIL_RUN = false;
    public static final boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = false;

    public static final boolean TARGET_SYSTEM_REACHABLE = false;

    /**
     * Only hands the services to the superclass. The repository service and logger used by the
     * handlers come from there.
     */
    public HypervJobEmulatorService(LogService log,
                                    ProductMetadataService pms,
                                    LocalizationService localizationService)
    {
        super(log, pms, localizationService);
    }

    /**
     * Dispatches on the job's runtime type in a fixed order, so a job that implements more than
     * one of these interfaces goes to the first matching branch. Each branch forwards the
     * request's listeners; the backup-copy branch is the one that passes no volatile-object
     * listener.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest jobRequest) {

        if (jobRequest.getJob() instanceof BackupCopyJob) {
           return doBackupCopy( (BackupCopyJob) jobRequest.getJob(),
                    jobRequest.getJobProgressListener(), jobRequest.getCustomStateListener(), jobRequest.getJobStopListener(),
                    jobRequest.getJobEventListener());
        } else if (jobRequest.getJob() instanceof VmBackupJob) {
            return doBackup( (VmBackupJob) jobRequest.getJob(),
                    jobRequest.getJobProgressListener(), jobRequest.getCustomStateListener(),
                    jobRequest.getJobVolatileObjectListener(), jobRequest.getJobStopListener(),
                    jobRequest.getJobEventListener());
        } else if (jobRequest.getJob() instanceof VmReplicationJob) {
            return doVmReplication( (VmReplicationJob) jobRequest.getJob(),
                    jobRequest.getJobProgressListener(), jobRequest.getCustomStateListener(),
                    jobRequest.getJobVolatileObjectListener(), jobRequest.getJobStopListener(),
                    jobRequest.getJobEventListener());
        } else if (jobRequest.getJob() instanceof BackupReplicationJob) {
            return doBackupReplication( (BackupReplicationJob) jobRequest.getJob(),
                    jobRequest.getJobProgressListener(), jobRequest.getCustomStateListener(),
                    jobRequest.getJobVolatileObjectListener(), jobRequest.getJobStopListener(),
                    jobRequest.getJobEventListener());
        } else if (jobRequest.getJob() instanceof VmRecoveryJob) {
            return doReplicaRecovery( (VmRecoveryJob) jobRequest.getJob(),
                    jobRequest.getJobProgressListener(), jobRequest.getCustomStateListener(),
                    jobRequest.getJobVolatileObjectListener(), jobRequest.getJobStopListener(),
                    jobRequest.getJobEventListener());
        } else if (jobRequest.getJob() instanceof BackupRecoveryJob) {
            return doBackupRecovery( (BackupRecoveryJob) jobRequest.getJob(),
                    jobRequest.getJobProgressListener(), jobRequest.getCustomStateListener(),
                    jobRequest.getJobVolatileObjectListener(), jobRequest.getJobStopListener(),
                    jobRequest.getJobEventListener());
        } else if (jobRequest.getJob() instanceof VmBootJob) {
            return doFlashBoot( (VmBootJob) jobRequest.getJob(),
                    jobRequest.getJobProgressListener(), jobRequest.getCustomStateListener(),
                    jobRequest.getJobVolatileObjectListener(), jobRequest.getJobStopListener(),
                    jobRequest.getJobEventListener());
        } else {
            // A job of any other type throws instead of returning a failed result, so the caller
            // sees an exception, not an ExtendedCallResult.
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Steps run in this order: read the target repository's metadata, post a start event, lock,
     * check detachment, build one savepoint, attach it to an existing or new backup object, save
     * the metadata, unlock, then simulate the data copy with stop polling. The finished report
     * carries only the new savepoint. Returning early after the lock leaves locked true, so the
     * finally block releases it.
     */
    private ExtendedCallResult doBackup(VmBackupJob job, JobProgressListener jobProgressListener,
                             JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener,
                             JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        // True only while this method holds the repository lock. It is cleared right after the
        // explicit unlock, so the finally block does not unlock a second time.
        boolean locked = false;
        // Set once the temporary snapshot is reported; the finally block reports its removal on every exit path.
        ReportRemovalRequest removalRequest = null;
        try {
            // Check tgt repo
            final Triplet<BackupEmulatorMetadata,File,RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
            // A missing File in the metadata triplet fails the job before any event is posted and
            // before the lock is taken.
            if (result.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            // The first event is posted before locking, so it appears even when locking or the
            // detachment check then fails.
            jobEventListener.create(NotificationService.ID.empty).post();

            // Lock Repo
            locked = repositoryService.lock(job.getTargetBackupRepository(), false);
            // The lock failure is the one early exit here that passes true as the first argument
            // to failed; the other early exits pass false.
            if(!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // Check repo detached
            if(repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            // md is updated in place below and then written back whole by updateRepo, so every
            // change to the backup object must happen on this instance.
            final BackupEmulatorMetadata md = result.getOne();

            final Map<String, AbstractPluginBackupObject> boMap = md.getMap();

            HypervPluginBackupObject bo = null;
            List<HypervPluginSavepoint> savepoints = null;

            DateTime now = DatetimeUtils.getCurrentDatetime();
            String spUuid = UUID.randomUUID().toString();

            // A FOREVER_INCREMENTAL repository always yields a FULL savepoint, even when
            // isFullBackup is false. Any other storage type yields FULL only for a full backup and
            // INCREMENTAL otherwise.
            RepositoryConstants.SAVEPOINT_TYPE savepointType = ((job.getTargetBackupRepository().getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                                                                        || job.isFullBackup())
                    ? RepositoryConstants.SAVEPOINT_TYPE.FULL
                    : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;

            String sourceVmUuid = job.getSourceVm().getIdentifier();

            List<PboDisk> disks = new ArrayList<>(5);
            List<PboNic> nics = new ArrayList<>(5);
            String sourceVmName = job.getSourceVm().getName();
            // Fixed hardware values for the savepoint. memoryMb is a long, so the bytes computed
            // below, 4096 * 1024 * 1024 = 4,294,967,296, do not overflow int arithmetic.
            long memoryMb = 4096L;
            int coreCount = 2;
            String hwUuid = UUID.randomUUID().toString();
            String hwVersion = "9.0";

            // The disks of the emulated VM, each by its own identifier; a VM that no refresh found has one.
            // The capacity is in KB. 80 * 1024 * 1024 = 83,886,080 KB, which is 80 GiB.
            disks.addAll(HypervDiscoveryEmulator.disksOf(sourceVmUuid));
            if (disks.isEmpty()) {
                disks.add(new PboDisk().setIdentifier("Hard Drive")
                        .setName("Hard Drive")
                        .setCapacityKb(80L * 1024 * 1024));
            }
            // One NIC with a fixed identifier is recorded, whatever the source VM has.
            nics.add(new PboNic().setIdentifier("00:15:5D:00:00:01")
                    .setName("Network Adapter"));

            // Emulation of warning/error:
            jobEventListener.create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
            // Both events are posted on every run that gets this far. A backup that then succeeds
            // still carries one error24 and one error26 notification.
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "some custom reason")).post();

            String tempSpName = "Snapshot " + spUuid;
            // The temporary snapshot is reported as a volatile object on the source VM before any
            // data is handled.
            ReportCreationRequest request = new ReportCreationRequest(
                    com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE.VM, sourceVmUuid,
                    com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE.SNAPSHOT, tempSpName,
                    RoleHint.source());
            jobVolatileObjectListener.reportCreation(request);
            removalRequest = new ReportRemovalRequest(
                    com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE.VM, sourceVmUuid,
                    com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE.SNAPSHOT, tempSpName);

            boolean canUseHotAdd = false;
            if (canUseHotAdd && job.getSourceTransporter() != null) {
                ReportCreationRequest requestAttachedDisk = new ReportCreationRequest(
                        com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE.VM,
                        sourceVmUuid,
                        com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE.VDISK,
                        "diskId-1",
                        RoleHint.sourceTransporter());
                jobVolatileObjectListener.reportCreation(requestAttachedDisk);
            }

            // The savepoint shares spUuid and now with the report sent at the end, so the uuid in
            // the finished report matches the one saved into the repository.
            final HypervPluginSavepoint sp = new HypervPluginSavepoint();
            sp
                    .setMemorySize(memoryMb * 1024 * 1024)
                    .setHwUuid(hwUuid)
                    .setHwVersion(hwVersion)
                    .setCoreCount(coreCount)
                    .setCreated(now)
                    .setType(savepointType)
                    .setName(sourceVmName)
                    .setUuid(spUuid)
                    .setVirtualDisks(disks)
                    .setVirtualNics(nics)
                    .setSourceItemMetadata(job.getSourceVmMetadata());
            // Consumed size is added to the savepoint on every run. It is added to the backup
            // object only when a new object is created below.
            addConsumedSize(sp, job.getTargetBackupRepository());


            // An existing object is used only when the job names one and the metadata map has its
            // identifier. The new savepoint is then appended to that object's savepoint list, and
            // its uuid, lastUpdated and consumed size stay as they were.
            if( (job.getTargetBackupObject() != null) && boMap.containsKey(job.getTargetBackupObject().getIdentifier()) ) {
                bo = (HypervPluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
                savepoints = bo.getSavepoints();
                savepoints.add(sp);
            } else {
                // With no match, a new object with a random uuid and the single savepoint is
                // registered in md. A job whose target object is missing from the map therefore
                // starts a new object instead of failing.
                savepoints = new ArrayList<HypervPluginSavepoint>(5);
                savepoints.add(sp);

                bo = new HypervPluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                addConsumedSize(bo, job.getTargetBackupRepository());
                md.addOrUpdateObject(bo);
            }

            // Update repo
            RepositoryResponse updateResult = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
            if (!updateResult.isSuccess())
                return ExtendedCallResultImpl.failed(false, null);

            // The repository is released before the simulated copy, so it is not held during the
            // sleeps. A stop after this point returns with the savepoint already saved.
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            // emulate long run (sleep) with checking is stop signal requested:
            Long total = 100000000L + (long) (100000000 * Math.random());
            Long totalUncompressed = (long)(total*1.5);
            int waitPeriod = 1000;
            int waited = 0;
            int progress = 1200;
            int progressIncrement = 1500;
            // waitTime is 100 ms against a 1000 ms period, so the loop runs ten times and sleeps
            // about one second in all.
            int waitTime = waitPeriod/10;
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, Job.JobState.RUNNING, ""));
            // Stop is checked before every sleep, and a stopped run returns before the job report.
            // By then the repository already holds the new savepoint.
            do {
                if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitTime);

                waited += waitTime;
                // Progress runs 1200, 2700, 4200, 5700, 7200, 8700, 10000. It is capped at 10000.
                if (progress < 10000) {
                    progress = Math.min(10000, progress + progressIncrement);
                }

                // Each pass adds 100,000,000 to total and 150,000,000 to totalUncompressed. After
                // ten passes, the example's 125,000,000 becomes 1,125,000,000 and 187,500,000
                // becomes 1,687,500,000.
                total = total + 100000000;
                totalUncompressed = totalUncompressed + 150000000;
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
            } while (waited < waitPeriod);

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));
            // Pass into job report only one created SP, others are already created and thus should not be modified
            HypervPluginBackupObject boWithSingleSp =
                    (HypervPluginBackupObject) new HypervPluginBackupObject()
                            .setSavepoints(CollectionUtils.arl(sp))
                            .setLastUpdated(bo.getLastUpdated())
                            .setConsumedSize(bo.getConsumedSize())
                            .setUuid(bo.getUuid());
            // spUuid is the only identifier passed in the string array of the finished report.
            jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[]{spUuid}));

            // The same two-byte custom state is reported after success by backup, backup recovery
            // and both flash boot paths.
            customStateListener.report(new byte[]{10, 11});

        } catch (Exception e) {
            // Any exception in the try block, including one thrown by a listener, is printed,
            // posted as an error17 event carrying the exception, and turned into a failed result.
            // The finally block still unlocks and reports the snapshot removal.
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if(locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
            }
            if (removalRequest != null) {
                jobVolatileObjectListener.reportRemoval(removalRequest);
            }
        }
        // Reached only when the try block completes without returning, after the finished state
        // and custom state have been reported.
        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * The replica is recorded in HypervDiscoveryEmulator before any progress or stop check. A run
     * that is stopped or fails afterwards still leaves it recorded. The snapshot uuid is random
     * and is reported back as the replica's snapshot.
     */
    private ExtendedCallResult doVmReplication(VmReplicationJob job, JobProgressListener jobProgressListener,
                                               JobCustomStateListener customStateListener,
                                               JobVolatileObjectListener jobVolatileObjectListener,
                                               JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {

            log.info("Starting replication.");

            // An existing target VM keeps its identifier. Otherwise a new identifier is generated
            // by emulatedReplicaId.
            String replicaInstanceId = emulatedReplicaId(job.getTargetVm());
            // Without a target VM, the name is the source VM's name with "-replica" appended.
            String replicaElementName = (job.getTargetVm() != null) ?
                    (job.getTargetVm().getName()) : (job.getSourceVm().getName() + "-replica");
            HypervDiscoveryEmulator.replicated(replicaInstanceId, job.getSourceVm().getIdentifier(), job.getVdiskMapping());

            final String snapUuid = UUID.randomUUID().toString();
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000,
                    Job.JobState.RUNNING, ""));

            // Adds 1000 MB when there is no target VM, plus 100 to 1099 MB per mapped disk.
            // Math.random() is called once, so all disks get the same size. For example, two
            // disks, no target and a random value of 0.5 give 1000 + 2 * 600 = 2200 MB.
            Long total = (job.getTargetVm() == null ? 1000 : 0 ) + job.getVdiskMapping().keySet().size() * (100 + (long) (1000 * Math.random()));
            // Converts MB to bytes: 2200 * 1,048,576 = 2,306,867,200, and totalUncompressed
            // becomes 3,460,300,800.
            total *= 1024 * 1024;
            Long totalUncompressed = (long)(total*1.5);

            if (snapUuid == null) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                        new JobObjectInfo(replicaInstanceId, replicaElementName),
                        null, 0L, 0L, Job.JobState.FAILED, "Cannot create snapshot.", null));

            }
            jobEventListener.create(NotificationService.ID.error23, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "custom!")).post();

            // sanity loop to enable interruption of long replication
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000,
                    Job.JobState.DATA_COPY, ""));

            int times = REPLICATION_JOB_LONG_RUN ? 60 : 1;

            // Progress on pass i is 100 * (30 + 5i): pass 0 reports 3000, pass 1 reports 3500,
            // pass 2 reports 4000. With a single pass, only 3000 is reported again.
            for (int i = 0; i < times; i++) {
                if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {

                    jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                            new JobObjectInfo(replicaInstanceId, replicaElementName),
                            new String[] {snapUuid}, total, totalUncompressed,
                            Job.JobState.STOPPED, "Stop signal was received.", null));

                    return ExtendedCallResultImpl.stopped();
                }

                try {
                    long millis = 500 + ((long) (1000 * Math.random()));
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): "
                            + millis);
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed,
                        100 * (30 + i*5),
                        Job.JobState.DATA_COPY, ""));
            }

            // Catches a stop requested during the last sleep, so a stop is still reported as
            // STOPPED rather than SUCCEEDED.
            if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                        new JobObjectInfo(replicaInstanceId, replicaElementName),
                        new String[]{snapUuid}, total, totalUncompressed,
                        Job.JobState.STOPPED, "Stop signal was received.", null));
                return ExtendedCallResultImpl.stopped();
            }

            // Report job success

            jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                    new JobObjectInfo(replicaInstanceId, replicaElementName),
                    new String[]{snapUuid}, total, totalUncompressed,
                    Job.JobState.SUCCEEDED, "", new DateTime()));

            log.info("Finished replication.");

            return ExtendedCallResultImpl.succeeded();

        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }

    /**
     * Returns the target's identifier when it is non-empty. A null target, null identifier or
     * empty identifier gets a fixed prefix and a colon, followed by an upper-case random UUID, so
     * each call for a new replica gives a different identifier.
     */
    private static String emulatedReplicaId(JobObjectInfo targetVm) {
        if (targetVm == null || targetVm.getIdentifier() == null || targetVm.getIdentifier().isEmpty()) {
            return "Microsoft" + ":" + UUID.randomUUID().toString().toUpperCase();
        }

        return targetVm.getIdentifier();
    }

    /**
     * Same flow and numbers as the VM replication handler, but the source is a backup repository.
     * Replication stops early when that repository is detached, and the disk mapping comes from
     * the job's mapping info. The name falls back to the job's target VM name, not to a derived
     * name.
     */
    private ExtendedCallResult doBackupReplication(BackupReplicationJob job, JobProgressListener jobProgressListener,
                                                   JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener,
                                                   JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {

            log.info("Starting replication.");


            // Check repo detached
            if(repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
                // A detached source repository fails before any progress, event or discovery
                // record.
                return ExtendedCallResultImpl.failed(false, null);
            }

            String replicaInstanceId = emulatedReplicaId(job.getTargetVm());
            String replicaElementName = (job.getTargetVm() != null) ?
                    (job.getTargetVm().getName()) : job.getTargetVmName();
            // The replica is accounted with the disks of the backup's last recovery point, which only the product's job names.
            HypervDiscoveryEmulator.replicated(replicaInstanceId, ((BackupReplicationJobImpl) job).getLastBackupSavepointUuid(),
                    job.getMappingInfo().getVdiskMapping());

            final String snapUuid = UUID.randomUUID().toString();
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000,
                    Job.JobState.RUNNING, ""));

            // Same sizing as VM replication, counted over the mapping info's disks: 1000 MB extra
            // when there is no target VM, plus one random 100 to 1099 MB size for each disk.
            Long total = (job.getTargetVm() == null ? 1000 : 0 ) + job.getMappingInfo().getVdiskMapping().keySet().size() * (100 + (long) (1000 * Math.random()));
            total *= 1024 * 1024;
            Long totalUncompressed = (long)(total*1.5);

            if (snapUuid == null) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                        new JobObjectInfo(replicaInstanceId, replicaElementName),
                        null, 0L, 0L, Job.JobState.FAILED, "Cannot create snapshot.", null));

            }
            jobEventListener.create(NotificationService.ID.error23, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "custom!")).post();

            // sanity loop to enable interruption of long replication
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000,
                    Job.JobState.DATA_COPY, ""));

            int times = REPLICATION_JOB_LONG_RUN ? 60 : 1;

            for (int i = 0; i < times; i++) {
                if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {

                    jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                            new JobObjectInfo(replicaInstanceId, replicaElementName),
                            new String[] {snapUuid}, total, totalUncompressed,
                            Job.JobState.STOPPED, "Stop signal was received.", null));

                    return ExtendedCallResultImpl.stopped();
                }

                try {
                    long millis = 500 + ((long) (1000 * Math.random()));
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): "
                            + millis);
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed,
                        100 * (30 + i*5),
                        Job.JobState.DATA_COPY, ""));
            }

            if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                        new JobObjectInfo(replicaInstanceId, replicaElementName),
                        new String[]{snapUuid}, total, totalUncompressed,
                        Job.JobState.STOPPED, "Stop signal was received.", null));
                return ExtendedCallResultImpl.stopped();
            }

            // Report job success

            jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(
                    new JobObjectInfo(replicaInstanceId, replicaElementName),
                    new String[]{snapUuid}, total, totalUncompressed,
                    Job.JobState.SUCCEEDED, "", new DateTime()));

            log.info("Finished replication.");

            return ExtendedCallResultImpl.succeeded();

        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }

    /**
     * Has no try block, so any exception, including a ClassCastException from the casts below,
     * leaves through execute to its caller. Detachment is checked only when the source repository
     * is a PluginBackupRepository. Progress goes 2000, 4000, 4000; stop is polled twice, and the
     * recovered VM is recorded in HypervDiscoveryEmulator before success is reported.
     */
    private ExtendedCallResult doBackupRecovery(BackupRecoveryJob job,
            JobProgressListener jobProgressListener, JobCustomStateListener customStateListener,
            JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener,
            PluginEventListener jobEventListener) {
        log.info("Starting BO recovery: " + job.getSourceBackupObject().getName());

        // Check repo detached
        if(job.getSourceBackupRepository() instanceof PluginBackupRepository &&
                repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
            return ExtendedCallResultImpl.failed(false, null);
        }

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000,
                Job.JobState.RUNNING, ""));

        // A stop at this point reports zero totals, because no sizes exist yet.
        if(JOB_ALLOW_STOP && jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(0L, 0L,
                    Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }

        final Msvm_ComputerSystem recovered;

        // The three-second sleep does not poll for a stop. A stop requested during it is seen only
        // by the next check.
        Utils.sleepPeacefully(3000);

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000,
                Job.JobState.DATA_COPY, ""));

        // These interim totals, 1,000,000 and 2,000,000, appear only in the stop report just
        // below. They are replaced with random sizes afterwards.
        long total = 1000000;
        long totalUncompressed = total*2;

        if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(
                    total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }

        // Same range as the backup handler: 100,000,000 up to just under 200,000,000, with 1.5
        // times that uncompressed.
        total = 100000000L + (long) (100000000 * Math.random());
        totalUncompressed = (long)(total*1.5);

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000,
                Job.JobState.DATA_COPY, ""));

        // With recovered set to null, the conditional below takes its second branch. The
        // identifier is therefore "vm-emu-recovered-" plus a random UUID, and the name is the
        // job's target VM name.
        recovered = null;

        JobObjectInfo recoveredInfo = (recovered != null) ?
                new JobObjectInfo(recovered.getInstanceId().toString(), recovered.getElementName())
                : new JobObjectInfo("vm-emu-recovered-" + UUID.randomUUID(), job.getTargetVmName());
        // Records the recovered VM with the job's power-on flag, source savepoint identifier and
        // disk mapping. All three need BackupRecoveryJobImpl.
        HypervDiscoveryEmulator.recovered(recoveredInfo.getIdentifier(), ((BackupRecoveryJobImpl) job).getPowerVmOn(),
                ((BackupRecoveryJobImpl) job).getSourceSavepointIdentifier(), ((BackupRecoveryJobImpl) job).getMappingInfo().getVdiskMapping());
        jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(
                total, totalUncompressed,
                Job.JobState.SUCCEEDED, recoveredInfo));

        customStateListener.report(new byte[]{10, 11});

        log.info("Finished VM recovery.");

        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * isDestroy chooses between the two flash-boot paths. The catch covers both, so the destroy
     * path's missing-name exception ends as an error17 event and a failed result.
     */
    private ExtendedCallResult doFlashBoot(VmBootJob job, JobProgressListener jobProgressListener,
                                           JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener,
                                           JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {
            if (job.isDestroy()) {
                return doFlashBootDestroy(job, jobProgressListener, customStateListener);
            } else {
                return doFlashBootCreate(job, jobProgressListener, customStateListener, jobStopListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }

    /**
     * Follows the backup-recovery steps and numbers. Two things differ: the detachment check runs
     * for any repository type, and nothing is recorded in HypervDiscoveryEmulator. The reported VM
     * identifier gets a "vm-emu-flashboot-" prefix.
     */
    private ExtendedCallResult doFlashBootCreate(VmBootJob job, JobProgressListener jobProgressListener,
                                                 JobCustomStateListener customStateListener,
                                                 JobStopListener jobStopListener) {
        log.info("Starting BO FB: " + job.getBackupObject());

        // Check repo detached
        if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
            return ExtendedCallResultImpl.failed(false, null);
        }

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000,
                Job.JobState.RUNNING, ""));

        if(JOB_ALLOW_STOP && jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(0L, 0L,
                    Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }

        final Msvm_ComputerSystem recovered;

        Utils.sleepPeacefully(3000);

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000,
                Job.JobState.DATA_COPY, ""));

        // Interim totals used only by the stop report below; the random sizes replace them
        // afterwards.
        long total = 1000000;
        long totalUncompressed = total*2;

        if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(
                    total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }

        total = 100000000L + (long) (100000000 * Math.random());
        totalUncompressed = (long)(total*1.5);

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000,
                Job.JobState.DATA_COPY, ""));

        // recovered is null here, so fbInfo always gets a generated identifier and the job's
        // target VM name.
        recovered = null;

        JobObjectInfo fbInfo = (recovered != null) ?
                new JobObjectInfo(recovered.getInstanceId().toString(), recovered.getElementName())
                : new JobObjectInfo("vm-emu-flashboot-" + UUID.randomUUID(), job.getTargetVmName());
        jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(
                total, totalUncompressed,
                Job.JobState.SUCCEEDED, fbInfo));

        customStateListener.report(new byte[]{10, 11});

        log.info("Finished BO FB.");

        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Reports success with no object info after checking only that a target VM name is set. Its
     * progress stays at 2000 before the finished report.
     */
    private ExtendedCallResult doFlashBootDestroy(VmBootJob job, JobProgressListener jobProgressListener,
            JobCustomStateListener customStateListener) throws HypervException {
        log.info("Starting BO FB destroy: " + job.getBackupObject());

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000,
                Job.JobState.RUNNING, ""));

        String targetVmName = job.getTargetVmName();
        // FeatureNotSupportedException is thrown here instead of returning a failed result.
        // doFlashBoot catches it.
        if (targetVmName == null)
            throw new FeatureNotSupportedException("VM name must be set");

        // The cast selects the constructor that takes JobObjectInfo. The same constructor name
        // also takes a String message, so a bare null would be ambiguous.
        jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(
                0L, 0L,
                Job.JobState.SUCCEEDED, (JobObjectInfo)null));

        customStateListener.report(new byte[]{10, 11});

        log.info("Finished BO FB destroy.");

        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Reports zero totals throughout and touches neither the repository nor
     * HypervDiscoveryEmulator. It sleeps twice for three seconds; stop is polled before each
     * sleep, not after the second.
     */
    private ExtendedCallResult doReplicaRecovery(VmRecoveryJob job,
   		 JobProgressListener jobProgressListener, JobCustomStateListener customStateListener,
           JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener,
           PluginEventListener jobEventListener) {
		
   	 try{
            final String sourceVmName = job.getSourceVm().getName();

            log.info("Starting VM recovery: " + sourceVmName);

            // Set some common values for jobProgressListener
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000,
                    Job.JobState.RUNNING, ""));

            if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmRecoveryFinishedJobStateInfoImpl(0L, 0L,
                        Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

            Utils.sleepPeacefully(3000);

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000,
							Job.JobState.DATA_COPY, ""));

            // The last stop check. A stop requested during the second sleep below is not seen, and
            // the job reports SUCCEEDED.
            if (JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmRecoveryFinishedJobStateInfoImpl(0L, 0L,
                        Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

           jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000,
						Job.JobState.DATA_COPY, ""));

         Utils.sleepPeacefully(3000);

         jobProgressListener.report(new HypervVmRecoveryFinishedJobStateInfoImpl(0L, 0L,
						Job.JobState.SUCCEEDED, ""));

         log.info("Finished VM recovery.");

         return ExtendedCallResultImpl.succeeded();
       }catch (Exception e)
       {
           e.printStackTrace();
           jobEventListener.create(NotificationService.ID.error17, e).post();
           return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
       }
	 }

    /**
     * Connects to the host described by hostInfo and defines a VM with the given name, using the
     * description as its notes. Any exception, including a connection failure, is printed and
     * becomes a null return, so callers must treat null as failure.
     */
    private Msvm_ComputerSystem createVmFromBackup(TargetHostInfo hostInfo, String targetVmName, String targetVmDescription) {
        try {
            HypervService hypervService = HypervUtils.createHypervService(hostInfo);
            Msvm_VirtualSystemSettingData vmInfo = new Msvm_VirtualSystemSettingData()
                    .setElementName(targetVmName)
                    .setNotes(new String[] { targetVmDescription });
            return hypervService.getVirtualSystemManagementService().defineSystem(vmInfo, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * First calls HypervUtils.createVm with the source VM's identifier and source host info, and
	 * discards its result. It then defines a new VM through the given service, named after the
	 * job's target VM with the initial annotation as notes. Exceptions propagate to the caller.
	 */
	private Msvm_ComputerSystem createReplica(HypervService hypervService, VmReplicationJob job) throws HypervException {
        HypervUtils.createVm(job.getSourceVm().getIdentifier(), job.getSourceHostInfo());

        Msvm_VirtualSystemSettingData settings = new Msvm_VirtualSystemSettingData()
                .setElementName(job.getTargetVmName())
                .setNotes(new String[] { job.getInitialAnnotation() });


        return hypervService.getVirtualSystemManagementService().defineSystem(settings, null);
    }

    /**
     * Appends one PboNic per synthetic Ethernet port setting of the VM, taking its identifier from
     * InstanceID and its name from ElementName. Nothing already in the caller's list is removed.
     */
    private void collectVmNics(Msvm_ComputerSystem sourceVm, List<PboNic> nics) throws HypervException {
        List<Msvm_SyntheticEthernetPortSettingData> nicMappings = sourceVm.getSyntheticEthernetPortSettingData();
        for (Msvm_SyntheticEthernetPortSettingData mapping : nicMappings) {
            String uuid = mapping.getInstanceID();
            PboNic nic = new PboNic()
                    .setIdentifier(uuid)
                    .setName(mapping.getElementName());
            nics.add(nic);
        }
    }

    /**
     * Appends one PboDisk per non-CD/DVD logical-disk allocation. A resource whose disk settings
     * cannot be read is skipped. A disk whose state cannot be read is still added after a message
     * is printed. An allocation without exactly one host resource throws, leaving any disks added
     * so far in the caller's list.
     */
    private void collectVmDisks(Msvm_ComputerSystem sourceVm, List<PboDisk> disks) throws HypervException, HypervDiscoveryServiceException {
        List<Msvm_StorageAllocationSettingData> storageMappings = sourceVm.getStorageAllocationSettingData();
        for (Msvm_StorageAllocationSettingData mapping : storageMappings) {
            String[] hostResource = mapping.getHostResource();
            // The single host resource is used as the disk path below, so zero or several
            // resources cannot be mapped to one disk.
            if (hostResource == null || hostResource.length != 1) {
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.unknown.host.resource", new Object[]{}));
            }

            // Resource type 31 is a logical disk; CD/DVD drives are skipped
            if ((mapping.getResourceType().intValue() == 31) && !"Microsoft:Hyper-V:Virtual CD/DVD Disk".equals(mapping.getResourceSubType())) {

                String fullPath = hostResource[0];
                GetVirtualHardDiskSettingData settingDataResponse = sourceVm.getVirtualHardDiskSettingData(fullPath);
                // A non-zero return value means the setting data cannot be used, so this disk is
                // left out and the loop moves to the next allocation.
                if (settingDataResponse.getReturnValue() != 0) {
                    System.out.println("Error when reading disk info");
                    continue;
                }

                GetVirtualHardDiskState stateResponse = sourceVm.getVirtualHardDiskState(fullPath);
                if (stateResponse.getReturnValue() != 0) {
                    System.out.println("Error when reading disk info");
                }

                Msvm_VirtualHardDiskSettingData diskSetting = settingDataResponse.getSettingData();
                stateResponse.getState();
                String uuid = diskSetting.getInstanceID();
                // MaxInternalSize is divided by 1024 to give the KB that setCapacityKb takes, with
                // integer division dropping any remainder. For example, 85,899,345,920 becomes
                // 83,886,080 KB.
                PboDisk disk = new PboDisk()
                        .setIdentifier(uuid)
                        .setName(diskSetting.getElementName())
                        .setCapacityKb(diskSetting.getMaxInternalSize().divide(BigInteger.valueOf(1024)).longValue());

                disks.add(disk);
            }
        }
    }

    /**
     * Asks the host's snapshot service to create a snapshot of the VM by its instance ID, and
     * returns the new snapshot's InstanceID. Any HypervException goes to the caller.
     */
    private String createSnapshot(HypervService hyperv, Msvm_ComputerSystem vm) throws HypervException {
        Msvm_VirtualSystemSnapshotService service = hyperv.getVirtualSystemSnapshotService();
        Msvm_VirtualSystemSettingData snapshot = service.createSnapshot(vm.getInstanceId(), 2);
        return snapshot.getInstanceID();
    }

}
