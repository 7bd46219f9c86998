/*
 * Bridges vCloud plugin savepoints and the generic savepoint model, and reads and rewrites the
 * JSON metadata stored with each savepoint. Repository and tape savepoints both go through one
 * private builder, which copies plugin fields, disks and NICs, and takes retention, copy,
 * schedule, migration and ransomware-scan details from the metadata. Metadata is told apart by a
 * rule repeated throughout: it is read as VappMetadata first, and counts as a vApp backup only
 * when its VDC name is non-empty; otherwise it is read as VmMetadata. The edit methods parse that
 * JSON, change selected fields and return it re-serialized as UTF-8 bytes. Removal is routed by
 * target type, to repository handling or to the snapshot service.
 */
package com.company.product.hypervisors.vcloud.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.SnapshotService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.ransomware.util.RansomwareScanLogMetadataUtils;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VcloudSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

	/**
	 * Handles savepoint removal when the target is a VirtualMachine rather than a BackupObject.
	 */
	@Autowired
	private SnapshotService snapshotService;

	/**
	 * Receives the warning raised when a plugin savepoint's hardware version cannot be extracted.
	 */
	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerter;

	/**
	 * Resolver passed to InventoryUtils.get when child target vids are turned into BackupObjects.
	 */
	@Autowired
	private GenericResolver gr;

	@Override
	public Savepoint wrapSavepoint(final BackupObject bo, final AbstractPluginSavepoint psp) {
		// The repository's vid is used as the storage vid for every disk and for the migration and
		// ransomware lookups in the shared builder.
		return this.wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
	}

	@Override
	public void updateSavepoint(final Savepoint sp, final AbstractPluginSavepoint psp) {

		// A savepoint with no metadata keeps its protection policy unchanged.
		if (sp.getMetadata() == null) return;

		PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
		DateTime expired;

		final VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VappMetadata.class);
		// An empty VDC name means the JSON is not a vApp record, so it is parsed again as VM
		// metadata.
		if (vappMetadata != null && !StringUtils.isEmpty(vappMetadata.getVdcName())) {
			expired = vappMetadata.getExpired();
			protectedPolicy = vappMetadata.getProtectedPolicy();
		} else {
			final VmMetadata vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
			if (vmMetadata == null) return;
			expired = vmMetadata.getExpired();
			protectedPolicy = vmMetadata.getProtectedPolicy();
		}

		// Only the no-expiry, keep-forever case changes sp; any other combination, including a set
		// expiry date, leaves its policy as it was.
		if (expired == null && PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(protectedPolicy)) {
			sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
		}
	}

	@Override
	public Savepoint wrapTapeSavepoint(final TapeCartridge cartridge, final AbstractPluginSavepoint psp) {
		// Same builder as for repositories, but the cartridge's vid serves as the storage vid.
		return this.wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
	}

	private Savepoint wrapSavepoint(final AbstractPluginSavepoint psp, final String storageVid) {
		// Only vCloud plugin savepoints carry the hardware, core and memory fields read below, so
		// any other subtype is rejected.
		if(!(psp instanceof VcloudPluginSavepoint)) {
			throw new FeatureNotSupportedException();
		}

		// These lists are created empty and handed to the builder chain first, then filled further
		// down: disks and NICs from the plugin savepoint, and ransomware scans from the metadata.
		final List<Disk> disks = new ArrayList<>(5);
		final List<Nic> nics = new ArrayList<>(5);
		final List<SavepointRansomwareScan> savepointRansomwareScans = new ArrayList<>();

		final VcloudPluginSavepoint vcloudPsp = (VcloudPluginSavepoint) psp;
		Long hwVersion = VcloudUtils.extractHwVersion(vcloudPsp.getHwVersion());
		// An unparsable hardware version does not abort wrapping; it is logged and stored as 0.
		if (hwVersion == null) {
			this.alerter.l7warn("services.bo.sp.invalid.version", new Object[]{String.valueOf(vcloudPsp.getHwVersion())});
			hwVersion = 0L;
		}

		// Memory size is integer-divided by 1048576 (1024 × 1024), so 4294967296 becomes 4096 and
		// any remainder is dropped. Check and removal states start NEUTRAL, and check state may be
		// changed to MIGRATE_PENDING below.
		final Savepoint sp = new Savepoint()
				.setUuid(psp.getUuid())
				.setPreviousUuid(psp.getPreviousSavepointUuid())
				.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
				.setHwUuid(vcloudPsp.getHwUuid())
				.setHwVersion(hwVersion)
				.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
				.setConsumed(psp.getConsumedSize())
				.setName(psp.getName())
				.setCoreCount(vcloudPsp.getCoreCount())
				.setMemorySize(vcloudPsp.getMemorySize() / 1048576L)
				.setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
				.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
				.setChecked(null)
				.setCreated(psp.getCreated())
				.setVirtualDisks(disks)
				.setVirtualNics(nics)
				.setSavepointRansomwareScans(savepointRansomwareScans)
				.setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
				.setImmutableExpired(psp.getRetainUntilDate())
				.setBlockSize(psp.getBlockSize());

		// Blank or whitespace-only metadata skips all retention and scan handling, leaving the
		// defaults from the builder chain.
		if (sp.getMetadata() != null && !sp.getMetadata().trim().isEmpty()) {
			DateTime copied = null;
			boolean useJobRetention = false;
			String scheduleName = null;

			DateTime expired;
			PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
			String migratingDependUuid;
			List<RansomwareScanLog> ransomwareScanLogList;

			final VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VappMetadata.class);
			// Same discriminator as elsewhere: a non-empty VDC name marks a vApp backup, and
			// anything else is read as VM metadata.
			if (vappMetadata != null && !StringUtils.isEmpty(vappMetadata.getVdcName())) {
				copied = vappMetadata.getCopied();
				useJobRetention = vappMetadata.getUseJobRetention();
				scheduleName = vappMetadata.getJobScheduleName();

				expired = vappMetadata.getExpired();
				protectedPolicy = vappMetadata.getProtectedPolicy();

				migratingDependUuid = vappMetadata.getMigratedByFederatedRepositoryUuid();
				ransomwareScanLogList = vappMetadata.getRansomwareScanLogList();
			} else {
				final VmMetadata vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
				copied = vmMetadata.getCopied();
				useJobRetention = vmMetadata.getUseJobRetention();
				scheduleName = vmMetadata.getJobScheduleName();

				expired = vmMetadata.getExpired();
				protectedPolicy = vmMetadata.getProtectedPolicy();

				migratingDependUuid = vmMetadata.getMigratedByFederatedRepositoryUuid();
				ransomwareScanLogList = vmMetadata.getRansomwareScanLogList();
			}

			// Combines the metadata's migrating-repository UUID with this storage vid to decide
			// the pending-migration flag.
			final boolean isMigratingPending = this.isMigratingPendingSavepoint(
				migratingDependUuid,
				storageVid
			);

			if (isMigratingPending) {
				sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
			}

			// An explicit expiry date wins over the stored policy: the savepoint becomes
			// PROTECT_UNTIL with that date. Without one, the stored policy enum is converted as
			// is.
			if (expired != null) {
				sp.setExpirationDate(expired);
				sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
			} else {
				sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, protectedPolicy));
			}

			sp.setCopyDate(copied);
			sp.setUseJobRetention(useJobRetention);
			sp.setScheduleName(scheduleName);

			// Scan entries are built only when the metadata holds at least one log, and they land
			// in the list already attached to sp.
			if (CollectionUtils.isNotNullAndNotEmpty(ransomwareScanLogList)) {
				savepointRansomwareScans.addAll(
						this.createSavepointRansomwareInfo(sp, ransomwareScanLogList, storageVid)
				);
			}
		}

		if (psp.getVirtualDisks() != null) {
			for (final PboDisk pboDisk : psp.getVirtualDisks()) {
				final Disk disk = new Disk()
						.setIdentifier(pboDisk.getIdentifier())
						.setCapacityInKb(pboDisk.getCapacityKb())
						.setName(pboDisk.getName())
						.setSavepoint(sp);
				// Each disk records where the savepoint is stored, repository or cartridge,
				// according to which public wrap method was called.
				disk.setStorageVid(storageVid);
				disks.add(disk);
			}
		}

		if (psp.getVirtualNics() != null) {
			for (final PboNic pboNic : psp.getVirtualNics()) {
				final Nic nic = new Nic()
						.setIdentifier(pboNic.getIdentifier() != null ? pboNic.getIdentifier() : "")
						.setName(pboNic.getName())
						.setNetworkVid(null)
						.setSavepoint(sp);
				nics.add(nic);
			}
		}

		return sp;
	}

	@Override
	public SavepointMetadata getSavepointMetadata(final Savepoint savepoint) throws SavepointProcessingIntegrationException {
		// Metadata extraction is not supported for vCloud savepoints and always throws.
		throw new FeatureNotSupportedException("todo");
	}

	@Override
	public Collection<String> removeSavepoints(final Identifiable targetObject, final List<Savepoint> candidates,
			final BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
		try {
			// A null or empty candidate list returns an empty collection without checking the
			// target's type.
			if (candidates == null || candidates.size() == 0) {
				return Collections.emptyList();
			}

			// Repository-held savepoints are removed through the inherited backup-object path, and
			// VM savepoints through the snapshot service.
			if (targetObject instanceof BackupObject) {
				return this.removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
			}

			if (targetObject instanceof VirtualMachine) {
				return this.snapshotService.remove((VirtualMachine) targetObject, candidates);
			}

			throw new FeatureNotSupportedException("unknown target for savepoint removal");
		} catch (final Throwable t) {
			throw new SavepointProcessingIntegrationException(t);
		}
	}

	@Override
	public GetMetadataInfoResponse getMetadataInfo(final String metadataString, final BackupObject.SOURCE_TYPE sourceType) {
		// Parse errors are swallowed so that a malformed or non-vApp string falls through to the
		// VM attempt.
		try { // try deserializing as VappMetadata
			final VappMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);
			if (md != null && !StringUtils.isEmpty(md.getVdcName())) {
				// Both branches pass false as the third argument and forward the job name, job
				// UUID and migrating-repository UUID.
				return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
			}
		} catch (final Exception ignored) {
		}

		try { // try deserializing as VmMetadata
			final VmMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
			// Any non-null VM parse is accepted; there is no discriminator check as there is for
			// vApps.
			if (md != null) {
				return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
			}
		} catch (final Exception ignored) {
		}

		// Reached when both parses fail or return null, for example when the string is null.
		return GetMetadataInfoResponse.EMPTY;
	}

	@Override
	public byte[] editSavepointInfoMetadata(final EditSavepointMetadataRequest request, final BackupObject.SOURCE_TYPE sourceType) {

		final RansomwareScanLog ransomwareScanLog = request.getRansomwareScanLog();

		String metadataString;
		// Metadata from the request's original savepoint takes priority; the current savepoint's
		// metadata is used only when that is empty.
		if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
			metadataString = request.getOriginalSavepointMetadata();
		} else {
			metadataString = request.getSavepoint().getMetadata();
		}

		// Only vApp and VM source types are rewritten. For any other type the chosen metadata
		// string is returned unchanged, as UTF-8 bytes.
		if (sourceType == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
			VappMetadata vappMetadata = new VappMetadata();
			// With no existing metadata, editing starts from a fresh VappMetadata.
			if (metadataString != null) {
				vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);
			}

			// Job, schedule, copy, retention and migration fields change only when the request
			// supplies them, so null request values keep what was stored.
			if (request.getJobUuid() != null) {
				vappMetadata.setJobUuid(request.getJobUuid());
			}
			if (request.getJobName() != null) {
				vappMetadata.setJobName(request.getJobName());
			}
			if (request.getJobScheduleName() != null) {
				vappMetadata.setJobScheduleName(request.getJobScheduleName());
			}
			if (request.getCopied() != null) {
				vappMetadata.setCopied(request.getCopied());
			}
			if (request.getUseJobRetention() != null) {
				vappMetadata.setUseJobRetention(request.getUseJobRetention());
			}
			if (request.getMigratedByFederatedRepositoryUuid() != null) {
				vappMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
			}
			// Expiry and protection policy are always overwritten, so a request with a null expiry
			// clears any stored expiry date.
			vappMetadata.setExpired(request.getExpired());
			vappMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
			if (request.getBackupEncryptionInfo() != null) {
				vappMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
			}

			// The new scan log is appended, so earlier scan logs in the metadata are kept.
			if (request.getRansomwareScanLog() != null) {
				vappMetadata.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(ransomwareScanLog));
			}

			final Identifiable sourceObject = request.getSourceObject();
			// Child backup UUIDs are recorded only when the source is a SourceObject whose source
			// vid is a backup item.
			if (sourceObject instanceof SourceObject && InventoryTypeService.isBackup(((SourceObject) sourceObject).getSourceVid())) {
				vappMetadata.setChildBackupObjectUuids(this.getChildBackupObjectUuids((SourceObject) sourceObject));
			}

			metadataString = SerializationUtils.getSharedGsonInstance().toJson(vappMetadata);
		} else if (sourceType == BackupObject.SOURCE_TYPE.VCLOUD_VM) {
			// Same field rules as the vApp branch, except that VM metadata never receives child
			// backup UUIDs.
			VmMetadata vmMetadata = new VmMetadata();
			if (metadataString != null) {
				vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
			}

			if (request.getJobUuid() != null) {
				vmMetadata.setJobUuid(request.getJobUuid());
			}
			if (request.getJobName() != null) {
				vmMetadata.setJobName(request.getJobName());
			}
			if (request.getJobScheduleName() != null) {
				vmMetadata.setJobScheduleName(request.getJobScheduleName());
			}
			if (request.getCopied() != null) {
				vmMetadata.setCopied(request.getCopied());
			}
			if (request.getUseJobRetention() != null) {
				vmMetadata.setUseJobRetention(request.getUseJobRetention());
			}
			if (request.getMigratedByFederatedRepositoryUuid() != null) {
				vmMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
			}
			vmMetadata.setExpired(request.getExpired());
			vmMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
			if (request.getBackupEncryptionInfo() != null) {
				vmMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
			}

			if (request.getRansomwareScanLog() != null) {
				vmMetadata.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(ransomwareScanLog));
			}

			metadataString = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
		}

		// Null input for a non-vCloud source type yields null rather than an empty array.
		return metadataString == null ? null : metadataString.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] editSavepointExpiredDateMetadata(final EditSavepointMetadataRequest request, final CommonConstants.JobType jobType) {
		try {
			String metadataString = null;
			// Only the original savepoint metadata is considered here; there is no fallback to the
			// savepoint's own metadata.
			if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
				metadataString = request.getOriginalSavepointMetadata();
			}

			// Missing metadata is raised as an exception that the outer catch converts into a null
			// result.
			if (StringUtils.isEmpty(metadataString)) {
				throw new SavepointProcessingIntegrationException();
			}

			VappMetadata vappMetadata = null;
			VmMetadata vmMetadata = null;
			try { // try to deserialize as VappMetadata
				vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);
				// Metadata that parses but lacks a VDC name is discarded, so it is retried as VM
				// metadata.
				if (vappMetadata == null || StringUtils.isEmpty(vappMetadata.getVdcName())) { // not a Vcloud Vapp backup
					vappMetadata = null;
				}
			} catch (final Exception ignored) {
				vappMetadata = null;
			}

			if (vappMetadata == null) {
				try { // try to deserialize as VmMetadata
					vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
				} catch (final Exception ignored) {
					vmMetadata = null;
				}
			}

			// Neither format matched, so the method returns null through the outer catch.
			if (vappMetadata == null && vmMetadata == null) { // unknown metadata format
				throw new SavepointProcessingIntegrationException();
			}

			if (vappMetadata != null) {
				// The extension is added to the current expiry with DateTime.plus; an expiry of
				// day D extended by two days becomes D + 2. With no stored expiry, or no extension
				// given, the JSON is re-serialized unchanged.
				if (vappMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
					vappMetadata.setExpired(vappMetadata.getExpired().plus(request.getExtendedExpiredDate()));
				}

				metadataString = SerializationUtils.getSharedGsonInstance().toJson(vappMetadata);
			} else if (vmMetadata != null) {
				if (vmMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
					vmMetadata.setExpired(vmMetadata.getExpired().plus(request.getExtendedExpiredDate()));
				}

				metadataString = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
			}

			return metadataString == null ? null : metadataString.getBytes(StandardCharsets.UTF_8);
		} catch (final Exception ex) {
			return null;
		}
	}

	@Override
	public byte[] editSavepointBackupEncryptionMetadata(final EditSavepointMetadataRequest request, final CommonConstants.JobType jobType) {
		try {
			String metadataString = null;
			if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
				metadataString = request.getOriginalSavepointMetadata();
			}

			// Empty metadata leads to a null result through the outer catch, as in the expiry
			// edit.
			if (StringUtils.isEmpty(metadataString)) {
				throw new SavepointProcessingIntegrationException();
			}

			// Backup-copy jobs skip vApp/VM detection, and the raw JSON goes to the inherited
			// encryption-info editor.
			if (CommonConstants.JobType.BACKUP_COPY.equals(jobType)) {
				return this.editBackupEncryptionInfoJson(metadataString, request.getBackupEncryptionInfo());
			}

			VappMetadata vappMetadata = null;
			VmMetadata vmMetadata = null;
			try { // try to deserialize as VappMetadata
				vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);
				if (vappMetadata == null || StringUtils.isEmpty(vappMetadata.getVdcName())) { // not a Vcloud Vapp backup
					vappMetadata = null;
				}
			} catch (final Exception ignored) {
				vappMetadata = null;
			}

			if (vappMetadata == null) {
				try { // try to deserialize as VmMetadata
					vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
				} catch (final Exception ignored) {
					vmMetadata = null;
				}
			}

			if (vappMetadata == null && vmMetadata == null) { // unknown metadata format
				throw new SavepointProcessingIntegrationException();
			}

			if (vappMetadata != null) {
				// A null encryption info leaves the stored value in place; the JSON is still
				// re-serialized.
				if (request.getBackupEncryptionInfo() != null) {
					vappMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
				}

				metadataString = SerializationUtils.getSharedGsonInstance().toJson(vappMetadata);
			} else if (vmMetadata != null) {
				if (request.getBackupEncryptionInfo() != null) {
					vmMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
				}

				metadataString = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
			}

			return metadataString == null ? null : metadataString.getBytes(StandardCharsets.UTF_8);
		} catch (final Exception ex) {
			return null;
		}
	}

	@Override
	public List<String> getChildBackupObjectUuidsFromPluginSavepoint(final AbstractPluginSavepoint savepoint) {
		// Only plugin savepoints that carry source metadata can list children; otherwise null is
		// returned.
		final byte[] metadataString = savepoint.getSourceItemMetadata();
		if (metadataString == null) {
			return null;
		}

		try {
			final String childBackupObjectUuids = new String(metadataString, StandardCharsets.UTF_8);
			// The bytes are always read as vApp metadata, because only vApp edits store child
			// backup UUIDs.
			final VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(childBackupObjectUuids, VappMetadata.class);
			if (vappMetadata == null) {
				return null;
			}

			return vappMetadata.getChildBackupObjectUuidList();
		} catch (final Exception ex) {
			// Unparsable metadata gives null, the same as missing metadata.
			return null;
		}
	}

	@Override
	public List<String> getChildBackupObjectUuidsFromSavepoint(final Savepoint savepoint) {
		// Same lookup as for plugin savepoints, but it reads the stored savepoint's byte metadata.
		final byte[] metadataString = savepoint.getByteArrayMetadata();
		if (metadataString == null) {
			return null;
		}

		try {
			final String childBackupObjectUuids = new String(metadataString, StandardCharsets.UTF_8);
			final VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(childBackupObjectUuids, VappMetadata.class);
			if (vappMetadata == null) {
				return null;
			}

			return vappMetadata.getChildBackupObjectUuidList();
		} catch (final Exception ex) {
			return null;
		}
	}

	@Override
	public List<String> getChildSavepointUuidsFromSavepoint(final Savepoint savepoint) {
		final byte[] metadataString = savepoint.getByteArrayMetadata();
		if (metadataString == null) {
			return null;
		}

		try {
			final String childSpUuids = new String(metadataString, StandardCharsets.UTF_8);
			// Child savepoint UUIDs are also read only from the vApp metadata shape.
			final VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(childSpUuids, VappMetadata.class);
			if (vappMetadata == null) {
				return null;
			}

			return vappMetadata.getChildSavepointUuidList();
		} catch (final Exception ex) {
			return null;
		}
	}

	@Override
	public String getSavepointColumnName(final String itemVid) {
		// The vid's type class selects the savepoint column. Only vApps and virtual machines are
		// mapped, and any other type throws.
		final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(itemVid);

		String columnName;
		if (Vapp.class.equals(typeInfo.getClazz())) {
			columnName = "vcloudVappSavepointId";
		} else if (VirtualMachine.class.equals(typeInfo.getClazz())) {
			columnName = "vcloudVmSavepointId";
		} else {
			throw new FeatureNotSupportedException();
		}
		return columnName;
	}

	@Override
	public String getStatisticsFromJson(final AbstractPluginSavepoint savepoint) {
		// vCloud savepoints provide no statistics, so null is always returned.
		return null;
	}

	@Override
	public boolean supportsSavepointProtectionPolicy(final String sourceVid) {
		// Only vApp sources report protection-policy support.
		return VcloudJobUtils.isVapp(sourceVid);
	}

	/**
	 * Builds the comma-separated child backup list stored by the vApp info edit.
	 */
	private String getChildBackupObjectUuids(final SourceObject sourceObject) {
		String result = null;
		// Null children give null, while an empty child list gives an empty string, because
		// String.join on no elements returns "".
		if (sourceObject.getChildren() != null) {
			final List<String> childBackupObjectUuids = new ArrayList<>();
			for (final SourceObject child : sourceObject.getChildren()) {
				final BackupObject childBackupObject = (BackupObject) InventoryUtils.get(this.gr, child.getTargetVid());
				// Children whose target vid resolves to nothing are skipped, so three children
				// with one unresolved produce two comma-joined UUIDs.
				if (childBackupObject != null) {
					childBackupObjectUuids.add(childBackupObject.getUuid());
				}
			}
			result = String.join(",", childBackupObjectUuids);
		}
		return result;
	}


}
