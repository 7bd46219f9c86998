package com.company.product.api.services.multitenancy.dto;

import lombok.Getter;

@Getter
public class AssignedExistItemsDto {

    private final String vid;
    private final String name;

    public AssignedExistItemsDto(final String vid, final String name) {
        this.vid = vid;
        this.name = name;
    }
}
