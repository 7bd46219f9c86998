package com.company.product.hypervisors.vmware.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * What is kept with an object that a VMware job left on a vCenter or ESXi host (a snapshot, a
 * hot-added disk, ...): the discovery item it is on and the activity that made it. Stored as
 * JSON on the volatile object, so renaming a field breaks reading data already stored.
 */
public class VmwareVolatileObjectInfo extends AbstractVolatileObjectInfo {
    private Long diId;
    private EventConstants.ACTIVITY activity;

    public Long getDiId() {
        return diId;
    }

    public VmwareVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public VmwareVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        return "VmwareVolatileObjectInfo{" +
                "\ndiId=" + diId +
                ",\n activity=" + activity +
                "} " + super.toString();
    }
}
