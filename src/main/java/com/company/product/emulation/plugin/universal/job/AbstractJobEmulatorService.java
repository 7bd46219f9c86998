package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.nutanix.job.NutanixJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Base of the emulated job services: holds the plugin services, the logger and the emulated
 * repository service, and emulates what all hypervisors share (closing, cleanup and backup copy).
 */
public abstract class AbstractJobEmulatorService implements JobService {
	protected final LogService ls;
	protected final ProductMetadataService pms;
	protected final LocalizationService locs;
	protected final Logger log;
	protected final UniversalRepositoryServiceEmulator repositoryService;

	protected AbstractJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
		this.ls = ls;
		this.pms = pms;
		this.locs = locs;
		this.log = ls.getDefaultLogger();
		this.repositoryService = new UniversalRepositoryServiceEmulator(ls, pms, locs);
	}

	@Override
	public void close(CloseJobRequest request) {
		// Emulated jobs hold no host resources, so closing only records the call.
		log.info("Emulator: closing job " + request.getJob());
	}

	@Override
	public void cleanup(CleanupJobRequest request) {
		// Nothing is left on an emulated host after a broken run.
		log.info("Emulator: cleanup of " + request);
	}

	/**
	 * Copies one savepoint of the source backup object into the target repository: into the target
	 * backup object when the target repository holds it, into a new backup object otherwise.
	 */
	protected ExtendedCallResult doBackupCopy(BackupCopyJob backupCopyJob, JobProgressListener jobProgressListener,
			JobCustomStateListener customStateListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		BackupCopyJobImpl job = (BackupCopyJobImpl) backupCopyJob;
		PluginBackupRepository source = (PluginBackupRepository) job.getSourceBackupDataStorage();
		PluginBackupRepository target = (PluginBackupRepository) job.getTargetBackupDataStorage();
		log.info("Emulator: starting backup copy of " + job.getSourceBackupObject().getName());
		boolean locked = false;
		try {
			if (repositoryService.isDetached(source.getUuid()) || repositoryService.isDetached(target.getUuid())) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			GetBackupObjectResponse sourceResponse = repositoryService.getBackupObject(source,
					job.getSourceBackupObject().getIdentifier(), true);
			AbstractPluginBackupObject sourceBo = sourceResponse.getBackupObject();
			if (sourceBo == null) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			AbstractPluginSavepoint sp = null;
			for (AbstractPluginSavepoint candidate : sourceBo.getSavepoints()) {
				// Without a savepoint identifier the newest savepoint is copied.
				if (job.getSourceSavepointIdentifier() == null || job.getSourceSavepointIdentifier().equals(candidate.getUuid())) {
					sp = candidate;
				}
			}
			if (sp == null) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 1000, Job.JobState.RUNNING, ""));

			locked = repositoryService.lock(target, false);
			if (!locked) {
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			}
			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(target);
			if (result.getTwo() == null) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			BackupEmulatorMetadata md = result.getOne();
			// The copy keeps the uuid and creation time of the source savepoint, by which the product finds it on the target.
			final String copiedUuid = sp.getUuid();
			AbstractPluginBackupObject targetBo = job.getTargetBackupObject() == null ? null
					: md.getMap().get(job.getTargetBackupObject().getIdentifier());
			if (targetBo == null) {
				// The source object, reduced to the copied savepoint, becomes the new target object.
				targetBo = sourceBo;
				targetBo.setUuid(job.getCustomTargetBackupUuid() != null ? job.getCustomTargetBackupUuid()
						: UUID.randomUUID().toString());
				targetBo.getSavepoints().removeIf(candidate -> !copiedUuid.equals(candidate.getUuid()));
				targetBo.setSourceType(job.getSourceType() != null ? job.getSourceType() : sourceBo.getSourceType());
			} else {
				savepointsOf(targetBo).add(sp);
			}
			targetBo.setLastUpdated(DatetimeUtils.getCurrentDatetime());
			addConsumedSize(targetBo, target);
			// Only the copied savepoint goes into the report (the source object, reduced to it, under the target's
			// identity), as a backup reports only its new one; the others are already known.
			sourceBo.getSavepoints().removeIf(candidate -> !copiedUuid.equals(candidate.getUuid()));
			sourceBo.setUuid(targetBo.getUuid()).setName(targetBo.getName()).setSourceType(targetBo.getSourceType())
					.setLastUpdated(targetBo.getLastUpdated()).setConsumedSize(targetBo.getConsumedSize());
			md.addOrUpdateObject(targetBo);
			RepositoryResponse updateResult = repositoryService.updateRepo(target, md);
			if (!updateResult.isSuccess()) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			repositoryService.unlock(target, false);
			locked = false;

			long total = 100000000L + (long) (100000000L * Math.random());
			long totalUncompressed = (long) (total * 1.5d);
			int progress = 1000;
			while (progress < 10000) {
				if (jobStopListener.isStopped()) {
					jobProgressListener.report(new BackupCopyFinished(null, total, totalUncompressed, Job.JobState.STOPPED));
					return ExtendedCallResultImpl.stopped();
				}
				Utils.sleepPeacefully(100);
				progress += 1500;
				jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed,
						Math.min(progress, 10000), Job.JobState.DATA_COPY, ""));
			}
			jobProgressListener.report(new BackupCopyFinished(sourceBo, total, totalUncompressed, Job.JobState.SUCCEEDED));
			customStateListener.report(new byte[]{10, 11});
			log.info("Emulator: finished backup copy.");
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			log.warn("Emulator: backup copy failed", e);
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		} finally {
			if (locked) {
				repositoryService.unlock(target, false);
			}
		}
	}

	/**
	 * Adds the savepoint of a backup run to the target backup object in the emulated repository (to a new backup object of the
	 * source, made by withSavepoints, where the repository holds none) and reports the backup object with only that savepoint.
	 */
	@SuppressWarnings("unchecked")
	protected <S extends AbstractPluginSavepoint, B extends AbstractPluginBackupObject> ExtendedCallResult doBackup(ExecuteJobRequest request,
			PluginBackupRepository repository, JobObjectInfo target, S sp, Function<List<S>, B> withSavepoints, String name,
			AbstractPluginBackupObject.SOURCE_TYPE sourceType, long total, long totalUncompressed) {
		boolean locked = false;
		try {
			if (repositoryService.isDetached(repository.getUuid())) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			locked = repositoryService.lock(repository, false);
			if (!locked) {
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			}
			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = repositoryService.getMetadata(repository);
			if (metadata.getTwo() == null) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			if (request.getJobStopListener().isStopped()) {
				request.getJobProgressListener().report(new NutanixJobEmulatorService.BackupFinished(null, 0L, 0L, Job.JobState.STOPPED));
				return ExtendedCallResultImpl.stopped();
			}
			BackupEmulatorMetadata md = metadata.getOne();
			AbstractPluginBackupObject existing = target == null ? null : md.getMap().get(target.getIdentifier());
			B bo;
			if (existing != null) {
				bo = (B) existing;
				savepointsOf(bo).add(sp);
			} else {
				bo = withSavepoints.apply(CollectionUtils.arlm(sp));
				bo.setUuid(UUID.randomUUID().toString());
				bo.setName(name);
				bo.setSourceType(sourceType);
				md.addOrUpdateObject(bo);
			}
			bo.setLastUpdated(sp.getCreated());
			addConsumedSize(bo, repository);
			if (!repositoryService.updateRepo(repository, md).isSuccess()) {
				return ExtendedCallResultImpl.failed(false, null);
			}

			request.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 10000, Job.JobState.DATA_COPY, ""));
			// Only the new savepoint goes into the report; the others are already known.
			B reported = withSavepoints.apply(CollectionUtils.arl(sp));
			reported.setUuid(bo.getUuid()).setName(bo.getName()).setSourceType(bo.getSourceType()).setLastUpdated(bo.getLastUpdated())
					.setConsumedSize(bo.getConsumedSize());
			request.getJobProgressListener().report(new NutanixJobEmulatorService.BackupFinished(reported, total, totalUncompressed, Job.JobState.SUCCEEDED));
			request.getCustomStateListener().report(new byte[]{10, 11});
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			log.error("Emulated backup of " + name + " failed", e);
			request.getJobEventListener().create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		} finally {
			if (locked) {
				repositoryService.unlock(repository, false);
			}
		}
	}

	/**
	 * Gives a new savepoint the sizes its disks take: the uncompressed size is their capacity, and
	 * the consumed size is half of it when the repository compresses.
	 */
	protected void addConsumedSize(AbstractPluginSavepoint sp, PluginBackupRepository br) {
		long uncompressed = 0L;
		if (sp.getVirtualDisks() != null) {
			for (PboDisk disk : sp.getVirtualDisks()) {
				uncompressed += disk.getCapacityKb() * 1024L;
			}
		}
		sp.setUncompressedSize(uncompressed);
		sp.setConsumedSize(br.getCompression() == RepositoryConstants.COMPRESSION.DISABLED ? uncompressed : uncompressed / 2);
	}

	/**
	 * Gives a backup object the space its savepoints consume in the repository.
	 */
	protected void addConsumedSize(AbstractPluginBackupObject bo, PluginBackupRepository br) {
		long consumed = 0L;
		for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
			if (sp.getConsumedSize() == null) {
				addConsumedSize(sp, br);
			}
			consumed += sp.getConsumedSize();
		}
		bo.setConsumedSize(consumed);
	}

	@SuppressWarnings("unchecked")
	private static List<AbstractPluginSavepoint> savepointsOf(AbstractPluginBackupObject bo) {
		return (List<AbstractPluginSavepoint>) bo.getSavepoints();
	}

	/**
	 * Final report of an emulated backup copy; the backup object is null when the copy stopped.
	 */
	private static class BackupCopyFinished implements BackupCopyFinishedJobStateInfo {
		private final AbstractPluginBackupObject bo;
		private final long total, totalUncompressed;
		private final Job.JobState state;

		BackupCopyFinished(AbstractPluginBackupObject bo, long total, long totalUncompressed, Job.JobState state) {
			this.bo = bo;
			this.total = total;
			this.totalUncompressed = totalUncompressed;
			this.state = state;
		}

		@Override
		public AbstractPluginBackupObject getBackupObject() {
			return bo;
		}

		@Override
		public Long getTotalCopied() {
			return total;
		}

		@Override
		public Long getTotalCopiedUncompressed() {
			return totalUncompressed;
		}

		@Override
		public boolean isIncompleteSavepoint() {
			return false;
		}

		@Override
		public Job.JobState getState() {
			return state;
		}
	}
}
