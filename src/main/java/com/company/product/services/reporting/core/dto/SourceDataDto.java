package com.company.product.services.reporting.core.dto;

/**
 * The data that a report writer renders; each writer takes the kind it supports.
 */
public interface SourceDataDto {
}
