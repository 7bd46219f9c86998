/*
 * Collects the maintenance execution state reported for each repository ID in a concurrent map, so
 * threads can record and read results at the same time; a later record for an ID replaces the
 * earlier state.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RepositoryMaintenanceResult {

    //<editor-fold desc="Field">
    //======================================================================================================================

    // results
    private final Map<Long, MaintenanceExecution.STATE> states = new ConcurrentHashMap<>();

    //</editor-fold>

    //<editor-fold desc="Method">
    //======================================================================================================================

    public void clear() {
        states.clear();
    }

    public void record(Long repositoryId, MaintenanceExecution.STATE state) {
        // ConcurrentHashMap rejects a null ID or state with a NullPointerException.
        this.states.put(repositoryId, state);
    }

    public MaintenanceExecution.STATE getState(Long repositoryId) {
        // Null for an ID with no recorded state, including after clear.
        return this.states.get(repositoryId);
    }

    //</editor-fold>

}
