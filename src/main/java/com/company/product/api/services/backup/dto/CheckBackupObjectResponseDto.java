package com.company.product.api.services.backup.dto;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a backup can be removed: the items that block it, and whether backups still used by a
 * job may be removed at all.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckBackupObjectResponseDto {

    private final OperationCheckResponseDto check;
    private boolean canRemoveBackupObjectsUsedByJob;

    public CheckBackupObjectResponseDto(OperationCheckResponseDto check) {
        this.check = check;
    }
}
