/*
 * Rewrites the stored metadata of each given savepoint while it is locked for
 * EDIT_SAVEPOINT_METADATA. When the lock is not granted, the id is kept in an in-memory per-tenant
 * attempt count so that retryPending can try it again. On the deferral that reaches MAX_ATTEMPTS,
 * the id is dropped and its uuid goes into a single alarm raised at the end of that pass. Ids
 * whose savepoint is gone, whose update succeeds, or whose update throws are removed from the
 * counts. Tenant keys come from tenant(), which turns a null tenant id into an empty string.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.backup.core.event.SavepointMetadataUpdateAbandonedAlarm;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateSavepointMetadataOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private SavepointService savepointService;

    // Number of times a metadata update may be deferred for a lock that is not granted
    // before it is abandoned and reported.
    static final int MAX_ATTEMPTS = 20;

    // Deferred updates kept in memory only:
    //  tenant id -> (savepoint id -> number of deferred attempts)
    private final Map<String, Map<Long, Integer>> pending = new ConcurrentHashMap<>();

    public void run(List<Long> savepointExpirationList) {
        process(savepointExpirationList);
    }

    // Retries the deferred updates of the current tenant.
    public void retryPending() {
        Map<Long, Integer> owed = pending.get(tenant());
        if (owed == null || owed.isEmpty()) {
            return;
        }
        // Copying the keys gives a fixed list, so removals made by forget during the pass do not
        // change what is iterated.
        process(new ArrayList<>(owed.keySet()));
    }

    // Drops the deferred records for a tenant.
    public void forgetTenant(String tid) {
        // Discards every attempt count for that tenant, so its deferred ids are no longer retried.
        pending.remove(tid);
    }

    private void process(List<Long> savepointIds) {
        List<String> abandoned = new ArrayList<>();
        // Each id is handled on its own, and an exception escaping one update is logged without
        // stopping the rest.
        for (Long spId : savepointIds) {
            try {
                updateMetadata(spId, abandoned);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        if (!abandoned.isEmpty()) {
            reportAbandoned(abandoned);
        }
    }

    private void updateMetadata(Long spId, List<String> abandoned) {
        // Stays null when the method returns or fails before the lock call, and that value is what
        // the finally block hands to unlock.
        LockResult lockResult = null;
        try {
            Savepoint savepoint = gr.get(Savepoint.class, spId);
            if (savepoint == null) {
                // Savepoint no longer exists; drop any pending retry.
                forget(spId);
                return;
            }
            lockResult = lockService.lock(savepoint, LockOwner.create("services.backup.repo.lock.sp.edit.meta"), LockingConstants.LOCK_REASON.EDIT_SAVEPOINT_METADATA);
            // Lock not granted; keep the savepoint for a later retry.
            if (lockResult == null || lockResult.notGranted()) {
                defer(spId, savepoint, abandoned);
                return;
            }
            // The expiry written is the savepoint's own expiration date, with job retention
            // switched off.
            byte[] savepointMetadata = savepointService.editSavepointMetadata(
                    new EditSavepointMetadataRequest(savepoint)
                            .setExpired(savepoint.getExpirationDate())
                            .setUseJobRetention(false));
            savepointService.updateSavepointMetadata(savepoint, savepointMetadata);
            forget(spId);
        } catch (Throwable t) {
            // Errors are not retried.
            alerter.error(t);
            // Any error clears the count, so retryPending will not pick this id up again.
            forget(spId);
            return;
        } finally {
            lockService.unlock(lockResult);
        }
    }

    private void defer(Long spId, Savepoint savepoint, List<String> abandoned) {
        // merge starts a new id at 1 and adds 1 per deferral. Deferrals 1 to 19 are logged and
        // kept. The 20th gives attempts = 20, which is not below MAX_ATTEMPTS, so the id is
        // abandoned.
        int attempts = pending
                .computeIfAbsent(tenant(), tid -> new ConcurrentHashMap<>())
                .merge(spId, 1, Integer::sum);
        if (attempts < MAX_ATTEMPTS) {
            alerter.l7info("services.savepoint.metadata.update.deferred", savepoint.getUuid(), attempts, MAX_ATTEMPTS);
            return;
        }
        forget(spId);
        abandoned.add(savepoint.getUuid());
    }

    private void forget(Long spId) {
        // Removes from the current tenant's map only, so it must run under the same tenant that
        // deferred the id.
        Map<Long, Integer> owed = pending.get(tenant());
        if (owed != null) {
            owed.remove(spId);
        }
    }

    // Raises one alarm listing all abandoned savepoint updates.
    private void reportAbandoned(List<String> abandoned) {
        try {
            // All abandoned uuids are joined with ", " into one alarm. A failure to raise it is
            // only logged.
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new SavepointMetadataUpdateAbandonedAlarm(String.join(", ", abandoned), MAX_ATTEMPTS));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static String tenant() {
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        return tid == null ? "" : tid;
    }

}
