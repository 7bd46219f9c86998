package com.company.product.api.services.home.pql.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProductQualifiedLeadPopupDto {

    private String popupBtnColor;
    private String popupBtnLink;
    private String popupBtnText;
    private String popupContent;
    private String popupImageUrl;
    private String popupImageLink;
    private String popupTitle;
    private boolean popupOpenOnPageLoad;
}
