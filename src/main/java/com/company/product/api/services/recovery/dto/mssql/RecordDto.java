package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of a Microsoft SQL Server table.
 */
@Getter
@AllArgsConstructor
public class RecordDto extends RecoverableItemDto {

    private final String[] values;
}
