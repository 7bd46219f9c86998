package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository cannot be attached because its attachment point is used by another repository.
 */
@EventObject(uuid = "3AAF2FB294FB5DA1F3CC298ECA276F3E",
        id = "br.attachment.point.in.use",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class AttachmentPointInUseAlarm extends AbstractRepositoryEvent {

    public AttachmentPointInUseAlarm(BackupRepository br, Object typeName, String reason) {
        setL7Title("event.br.attachment.point.in.use.title", typeName, br.getName());
        setL7Description("event.br.attachment.point.in.use.text", typeName, InventoryTypeService.toVid(br), br.getName(), reason);
        lParam = br.getId();
    }
}
