package com.company.product.services.home.pql.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A button of a product qualified lead campaign, with the popup it opens.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductQualifiedLeadButtonResponse {
    private String uuid;
    private String btnImageUrl;
    private String btnText;
    private String btnTooltip;
    /**
     * The button's place in the toolbar, as a number.
     */
    private String btnIndex;
    private String popupBtnColor;
    private String popupBtnLink;
    private String popupBtnText;
    private String popupContent;
    private String popupImageUrl;
    private String popupImageLink;
    private String popupTitle;
    /**
     * An expression telling whether the popup opens by itself when the page loads.
     */
    private String popupOpenOnPageLoad;
}
