package com.company.product.emulation.plugin.nas.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJobImpl;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Emulates NAS share backups: each run adds a savepoint of the share to its backup object in the
 * repository metadata and reports made-up byte counts; a backup copy copies a savepoint into another
 * repository.
 */
public class NasJobEmulatorService extends AbstractJobEmulatorService {

	public NasJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(ExecuteJobRequest request) {
		if (request.getJob() instanceof BackupCopyJob) {
			return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
					request.getJobStopListener(), request.getJobEventListener());
		}
		if (!(request.getJob() instanceof NasBackupJobImpl)) {
			throw new FeatureNotSupportedException();
		}
		NasBackupJobImpl job = (NasBackupJobImpl) request.getJob();
		boolean locked = false;
		try {
			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
			if (result.getTwo() == null || repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			locked = repositoryService.lock(job.getTargetBackupRepository(), false);
			if (!locked) {
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			}
			if (request.getJobStopListener().isStopped()) {
				request.getJobProgressListener().report(new NasBackupFinishedJobStateInfoImpl(null, null, null, Job.JobState.STOPPED));
				return ExtendedCallResultImpl.stopped();
			}
			BackupEmulatorMetadata md = result.getOne();
			DateTime now = DatetimeUtils.getCurrentDatetime();
			NasPluginSavepoint sp = new NasPluginSavepoint();
			sp.setCreated(now).setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
				.setName(job.getSourceShare().getName()).setUuid(UUID.randomUUID().toString());
			NasPluginBackupObject bo = job.getTargetBackupObject() == null ? null
					: (NasPluginBackupObject) md.getMap().get(job.getTargetBackupObject().getIdentifier());
			if (bo == null) {
				bo = new NasPluginBackupObject().setSavepoints(CollectionUtils.arl(sp));
				bo.setUuid(UUID.randomUUID().toString());
				bo.setLastUpdated(now);
				bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
				md.addOrUpdateObject(bo);
			} else {
				bo.getSavepoints().add(sp);
				bo.setLastUpdated(now);
			}
			if (!repositoryService.updateRepo(job.getTargetBackupRepository(), md).isSuccess()) {
				return ExtendedCallResultImpl.failed(false, null);
			}
			long total = 10000000L + (long) (10000000L * Math.random());
			request.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(total, total, 5000, Job.JobState.DATA_COPY, ""));
			NasPluginBackupObject boWithSingleSp = new NasPluginBackupObject().setSavepoints(CollectionUtils.arl(sp));
			boWithSingleSp.setLastUpdated(bo.getLastUpdated()).setUuid(bo.getUuid());
			request.getJobProgressListener().report(new NasBackupFinishedJobStateInfoImpl(boWithSingleSp, total, total, Job.JobState.SUCCEEDED));
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			log.error("Emulated NAS backup failed", e);
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		} finally {
			if (locked) {
				repositoryService.unlock(job.getTargetBackupRepository(), false);
			}
		}
	}
}
