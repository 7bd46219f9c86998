package com.company.product.api.services.globalsearch.dto.backup.dto;

public class TapeCartridgeStateDto {
}
