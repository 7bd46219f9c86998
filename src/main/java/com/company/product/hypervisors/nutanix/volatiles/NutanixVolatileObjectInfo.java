package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Stored as JSON on the volatile object and read back with gson. Renaming a field breaks reading
 * data already stored. Setters return this for chaining.
 */
public class NutanixVolatileObjectInfo extends AbstractVolatileObjectInfo {
    private Long diId;
    private EventConstants.ACTIVITY activity;

    public Long getDiId() {
        return diId;
    }

    public NutanixVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public NutanixVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        return "NutanixVolatileObjectInfo{" +
                "\ndiId=" + diId +
                ",\n activity=" + activity +
                "} " + super.toString();
    }
}
