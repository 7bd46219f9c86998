package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

/**
 * A Microsoft SQL Server database.
 */
public class DatabaseDto extends RecoverableItemDto {
}
