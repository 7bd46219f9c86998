package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.services.globalsearch.dto.backup.dto.TapeCartridgeStateDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ItemDto {

    private Long id;
    private String uuid;
    private TapeCartridgeStateDto specificInfo;
    private String subType;
}
