package com.company.product.api.services.msp.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SystemFormatsInfoDto {

    private ApiConstants.CLOCK_FORMAT clockFormat;
    private ApiConstants.DECIMAL_SYMBOL decimalSymbol;
    private ApiConstants.LONG_DATE_FORMAT longDateFormat;
    private ApiConstants.SHORT_DATE_FORMAT shortDateFormat;
    private ApiConstants.FIRST_DAY_OF_WEEK firstDayOfWeek;
    private String defaultTimezone;
    private String bookmarkIconPath;
    private String logoPath;
    private String bgPath;
    private String footerLogoPath;
    private String tenantLogoPath;
    private String productTitle;
    private String companyTitle;
    private String websiteUrl;
    private String contactEmail;
    private String supportEmail;
    private String contactPhone;
    private String headerFooterColor;
    private String mainBodyColor;
    private String navBgColor;
    private String navActiveItemBgColor;
    private String navActiveItemColor;
    private String navActiveAccentBgColor;
    private String navItemColor;
}
