package com.company.product.services.uninstall.core;

/**
 * Tracks how many transporter agents were targeted and how many were successfully removed
 * during the uninstall agent removal phase.
 */
public class UninstallAgentRemovalResult {

    /**
     * Counters start at zero and are only ever incremented, once per agent. The increments are not
     * synchronized, so the object must be filled by a single thread.
     */
    private int physicalTotal;
    private int physicalRemoved;
    private int hypervTotal;
    private int hypervRemoved;

    public int getPhysicalTotal() {
        return physicalTotal;
    }

    public int getPhysicalRemoved() {
        return physicalRemoved;
    }

    public int getHypervTotal() {
        return hypervTotal;
    }

    public int getHypervRemoved() {
        return hypervRemoved;
    }

    public void addPhysicalTotal() {
        this.physicalTotal++;
    }

    public void addPhysicalRemoved() {
        this.physicalRemoved++;
    }

    public void addHypervTotal() {
        this.hypervTotal++;
    }

    public void addHypervRemoved() {
        this.hypervRemoved++;
    }

    /**
     * Returns true if all targeted agents have been removed (or no agents were targeted).
     */
    public boolean isComplete() {
        // Uses >= so that zero targeted agents (0 >= 0) counts as complete.
        return physicalRemoved >= physicalTotal && hypervRemoved >= hypervTotal;
    }

    @Override
    public String toString() {
        return "UninstallAgentRemovalResult{" +
                "physicalRemoved=" + physicalRemoved + "/" + physicalTotal +
                ", hypervRemoved=" + hypervRemoved + "/" + hypervTotal +
                '}';
    }

}
