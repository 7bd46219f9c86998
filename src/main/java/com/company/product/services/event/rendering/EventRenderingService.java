/*
 * Builds a JobTypeDescriptor for an activity from the rendering integration registered for the
 * given hypervisor type. When the source vid names a backup object with its own hypervisor type,
 * it also merges in the objects described by that type's integration. resolveItemHvType finds that
 * type from the inventory, and isVcloudVmBackup keeps vCloud VM backups out of the merge. Lookup
 * or merge failures fall back to the unmerged descriptor.
 */
package com.company.product.services.event.rendering;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EventRenderingService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * With no source vid, no item type is resolved, so only the hvType integration describes the
     * activity.
     */
    public JobTypeDescriptor describe(final ACTIVITY activity, final HvType hvType) {
        return describe(activity, hvType, null);
    }

    public JobTypeDescriptor describe(final ACTIVITY activity, final HvType hvType, String sourceVid) {
        final IntegrationHolder<EventRenderingIntegration> integrations = integrationLocatorService.getIntegrations(EventRenderingIntegration.class);

        // The hvType integration always runs first, and its descriptor is still returned if the
        // merge below fails.
        var descriptor = integrations.get(hvType).describe(activity, sourceVid);

        // ACTIVITY.BACKUP_COPY reports only what has been rendered by the integration of its own hypervisor type
        if (activity != ACTIVITY.BACKUP_COPY) {
            final HvType itemHvType = resolveItemHvType(hvType, sourceVid);

            // A merge needs a resolved item type that has a registered integration; an item type
            // is resolved only when hvType is NONE, so a call with a concrete hvType is never
            // merged.
            if (itemHvType != null && integrations.exists(itemHvType) && !isVcloudVmBackup(itemHvType, sourceVid)) {
                try {
                    descriptor = descriptor.withObjectsOf(integrations.get(itemHvType).describe(activity, sourceVid));
                } catch (FeatureNotSupportedException e) {
                    // non-issue on many operations
                } catch (RuntimeException e) { // just in case
                    // Any other runtime failure is reported through the alerter, and the unmerged
                    // descriptor is kept.
                    alerter.error(e);
                }
            }
        }

        return descriptor;
    }

    public HvType resolveItemHvType(final HvType hvType, String sourceVid) {
        // The vid must map to the BackupObject class before the item is loaded; an item without a
        // hypervisor type, or one reporting NONE, yields null.
        if (hvType == HvType.NONE && sourceVid != null) {
            // A runtime failure in the type lookup or the load returns null, so describe skips the
            // merge.
            try {
                final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
                if (typeInfo == null || !BackupObject.class.equals(typeInfo.getClazz())) {
                    return null;
                }

                final Object item = InventoryUtils.get(gr, sourceVid);
                final HvType itemHvType = item instanceof HypervisorTypeAware ?
                        ((HypervisorTypeAware) item).getHvType() : null;

                return itemHvType == HvType.NONE ? null : itemHvType;
            } catch (RuntimeException e) { //NOSONAR Just in case
                // do nothing
            }
        }
        return null;
    }

    /**
     * Checks whether the object is a vCloud backup VM; such objects are not rendered by the item's own integration.
     *
     * @param itemHvType object hypervisor type
     * @param sourceVid object vid
     * @return true if object is vCloud backup VM
     */
    private boolean isVcloudVmBackup(final HvType itemHvType, String sourceVid) {
        if (itemHvType != HvType.VCLOUD) {
            return false;
        }

        // The item is looked up again here, and a lookup failure counts as not a vCloud VM backup,
        // so the merge goes ahead.
        try {
            final Object item = InventoryUtils.get(gr, sourceVid);
            return item instanceof BackupObject
                    && ((BackupObject) item).getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VM;
        } catch (RuntimeException e) { //NOSONAR Just in case
            return false;
        }
    }

}
