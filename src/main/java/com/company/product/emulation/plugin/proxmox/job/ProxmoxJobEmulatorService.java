/*
 * Receives job requests and runs a timed imitation of each Proxmox job type, reporting progress
 * and a finished state through the request's listeners. execute picks a handler by the job's
 * runtime type. doBackup is the only handler here that touches storage: it reads the target
 * repository's metadata through the inherited repositoryService, adds a savepoint under a lock and
 * writes the metadata back, then simulates the copy. The two recovery handlers only sleep and
 * report random byte totals and a finished state. Each handler in this class ends by sending the
 * same custom-state bytes before returning its ExtendedCallResult.
 */
package com.company.product.emulation.plugin.proxmox.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.proxmox.discovery.ProxmoxDiscoveryEmulator;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class ProxmoxJobEmulatorService extends AbstractJobEmulatorService {
	/**
	 * When true, doBackup checks the stop listener before every progress step; the recovery
	 * handlers check for a stop once regardless of this flag.
	 */
	public static final boolean JOB_ALLOW_STOP = true;
	public static final boolean BACKUP_JOB_LONG_RUN = false;
	public static final boolean BACKUP_JOB_FAIL_RUN = false;
	
	public ProxmoxJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
		super(ls, pms, locs);
	}

	/**
	 * The checks run in order, so a job implementing several of these interfaces goes to the first
	 * match, BackupCopyJob before VmBackupJob. Any other job type throws
	 * FeatureNotSupportedException rather than returning a failed result.
	 */
	@Override
	public ExtendedCallResult execute(ExecuteJobRequest request) {
		if (request.getJob() instanceof BackupCopyJob) {
			return doBackupCopy((BackupCopyJob)request.getJob(), request.getJobProgressListener(), 
					request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof VmBackupJob) {
			return doBackup((VmBackupJob)request.getJob(), request.getJobProgressListener(), 
					request.getCustomStateListener(), request.getJobVolatileObjectListener(), 
					request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof BackupRecoveryJob) {
			return doBackupRecovery((BackupRecoveryJob)request.getJob(), request.getJobProgressListener(), 
					request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof VmRecoveryJob) {
			return doVmRecovery((VmRecoveryJob)request.getJob(), request.getJobProgressListener(), 
					request.getCustomStateListener(), request.getJobStopListener());
		}
		throw new FeatureNotSupportedException();
	}

	/**
	 * The repository work, including the savepoint write, happens entirely under the lock, and the
	 * timed copy loop runs only after the lock is released.
	 */
	private ExtendedCallResult doBackup(VmBackupJob job, JobProgressListener jobProgressListener,
			JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener,
			JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		// Tracks lock ownership for the finally block, so any early return or exception after a
		// successful lock still releases it.
		boolean locked = false;
		try {
			//check backup repo access permissions
			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
			// A null second element, the File, from getMetadata is taken as no access to the
			// repository; this returns before locking, so there is nothing to release.
			if (result.getTwo() == null)
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			
			//lock repo
			locked = repositoryService.lock(job.getTargetBackupRepository(), false);
			// A lock failure returns failed with the first flag true, unlike the access and
			// detached checks, which pass false.
			if (!locked) 
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			
			
			//test backup repo existence
			if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			
			BackupEmulatorMetadata md = result.getOne();
			Map<String, AbstractPluginBackupObject> boMap = md.getMap();
			
			
			DateTime now = DatetimeUtils.getCurrentDatetime();
			String spUuid = UUID.randomUUID().toString();
			
			// The savepoint is INCREMENTAL only when the repository is not FOREVER_INCREMENTAL and
			// the job is not a full backup; for example, a non-full job on a FOREVER_INCREMENTAL
			// repository still gets FULL.
			RepositoryConstants.SAVEPOINT_TYPE savepointType = 
					(job.getTargetBackupRepository().
					getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL &&
					!job.isFullBackup()) ?
							RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL;
			
			JobObjectInfo sourceVm = job.getSourceVm();
			String sourceVmIdentifier = sourceVm.getIdentifier();
			String sourceVmName = sourceVm.getName();

			//create all local backup structures
			
			//create disks
			List<PboDisk> disks = CollectionUtils.arl(
						new PboDisk().
						setIdentifier("emu-pve-disk-"+sourceVmIdentifier+"-0").
						setName("scsi0").
						setCapacityKb(1024*1024*80L)
						);
			
			//create nics
			List<PboNic> nics = CollectionUtils.arl(
					new PboNic().
					setIdentifier("emu-pve-nic-"+sourceVmIdentifier+"-0").
					setName("net0")
					);
			
			//create proxmox savepoint
			ProxmoxPluginSavepoint sp = new ProxmoxPluginSavepoint();
			sp.
				setMemorySize(2147483648l).//2GB
				setCoreCount(1).
				setHwUuid(sourceVmIdentifier).
				setHwVersion("emu");
			
			// Disk and NIC identifiers embed the source VM identifier, so VM 101 gives
			// emu-pve-disk-101-0 and emu-pve-nic-101-0. The single disk is 1024*1024*80 =
			// 83,886,080 KB. The savepoint uuid is the spUuid reported at the end.
			sp.setCreated(now).setType(savepointType).setName(sourceVmName).
				setUuid(spUuid).
				setVirtualDisks(disks).
				setVirtualNics(nics).
				setSourceItemMetadata(job.getSourceVmMetadata());
			
			ProxmoxPluginBackupObject bo;
			
			
			//create a new BO with a savepoint
			if (job.getTargetBackupObject() == null || !boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
				List<ProxmoxPluginSavepoint> savepoints = new ArrayList<ProxmoxPluginSavepoint>(5);
				savepoints.add(sp);
		
				bo = new ProxmoxPluginBackupObject();
				bo.setUuid(UUID.randomUUID().toString());
				bo.setLastUpdated(now);
				bo.setSavepoints(savepoints);
				bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
				
				//add this BO to metadata
				md.addOrUpdateObject(bo);
	
			//add a new savepoint to an existing BO
			} else {
				
				// If the map's entry is not a ProxmoxPluginBackupObject, the cast throws and the
				// catch block reports failure. Otherwise the savepoint is appended to that
				// object's existing list without an addOrUpdateObject call.
				bo = (ProxmoxPluginBackupObject)boMap.get(job.getTargetBackupObject().getIdentifier());
	
				List<ProxmoxPluginSavepoint> savepoints = bo.getSavepoints();
				savepoints.add(sp);
			}
			
			
			//store updated metadata into repository
			RepositoryResponse updateResp = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
			// A failed write returns while the lock is still held; the finally block releases it.
			if (!updateResp.isSuccess()) {
				return ExtendedCallResultImpl.failed(false, null);
			}
	
			// Unlocking here and clearing the flag keeps the finally block from unlocking a second
			// time.
			repositoryService.unlock(job.getTargetBackupRepository(), false);
			locked = false;
			
			
			// total starts between 100,000,000 and just under 200,000,000, and the uncompressed
			// figure is 1.5 times that; for example, 150,000,000 gives 225,000,000.
			Long total = 100000000l+(long)(100000000l*Math.random());
			Long totalUncompressed = (long)((double)total.longValue() * 1.5d);
		
			// The loop runs 10 iterations of 100 ms (1000 / 10). Progress goes 1200, 2700, 4200,
			// 5700, 7200, 8700, 10000 and then stays at 10000, where it is capped.
			int waitPeriod = 1000;
			int waited = 0;
			int progress = 1200;
			int progressIncrement = 1500;
			int waitTime = waitPeriod / 10;
			// This first report uses progress 1000 and state RUNNING before the loop switches to
			// DATA_COPY, starting at 1200.
			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, Job.JobState.RUNNING, ""));
				
			//simulate data copy progress until the wait period has elapsed
			do {
				// A stop seen here ends the job after the savepoint has already been written and
				// unlocked, so the stored metadata keeps it. The STOPPED report carries no backup
				// object and no totals.
				if (JOB_ALLOW_STOP) {
					if (jobStopListener.isStopped()) {
						jobProgressListener.report(new ProxmoxVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
						return ExtendedCallResultImpl.stopped(); 
					}
				}
				
				jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
				Utils.sleepPeacefully(waitTime);
				waited += waitTime;
				
				if (progress < 10000) {
					progress = Math.min(10000, progress + progressIncrement);
				}
				
				// Each of the ten iterations adds 100,000,000 and 150,000,000, so a start of
				// 150,000,000 ends at 1,150,000,000 copied and 1,725,000,000 uncompressed. Every
				// iteration reports once before sleeping and again after these additions.
				total += 100000000l;
				totalUncompressed += 150000000l;
				jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
			} while (waited < waitPeriod);
			
			
			// The finished report gets a fresh object that holds only this run's savepoint but
			// shares bo's UUID and last-updated time, so the listener sees the new savepoint and
			// not the object's earlier ones.
			ProxmoxPluginBackupObject boWithSingleSp = 
					((ProxmoxPluginBackupObject)new ProxmoxPluginBackupObject().setSavepoints(CollectionUtils.arl(sp)).setLastUpdated(bo.getLastUpdated()).setUuid(bo.getUuid()));
			jobProgressListener.report(new ProxmoxVmBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[]{spUuid}));
			customStateListener.report(new byte[]{10, 11});
			
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			e.printStackTrace();
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		} finally {
			if (locked)
				repositoryService.unlock(job.getTargetBackupRepository(), false);
		}
	}

	/**
	 * Imitates restoring a backup object to a new VM with one stop check, a 2-second sleep and a
	 * SUCCEEDED report naming a generated VM. Repository metadata is neither read nor changed.
	 */
	private ExtendedCallResult doBackupRecovery(BackupRecoveryJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		log.info("Starting Proxmox BO recovery: " + job.getSourceBackupObject().getName());
		
        // Detachment is checked only when the source repository is a PluginBackupRepository; other
        // repository types go straight on.
        if (job.getSourceBackupRepository() instanceof PluginBackupRepository) {
			if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
				return ExtendedCallResultImpl.failed(false, null);
			}
        }
        
		jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
		// The stop signal is checked only once, before the sleep, so a stop requested later is not
		// seen and the job still succeeds.
		if (jobStopListener.isStopped()) {
			jobProgressListener.report(new ProxmoxBackupRecoveryFinishedJobStateInfoImpl(0, 0, Job.JobState.STOPPED, "Stop signal was received."));
			return ExtendedCallResultImpl.stopped();
		}
		
		Utils.sleepPeacefully(2000);
		long total = 100000000l+(long)(100000000d*Math.random());
		long totalUncompressed = (long)((double)total * 1.5d);
		jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 6000, Job.JobState.DATA_COPY, ""));
		
		// The numeric VM id is 900 plus the absolute low 64 bits of a random UUID modulo 99; for
		// example, low bits of -1234 give 900 + 1234 % 99 = 946. The recovered identifier joins
		// this id, a tilde and a second random UUID.
		long synthVmId = 900+Math.abs(UUID.randomUUID().getLeastSignificantBits())%99;
		String recoveredVmId = synthVmId + "~" + UUID.randomUUID();
		// Without a target name, the VM is named after the numeric id, for example
		// emu-pve-recovered-vm-946.
		String recoveredVmName = (job.getTargetVmName() != null) ? job.getTargetVmName() : "emu-pve-recovered-vm-" + synthVmId;  
		// ProxmoxDiscoveryEmulator receives the numeric id and the power-on choice before the
		// SUCCEEDED report goes out.
		ProxmoxDiscoveryEmulator.recovered(synthVmId, job.getPowerVmOn());
		jobProgressListener.report(new ProxmoxBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.SUCCEEDED, new JobObjectInfo(recoveredVmId, recoveredVmName)));
		customStateListener.report(new byte[]{10, 11});
		
		log.info("Finished Proxmox BO recovery.");
		return ExtendedCallResultImpl.succeeded();
	}
	
	/**
	 * Imitates reverting an existing VM to a savepoint with the same single early stop check as
	 * doBackupRecovery, but with a 1.5-second sleep and no repository checks. The finished report
	 * carries an empty message and no VM identifier.
	 */
	private ExtendedCallResult doVmRecovery(VmRecoveryJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener) {
		log.info("Starting Proxmox VM-to-savepoint revert: " + job.getSourceVm().getName());
		
		jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
		if (jobStopListener.isStopped()) {
			jobProgressListener.report(new ProxmoxVmRecoveryFinishedJobStateInfoImpl(0, 0, Job.JobState.STOPPED, "Stop signal was received."));
			return ExtendedCallResultImpl.stopped();
		}
		
		Utils.sleepPeacefully(1500);
		// The copied total lies between 100,000,000 and just under 150,000,000, and the
		// uncompressed figure is again 1.5 times that.
		long total = 100000000l+(long)(50000000d*Math.random());
		long totalUncompressed = (long)((double)total * 1.5d);

		jobProgressListener.report(new ProxmoxVmRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.SUCCEEDED, ""));
		customStateListener.report(new byte[]{10, 11});
		
		log.info("Finished Proxmox VM-to-savepoint revert.");
		return ExtendedCallResultImpl.succeeded();
	}
	
}
