package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Exchange database, mailbox or mail folder.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FolderDto extends RecoverableItemDto {

    private String wellKnownName;
}
