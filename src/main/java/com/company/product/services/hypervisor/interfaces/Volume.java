package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.IdentifiableUuid;

/**
 * A volume on a virtual or physical disk.
 */
public interface Volume extends IdentifiableUuid {

    String getVolumeIdentifier();

    String getVolumePath();

    Long getAllocatedInKb();

    /**
     * Whether the volume can be read from a snapshot.
     */
    Boolean getSnapshotReadSupport();

    /**
     * Whether the volume can be skipped when its disk is processed.
     */
    Boolean getSkipSupport();

}
