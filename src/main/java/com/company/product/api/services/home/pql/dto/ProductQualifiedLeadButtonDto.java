package com.company.product.api.services.home.pql.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProductQualifiedLeadButtonDto {

    private String uuid;
    private String btnImageUrl;
    private String btnText;
    private String btnTooltip;
    private Integer btnIndex;
    private ProductQualifiedLeadPopupDto popupDto;
}
