/*
 * Emulates execution of AWS EC2 jobs. execute picks a handler by job type, and each handler
 * reports timed progress phases through the progress listener, checks the stop listener between
 * phases and ends with a finished state info plus a call result. Only the backup handler touches
 * the repository: it reads the metadata, locks the repository, appends a new savepoint to a new or
 * existing backup object, writes the metadata back and unlocks before simulating the data copy.
 * The backup, replication and instance recovery handlers post error17 for any exception and return
 * a failed result.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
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
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.aws.discovery.EmulatedDiscoveryService;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.services.core.annotations.N;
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

public class AwsJobEmulatorService extends AbstractJobEmulatorService {

	public static final boolean BACKUP_JOB_LONG_RUN = false;
	public static final boolean BACKUP_JOB_FAIL_RUN = false;
	public static final boolean BACKUP_COPY_JOB_FAIL_RUN = false;
	/**
	 * Combined with each stop check after the first phase of every handler; while it is false,
	 * those later checks never stop a job.
	 */
	public static final boolean BACKUP_JOB_ALLOW_STOP = true;
	public static final boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = false;

	// constructors
	// ===========================================================================

	public AwsJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
		super(ls, pms, locs);
	}

	// public methods
	// ===========================================================================

	@Override
	public ExtendedCallResult execute(ExecuteJobRequest request) {
		// The instanceof checks run in this order, so a job matching more than one type goes to
		// the first matching handler; any other job type throws FeatureNotSupportedException.
		if (request.getJob() instanceof BackupCopyJob) {
			return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
					request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2BackupJob) {
			return doBackup((AwsEc2BackupJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
					request.getJobVolatileObjectListener(),
					request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2ReplicationJob) {
			return doReplication((AwsEc2ReplicationJob) request.getJob(), request.getJobProgressListener(),
					request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2BackupRecoveryJob) {
			return doRecoveryBackup((AwsEc2BackupRecoveryJob) request.getJob(), request.getJobProgressListener(),
					request.getCustomStateListener(),
					request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2InstanceRecoveryJob) {
			return doRecoveryReplica((AwsEc2InstanceRecoveryJob) request.getJob(), request.getJobProgressListener(),
					request.getJobStopListener(), request.getJobEventListener());
		} else {
			throw new FeatureNotSupportedException();
		}
	}

	// private methods
	// ===========================================================================

	private ExtendedCallResult doBackup(AwsEc2BackupJob job, JobProgressListener jobProgressListener,
			JobCustomStateListener customStateListener,
			JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {

		// True only while this call holds the repository lock, so that the finally block unlocks
		// only when needed and never twice.
		boolean locked = false;
		// Set once the temporary snapshot is reported; the finally block reports its removal on every exit path.
		ReportRemovalRequest removalRequest = null;
		try {

			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService
					.getMetadata(job.getTargetBackupRepository());
			// The second element is the metadata file; when it is null the job fails before any
			// lock is taken.
			if (result.getTwo() == null) {
				return ExtendedCallResultImpl.failed(false, null);
			}

			// If the lock is refused, locked stays false, so the finally block does not unlock a
			// lock this call never took.
			locked = repositoryService.lock(job.getTargetBackupRepository(), false);
			if (!locked) {
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			}

			// emulateError with error160 posts a notification and returns null, so the backup goes
			// on after the warning is posted.
			ExtendedCallResult emulatedResult = emulateError(NotificationService.ID.error160, job, jobEventListener);
			if (emulatedResult != null) {
				return emulatedResult;
			}

			// Checked after locking; the early return still runs the finally block, which releases
			// the lock.
			if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
				return ExtendedCallResultImpl.failed(false, null);
			}

			BackupEmulatorMetadata md = result.getOne();
			Map<String, AbstractPluginBackupObject> boMap = md.getMap();

			DateTime now = DatetimeUtils.getCurrentDatetime();
			String spUuid = UUID.randomUUID().toString();
			// A forever-incremental repository always gets a FULL savepoint; any other repository
			// gets FULL only when the job asks for a full backup. Example: a
			// non-forever-incremental repository with isFullBackup false yields INCREMENTAL.
			RepositoryConstants.SAVEPOINT_TYPE savepointType = job.getTargetBackupRepository()
					.getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL ?
					RepositoryConstants.SAVEPOINT_TYPE.FULL :
					(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
			// The instance name serves both as the temporary snapshot name and as the savepoint
			// name.
			String tempSpName = job.getSourceVm().getInstanceName();

			ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.INSTANCE, job.getSourceVm().getInstanceId(),
					Constants.TYPE.SNAPSHOT, tempSpName,
					RoleHint.source());
			// removalRequest is set only after this call returns, so if reporting the creation
			// throws, no removal is reported.
			jobVolatileObjectListener.reportCreation(request);
			// Uses the same instance id and snapshot name as the creation report.
			removalRequest = new ReportRemovalRequest(Constants.TYPE.INSTANCE, job.getSourceVm().getInstanceId(),
					Constants.TYPE.SNAPSHOT, tempSpName);

			AwsPluginSavepoint sp = new AwsPluginSavepoint();
			Map<String, Boolean> volumeMapping = job.getVolumeMapping();
			List<PboDisk> disks = new ArrayList<>(5);
			// No NICs are ever added, so the savepoint always carries an empty NIC list.
			List<PboNic> nics = new ArrayList<>(5);
			// The first key produced by the mapping's key set becomes the root disk and every
			// later one is non-root. With keys a, b and c in that order, only a is root. Each disk
			// is 1024 KB, and the mapping's Boolean values are ignored.
			boolean isRoot = true;
			for (String volumeName : volumeMapping.keySet()) {
				PboDisk disk = new PboDisk();
				disk.setIdentifier(volumeName);
				disk.setName(volumeName);
				disk.setCapacityKb(1024L);
				disk.setIsRoot(isRoot);
				if (isRoot) {
					isRoot = false;
				}
				disks.add(disk);
			}

			List<String> securityGroupIds = new ArrayList<>(2);
			securityGroupIds.add("sg-8141bde5");
			securityGroupIds.add("sg-8141bde6");

			String instanceType = "t2.large";

			// Fixed to true, so the VPC and subnet fields below are set to null and only the
			// availability zone gets a value.
			boolean isSourceInEc2Classic = true;

			sp.setInstanceType(instanceType)
					.setVpcId(isSourceInEc2Classic ? null : "vpc-8141bde4")
					.setVpcCidrBlock(isSourceInEc2Classic ? null : "172.30.0.0/16")
					.setSubnetId(isSourceInEc2Classic ? null : "subnet-add003c8")
					.setSubnetCidrBlock(isSourceInEc2Classic ? null : "172.30.0.0/24")
					.setAvailabilityZoneId(isSourceInEc2Classic ? "ap-southeast-1a" : null)
					.setSecurityGroupIds(securityGroupIds)

					.setCreated(now)
					.setType(savepointType)
					.setName(tempSpName)
					.setUuid(spUuid)
					.setVirtualDisks(disks)
					.setVirtualNics(nics)
					.setSourceItemMetadata(job.getSourceVmMetadata());

			addConsumedSize(sp, job.getTargetBackupRepository());

			AwsPluginBackupObject bo;
			// A new backup object is created when the job names no target object or the named
			// identifier is missing from the metadata map. Otherwise the new savepoint is appended
			// to the list returned by the existing object's getSavepoints.
			if (job.getTargetBackupObject() == null || !boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
				List<AwsPluginSavepoint> savepoints = new ArrayList<>(5);
				savepoints.add(sp);

				bo = new AwsPluginBackupObject();
				bo.setUuid(UUID.randomUUID().toString());
				bo.setLastUpdated(now);
				bo.setSavepoints(savepoints);
				bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
				addConsumedSize(bo, job.getTargetBackupRepository());
				md.addOrUpdateObject(bo);
			} else {
				bo = (AwsPluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
				List<AwsPluginSavepoint> savepoints = bo.getSavepoints();
				savepoints.add(sp);
			}

			// The metadata, including the new or updated backup object, is written before any
			// progress is reported. A failed write returns a failure, and the finally block
			// unlocks and reports the snapshot removal.
			RepositoryResponse rr = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
			if (!rr.isSuccess()) {
				return ExtendedCallResultImpl.failed(false, null);
			}

			// Unlocking here keeps the repository free during the simulated copy below, and
			// clearing the flag stops the finally block from unlocking again.
			if (locked) {
				repositoryService.unlock(job.getTargetBackupRepository(), false);
				locked = false;
			}

			// The total falls between 100,000,000 and 200,000,000, and the uncompressed figure is
			// 1.5 times it. Example: 120,000,000 gives 180,000,000.
			Long total = 100000000L + (long) (1E08 * Math.random());
			Long totalUncompressed = (long) (total * 1.5);
			int waitPeriod = 1000;

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 2000, Job.JobState.RUNNING, ""));
			Utils.sleepPeacefully(waitPeriod);

			// The metadata with the new savepoint has already been written, so a job stopped here
			// or at the next check still leaves that savepoint in the repository.
			if (jobStopListener.isStopped() && BACKUP_JOB_ALLOW_STOP) {
				jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
				return ExtendedCallResultImpl.stopped();
			}

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));
			Utils.sleepPeacefully(waitPeriod);

			if (jobStopListener.isStopped() && BACKUP_JOB_ALLOW_STOP) {
				jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
				return ExtendedCallResultImpl.stopped();
			}

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 8000, Job.JobState.DATA_COPY, ""));
			Utils.sleepPeacefully(waitPeriod);

			// The finished report carries a new backup object holding only this run's savepoint,
			// with the uuid, last-updated time and consumed size copied from the stored object.
			AwsPluginBackupObject boWithSingleSp = (AwsPluginBackupObject) new AwsPluginBackupObject()
					.setSavepoints(CollectionUtils.arl(sp))
					.setLastUpdated(bo.getLastUpdated())
					.setConsumedSize(bo.getConsumedSize())
					.setUuid(bo.getUuid());
			jobProgressListener
					.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[] {
							spUuid }));

			customStateListener.report(new byte[] { 10, 11 });

			return ExtendedCallResultImpl.succeeded();

		} catch (Exception e) {
			// The finally block still runs after this, releasing any held lock and reporting the
			// snapshot removal.
			e.printStackTrace();
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		} finally {
			// Runs on every exit path, including early returns and exceptions. It unlocks only if
			// the lock is still held and reports removal only if the snapshot creation was
			// reported.
			if (locked) {
				repositoryService.unlock(job.getTargetBackupRepository(), false);
			}
			if (removalRequest != null) {
				jobVolatileObjectListener.reportRemoval(removalRequest);
			}
		}

	}

	/**
	 * Touches no repository. The first stop check ignores BACKUP_JOB_ALLOW_STOP, while the check
	 * after the copy phase honours it.
	 */
	private ExtendedCallResult doReplication(AwsEc2ReplicationJob job, JobProgressListener jobProgressListener,
			JobStopListener jobStopListener, PluginEventListener jobEventListener) {

		try {

			log.info("Starting replication.");

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
			// A stop at this point reports zero totals, because no copy figures exist yet.
			if (jobStopListener.isStopped()) {
				jobProgressListener
						.report(new AwsEc2ReplicationFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}

			Utils.sleepPeacefully(3000L);

			// Uses the same random range and 1.5 ratio as the backup, and these totals appear in
			// both the stopped and the succeeded report.
			long total = 100000000L + (long) (1E08 * Math.random());
			long totalUncompressed = (long) (total * 1.5);
			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 6000, Job.JobState.DATA_COPY, ""));

			if (jobStopListener.isStopped() && BACKUP_JOB_ALLOW_STOP) {
				jobProgressListener.report(
						new AwsEc2ReplicationFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.STOPPED,
								"Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}

			String sourceInstanceId = job.getSourceVm().getInstanceId();
			// Passes the target AMI's id, or null when the job has no target AMI. The single
			// savepoint uuid in the report is derived from the AMI id returned by reportImage.
			String replicaUuid = EmulatedDiscoveryService
					.replicaUuid(job.getTargetAmi() != null ? job.getTargetAmi().getAmiId() : null);
			String amiId = EmulatedDiscoveryService.reportImage(job.getTargetAmiName(), sourceInstanceId);

			// Only this success report uses the longer constructor, so only it carries the replica
			// uuid, AMI id and savepoint uuids.
			jobProgressListener
					.report(new AwsEc2ReplicationFinishedJobStateInfoImpl(replicaUuid, amiId, new String[] {
							EmulatedDiscoveryService.savepointUuid(amiId) },
							total, totalUncompressed, Job.JobState.SUCCEEDED, ""));

			log.info("Finished replication: replica " + replicaUuid + ", AMI " + amiId + ".");

			return ExtendedCallResultImpl.succeeded();

		} catch (Exception e) {
			e.printStackTrace();
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}

	}

	/**
	 * Has no catch block, so an exception here propagates out of execute instead of being posted
	 * as error17.
	 */
	private ExtendedCallResult doRecoveryBackup(AwsEc2BackupRecoveryJob job, JobProgressListener jobProgressListener,
			JobCustomStateListener customStateListener, JobStopListener jobStopListener,
			PluginEventListener jobEventListener) {

		log.info("Starting BO recovery: " + job.getSourceBackupObject().getName());

		// Checked before any progress is reported, so a detached repository fails the job without
		// a RUNNING phase.
		if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
			return ExtendedCallResultImpl.failed(false, null);
		}

		jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
		if (jobStopListener.isStopped()) {
			jobProgressListener.report(
					new AwsEc2BackupRecoveryFinishedJobStateInfoImpl(null, 0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
			return ExtendedCallResultImpl.stopped();
		}

		Utils.sleepPeacefully(3000L);
		jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
		// These fixed totals, 1,000,000 and 2,000,000, appear only in a stopped report; on success
		// they are replaced by the random totals below.
		long total = 1000000L;
		long totalUncompressed = total * 2;
		if (jobStopListener.isStopped() && BACKUP_JOB_ALLOW_STOP) {
			jobProgressListener.report(
					new AwsEc2BackupRecoveryFinishedJobStateInfoImpl(null, total, totalUncompressed, Job.JobState.STOPPED,
							"Stop signal was received."));
			return ExtendedCallResultImpl.stopped();
		}

		total = 100000000L + (long) (1E08 * Math.random());
		totalUncompressed = (long) (total * 1.5);
		jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));

		// Without a target VM the id is "i-emu" followed by the first 15 hex characters of a
		// random UUID with its dashes removed, 20 characters in all. Otherwise the target VM's own
		// instance id is used.
		String recoveredInstanceId =
				job.getTargetVm() == null ? "i-emu" + UUID.randomUUID().toString().replace("-", "").substring(0, 15) : job
						.getTargetVm().getInstanceId();
		jobProgressListener.report(
				new AwsEc2BackupRecoveryFinishedJobStateInfoImpl(recoveredInstanceId, total, totalUncompressed, Job.JobState.SUCCEEDED,
						null));

		customStateListener.report(new byte[] { 10, 11 });

		log.info("Finished VM recovery.");
		return ExtendedCallResultImpl.succeeded();
	}

	/**
	 * Reports zero totals in every phase and passes null as the last argument of each finished
	 * report.
	 */
	private ExtendedCallResult doRecoveryReplica(AwsEc2InstanceRecoveryJob job, JobProgressListener jobProgressListener,
			JobStopListener jobStopListener, PluginEventListener jobEventListener) {

		try {

			log.info("Starting instance recovery");

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
			if (jobStopListener.isStopped()) {
				jobProgressListener
						.report(new AwsEc2InstanceRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED, "Stop signal was received.", null));
				return ExtendedCallResultImpl.stopped();
			}

			Utils.sleepPeacefully(3000L);

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
			// As in the other handlers, only this later check depends on BACKUP_JOB_ALLOW_STOP.
			if (jobStopListener.isStopped() && BACKUP_JOB_ALLOW_STOP) {
				jobProgressListener
						.report(new AwsEc2InstanceRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED, "Stop signal was received.", null));
				return ExtendedCallResultImpl.stopped();
			}

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));

			Utils.sleepPeacefully(3000L);

			jobProgressListener
					.report(new AwsEc2InstanceRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED, "", null));

			log.info("Finished VM recovery.");
			return ExtendedCallResultImpl.succeeded();

		} catch (Exception e) {
			e.printStackTrace();
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}

	}

	/**
	 * Returns null to let the caller continue and a failed result to make it stop. A null id
	 * returns null without posting anything.
	 */
	private ExtendedCallResult emulateError(@N NotificationService.ID errorId, Job job, PluginEventListener jobEventListener) {
		if (errorId == null) {
			return null;
		}

		// error160, error166 and error167 post a notification and fall through to return null.
		// error161 to error165 post and return failed, with error164 and error165 also carrying
		// the target role hint. Any other id posts nothing.
		switch (errorId) {
			case error160:
				jobEventListener.create(errorId, LocalizedStringHint.of("notification.error160.text.connection")).post();
				break;
			case error161:
				jobEventListener.create(errorId, LocalizedStringHint.of("notification.error161.text.connection")).post();
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			case error162:
				jobEventListener.create(errorId, LocalizedStringHint.of("notification.error162.text.timeout")).post();
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			case error163:
				jobEventListener.create(errorId, LocalizedStringHint.of("notification.error163.text.timeout")).post();
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			case error164:
				jobEventListener.create(errorId, RoleHint.target(), LocalizedStringHint.of("notification.error164.text.timeout")).post();
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			case error165:
				jobEventListener.create(errorId, RoleHint.target(), LocalizedStringHint.of("notification.error165.text.timeout")).post();
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			case error166:
				jobEventListener.create(errorId).post();
				break;
			case error167:
				jobEventListener.create(errorId).post();
				break;
		}

		return null;
	}

}
