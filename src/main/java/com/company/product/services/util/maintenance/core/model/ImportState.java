/*
 * Tracks one import: a lifecycle state, the bundle file, a failure reason, the names of failed
 * tenants and the total tenant count, plus a flag for resetting custom state. Setters return this
 * so the record can be filled in one chain. No transitions or consistency between fields are
 * enforced here.
 */
package com.company.product.services.util.maintenance.core.model;

import java.io.File;
import java.util.List;

public class ImportState {

    /**
     * The constants are only declared; this class does not restrict the order in which states are
     * set.
     */
    public enum STATE {
        ABSENT,
        PREPARED,
        RUNNING,
        FAILED,
        SUCCEEDED
    }

    /**
     * Null until setState is called; a new instance does not start as ABSENT.
     */
    private STATE state;
    private File exportBundle;
    private String failureReason;
    private List<String> failedTenants;
    /**
     * Primitive fields default to 0 and false when never set.
     */
    private int totalTenants;
    private boolean resetCustomState;

    public STATE getState() {
        return state;
    }

    public ImportState setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public List<String> getFailedTenants() {
        return failedTenants;
    }

    public ImportState setFailedTenants(List<String> failedTenants) {
        this.failedTenants = failedTenants;
        return this;
    }

    public int getTotalTenants() {
        return totalTenants;
    }

    public ImportState setTotalTenants(int totalTenants) {
        this.totalTenants = totalTenants;
        return this;
    }

    public ImportState setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public File getExportBundle() {
        return exportBundle;
    }

    public ImportState setExportBundle(File exportBundle) {
        this.exportBundle = exportBundle;
        return this;
    }

    public boolean isResetCustomState() {
        return resetCustomState;
    }

    public ImportState setResetCustomState(boolean resetCustomState) {
        this.resetCustomState = resetCustomState;
        return this;
    }

}
