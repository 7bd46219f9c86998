/*
 * Emulates VMware backup, recovery, replication and flash-boot jobs without copying any VM data.
 * execute picks a handler by the job's runtime type. Each handler posts a scripted series of
 * progress states to the job's listeners and sleeps between steps so the job appears to run. Only
 * the backup handler writes to a repository: it locks the target, appends a new savepoint to the
 * backup metadata, unlocks, and then emulates the copy while reporting the temporary snapshot and
 * hot-add disk as created and removed. Recovery and replication handlers register a target VM in
 * the emulated vSphere inventory through registerTargetVm and fall back to a synthetic MOR id.
 * Most handlers check the stop listener between steps, and each turns exceptions into a failed
 * result.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.lock.UnlockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockResponse;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job.JobState;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_TYPE;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.vmware.vsphere.EmuObject;
import com.company.product.emulation.plugin.vmware.vsphere.EmuVmBuilder;
import com.company.product.emulation.plugin.vmware.vsphere.EmulatedVsphereInventoryBuilder;
import com.company.product.emulation.plugin.vmware.vsphere.EmulatedVsphereState;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Uses log, repositoryService and addConsumedSize from its base class and keeps no per-job fields,
 * so everything a run needs lives in the locals of one handler call.
 */
public class VmwareJobEmulatorService extends AbstractJobEmulatorService {

    public static final boolean BACKUP_JOB_LONG_RUN = false;
    public static final boolean BACKUP_JOB_FAIL_RUN = false;
    /**
     * Every stop check in this class tests this flag before it asks the stop listener, so setting
     * it to false makes jobs ignore stop requests and run to the end; the interrupt handling in
     * the replication loops does not depend on it.
     */
    public static final boolean BACKUP_JOB_ALLOW_STOP = true;
    public static final boolean REPLICATION_JOB_RANDOM_FAIL_RUN = false;
    public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;
    public static final boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = false;
    public static final boolean EMULATE_TEST_NOTIFICATIONS = false;
    public static final boolean TARGET_SYSTEM_REACHABLE = false;

    /**
     * Hands the three services to the base class; nothing else is prepared here.
     */
    public VmwareJobEmulatorService(LogService logService,
                           ProductMetadataService productMetadataService, LocalizationService localizationService) {
        super(logService, productMetadataService, localizationService);
    }

