package com.company.product.hypervisors.vcloud.util;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.inventory.core.InventoryUtils;

import java.util.List;

/**
 * Job helpers on vCloud source objects.
 */
public final class VcloudJobUtils {

    private VcloudJobUtils() {
    }

    /** Whether the vid names a vApp. */
    public static boolean isVapp(String vid) {
        return vid != null && InventoryUtils.is(VcloudConstants.TYPE.VCLOUD_VAPP, vid);
    }

    /** Whether there are source objects and each is a vApp. */
    public static boolean areAllSourceObjectsVapp(List<? extends SourceObject> sourceObjects) {
        if (sourceObjects == null || sourceObjects.isEmpty()) {
            return false;
        }
        for (SourceObject sourceObject : sourceObjects) {
            if (!isVapp(sourceObject.getSourceVid())) {
                return false;
            }
        }
        return true;
    }
}
