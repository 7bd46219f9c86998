package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A table of a Microsoft SQL Server database.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TableDto extends RecoverableItemDto {

    private String dbName;
}
