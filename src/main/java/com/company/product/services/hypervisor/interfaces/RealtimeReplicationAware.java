package com.company.product.services.hypervisor.interfaces;

/**
 * A replica kept by real-time replication: its recovery point objective in seconds and the size of
 * its journal in bytes. Both are null while unknown.
 */
public interface RealtimeReplicationAware {

    Integer getRpo();

    Long getJournalSize();

}
