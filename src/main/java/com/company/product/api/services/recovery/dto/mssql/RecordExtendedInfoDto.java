package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The column names and values of a table row.
 */
@Getter
@AllArgsConstructor
public class RecordExtendedInfoDto extends OlrExtendedInfoDto {

    private final String[] columnNames;
    private final String[] values;
}
