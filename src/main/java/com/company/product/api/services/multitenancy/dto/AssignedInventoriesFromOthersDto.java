package com.company.product.api.services.multitenancy.dto;

import java.util.List;

import lombok.Getter;

@Getter
public class AssignedInventoriesFromOthersDto {

    private final List<String> leafVids;
    private final List<String> containerVids;

    public AssignedInventoriesFromOthersDto(final List<String> leafVids, final List<String> containerVids) {
        this.leafVids = leafVids;
        this.containerVids = containerVids;
    }
}
