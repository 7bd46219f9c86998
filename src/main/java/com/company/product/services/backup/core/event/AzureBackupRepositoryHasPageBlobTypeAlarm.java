package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when an Azure Blob repository stores its data as page blobs.
 */
@EventObject(uuid = "D3777CD4B6FA91BBAB25D7C662124401",
        id = "br.azure.page.blob",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING})
public class AzureBackupRepositoryHasPageBlobTypeAlarm extends AbstractRepositoryEvent {

    public AzureBackupRepositoryHasPageBlobTypeAlarm(BackupRepository br) {
        setL7Title("event.br.azure.page.blob.title", br.getName());
        setL7Description("event.br.azure.page.blob.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