    /**
     * Dispatches on the job's runtime type, and the first matching instanceof branch wins. Each
     * handler gets only the listeners it uses: only doBackup receives the lock service, and only
     * doBackup and doFlashBoot receive the volatile-object listener. A job of any other type
     * throws FeatureNotSupportedException to the caller instead of returning a failed result.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        if ( request.getJob() instanceof BackupCopyJob ) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
        } else if(request.getJob() instanceof VmBackupJob ) {
            return doBackup((VmBackupJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener(), request.getLockService());
        } else if(request.getJob() instanceof BackupRecoveryJob ) {
            return doRecoveryBackup( (BackupRecoveryJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),  request.getJobStopListener(), request.getJobEventListener());
        } else if(request.getJob() instanceof VmReplicationJob ) {
            return doVmReplication( (VmReplicationJob) request.getJob(), request.getJobProgressListener(), request.getJobStopListener(), request.getJobEventListener());
        } else if(request.getJob() instanceof BackupReplicationJob ) {
            return doBackupReplication( (BackupReplicationJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
        } else if ( request.getJob() instanceof VmRecoveryJob ) {
            return doRecoveryReplica((VmRecoveryJob) request.getJob(), request.getJobProgressListener(), request.getJobStopListener(), request.getJobEventListener());
        } else if(request.getJob() instanceof VmBootJob) {
            return doFlashBoot((VmBootJob) request.getJob(), request.getJobProgressListener(),request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        throw new FeatureNotSupportedException();
    }

    /**
     * Emulates one VM backup in fixed order: read metadata, lock, append savepoint, write
     * metadata, unlock, then a roughly one-second progress loop and the finished state. Every
     * early return before the temporary snapshot is reported leaves pendingRemovals empty, so the
     * finally block then only releases the repository lock if it is held.
     */
    private ExtendedCallResult doBackup(VmBackupJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener, PluginLockService lockService) {
        // True only while this call holds the repository lock; the finally block unlocks only when
        // it is set, so each path that unlocks itself must clear it.
        boolean locked = false;
        LockResponse lockResponse = null;
        ServiceInstance si = null;
        // Removal reports still owed for objects already reported as created; the finally block
        // reports whatever is left, and the success path empties it after reporting the removals
        // itself.
        List<ReportRemovalRequest> pendingRemovals = new ArrayList<ReportRemovalRequest>(2);
        try {
            // The triplet carries the parsed metadata, the repository file and the query response;
            // a null file ends the job as failed before any event is posted or lock taken.
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
            if ( result.getTwo() == null ) {
                return ExtendedCallResultImpl.failed(false, REASON.NONE);
            }

            jobEventListener.create(NotificationService.ID.empty).post();

            // Unlike the other early exits, a refused lock returns failed with true as its first
            // argument.
            locked= repositoryService.lock(job.getTargetBackupRepository(), false);
            if ( !locked ) {
                return ExtendedCallResultImpl.failed(true, REASON.NONE);
            }

            // From here on every early return relies on the finally block to release the lock
            // taken above.
            if ( repositoryService.isDetached(job.getTargetBackupRepository().getUuid()) ) {
                return ExtendedCallResultImpl.failed(false, REASON.NONE);
            }

            // creating savepoint
            BackupEmulatorMetadata metadata = result.getOne();
            Map<String, AbstractPluginBackupObject> boMap = metadata.getMap();
            VmwarePluginBackupObject bo = null;
            List<VmwarePluginSavepoint> savepoints = null;

            DateTime now = DatetimeUtils.getCurrentDatetime();
            String spUuid = UUID.randomUUID().toString();
            // A savepoint is INCREMENTAL only when the repository is not forever-incremental and
            // the job is not a full backup; a forever-incremental repository always gets FULL,
            // even for an incremental job.
            SAVEPOINT_TYPE savepointType = job.getTargetBackupRepository().getDataStorageType() != DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup() ? SAVEPOINT_TYPE.INCREMENTAL : SAVEPOINT_TYPE.FULL;

            List<PboDisk> disks = new ArrayList<PboDisk>(5);
            List<PboNic> nics = new ArrayList<PboNic>(5);

            String sourceVmMorId = job.getSourceVm().getIdentifier();
            String sourceVmName = job.getSourceVm().getName();
            // The hardware values are fixed for every emulated savepoint: 4 GB of memory is 4 ×
            // 1024³ = 4,294,967,296 bytes, two cores, and a fresh random hardware UUID on each
            // run.
            String hwVersion = "vmx-" + EmulatedVsphereInventoryBuilder.EMULATED_HW_VERSION;
            long memorySizeBytes = 4L * 1024 * 1024 * 1024; // 4 GB
            String hwUuid = UUID.randomUUID().toString();
            int coreCount = 2;

            // The disks of the VM on the emulated vSphere, each by its device key; a VM that no inventory holds has one.
            EmuObject sourceVm = EmulatedVsphereState.findVm(sourceVmMorId);
            // sourceConfig stays null when the VM is unknown or has no config property, and the
            // loop then walks an empty array instead of dereferencing it.
            VirtualMachineConfigInfo sourceConfig = sourceVm == null ? null : (VirtualMachineConfigInfo) sourceVm.get("config");
            for (VirtualDevice device : sourceConfig == null ? new VirtualDevice[0] : sourceConfig.getHardware().getDevice()) {
                if (device instanceof VirtualDisk sourceDisk) {
                    disks.add(new PboDisk().setIdentifier(String.valueOf(sourceDisk.getKey())).setName(sourceDisk.getDeviceInfo().getLabel())
                            .setCapacityKb(sourceDisk.getCapacityInKB()));
                }
            }
            // Also covers a VM that is found but has no VirtualDisk devices. The fallback capacity
            // is 80 × 1024 × 1024 = 83,886,080 KB, which is 80 GB.
            if (disks.isEmpty()) {
                disks.add(new PboDisk().setIdentifier("Hard disk 1").setName("Hard disk 1").setCapacityKb(80 * 1024 * 1024L)); // 80 GB
            }
            // One fixed network adapter is recorded whatever the source VM's devices are.
            nics.add(new PboNic().setIdentifier("00:50:56:00:00:01").setName("Network adapter 1"));

            // Report required objects in backup mode.
            String tempSpName = "Snapshot " + spUuid;
            // The temporary snapshot is reported before any savepoint work, and the matching
            // removal below uses the same name. The success path reports that removal; on the
            // stop and exception paths the finally block reports it.
            ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.VM, sourceVmMorId, Constants.TYPE.SNAPSHOT, tempSpName, RoleHint.source());
            jobVolatileObjectListener.reportCreation(request);
            pendingRemovals.add(new ReportRemovalRequest(Constants.TYPE.VM, sourceVmMorId, Constants.TYPE.SNAPSHOT, tempSpName));

            // Hot-add counts as possible for the HOT_ADD and AUTO transport modes. The mode
            // reported below is always LAN alone, whichever mode this check allowed.
            boolean canUseHotAdd = JobConstants.TRANSPORT_MODE.HOT_ADD.equals(job.getTransportMode()) || JobConstants.TRANSPORT_MODE.AUTO.equals(job.getTransportMode());
            String tempSpDiskName = "Snapshot disk " + spUuid;
            // A source transporter of another host-info type makes this cast throw
            // ClassCastException, which the catch turns into a failed result after the snapshot
            // was already reported, so the finally block still reports its removal.
            if (canUseHotAdd && job.getSourceTransporter() != null && ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId() != null)  {
                ReportCreationRequest requestAttachedDisk = new ReportCreationRequest(Constants.TYPE.VM, ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId(), Constants.TYPE.VDISK, tempSpDiskName, RoleHint.sourceTransporter())
                        .linkTo(Constants.TYPE.VM, sourceVmMorId, Constants.TYPE.SNAPSHOT, tempSpName);
                jobVolatileObjectListener.reportCreation(requestAttachedDisk);
                // Inserted at index 0 so the finally block reports the disk's removal before the
                // snapshot's, the same order the success path uses.
                pendingRemovals.add(0, new ReportRemovalRequest(Constants.TYPE.VM, ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId(), Constants.TYPE.VDISK, tempSpDiskName));
            }

            // report transport modes 
            jobProgressListener.reportTransportModes(CollectionUtils.set(JobConstants.TRANSPORT_MODE.LAN), true);

            // The savepoint shares its uuid with the temporary snapshot name and with the id
            // reported in the finished state, and its name is the source VM's name.
            VmwarePluginSavepoint sp = new VmwarePluginSavepoint();
            sp.setHwVersion(hwVersion).setMemorySize(memorySizeBytes).setHwUuid(hwUuid).setCoreCount(coreCount).setCreated(now)
                    .setType(savepointType).setName(sourceVmName).setUuid(spUuid)
                    .setVirtualDisks(disks).setVirtualNics(nics).setSourceItemMetadata(job.getSourceVmMetadata());

            // The consumed size is set through the base class against the target repository, for
            // the savepoint here and for a new backup object below.
            addConsumedSize(sp, job.getTargetBackupRepository());

            // updating objects

            if(job.getTargetBackupObject() != null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
                // An existing backup object only gets the new savepoint appended to its list;
                // unlike a new object it is not passed to addOrUpdateObject again and its
                // lastUpdated is left as it was.
                bo = (VmwarePluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
                savepoints = bo.getSavepoints();
                savepoints.add(sp);
            } else {
                // With no target backup object, or one the metadata does not hold, a new object is
                // created with a random uuid, VM_BACKUP as source type and the new savepoint as
                // its only entry.
                savepoints = new ArrayList<VmwarePluginSavepoint>(5);
                savepoints.add(sp);
                bo = new VmwarePluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(SOURCE_TYPE.VM_BACKUP);
                addConsumedSize(bo, job.getTargetBackupRepository());
                metadata.addOrUpdateObject(bo);
            }

            // A failed write returns failed with a null reason, and the finally block then
            // releases the lock.
            RepositoryResponse updateResult = repositoryService.updateRepo(job.getTargetBackupRepository(), metadata);
            if ( !updateResult.isSuccess() ) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // it's done, can unlock
            if ( locked ) {
                // The lock is dropped before the emulated copy, and clearing the flag keeps the
                // finally block from unlocking a second time.
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            // Picks a starting size between 100,000,000 and 200,000,000 bytes with 1.5 times that
            // as the uncompressed size; for example 150,000,000 gives 225,000,000.
            Long total = 100000000L + (long)(100000000L * Math.random());
            Long totalUncompressed = (long)(total * 1.5);
            // With waitTime at a tenth of waitPeriod the loop makes ten passes of about 100 ms
            // each, so the copy phase lasts about one second.
            int waitPeriod = 1000;

            int waited = 0;
            // Progress climbs 1200, 2700, 4200, 5700, 7200, 8700, then is capped at 10000 in the
            // sixth pass and stays there for the remaining passes.
            int progress = 1200; // %
            // Each pass raises progress by this step until the cap.
            int progressIncrement = 1500; // %
            int waitTime = waitPeriod / 10;

            // The first report uses progress 1000 in RUNNING state before any DATA_COPY report.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, JobState.RUNNING, ""));
            do {
                // Checked at the start of each pass; returning here reports STOPPED and leaves the
                // owed removals to the finally block.
                if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                    jobProgressListener.report(new VmwareVmBackupFinishedJobStateInfoImpl(JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                // Each pass reports twice, once before and once after the sleep and increments, so
                // the receiver sees the new size straight after the wait.
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, JobState.DATA_COPY, ""));

                Utils.sleepPeacefully(waitTime);
                waited += waitTime;

                if ( progress < 10000 ) {
                    progress = Math.min(progress + progressIncrement, 10000);
                }

                // Both sizes grow on each of the ten passes, so total ends 1,000,000,000 above its
                // start; from 150,000,000 it reaches 1,150,000,000, and the uncompressed size goes
                // from 225,000,000 to 1,725,000,000.
                total += 100000000L;
                totalUncompressed += 150000000L;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, JobState.DATA_COPY, ""));

            } while ( waited < waitPeriod );

            // Switches back to RUNNING with the last sizes and progress before the finished state
            // is reported.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, JobState.RUNNING, ""));

            // Create backup object reflecting only newly created snapshot.
            VmwarePluginBackupObject boWithSingleSp = (VmwarePluginBackupObject) new VmwarePluginBackupObject()
                    .setSavepoints(CollectionUtils.arl(sp)).setLastUpdated(bo.getLastUpdated()).setConsumedSize(bo.getConsumedSize()).setUuid(bo.getUuid());
            // The finished state carries a copy of the backup object holding only this run's
            // savepoint, with the stored object's uuid, lastUpdated and consumed size, plus the
            // new savepoint's uuid as the only id.
            jobProgressListener.report(new VmwareVmBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[] {spUuid}));
            // The recovery and flash-boot handlers in this class report the same fixed two-byte
            // custom state on success.
            customStateListener.report(new byte[] {10, 11});

