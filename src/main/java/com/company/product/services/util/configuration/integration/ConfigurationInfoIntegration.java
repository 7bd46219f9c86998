package com.company.product.services.util.configuration.integration;

/**
 * What a hypervisor integration tells about its part of the product's configuration: whether it
 * has inventory, and how many items, backups and replicas it holds.
 */
public interface ConfigurationInfoIntegration {

    boolean isConfigured();

    long getDiscoveryItemCount();

    long getBackupCount();

    long getReplicaCount();

    /**
     * Hypervisors without real-time replication have none.
     */
    default long getRealtimeReplicaCount() {
        return 0;
    }

    /**
     * The number of clusters, for hypervisors that have clusters; null for the others.
     */
    default Integer getClusterCount() {
        return null;
    }
}
