/*
 * Checks a backup repository's volume against its desired size and free-space rules, then grows or
 * shrinks it by whole chunks. run passes the request to doCheckAndResize, which reattaches the
 * repository, takes an exclusive resize lock and reads the volume info. It then works out a signed
 * chunk count: positive grows, negative shrinks, zero does nothing. A nonzero count goes to
 * doResize, which detaches the repository and asks the volume manager to resize it. After a
 * resize, or if the repository was found detached, it is attached again, and the lock is released
 * in finally.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.AwsEc2CloudFactory;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.backup.volume.VolumeManagerService;
import com.company.product.services.backup.volume.VolumeManagerServiceException;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AutoResizeRepositoryOperation")
public class AutoResizeRepositoryOperation extends AbstractRepositoryOperation {
	@Autowired
	protected VolumeManagerService volumeManagerService;

	/**
	 * Upper bound on the total chunk count after growth; it is checked only when chunks is
	 * positive.
	 */
	private static final int MAX_CHUNKS = 50;
	private static final long MAX_STORAGE_SIZE = 16 * 1000L; // in GB
	private static final long MAX_STORAGE_SIZE_64_BIT = 120 * 1000L; // in GB

	public void run(AutoResizeRepositoryRequest request) throws BackupServiceException {
		doCheckAndResize(request.getBackupRepository(), request.getProgressListener());
	}

	/**
	 * Progress runs 0 to 90 for the resize and 90 to 99 for the attach, then reports 100.
	 */
	private void doCheckAndResize(BackupRepository br, ProgressListener progressListener) throws BackupServiceException {
		LockContainer lock = null;

		try {
			br = gr.reattach(br);

			// The lock stays null if locking throws, which the catch below uses to tell a refused
			// lock apart from other failures.
			lock = lockForAutoResize(br);

			int chunks;

			GetVolumeInfoRequest volumeInfoRequest = constructGetVolumeInfoRequest(br);
			GetVolumeInfoResponse volumeInfo = volumeManagerService.getVolumeInfo(volumeInfoRequest);

			boolean autoSizeEnabled = br.getAutoSizeDesired();

			boolean wasResized = false;
			chunks = 0;

			long chunkSize = br.getChunkSize();
			long externalCapacity = volumeInfo.getExternalCapacity();
			// Bytes are turned into GiB by integer division, so 1.5 GiB becomes 1.
			long capacity = br.getCapacity() / (1024 * 1024 * 1024);
			long free = br.getFreeSpace() / (1024 * 1024 * 1024);

			alerter.l7info(Options.prefixedBy(br),
					"services.backup.auto.resize.check",
					chunkSize,
					externalCapacity,
					capacity,
					free,
					autoSizeEnabled);

			// With auto-size off, the volume follows the desired storage size exactly, in whole
			// chunks.
			if (!autoSizeEnabled) {
				if (!br.getStorageSizeDesired().equals(externalCapacity)) {
					long deltaGb = br.getStorageSizeDesired() - externalCapacity;
					// Division truncates toward zero: desired 500, external 300 and chunk 150 give
					// a delta of 200 and 1 chunk, while a delta of -100 gives 0 chunks.
					chunks = (int) ((deltaGb) / chunkSize);

					if (chunks != 0) {
						alerter.l7info(Options.prefixedBy(br),  "services.backup.auto.resize.start1", deltaGb);
						try {
							doResize(br, chunks, progressListener.withSpan(0, 90));
							wasResized = true;
						} catch (Throwable t) {
							// Any failure here is fatal in manual mode, unlike the free-space
							// rules below.
							throw new BackupServiceException(t);
						}
					}

					// A nonzero difference smaller than one chunk cannot be applied, so the
					// desired size is reverted.
					if ((deltaGb != 0) && (chunks == 0)) {
						repositoryService.revertDesiredSize(br);
					}
				}
			} else {
				boolean userInitiated = false;
				boolean hasCapacity = capacity != 0;

				// hasCapacity avoids dividing by zero; with zero capacity only the minimum-size
				// rule can fire.
				float freeSpacePercent = hasCapacity ? free * 100f / capacity : 0;

				Integer minEc2FreeSpaceResizePercent = settingsService.getIntegerValue("system.repository.ec2.min.free.space.resize.percent");
				Integer maxEc2FreeSpaceResizePercent = settingsService.getIntegerValue("system.repository.ec2.max.free.space.resize.percent");

				// Rule 1: the minimum desired size is above the current capacity. The gap is
				// rounded up to at least one chunk, so min 1000, external 900 and chunk 200 give
				// 0, then 1. Only this rule makes resize failures fatal.
				if (br.getMinStorageSizeDesired() > externalCapacity) {
					userInitiated = true;
					chunks = (int) ((br.getMinStorageSizeDesired() - externalCapacity) / chunkSize);
					if (chunks == 0) chunks = 1; // 1 - minimal allowed
					alerter.l7info(Options.prefixedBy(br),  "services.backup.auto.resize.rule1", chunks, br.getMinStorageSizeDesired(), externalCapacity);
				} else if ((hasCapacity) && (freeSpacePercent < minEc2FreeSpaceResizePercent)) {
					chunks = (1); // 1 - minimal allowed
					alerter.l7info(Options.prefixedBy(br),  "services.backup.auto.resize.rule2", chunks, freeSpacePercent, minEc2FreeSpaceResizePercent);
				} else if (hasCapacity && ((free > (chunkSize * 2)) && (freeSpacePercent > (maxEc2FreeSpaceResizePercent)))) {
					chunks = -1; // hardcoded
					long spaceToRemove = chunks * chunkSize;
					long projectedSpace = externalCapacity + spaceToRemove;
					long projectedFree = free + spaceToRemove;
					long projectedCapacity = capacity + spaceToRemove;
					// Example: capacity 1000, free 600 and chunk 100 give projectedFree 500 and
					// projectedCapacity 900, so the percentage is 55.
					int projectedSpacePercent = (int) (projectedFree * 100f / projectedCapacity);

					// The shrink is dropped if it would go below the minimum desired size or push
					// free space under the lower percentage, which would make rule 2 grow the
					// volume again.
					if ((br.getMinStorageSizeDesired() > (projectedSpace)) ||
							(projectedSpacePercent < minEc2FreeSpaceResizePercent)) {
						chunks = 0; // do nothing to not cross the limits
						alerter.l7info(Options.prefixedBy(br),
								"services.backup.auto.resize.skip",
								br.getMinStorageSizeDesired(),
								projectedSpace,
								projectedSpacePercent);
					}

					if (chunks != 0)
						alerter.l7info(Options.prefixedBy(br),
								"services.backup.auto.resize.rule3",
								chunks, free, freeSpacePercent, maxEc2FreeSpaceResizePercent);
				}

				if (chunks > 0) {
					// Growth is capped by size and chunk count. For example, external 15500, chunk
					// 1000 and 1 chunk project 16500, which is above the 16000 limit without
					// 64-bit support, so the growth is skipped.
					int projectedTotalChunks = (int) (externalCapacity / chunkSize) + chunks;
					long projectedSpace = externalCapacity + (chunks * chunkSize);

					long maxStorageSize = getMaxStorageSize(br);

					if (
							(projectedSpace > (maxStorageSize)) ||
							(projectedTotalChunks > (MAX_CHUNKS))
							) {
						chunks = 0; // do nothing to not cross the limits
						alerter.l7info(Options.prefixedBy(br),
								"services.backup.auto.resize.skip.limit",
								maxStorageSize,
								MAX_CHUNKS,
								projectedSpace,
								projectedTotalChunks);
					}
				}

				if (chunks != 0) {
					try {
						doResize(br, chunks, progressListener.withSpan(0, 90));
						wasResized = true;

						// The stored size changes only after doResize returns without throwing.
						Long newStorageSize = br.getStorageSize() + (chunks * chunkSize);

						repositoryService.updateStorageSize(br, newStorageSize);
					} catch (VolumeManagerServiceException ignored) {
						if (userInitiated)
							throw ignored;
						else
							alerter.error(ignored);
					}
				}
			}

			progressListener.report(90);

			// Reattached again so that the state written during detach and resize is read back
			// before deciding to attach.
			br = gr.reattach(br);

			if (wasResized || (!br.getStateInfo().getAttached())) {
				RepositoryCallResponse response = backupDiscoveryService.attach(br, progressListener.withSpan(90, 99));

				// The repository is marked attached only when the attach call reports OK.
				// Otherwise it stays detached and is retried on the next run.
				if (response.getResult() == REPOSITORY_RESULT.OK) {
					repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, true, StateInfo.DETACH_REASON.AUTO));
				}
			}

			progressListener.report(100);
		} catch (Throwable t) {
			// A LockServiceException thrown before a lock was granted means another operation
			// holds the repository. The run ends quietly instead of failing.
			boolean cannotLock = ((lock == null || lock.notGranted()) && t instanceof LockServiceException);
			if (cannotLock) {
				alerter.l7info("common.lock.not.granted2", t.getMessage());
				return;
			}

			throw new BackupServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

	/**
	 * The resize goes ahead even when detach does not return OK; only the recorded state depends
	 * on it. An unsuccessful response, or one reporting the volume down, becomes a
	 * VolumeManagerServiceException. That exception passes through unwrapped so the caller can
	 * tell it apart, while anything else is wrapped.
	 */
	private void doResize(final BackupRepository br, final int chunks, final ProgressListener progressListener) throws BackupServiceException, VolumeManagerServiceException {
		try {
			RepositoryCallResponse detachResponse = backupDiscoveryService.detach(br);

			if (detachResponse.getResult().equals(REPOSITORY_RESULT.OK)) {
				repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, false, StateInfo.DETACH_REASON.AUTO));
			}

			ResizeRepositoryRequest request = constructResizeRepositoryRequest(br, chunks, progressListener);
			ResizeRepositoryResponse response = volumeManagerService.resizeRepository(request);
			if ((!response.isSuccess()) || (response.isVolumeDown())) {
				throw new VolumeManagerServiceException(response.getReason());
			}
		} catch (VolumeManagerServiceException t) {
			throw t;
		} catch (Throwable t) {
			throw new BackupServiceException(t);
		}
	}

	private ResizeRepositoryRequest constructResizeRepositoryRequest(BackupRepository repository, int chunks, ProgressListener progressListener) throws Exception {
		ResizeRepositoryRequest request = new ResizeRepositoryRequest();

		// The request is filled in inside the gr.read callback, with the repository reattached
		// there. It is returned only after the callback finishes.
		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();

			Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
			AwsDiscoveryItem di = region.getDiscoveryItem();

			AwsEc2Cloud cloud = AwsEc2CloudFactory.create(di,
					region.getUuid(),
					alerter,
					brandingResolver,
					volatileObjectService);

			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

			request.setEncrypted(br.getEncryption())
					.setEncryptionPassword(br.getEncryptionPassword())
					.setChunkSize(br.getChunkSize())
					.setVolumeType(br.getVolumeType())
					.setChunks(chunks)
					.setOsPath(br.getPathDesired())
					.setHost(th.getHost())
					.setInstance(deploymentInfo.getEc2Instance())
					.setKeyMaterial(deploymentInfo.getKeyMaterial())
					.setProgressListener(progressListener)
					.setSupport64BitAmazonEbsRepository(deploymentInfo.getSupport64BitAmazonEbsRepository())
					.setCloud(cloud)
					.setCapacity(br.getCapacity() / (1024 * 1024 * 1024))
					.setFreeSpace(br.getFreeSpace() / (1024 * 1024 * 1024))
					.setUserName(deploymentInfo.getUserName())
					.setSshPort(deploymentInfo.getSshPort());
		});

		return request;
	}

	private long getMaxStorageSize(BackupRepository br) {
		// the limit is higher when the transporter supports 64-bit Amazon EBS repositories
		boolean support64BitAmazonEbsRepository = br.getTransporterHostDesired().getAwsDeploymentInfo().getSupport64BitAmazonEbsRepository();

		return support64BitAmazonEbsRepository ? MAX_STORAGE_SIZE_64_BIT : MAX_STORAGE_SIZE;
	}

	private LockContainer lockForAutoResize(BackupRepository br) throws LockServiceException, BackupServiceException {
		LockContainer lock = null;

		LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.resize"));

		try {
			// LockServiceException is rethrown unchanged, not wrapped, so doCheckAndResize can
			// recognise a refused lock.
			lock = lockExclusively(br, owner, LockingConstants.LOCK_REASON.RESIZE);
			return lock;
		} catch (LockServiceException e) {
			throw e;
		}
	}
}
