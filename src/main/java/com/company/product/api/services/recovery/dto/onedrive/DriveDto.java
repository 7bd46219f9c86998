package com.company.product.api.services.recovery.dto.onedrive;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

/**
 * A OneDrive drive.
 */
public class DriveDto extends RecoverableItemDto {
}
