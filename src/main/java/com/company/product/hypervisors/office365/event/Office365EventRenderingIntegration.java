package com.company.product.hypervisors.office365.event;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Names the objects of Microsoft 365 jobs in their events: the item of the job (a mailbox, OneDrive,
 * site, team or group) is backed up whole, so it stands for the disk and snapshot as well; its account
 * stands for the host.
 */
@Service
public class Office365EventRenderingIntegration extends AbstractEventRenderingIntegration {

    private static final Map<String, String> ITEM_KEYS = Map.of(
            Office365Constants.TYPE.OFFICE365_ONE_DRIVE.getTypeName(), "name.office365.one.drive",
            Office365Constants.TYPE.OFFICE365_SHARE_POINT.getTypeName(), "name.office365.share.point",
            Office365Constants.TYPE.OFFICE365_TEAM.getTypeName(), "name.office365.team",
            Office365Constants.TYPE.OFFICE365_GROUP.getTypeName(), "name.office365.group");

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        TypeInfo type = sourceVid == null ? null : InventoryTypeService.getTypeInfoFromVid(sourceVid);
        String item = type == null ? "name.office365.mailbox" : ITEM_KEYS.getOrDefault(type.getTypeName(), "name.office365.mailbox");
        return describe(activity, "office365", item, item, item, item, "common.storage", "name.office365.di");
    }
}
