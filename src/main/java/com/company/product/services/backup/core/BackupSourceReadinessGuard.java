package com.company.product.services.backup.core;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.RepositoryNotReadyException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Readiness checks for backup sources.
 *
 * <p>A source is ready when neither the repository of its backup object nor the repository that actually
 * holds the data of its effective savepoint is flagged as not ready for use - see
 * {@link BackupRepository#isNotReadyForUse()}.</p>
 *
 * <p>The {@code assert*} variants throw {@link RepositoryNotReadyException}; the {@code is*} variant
 * returns false instead of throwing.</p>
 *
 * <p>When the actual repository is a member of a federated repository, both the member and its
 * federated repository are checked. A federated repository is judged only by its own flag, not by
 * the state of its members.</p>
 *
 * <p>Repositories are loaded by id in batches, one batch per level.</p>
 */
@Component("BackupSourceReadinessGuard")
public class BackupSourceReadinessGuard {

	@Autowired
	private GenericResolver gr;

	/**
	 * Checks the repository of the backup object and the actual repository of the effective savepoint.
	 *
	 * <p>Either side may be null - the corresponding check is skipped.</p>
	 */
	public void assertSourceReady(@N BackupObject bo, @N Savepoint effectivePoint) throws BackupServiceException {
		// With neither side given there is nothing to check, and nothing is loaded.
		if (bo == null && effectivePoint == null) {
			return;
		}

		assertSourcesReady(Collections.singletonList(new SourceRef(bo, effectivePoint)));
	}

	/**
	 * Non-throwing variant of {@link #assertSourceReady}: any failure of the check yields false.
	 */
	public boolean isSourceReady(@N BackupObject bo, @N Savepoint effectivePoint) {
		// Any failure, including a load error or an unresolved id, counts as not ready.
		try {
			assertSourceReady(bo, effectivePoint);

			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Batch check for scans and bulk operations: distinct repository ids are loaded in batches,
	 * and the check stops at the first not ready repository.
	 */
	public void assertSourcesReady(Collection<SourceRef> sources) throws BackupServiceException {
		// A null or empty collection passes without loading anything.
		if (CollectionUtils.isNullOrEmpty(sources)) {
			return;
		}

		// Ids are judged level by level; an id judged on an earlier level is not loaded again.
		Set<Long> judged = new HashSet<>();
		Map<Long, BackupRepository> loaded = new HashMap<>();

		// Repositories of the backup objects.
		Set<Long> parentIds = new LinkedHashSet<>();

		for (SourceRef source : sources) {
			addIfNotNull(parentIds, source.parentId());
		}

		judgeAll(parentIds, judged, loaded);

		// Actual repositories of the savepoints; skipped when the parent is a loaded non-federated repository.
		Set<Long> memberIds = new LinkedHashSet<>();

		for (SourceRef source : sources) {
			Long memberId = source.memberId();

			// An id already judged as a parent is not loaded a second time.
			if (memberId == null || judged.contains(memberId)) {
				continue;
			}

			Long parentId = source.parentId();
			BackupRepository parent = parentId == null ? null : loaded.get(parentId);

			// parent is null only without a parent id, since judgeAll throws on unresolved ids.
			// Under a loaded non-federated parent, the savepoint's repository is not checked.
			if (parent == null || parent.isFederatedRepository()) {
				memberIds.add(memberId);
			}
		}

		judgeAll(memberIds, judged, loaded);

		// Federated repositories of loaded FI job members that are not judged yet.
		Set<Long> fiParentIds = new LinkedHashSet<>();

		// This also covers repositories loaded on the first level. Federated repositories judged
		// here are not followed any further.
		for (BackupRepository br : new ArrayList<>(loaded.values())) {
			if (br.isFiJobRepositoryMember() && !judged.contains(br.getFederatedRepositoryId())) {
				addIfNotNull(fiParentIds, br.getFederatedRepositoryId());
			}
		}

		judgeAll(fiParentIds, judged, loaded);
	}

	/**
	 * Loads the given ids and throws {@link RepositoryNotReadyException} on the first not ready
	 * repository, or when an id can't be resolved at all.
	 */
	private void judgeAll(Set<Long> ids, Set<Long> judged, Map<Long, BackupRepository> loaded)
			throws BackupServiceException {
		if (ids.isEmpty()) {
			return;
		}

		List<BackupRepository> found;

		try {
			found = gr.get(BackupRepository.class, ids);
		} catch (Throwable t) {
			// A load failure surfaces as BackupServiceException, so assert callers see a single
			// exception type.
			throw new BackupServiceException(t);
		}

		Set<Long> missing = new LinkedHashSet<>(ids);

		for (BackupRepository br : found) {
			missing.remove(br.getId());
			judged.add(br.getId());
			loaded.put(br.getId(), br);

			if (br.isNotReadyForUse()) {
				throw new RepositoryNotReadyException(
						Lang.get("services.backup.source.repo.not.ready", String.valueOf(br.getName()))
				);
			}
		}

		// Missing ids are reported only after every found repository is judged, so a not-ready
		// repository is reported ahead of an unresolved id.
		if (!missing.isEmpty()) {
			// Repository could not be resolved - treat same as not ready
			throw new RepositoryNotReadyException(
					Lang.get("services.backup.repo.is.not.ready")
			);
		}
	}

	private static void addIfNotNull(Set<Long> ids, @N Long id) {
		if (id != null) {
			ids.add(id);
		}
	}

	/**
	 * Either reference may be null; the matching check is then skipped.
	 */
	public static final class SourceRef {
		private final BackupObject backupObject;
		private final Savepoint savepoint;

		public SourceRef(@N BackupObject backupObject, @N Savepoint savepoint) {
			this.backupObject = backupObject;
			this.savepoint = savepoint;
		}

		/**
		 * Id of the repository the backup object is assigned to, or null without a backup object.
		 */
		@N
		private Long parentId() {
			return backupObject == null ? null : backupObject.getBackupRepositoryId();
		}

		/**
		 * Id of the repository that actually holds the savepoint's data, or null without a savepoint.
		 */
		@N
		private Long memberId() {
			return savepoint == null ? null : savepoint.getActualRepositoryId();
		}
	}
}
