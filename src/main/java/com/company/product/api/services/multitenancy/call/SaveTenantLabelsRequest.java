package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.LabelDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SaveTenantLabelsRequest {

    private LabelDto[] labelDtos;
}
