/*
 * Builds a persistent job event about a backup object whose source type is not supported. The
 * constructor records the source item's id and inventory type uuid, which getLParam and getRParam
 * return. It also links the event to the job and the item's vid. The title and description are
 * localized keys, with the display name and the unsupported-type text chosen by the item's
 * hypervisor type.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9EFF39E3765D0139E3784DC35151", id = "error308", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventError308 extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    public EventError308(Job job, Identifiable sourceLu, BackupObject sourceItem) {
        // The inventory type info is looked up from the item's runtime type, and its uuid becomes
        // the right-hand parameter.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        objectId = sourceItem.getId();
        rParam = sourceItemType.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        // Linking the item's vid ties the event to that source item in the inventory.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        final CommonConstants.HvType hvType = sourceItem.getHvType();
        setL7Title("notification.error308.title", getDisplayName(hvType), job.getName());
        // Description arguments in order: hypervisor display name, source LU name,
        // unsupported-type text.
        setL7Description("notification.error308.text", getDisplayName(hvType),
                sourceLu.getName(), getUnSupportedType(hvType));
    }

    private I18nKey getDisplayName(CommonConstants.HvType hvType) {
        // hvType must not be null, because a switch on a null enum throws NullPointerException.
        // Hypervisor types other than Microsoft 365 and NAS use the unknown key.
        switch (hvType) {
            case OFFICE365:
                return I18nKeyUtils.i18nKey("notification.error308.display.microsoft365");
            case NAS:
                return I18nKeyUtils.i18nKey("notification.error308.display.nas");
            default:
                return I18nKeyUtils.i18nKey("notification.error308.display.unknown");
        }
    }

    // Same selection as getDisplayName, using the ".unsupported" variant of each key. Unknown
    // types fall back the same way.
    private I18nKey getUnSupportedType(CommonConstants.HvType hvType) {
        switch (hvType) {
            case OFFICE365:
                return I18nKeyUtils.i18nKey("notification.error308.display.microsoft365.unsupported");
            case NAS:
                return I18nKeyUtils.i18nKey("notification.error308.display.nas.unsupported");
            default:
                return I18nKeyUtils.i18nKey("notification.error308.display.unknown.unsupported");
        }
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
