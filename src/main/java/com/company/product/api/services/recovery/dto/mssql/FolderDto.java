package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

/**
 * A folder grouping the objects of a Microsoft SQL Server database.
 */
public class FolderDto extends RecoverableItemDto {
}
