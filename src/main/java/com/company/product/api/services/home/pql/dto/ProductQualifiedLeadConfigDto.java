package com.company.product.api.services.home.pql.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductQualifiedLeadConfigDto {

    private List<ProductQualifiedLeadButtonDto> buttonDtoList;
    private String toolbarText;
    private String toolbarColor;
    private String toolbarTextColor;
}
