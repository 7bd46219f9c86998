/*
 * Finds savepoints in the REMOVED removal state and drops those the lock service reports as
 * locked. It groups the rest by backup object savepoint id and hands each group to the savepoint
 * processing integration for the matching backup object's hypervisor type. run guards each pass
 * with a ReentrantLock held in a TenantLocal, using tryLock so that an overlapping call returns at
 * once and logs busy. The id-to-savepoints map is built inside gr.readAndReturn. Backup objects
 * are then loaded by those ids, keeping only ones with a repository. A failure for one backup
 * object is logged, and the loop goes on to the next.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Cleans up savepoints that are marked as removed but were never destroyed.
 */

@Component
public class KillNonDestroyedSavepointsOperation {
    
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LockService lockService;

    @Autowired
    private SavepointDao savepointDao;

    /**
     * initialValue builds the lock lazily on the first get. Callers sharing this lock therefore
     * serialize their cleanup passes.
     */
    private final TenantLocal<ReentrantLock> REMOVAL_NON_DESTROYED_SAVEPOINTS_CLEANUP_LOCK = new TenantLocal<ReentrantLock>() {
        @Override
        protected ReentrantLock initialValue() {
            return new ReentrantLock();
        }
    };

    public void run() {
        alerter.l7info("services.savepoint.nondestroyed.remove.process.starts");

        ReentrantLock lock = REMOVAL_NON_DESTROYED_SAVEPOINTS_CLEANUP_LOCK.get();
        // tryLock does not wait, so a pass already running makes this call skip the cleanup
        // instead of queueing behind it.
        if (!lock.tryLock()) {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.busy");
            return;
        }

        // unlock in the finally block is reached only after tryLock succeeded, so the lock is
        // always held when it is released. Any Throwable is reported through the alerter instead
        // of reaching the caller.
        try {
            removeNonDestroyedSavepoints();
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.finished");
            lock.unlock();
        }
    }

    protected void removeNonDestroyedSavepoints() throws Exception {
        Map<Long, List<Savepoint>> savepointMap = prepareMapSavepointRemoval();
        // Either result means there is nothing to remove.
        if (savepointMap == null || savepointMap.isEmpty()) {
            return;
        }

        // The keys are backup object savepoint ids, which getBackupObjects matches against the
        // BackupObject id column.
        List<Long> boIdList = new ArrayList<>(savepointMap.keySet());
        List<BackupObject> backupObjects = getBackupObjects(boIdList);
        // Savepoints whose id matches no backup object with a repository are left untouched in
        // this pass.
        if (CollectionUtils.isNullOrEmpty(backupObjects)) {
            return;
        }

        alerter.l7info("services.savepoint.nondestroyed.remove.process.bo.list", CollectionUtils.toString(backupObjects));
        alerter.l7info("services.savepoint.nondestroyed.remove.process.start", backupObjects.size());

        for (BackupObject target : backupObjects) {
            // The query selects backup objects by these keys, so sps is the group built for this
            // target's id.
            List<Savepoint> sps = savepointMap.get(target.getId());
            try {
                alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.start", CollectionUtils.toString(sps.stream().map(Savepoint::toString2).collect(Collectors.toList())));
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(target.getHvType());
                // REMOVE_PENDING_REMOVAL is passed as the remove action. A null or empty result is
                // logged as not removed rather than treated as an error.
                Collection<String> removedSavepointList = integration.removeSavepoints(target, sps, BackupObject.REMOVE_ACTION.REMOVE_PENDING_REMOVAL);
                if (CollectionUtils.isNotNullAndNotEmpty(removedSavepointList)) {
                    alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.removed", CollectionUtils.toString(removedSavepointList));
                } else {
                    alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.not.removed", CollectionUtils.toString(sps.stream().map(Savepoint::toString2).collect(Collectors.toList())));
                }
            } catch (Throwable t) {
                // Catching per object keeps one failing integration from stopping the removal for
                // the remaining backup objects.
                alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.failed", Utils.getLogDescription(t));
            }
        }
    }

    private Map<Long, List<Savepoint>> prepareMapSavepointRemoval() throws Exception {
        // The closure returns a generic T, so the map is cast back unchecked here.
        return (Map<Long, List<Savepoint>>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) getRemovalMap();
            }
        });
    }

    protected Map<Long, List<Savepoint>> getRemovalMap() {
        List<Savepoint> nonDestroyedSavepoints = savepointDao.getSavepointsByRemovalState(Savepoint.REMOVAL_STATE.REMOVED);
        if (CollectionUtils.isNullOrEmpty(nonDestroyedSavepoints)) {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.none");
            return Collections.emptyMap();
        }

        // isLocked returns the locked subset. removeIf drops those entries through contains, which
        // relies on Savepoint equality.
        List<? extends Identifiable> lockedSavepoints = lockService.isLocked(nonDestroyedSavepoints);
        if (!lockedSavepoints.isEmpty()) {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.locked.skip", CollectionUtils.toString(lockedSavepoints.stream().map(it -> ((Savepoint) it).toString2()).collect(Collectors.toList())));
            nonDestroyedSavepoints.removeIf(lockedSavepoints::contains);
        }

        alerter.l7info("services.savepoint.nondestroyed.remove.process.sp.list", CollectionUtils.toString(nonDestroyedSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList())));

        // Savepoints with a null backup object savepoint id are filtered out and never reach the
        // removal map. The list keeps one id per savepoint, so duplicates occur. For example,
        // three savepoints sharing id 7 give [7, 7, 7], and the loop rebuilds and re-puts the same
        // three-element list each time, ending with one entry.
        List<Long> boIdList = nonDestroyedSavepoints.stream()
                .filter(s -> !Objects.isNull(s.getBackupObjectSavepointId()))
                .map(Savepoint::getBackupObjectSavepointId)
                .toList();

        Map<Long, List<Savepoint>> removalMap = new HashMap<>();
        // This is a string-keyed copy of the grouping used only for the will.remove log line.
        Map<String, List<String>> logRemovalMap = new HashMap<>();
        for (Long boId : boIdList) {
            List<Savepoint> removeSpList = nonDestroyedSavepoints.stream().filter(sp -> boId.equals(sp.getBackupObjectSavepointId())).collect(Collectors.toList());
            if (CollectionUtils.isNullOrEmpty(removeSpList)) {
                continue;
            }
            removalMap.put(boId, removeSpList);
            logRemovalMap.put(boId.toString(), removeSpList.stream().map(Savepoint::toString2).collect(Collectors.toList()));
        }

        alerter.l7info("services.savepoint.nondestroyed.remove.process.will.remove", logRemovalMap.toString());
        return removalMap;
    }

    private List<BackupObject> getBackupObjects(List<Long> boIdList) {
        List<FilterCriterion> filterCriterionList = new ArrayList<>();
        // Matches backup objects whose id is among the collected ids.
        filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, boIdList));
        // Requires a non-null repository id, so backup objects without a repository are excluded.
        filterCriterionList.add(FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL));
        Filter filter = Filter.create().setCriteria(filterCriterionList);
        return gr.getList(BackupObject.class, filter).getList();
    }
}