            // Report removal of required objects in backup mode.
            if (canUseHotAdd && job.getSourceTransporter() != null && ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId() != null)  {
                ReportRemovalRequest diskRemovalRequest = new ReportRemovalRequest(Constants.TYPE.VM, ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId(), Constants.TYPE.VDISK, tempSpDiskName);
                // Removals go in the reverse order of creation: the hot-add disk, reported as
                // linked to the snapshot, first, then the snapshot itself.
                jobVolatileObjectListener.reportRemoval(diskRemovalRequest);
            }
            ReportRemovalRequest snapshotRemovalRequest = new ReportRemovalRequest(Constants.TYPE.VM, sourceVmMorId, Constants.TYPE.SNAPSHOT, tempSpName);
            jobVolatileObjectListener.reportRemoval(snapshotRemovalRequest);
            // Emptied so the finally block does not report these removals a second time.
            pendingRemovals.clear();

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            // Any exception, including a failed cast or a listener error, posts an error17 event
            // carrying it and returns failed with true as the first argument; the finally block
            // still runs its cleanup.
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e, new Hint[]{}).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            // Only reached with the flag set when the job left before the early unlock, for
            // example after a failed metadata write or an exception.
            if ( locked ) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
            }

            if ( lockResponse != null && lockResponse.isSuccess() ) {
                UnlockRequest unlockRequest = new UnlockRequest(lockResponse.getLockHolder());
                lockService.unlock(unlockRequest);
            }

            if ( si != null ) {
                si.close();
            }

            // Runs on the stop and exception paths and on any return made after the snapshot was
            // reported, so each created object gets a matching removal report.
            for ( ReportRemovalRequest pendingRemoval : pendingRemovals ) {
                jobVolatileObjectListener.reportRemoval(pendingRemoval);
            }
        }
    }

    /**
     * Emulates restoring a backup object as a VM over about three seconds. It reports 2000
     * RUNNING, checks for stop, sleeps, reports 4000 DATA_COPY with placeholder sizes, checks
     * again, and then registers the target VM and reports success with a VM reference.
     */
    private ExtendedCallResult doRecoveryBackup(BackupRecoveryJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting BO recovery: " + job.getSourceBackupObject().getName());
            // The detached check applies only to a source that is a PluginBackupRepository; any
            // other source repository skips it.
            if ( job.getSourceBackupRepository() instanceof PluginBackupRepository &&
                    repositoryService.isDetached(job.getSourceBackupRepository().getUuid()) ) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, JobState.RUNNING, ""));

            if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, JobState.DATA_COPY, ""));

            // Placeholder sizes of 1,000,000 and 2,000,000 are used only by the second stop
            // report; the real random sizes are chosen below.
            long total = 1000000;
            long totalUncompressed = total * 2;

            if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

            // Same sizing rule as the backup: 100,000,000 to 200,000,000 bytes, with 1.5 times
            // that uncompressed.
            total = 100000000L + (long)(100000000L * Math.random());
            totalUncompressed = (long)(total * 1.5);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, JobState.DATA_COPY, ""));

            VirtualMachine recovered = null;
            BackupRecoveryMappingInfo mapping = job.getMappingInfo();
            // The target VM is registered on the emulated inventory with the mapping's datastore
            // and disks, powered on as the job requests and without a snapshot; a null mapping
            // passes nulls for both.
            String synthMor = registerTargetVm(job.getTargetHostInfo(),
                    mapping != null ? mapping.getDatastoreUuid() : null,
                    mapping != null ? mapping.getVdiskMapping() : null,
                    job.getTargetVm(), job.getTargetVmName(), job.isPowerVmOn(), null);
            // When nothing is registered, the reported MOR is the existing target VM's identifier
            // or, without one, a fresh id with the vm-emu-recovered- prefix.
            if (synthMor == null) {
                synthMor = job.getTargetVm() != null ? job.getTargetVm().getIdentifier()
                        : "vm-emu-recovered-" + UUID.randomUUID();
            }
            // The VirtualMachine is built with a null server connection, so it only carries the
            // MOR id into the finished state and makes no server call.
            recovered = new VirtualMachine(null, VmwareUtils.mor(synthMor, "VirtualMachine"));
            jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, JobState.SUCCEEDED, recovered));
            
            customStateListener.report(new byte[] {10, 11});
            
            log.info("Finished VM recovery.");

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e, new Hint[]{}).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if ( si != null ) {
                si.close();
            }
        }
    }

    /**
     * Creates an empty VM on a live vCenter under the target's datacenter VM folder and returns
     * it. Failures come back as GenericException: the catch wraps every exception, including those
     * thrown inside this method, in a new GenericException.
     */
    private VirtualMachine createVmFromBackup(ServiceInstance si, TargetHostInfo targetHostInfo, String targetVmName, final BackupRecoveryMappingInfo mappingInfo, final String sourceBackupObjectIdentifier) throws GenericException {
        try {
            ResourcePool rp = null;
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setValue(targetHostInfo.getUuid());
            // For an ESX target the uuid is a HostSystem and its parent compute resource supplies
            // the resource pool; any other target type is read as a cluster and its own pool is
            // used.
            if(Constants.TYPE.ESX.equals(targetHostInfo.getType())) {
                mor.setType("HostSystem");
                HostSystem hostSystem = new HostSystem(si.getServerConnection(), mor);
                rp = ((ComputeResource) hostSystem.getParent()).getResourcePool();
            } else {
                mor.setType("ClusterComputeResource");
                ClusterComputeResource clusterResource = new ClusterComputeResource(si.getServerConnection(), mor);
                rp = clusterResource.getResourcePool();
            }

            //find datacenter folder
            ManagedObjectReference dcMor = new ManagedObjectReference();
            // The datacenter comes from the target's datacenter uuid, and its VM folder is where
            // createVM_Task places the new VM.
            dcMor.setValue(targetHostInfo.getDatacenterUuid());
            dcMor.setType("Datacenter");

            Datacenter datacenter = new Datacenter(si.getServerConnection(), dcMor);
            Folder vmFolder = datacenter.getVmFolder();

            //create VM config spec
            VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
            // The VM gets fixed minimal settings: 128 MB of memory, one CPU and a fixed guest id,
            // named after the requested target name.
            vmSpec.setName(targetVmName);
            vmSpec.setAnnotation("Examplecorp VMware replication emulator did this.");
            vmSpec.setMemoryMB(128L); // 128 MB
            vmSpec.setNumCPUs(1);
            vmSpec.setGuestId("sles10Guest");
            BackupRecoveryMappingInfo mapping = mappingInfo;
            // A datastore mapping is required; without one this throws, and a null mappingInfo
            // throws NullPointerException here, both ending as GenericException from the catch.
            if ( mapping.getDatastoreUuid() == null ) {
                throw new GenericException("There is no target datastore mapping for " + sourceBackupObjectIdentifier + " BO. Using source ds.");
            } else {
                ManagedObjectReference dsMor = new ManagedObjectReference();
                dsMor.setValue(mapping.getDatastoreUuid());
                dsMor.setType("Datastore");
                Datastore ds = new Datastore(si.getServerConnection(), dsMor);
                String dsName = ds.getName();
                VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
                // Only the datastore name in brackets is given, with no folder or file name.
                vmfi.setVmPathName("[" + dsName + "]");
                vmSpec.setFiles(vmfi);
            }
            Task task = null;
            task = vmFolder.createVM_Task(vmSpec, rp, null);
            // waitForTask blocks until vSphere finishes the task and returns its final state as
            // text.
            String result = task.waitForTask();

            // The state text is compared ignoring case; any other state, such as an error, throws
            // after the task's error message is printed.
            if(result.equalsIgnoreCase("success")) {
                System.out.println("VM created successfully");
                ManagedObjectReference resultMor = (ManagedObjectReference) task.getTaskInfo().getResult();
                return (VirtualMachine) MorUtil.createExactManagedEntity(si.getServerConnection(), resultMor);
            } else {
                System.out.println(task.getTaskInfo().getError().getLocalizedMessage());
                System.out.println("VM could not be created. ");
                throw new GenericException("VM already exists.");
            }
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    /**
     * Emulates recovering a VM from a replica with a fixed timeline: 2000 RUNNING, a stop check, a
     * three-second sleep, 4000 DATA_COPY, a second stop check and another three-second sleep. The
     * job takes about six seconds and reports zero sizes throughout; unlike the other recovery
     * handlers it registers no VM.
     */
    private ExtendedCallResult doRecoveryReplica(VmRecoveryJob job, JobProgressListener jobProgressListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {
            String sourceVmName = job.getSourceVm().getName();
            log.info("Starting VM recovery: " + sourceVmName);

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, JobState.RUNNING, ""));

            if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                jobProgressListener.report(new VmwareVmRecoveryFinishedJobStateInfoImpl(0L, 0L, JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, JobState.DATA_COPY, ""));

            if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                jobProgressListener.report(new VmwareVmRecoveryFinishedJobStateInfoImpl(0L, 0L, JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, JobState.DATA_COPY, ""));
            Utils.sleepPeacefully(3000);
            // The finished state carries zero sizes and an empty message.
            jobProgressListener.report(new VmwareVmRecoveryFinishedJobStateInfoImpl(0L, 0L, JobState.SUCCEEDED, ""));

            log.info("Finished VM recovery.");

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e, new Hint[]{}).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if ( si != null ) {
                si.close();
            }
        }
    }

    /**
     * Emulates replicating a VM: it registers the replica with a fresh snapshot, posts two fixed
     * notifications, then runs ten randomly timed passes, checking for stop before each. Success
     * reports the replica, the snapshot id, the sizes and the current time.
     */
    private ExtendedCallResult doVmReplication(VmReplicationJob job, JobProgressListener jobProgressListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting replication.");

            // An existing target VM keeps its name; otherwise the replica is named after the
            // source VM with a -replica suffix.
            String replicaName = job.getTargetVm() != null ? job.getTargetVm().getName() : job.getSourceVm().getName() + "-replica";
            String snapUuid = UUID.randomUUID().toString();

            VmReplicationMappingInfo mapping = job.getVmMappingInfo();
            // The replica is registered powered off, with one disk per vdisk mapping value and a
            // snapshot named by snapUuid, so the inventory snapshot and the reported restore point
            // id match.
            String replicaMorId = registerTargetVm(job.getTargetHostInfo(),
                    mapping != null ? mapping.getDatastoreUuid() : null,
                    job.getVdiskMapping(), job.getTargetVm(), replicaName, false, snapUuid);
            // A synthetic MOR with the vm-emu-replica- prefix stands in when nothing was
            // registered.
            if (replicaMorId == null) {
                replicaMorId = "vm-emu-replica-" + UUID.randomUUID();
            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, JobState.RUNNING, ""));

            // Size in MiB is 1000 for a new replica (0 for an existing one) plus the disk count
            // times one random factor from 100 to 1099, then scaled by 1024 × 1024. Two disks, a
            // factor of 600 and no target VM give 2200 MiB = 2,306,867,200 bytes and 3,460,300,800
            // uncompressed. A null vdisk mapping throws here and ends in the catch.
            Long total =  (job.getTargetVm() == null ? 1000 : 0) + job.getVdiskMapping().keySet().size() * (100L + (long)(1000 * Math.random()));
            total = total * (1024*1024);
            Long totalUncompressed = (long)(total * 1.5);
            if ( snapUuid == null ) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), null, 0L, 0L, JobState.FAILED, "Cannot create snapshot.", null));
            }

            // creating notifications
            jobEventListener.create(NotificationService.ID.error23, new Hint[]{LocalizedStringHint.of("notification.hint.vmware.cbt")}).post();
            // Both notifications are posted on every run, before any data-copy progress, with
            // fixed hints.
            jobEventListener.create(NotificationService.ID.error26, new Hint[]{LocalizedStringHint.of("notification.reason.generic.custom", "reason")}).post();

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000, JobState.DATA_COPY, ""));

            // Ten passes; each one checks for stop, sleeps, then reports progress.
            for ( int i = 0; i < 10;  i++ ) {

                if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                    jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[] {snapUuid}, total, totalUncompressed, JobState.STOPPED, "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }

                try {
                    // Each pass sleeps 500 to 2,999 ms, so the ten passes take about 5 to 30
                    // seconds. An interrupt restores the thread's interrupt flag and ends the job
                    // as stopped.
                    long millis = 500 + (long)(2500 * Math.random());
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): " + millis);
                    Thread.sleep(millis);
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[] {snapUuid}, total, totalUncompressed, JobState.STOPPED, "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }
                // Progress is 100 × (30 + 5i), so the passes report 3000, 3500 and so on up to
                // 7500 for i from 0 to 9.
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 100 * (30 + i * 5), JobState.DATA_COPY, ""));
            }

            if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[] {snapUuid}, total, totalUncompressed, JobState.STOPPED, "Stop signal was received.", null));
                return ExtendedCallResultImpl.stopped();
            }

            // The success state is the only one here that carries a timestamp; the stop reports in
            // this method pass null.
            jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[] {snapUuid}, total, totalUncompressed, JobState.SUCCEEDED, "", new DateTime()));

            log.info("Finished replication.");

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e,  new Hint[]{}).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if ( si != null ) {
                si.close();
            }
        }
    }

    /**
     * Emulates replicating from a backup with the same flow and timing as doVmReplication. It
     * fails early when the source repository is detached, and it takes its disks and datastore
     * from the backup mapping info.
     */
    private ExtendedCallResult doBackupReplication(BackupReplicationJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting replication.");

            if ( repositoryService.isDetached(job.getSourceBackupRepository().getUuid()) ) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // Without a target VM the job's target name is used; if that is null too, the
            // inventory gets a generated emu-vm- name while the reported JobObjectInfo carries the
            // null name.
            String replicaName = job.getTargetVm() != null ? job.getTargetVm().getName() : job.getTargetVmName();
            String snapUuid = UUID.randomUUID().toString();

            BackupRecoveryMappingInfo mapping = job.getMappingInfo();
            // Registered powered off with the snapshot named by snapUuid, like the VM replication
            // path.
            String replicaMorId = registerTargetVm(job.getTargetHostInfo(),
                    mapping != null ? mapping.getDatastoreUuid() : null,
                    mapping != null ? mapping.getVdiskMapping() : null,
                    job.getTargetVm(), replicaName, false, snapUuid);
            if (replicaMorId == null) {
                replicaMorId = "vm-emu-backup-replica-" + UUID.randomUUID();
            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, JobState.RUNNING, ""));

            // Same sizing as doVmReplication, but getMappingInfo() is dereferenced directly, so a
            // job without mapping info or vdisk mapping ends in the catch even though registration
            // accepted nulls.
            Long total =  (job.getTargetVm() == null ? 1000 : 0) + job.getMappingInfo().getVdiskMapping().keySet().size() *
                    (100L + (long)(1000 * Math.random()));
            total = total * (1024*1024);
            Long totalUncompressed = (long)(total * 1.5);
            if ( snapUuid == null ) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), null, 0L, 0L, JobState.FAILED, "Cannot create snapshot.", null));
            }

            // creating notifications
            jobEventListener.create(NotificationService.ID.error23, new Hint[]{LocalizedStringHint.of("notification.hint.vmware.cbt")}).post();
            jobEventListener.create(NotificationService.ID.error26, new Hint[]{LocalizedStringHint.of("notification.reason.generic.custom", "reason")}).post();

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000, JobState.DATA_COPY, ""));

            // Ten passes with random sleeps of 500 to 2,999 ms; an interrupt restores the
            // interrupt flag and ends the job as stopped.
            for ( int i = 0; i < 10;  i++ ) {

                if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                    jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[] {snapUuid}, total, totalUncompressed, JobState.STOPPED, "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }

                try {
                    long millis = 500 + (long)(2500 * Math.random());
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): " + millis);
                    Thread.sleep(millis);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[] {snapUuid}, total, totalUncompressed, JobState.STOPPED, "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 100 * (30 + i*5), JobState.DATA_COPY, ""));
            }

            // After the loop a stop request still wins over success, and this stop report carries
            // the current time.
            if (BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[]{snapUuid}, total, totalUncompressed, JobState.STOPPED, "Stop signal was received.", new DateTime()));
                return ExtendedCallResultImpl.stopped();
            }

            jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replicaMorId, replicaName), new String[] {snapUuid}, total, totalUncompressed, JobState.SUCCEEDED, "", new DateTime()));

            log.info("Finished replication.");

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e, new Hint[]{}).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if(si !=null) {
                si.close();
            }
        }
    }

    /**
     * Creates an empty replica VM on a live vCenter with the same fixed settings as
     * createVmFromBackup. Every failure, including a failed task, prints details and returns null
     * instead of throwing.
     */
    private VirtualMachine createReplica(VmReplicationJob job, ServiceInstance si) {
        try {
            job.getTargetHostInfo();
            // The source VM is looked up on the same connection so its datastores can serve as a
            // fallback below.
            VirtualMachine sourceVmwareVm = VmwareUtils.createVm(job.getSourceVm().getIdentifier(), si);
            ResourcePool rp = null;
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setValue(job.getTargetHostInfo().getUuid());
            if(Constants.TYPE.ESX.equals(job.getTargetHostInfo().getType())) {
                mor.setType("HostSystem");
                HostSystem hostSystem = new HostSystem(si.getServerConnection(), mor);
                rp = ((ComputeResource) hostSystem.getParent()).getResourcePool();
            } else {
                mor.setType("ClusterComputeResource");
                ClusterComputeResource clusterResource = new ClusterComputeResource(si.getServerConnection(), mor);
                rp = clusterResource.getResourcePool();
            }

            //find datacenter folder
            ManagedObjectReference dcMor = new ManagedObjectReference();
            dcMor.setValue(job.getTargetHostInfo().getDatacenterUuid());
            dcMor.setType("Datacenter");
            Datacenter datacenter = new Datacenter(si.getServerConnection(), dcMor);
            Folder vmFolder = datacenter.getVmFolder();

            //create VM config spec
            VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
            vmSpec.setName(job.getTargetVmName());
            vmSpec.setAnnotation("Examplecorp VMware replication emulator did this.");
            vmSpec.setMemoryMB(128L); // 128 MB
            vmSpec.setNumCPUs(1);
            vmSpec.setGuestId("sles10Guest");
            VmReplicationMappingInfo mapping = job.getVmMappingInfo();
            String dsName;
            // Without a mapped datastore the replica goes on the source VM's first datastore; a VM
            // with no datastores throws here and the method returns null.
            if ( mapping.getDatastoreUuid() == null ) {
                System.out.println("There is no target datastore mapping for " + sourceVmwareVm.getName() + " VM. Using source ds.");
                dsName = sourceVmwareVm.getDatastores()[0].getName();
            } else {
                ManagedObjectReference dsMor = new ManagedObjectReference();
                dsMor.setValue(mapping.getDatastoreUuid());
                dsMor.setType("Datastore");
                Datastore ds = new Datastore(si.getServerConnection(), dsMor);
                dsName = ds.getName();
            }
            VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
            vmfi.setVmPathName("[" + dsName + "]");
            vmSpec.setFiles(vmfi);
            Task task = null;
            task = vmFolder.createVM_Task(vmSpec, rp, null);
            String result = task.waitForTask();
            // Only a task state equal to success, ignoring case, returns a VM; any other state
            // prints the task error and yields null.
            if(result.equalsIgnoreCase("success")) {
                System.out.println("VM created successfully");
                ManagedObjectReference resultMor = (ManagedObjectReference) task.getTaskInfo().getResult();
                return (VirtualMachine) MorUtil.createExactManagedEntity(si.getServerConnection(), resultMor);
            } else {
                System.out.println(task.getTaskInfo().getError().getLocalizedMessage());
                System.out.println("VM could not be created. ");
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes a snapshot named by a fresh random UUID and returns that name on success. It returns
     * null when the task does not end in success or any exception is thrown.
     */
    private String createSnapshot(VirtualMachine replica) {
        String snapUuid = UUID.randomUUID().toString();
        try {
            Task taskSnap = null;
            // The arguments are name, description, whether to include memory (false) and whether
            // to quiesce the guest (true).
            taskSnap = replica.createSnapshot_Task(snapUuid, "dummy", false, true);
            String result = taskSnap.waitForTask();
            return result.equalsIgnoreCase("success") ? snapUuid : null;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Routes a boot job to destroy or create by isDestroy. Both inner handlers catch their own
     * exceptions and return failed without posting an event.
     */
    private ExtendedCallResult doFlashBoot(VmBootJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {
            if ( job.isDestroy() ) {
                return doFlashBootDestroy(job, jobProgressListener, customStateListener);
            } else {
                return doFlashBootCreate(job, jobProgressListener, customStateListener, jobStopListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e, new Hint[]{}).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }

    /**
     * Emulates booting a VM straight from a backup with the same stop checks, three-second sleep
     * and sizing as doRecoveryBackup, but it registers nothing. Success reports a VM reference
     * that exists in no inventory.
     */
    private ExtendedCallResult doFlashBootCreate(VmBootJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting BO FB: " + job.getTargetVmName());
            // A detached source repository fails the job before any progress is reported.
            if ( repositoryService.isDetached(job.getSourceBackupRepository().getUuid()) ) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, JobState.RUNNING, ""));

            if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, JobState.DATA_COPY, ""));

            long total = 1000000;
            long totalUncompressed = total * 2;

            if ( BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped() ) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }

            total = 100000000L + (long)(100000000L * Math.random());
            totalUncompressed = (long)(total * 1.5);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, JobState.DATA_COPY, ""));

            // A fresh synthetic MOR on every run, so two boots of the same backup report different
            // VMs.
            String synthMor = "vm-emu-flashboot-" + UUID.randomUUID();
            VirtualMachine recovered = new VirtualMachine(null, VmwareUtils.mor(synthMor, "VirtualMachine"));
            jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, JobState.SUCCEEDED, recovered));

            customStateListener.report(new byte[] {10, 11});

            log.info("Finished VM recovery.");

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if ( si != null ) {
                si.close();
            }
        }
    }

    /**
     * Emulates tearing down a booted VM: it only requires a target VM name and reports success
     * without touching any inventory or stop listener.
     */
    private ExtendedCallResult doFlashBootDestroy(VmBootJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting BO FB destroy: " + job.getBackupObject());

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, JobState.RUNNING, ""));

            String targetVmName = job.getTargetVmName();
            // A missing name throws, and the catch below turns it into failed with true as the
            // first argument.
            if (targetVmName == null) {
                throw new FeatureNotSupportedException("VM name must be set");
            }

            // The cast picks the constructor overload that takes a VirtualMachine over the one
            // that takes a message string, since a bare null would match both.
            jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, JobState.SUCCEEDED, (VirtualMachine) null));

            customStateListener.report(new byte[] {10, 11});

            log.info("Finished BO FB destroy.");

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if ( si != null ) {
                si.close();
            }
        }
    }

    /**
     * Registers the target VM (with its disks and an optional snapshot) in the emulated inventory.
     *
     * @return the MOR id of the registered VM, or {@code null} if nothing was registered
     */
    private String registerTargetVm(TargetHostInfo hostInfo,
                                    String configDatastoreMorId, Map<String, String> vdiskMapping,
                                    JobObjectInfo targetVm, String vmName, boolean poweredOn, String snapshotName) {
        // Without target host info nothing is registered and callers fall back to their synthetic
        // MOR ids.
        if (hostInfo == null) {
            return null;
        }
        // Name precedence is the explicit vmName, then the existing target VM's name, then a
        // generated name with the emu-vm- prefix.
        String name = vmName != null ? vmName
                : targetVm != null ? targetVm.getName() : null;

        // When the job names an existing target VM, its identifier goes to the builder; poweredOn
        // and the snapshot name pass through unchanged, so a null snapshot name means none is
        // requested.
        EmuVmBuilder.TargetVm target = new EmuVmBuilder.TargetVm(hostInfo.getHost(), hostInfo.getUuid(), hostInfo.getDatacenterUuid(),
                configDatastoreMorId, name != null ? name : "emu-vm-" + UUID.randomUUID())
                .existing(targetVm != null ? targetVm.getIdentifier() : null)
                .poweredOn(poweredOn)
                .snapshot(snapshotName);
        // One disk is added for each mapping value, which is taken as a datastore MOR id; the keys
        // are ignored, so two source disks mapped to one datastore add two disks there.
        if (vdiskMapping != null) {
            for (String datastoreMorId : vdiskMapping.values()) {
                target.addDisk(datastoreMorId);
            }
        }

        ManagedObjectReference vmRef = null;
        // A RuntimeException from the builder is logged as a warning with the host and treated
        // like a null result, so registration problems never fail the job.
        try {
            vmRef = EmuVmBuilder.registerTargetVm(target);
        } catch (RuntimeException e) {
            log.warn("Emulator: cannot register the target VM on " + hostInfo.getHost(), e);
        }
        if (vmRef == null) {
            log.info("Emulator: no VM registered on target host " + hostInfo.getHost() +
                    ", reporting a synthetic VM.");
        }
        // Returns only the MOR's value string, which the callers put into JobObjectInfo or wrap in
        // a VirtualMachine reference.
        return vmRef != null ? vmRef.getValue() : null;
    }

    /**
     * Copies host, port, username, password and the free-ESX flag into a VmwareHostInfo and passes
     * null as its last argument.
     */
    private VmwareHostInfo toVmwareHostInfo(VmwareHypervisorHostInfo hostInfo) {
        return new VmwareHostInfo(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword(), hostInfo.isFreeEsx(), null);
    }
}
