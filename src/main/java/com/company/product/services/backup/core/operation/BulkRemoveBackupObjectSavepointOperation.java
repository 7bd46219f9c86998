package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Bulk removal of savepoints of several backup objects, plus collection of old savepoints of a
 * repository, as candidates for such a removal.
 */
@Component("BulkRemoveBackupObjectSavepointOperation")
public class BulkRemoveBackupObjectSavepointOperation extends AbstractRemoveBackupObjectSavepointOperation {

    /**
     * Removes the savepoints backup object by backup object. A failure of one object is logged and
     * the others go on; the savepoints removed are reported in one event at the end.
     */
    public void run(RemoveBulkBackupObjectSavepointsRequest request) throws BackupServiceException {
        List<Savepoint> removed = new ArrayList<>();
        Throwable firstFailure = null;
        for (Map.Entry<BackupObject, List<Savepoint>> entry : request.getSavepoints().entrySet()) {
            if (CollectionUtils.isNullOrEmpty(entry.getValue())) {
                continue;
            }
            RemoveSavepointsRequest removeRequest = request.copyTo(new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.BULK_REMOVE))
                    .setBo(entry.getKey())
                    .setSpList(entry.getValue());
            // Savepoints that the repository no longer holds are removed quietly.
            removeRequest.setSilent(request.isSilent() || request.isNotFound());
            try {
                runInternal(removeRequest, true);
                removed.addAll(entry.getValue());
            } catch (Throwable t) {
                alerter.error(t);
                if (firstFailure == null) {
                    firstFailure = t;
                }
            }
        }
        if (!removed.isEmpty() && !request.isNotFound()) {
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new SavepointBulkRemovedEvent(removed));
        }
        if (firstFailure != null) {
            throw new BackupServiceException(firstFailure);
        }
    }

    /**
     * Collects the savepoints of the repository's backups that are older than the given number of
     * days, leaving out immutable savepoints and the last savepoint of each backup.
     */
    public CollectSavepointRemoveListResponse collectList(CollectSavepointRemoveListRequest request) throws BackupObjectServiceException {
        switch (request.getRemoveOption()) {
            case SAVEPOINTS_OLDER_THAN:
                return collectOlderThan(request.getBr(), request.getOlderThanDays());
            default:
                throw new FeatureNotSupportedException("unsupported option: " + request.getRemoveOption());
        }
    }

    private CollectSavepointRemoveListResponse collectOlderThan(BackupRepository br, @N Integer olderThanDays) throws BackupObjectServiceException {
        final DateTime threshold = olderThanDays == null ? null : DatetimeUtils.getCurrentDatetime().minusDays(olderThanDays);
        final long now = DatetimeUtils.getCurrentDatetime().getMillis();
        Map<BackupObject, List<Savepoint>> result = new LinkedHashMap<>();
        int uncorrupted = 0;
        for (BackupObject bo : backupObjectService.getByRepository(br, null, true)) {
            List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
            Savepoint last = bo.getLastSavepoint();
            List<Savepoint> candidates = new ArrayList<>();
            for (Savepoint sp : savepoints) {
                if (sp.isPendingRemoval() || (last != null && last.getId().equals(sp.getId()))) {
                    continue;
                }
                // Savepoints still protected by immutability cannot be removed.
                if (sp.getImmutableExpired() != null && !sp.isImmutableExpired(now)) {
                    continue;
                }
                if (threshold != null && !sp.getCreated().isBefore(threshold)) {
                    continue;
                }
                candidates.add(sp);
                if (!sp.isCorrupted()) {
                    uncorrupted++;
                }
            }
            if (!candidates.isEmpty()) {
                result.put(bo, candidates);
            }
        }
        alerter.l7info(Options.prefixedBy(br), "services.backup.operation.sp.collect.older.than", olderThanDays, threshold,
                result.values().stream().mapToInt(List::size).sum());
        return new CollectSavepointRemoveListResponse(result, uncorrupted);
    }
}
