package com.company.product.services.i18n;

/**
 * Gives the date, time and number patterns of the configured system formats.
 */
public interface LocaleResolver {

	String getTimestampFormat1();

	String getTimestampFormat2();

	String getTimestampFormat3();

	String getTimestampFormat3En();

	String getTimestampFormat4();

	String getTimestampFormat4En();

	String getTimestampFormat5();

	String getTimestampFormat6();

	String getTimestampFormat7();

	String getTimestampFormat7En();

	String getTimestampFormat8();

	String getTimestampFormat9();

	String getTimestampFormat10();

	String getTimestampFormat11();

	String getTimestampFormat12();

	String getLongDateFormat();

	String getShortTimeFormat();
}
