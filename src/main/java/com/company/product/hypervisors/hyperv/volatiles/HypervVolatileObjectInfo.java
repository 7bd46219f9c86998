package com.company.product.hypervisors.hyperv.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Stored as JSON on the volatile object and read back with gson in remove and isParentOf. Renaming
 * a field breaks reading data already stored. Setters return this for chaining.
 */
public class HypervVolatileObjectInfo extends AbstractVolatileObjectInfo {
    private Long diId;
    private Long hostId;
    private EventConstants.ACTIVITY activity;

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public HypervVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public Long getDiId() {
        return diId;
    }

    public HypervVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public Long getHostId() {
        return hostId;
    }

    public HypervVolatileObjectInfo setHostId(Long hostId) {
        this.hostId = hostId;
        return this;
    }

    @Override
    public String toString() {
        return "HypervVolatileObjectInfo{" +
                "\ndiId=" + diId +
                ",\n hostId=" + hostId +
                ",\n activity=" + activity +
                "} " + super.toString();
    }
}
