/*
 * Builds or refreshes a backup object from a plugin backup object read from a tape cartridge, then
 * saves it in its own new transaction. createOrUpdate loads the object by UUID, or starts a new
 * one, and fills its stats, VM info, state and identity. It merges each plugin savepoint either
 * through createTapeSavepoint (a new savepoint with one tape part) or through updateTapeSavepoint,
 * which refreshes fields, replaces disks and NICs and matches or adds a per-cartridge tape part.
 * Every savepoint wrapping goes through the SavepointProcessingIntegration picked by the object's
 * hv type. Any Throwable is logged and rethrown as BackupObjectServiceException.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.model.BackupObjectVmInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.dao.TapeCartridgeEraseDao;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateTapeBackupObjectOperation extends AbstractCreateOrUpdateBackupObjectOperation {

	@Autowired
	private TapeBackupService tapeBackupService;
	@Autowired
	private TapeCartridgeEraseDao tapeCartridgeEraseDao;
	@Autowired
	private CreateOrUpdateTapeSavepointOperation createOrUpdateTapeSavepointOperation;
	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerter;
	@Autowired
	@Qualifier("AlerterBackupLifecycle")
	private Alerter alerterBackupLifecycle;

	/**
	 * Creates a backup object if no such backup object has been found, else updates the existing one.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public CreateOrUpdateBackupObjectResponse createOrUpdate(TapeCartridge cartridge, AbstractPluginBackupObject pbo) throws BackupObjectServiceException {
		// The lock call comes before the lookup, so the backup object read on the next line is the
		// one seen after the lock is taken.
		tapeCartridgeEraseDao.lockExistingTapeBackupObjects(pbo.getUuid());
		BackupObject bo = getBoByUuid(pbo.getUuid());

		try {
			if (bo == null) {
				alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.start1");
				alerterBackupLifecycle.l7info("services.tape.bo.lifecycle.discover", pbo.getUuid(), pbo.getName());

				// A new object takes its child flag from the plugin object, and only a non-child
				// object copies the plugin's list of child backup object UUIDs.
				bo = new BackupObject().setIsChild(pbo.getIsChild());

				if (!bo.isChild()) {
					bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
				}
			} else {
				alerter.l7info(Options.prefixedBy(cartridge, bo), "services.bo.create.start2");
			}

			alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.start3", pbo.getUuid());

			// Existing stats are reused, but consumed is overwritten with the plugin's total
			// rather than added to it.
			BackupObjectStats stats = (bo.getStats() == null) ? new BackupObjectStats() : bo.getStats();
			stats.setConsumed(pbo.getConsumedSize());

			BackupObjectVmInfo vmInfo = bo.getVmInfo() == null ? new BackupObjectVmInfo() : bo.getVmInfo();
			BackupObjectStateInfo stateInfo;

			// Fresh state starts at status NONE with progress 0 and no alert, while an existing
			// state is kept unchanged.
			if (bo.getStateInfo() == null) {
				stateInfo = new BackupObjectStateInfo()
						.setAlert(null)
						.setProgress(0)
						.setStatus(BackupObjectStateInfo.STATUS.NONE);
			} else {
				stateInfo = bo.getStateInfo();
			}

			bo.setStats(stats).setVmInfo(vmInfo).setStateInfo(stateInfo);

			bo.setUuid(pbo.getUuid())
					.setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType())
					.setCondition(Hierarchical.CONDITION.NORMAL);

			// A plugin object without a source type is treated as a VM backup before conversion.
			AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();
			if (Objects.isNull(sourceType)) {
				sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
			}
			bo.setSourceType(toBackupSourceType(sourceType));
			if (bo.getSavepoints() == null) {
				bo.setSavepoints(new ArrayList<>(5));
			}

			List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();
			// Keyed by tape backup UUID, so a repeated key keeps the last plugin savepoint at the
			// first one's position, for example inputs A(t1), B(t2), C(t1) yield C then B.
			Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
			for (AbstractPluginSavepoint ps : pboSavepoints) {
				pluginSavepointsMap.put(ps.getTapeBackupUuid(), ps);
			}

			// New savepoints are collected here and added only after the loop, so each lookup
			// below sees only savepoints that existed before this call.
			List<Savepoint> newSpList = new ArrayList<>();
			for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
				// Matching uses the savepoint UUID, not the tape backup UUID, so copies of one
				// savepoint on different tapes update the same Savepoint.
				Savepoint existedSp = bo.getSavepoints().stream().filter(savepoint -> savepoint.getUuid().equals(psp.getUuid())).findFirst().orElse(null);
				if (existedSp == null) {
					Savepoint newSp = createTapeSavepoint(cartridge, bo, psp);
					newSpList.add(newSp);
					logTapeSavepoint(cartridge, psp, newSp);
				} else {
					updateTapeSavepoint(cartridge, bo, existedSp, psp);
					logTapeSavepoint(cartridge, psp, existedSp);
				}
			}
			if (!newSpList.isEmpty()) {
				bo.getSavepoints().addAll(newSpList);
			}

			updateJobNameAndJobUuidInternal(bo);

			bo.setUpdated(pbo.getLastUpdated());

			// Self backups always get the fixed localized title, and other objects take the latest
			// savepoint's name when unnamed or when the integration asks for it, falling back to
			// the plugin UUID.
			if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
				bo.setName(Lang.get("selfbackup.bo.title"));
			} else {
				SavepointProcessingIntegration savepointProcessingIntegration =
						integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());

				if (Objects.isNull(bo.getName()) || savepointProcessingIntegration.useLatestSavepointNameAsBackupObjectName()) {
					Savepoint sp = bo.getLastSavepoint();
					bo.setName(sp != null ? sp.getName() : pbo.getUuid());
				}
			}
			// The not-found count is recomputed over all savepoints, including ones added in this
			// call, and replaces the previous value.
			final int totalNotFoundSp = (int) bo.getSavepoints()
					.stream()
					.filter(Savepoint::isNotFound)
					.count();
			bo.getStats().setNotFound(totalNotFoundSp);
			gr.save(bo);

			alerter.l7info(Options.prefixedBy(cartridge, bo), "services.bo.create.update.finished", bo.toFullString());
			alerter.l7info(Options.prefixedBy(cartridge, bo), "services.bo.create.succeeded");
			return new CreateOrUpdateBackupObjectResponse(bo, Collections.emptyList(), null);
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(cartridge), "services.bo.create.failed", Utils.getDescription(t));
			throw new BackupObjectServiceException(t);
		}
	}

	/**
	 * Only logs, so its catch block stops a logging failure from aborting the update; NAS and
	 * file-level savepoints get a fixed note instead of disk and NIC names.
	 */
	private void logTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp, Savepoint newSp) {
		try {
			StringBuilder logBuilder;
			if (psp instanceof NasPluginSavepoint || psp instanceof FileLevelPluginSavepoint) {
				logBuilder = new StringBuilder(",[NAS and File level savepoint have no disk and no NICs");
			} else {
				logBuilder = new StringBuilder(", disks=[");
				// Names are appended with no separator, and the closing bracket for the NIC list
				// is added after the if block for both branches.
				newSp.getVirtualDisks().forEach(disk -> logBuilder.append(disk.getName()));
				logBuilder.append("]");
				logBuilder.append(", NICs=[");
				newSp.getVirtualNics().forEach(nic -> logBuilder.append(nic.getName()));
			}
			logBuilder.append("]");

			alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.added", psp.getName(), psp.getTapeBackupUuid(), logBuilder);
			// Writes one partial-added line for each tape part of the savepoint, each line
			// carrying the same plugin values.
			newSp.getTapeBackups().forEach(
					tapeBackup -> alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.partial.added",
							psp.getName(), psp.getUuid(), psp.getInternalSavepointIdentifier()));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Refreshes an existing savepoint from a plugin savepoint on this cartridge and then matches
	 * or adds its tape part for the cartridge.
	 */
	private void updateTapeSavepoint(TapeCartridge cartridge, BackupObject bo, Savepoint sp, AbstractPluginSavepoint psp) {
		alerter.l7info(Options.prefixedBy(cartridge, bo, sp), "services.bo.sp.update", sp.getName(), sp.getId(), sp.getUuid());
		// An UNKNOWN type leaves the stored type, previous UUID, internal identifier and consumed
		// size unchanged.
		if (psp.getType() != RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN) {
			sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()));
			sp.setPreviousUuid(psp.getPreviousSavepointUuid());
			sp.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier());
			sp.setConsumed(psp.getConsumedSize());
		}

		boolean hasReportedDisks = (psp.getVirtualDisks() != null && !psp.getVirtualDisks().isEmpty());
		boolean hasReportedNics = (psp.getVirtualNics() != null && !psp.getVirtualNics().isEmpty());
		// When neither disks nor NICs are reported, the stored ones are kept.
		if (!(hasReportedDisks || hasReportedNics)) {
			// In case of NAS tape savepoints, we have no disks (volumes) and no NICs and we don't want to wipe ever
			// saved ones
			if (psp instanceof NasPluginSavepoint || psp instanceof FileLevelPluginSavepoint) {
				final SavepointProcessingIntegration savepointProcessingIntegration =
						integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
				// The wrapped savepoint is not used, the existing savepoint stays as it is
				savepointProcessingIntegration.wrapTapeSavepoint(cartridge, psp);
			}
		} else {
			final SavepointProcessingIntegration savepointProcessingIntegration =
					integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
			final Savepoint tempSp = savepointProcessingIntegration.wrapTapeSavepoint(cartridge, psp);
			// Disks and NICs are replaced independently, so reporting only disks keeps the old
			// NICs.
			if (hasReportedDisks) {
				// Old disks are removed first, and the disks from the temporary wrapped savepoint
				// are then pointed at the existing savepoint and flushed one at a time.
				replaceTapeSavepointDisks(sp);
				tempSp.getVirtualDisks().forEach(disk -> {
					disk.setSavepoint(sp);
					gr.saveAndFlush(disk);
				});
			}

			if (hasReportedNics) {
				replaceTapeSavepointNics(sp);
				tempSp.getVirtualNics().forEach(nic -> {
					nic.setSavepoint(sp);
					gr.saveAndFlush(nic);
				});
			}
		}

		List<TapeBackup> tapeBackups = tapeBackupService.getListTapeBackup(cartridge, sp);
		// A stored part matches when it has the same cartridge UUID, the same savepoint and the
		// same last flag (null matches only null). It must also have an equal internal identifier,
		// except that a stored part with an empty identifier matches on the other three checks
		// alone.
		TapeBackup existedTapeBackup = tapeBackups.stream().filter(tapeBackup -> {
			boolean sameCartridge = tapeBackup.getTapeCartridge().getUuid().equals(cartridge.getUuid());
			boolean sameSp = tapeBackup.getSavepoint().equals(sp);
			boolean sameType = false;
			if (tapeBackup.getLast() == null) {
				sameType = (psp.getLast() == null);
			} else {
				sameType = tapeBackup.getLast().equals(psp.getLast());
			}
			boolean sameInternalId = false;
			if (StringUtils.isEmpty(tapeBackup.getInternalSavepointIdentifier())) {
				if (sameCartridge && sameSp && sameType) {
					sameInternalId = true;
				}
			} else {
				sameInternalId = (tapeBackup.getInternalSavepointIdentifier().equals(psp.getInternalSavepointIdentifier()));
			}
			return sameCartridge && sameSp && sameType && sameInternalId;
		}).findFirst().orElse(null);

		// With no matching part a new one is appended; otherwise the part is updated and the
		// object's empty-after-mark-as-free flag is cleared.
		if (existedTapeBackup == null) {
			sp.getTapeBackups().add(createOrUpdateTapeSavepointOperation.createPart(cartridge, bo, sp, psp));
			alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.partial.added", psp.getName(),
					psp.getUuid(), psp.getInternalSavepointIdentifier());
		} else {
			alerter.l7info(Options.prefixedBy(cartridge, bo, sp), "services.bo.tape.sp.partial.update", sp.getName(),
					sp.getId(), sp.getUuid(), psp.getInternalSavepointIdentifier());
			createOrUpdateTapeSavepointOperation.updatePart(existedTapeBackup, psp);
			bo.setEmptyAfterMarkAsFree(false);
		}

		gr.save(sp);
	}

	private void replaceTapeSavepointDisks(Savepoint sp) {
		if (sp.getVirtualDisks() != null && !sp.getVirtualDisks().isEmpty()) {
			// The copy is taken before clearing, so the removal gets the old disks rather than the
			// emptied collection.
			List<Disk> disks = new ArrayList<>(sp.getVirtualDisks());
			sp.getVirtualDisks().clear();
			gr.remove(disks);
		}
	}

	private void replaceTapeSavepointNics(Savepoint sp) {
		if (sp.getVirtualNics() != null && !sp.getVirtualNics().isEmpty()) {
			// Copied before clearing for the same reason as the disks.
			List<Nic> nics = new ArrayList<>(sp.getVirtualNics());
			sp.getVirtualNics().clear();
			gr.remove(nics);
		}
	}

	/**
	 * Creates new Savepoint for Tape Backup Object for provided TapeCartridge.
	 *
	 * @param cartridge The tape cartridge.
	 * @param bo        a backup object.
	 * @param psp       AbstractPluginSavepoint.
	 */
	private Savepoint createTapeSavepoint(TapeCartridge cartridge, BackupObject bo, AbstractPluginSavepoint psp) {
		// The result is not yet in the backup object's savepoint list, and the caller adds it; it
		// starts with exactly one tape part for this cartridge.
		final SavepointProcessingIntegration savepointProcessingIntegration =
				integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
		final Savepoint sp = savepointProcessingIntegration.wrapTapeSavepoint(cartridge, psp);

		List<TapeBackup> tapeBackups = new ArrayList<>(1);
		tapeBackups.add(createOrUpdateTapeSavepointOperation.createPart(cartridge, bo, sp, psp));
		sp.setTapeBackups(tapeBackups);

		return sp;
	}
}
