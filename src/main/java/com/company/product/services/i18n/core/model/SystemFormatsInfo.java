package com.company.product.services.i18n.core.model;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The configured system formats.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SystemFormatsInfo {

	private CommonConstants.CLOCK_FORMAT clockFormat;
	private CommonConstants.SHORT_DATE_FORMAT shortDateFormat;
	private CommonConstants.LONG_DATE_FORMAT longDateFormat;
	private CommonConstants.FIRST_DAY_OF_WEEK firstDayOfWeek;
	private CommonConstants.DECIMAL_SYMBOL decimalSymbol;
	private String defaultTimezone;
}
