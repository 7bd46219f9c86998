package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A table of a protection coverage report: its column headers and rows.
 */
@Getter
@AllArgsConstructor
public class ProtectionInfoDto {
    private final String[] headers;
    private final List<String[]> rows;
}
