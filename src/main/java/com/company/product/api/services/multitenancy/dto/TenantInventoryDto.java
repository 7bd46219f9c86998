package com.company.product.api.services.multitenancy.dto;

import com.google.gson.internal.LinkedTreeMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TenantInventoryDto {

    private LinkedTreeMap nodes;
}
