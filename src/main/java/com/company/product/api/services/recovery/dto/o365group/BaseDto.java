package com.company.product.api.services.recovery.dto.o365group;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

/**
 * An item of a Microsoft 365 group: a folder, a task, a OneNote element or a conversation item.
 */
public class BaseDto extends RecoverableItemDto {
}
