package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;

import org.joda.time.DateTime;

/**
 * A storage: a datastore of a hypervisor or a backup repository. Sizes are in bytes.
 */
public interface Storage extends Identifiable {

    enum COMPRESSION {
        DISABLED,
        FAST
    }

    boolean isOnline();

    /**
     * Whether the storage is accessible. Defaults to whether it is online.
     */
    default boolean isAccessible() {
        return isOnline();
    }

    long getCapacity();

    long getFreeSpace();

    long getAllocated();

    long getConsumed();

    /**
     * False for storages without a fixed capacity, such as cloud storage. Defaults to true.
     */
    default boolean hasCapacity() {
        return true;
    }

    COMPRESSION getCompression();

    int getCompressionRatio();

    Boolean getDeduplication();

    int getDeduplicationRatio();

    String getTypeName();

    String getLocationName();

    Stateful.STATE getState();

    DateTime getUpdated();

}
