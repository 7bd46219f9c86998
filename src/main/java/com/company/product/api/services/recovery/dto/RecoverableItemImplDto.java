package com.company.product.api.services.recovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file system item (disk, partition, file, folder); a disk may carry its partitions.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RecoverableItemImplDto extends RecoverableItemDto {

    private List<RecoverableItemDto> children;
}
