/*
 * Turns the system-wide date, time and number settings into enum values and date-time pattern
 * strings. Six settings are read through the inherited getSettingValue and converted with enum
 * valueOf, so a stored value that names no constant throws IllegalArgumentException. After
 * construction the bean registers itself with LocaleUtils so that static locale helpers can reach
 * it. The timestamp getters build on the long and short date and time getters. They switch to
 * Japanese suffix patterns or a plain-space join depending on LocaleUtils checks. The number
 * getter derives the grouping separator from the decimal symbol.
 */
package com.company.product.services.i18n.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LocaleResolver;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.TimeZoneIds;

import jakarta.annotation.PostConstruct;

import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class SystemFormatsResolver extends AbstractSettingResolver implements LocaleResolver, SystemFormatsMultitenancyServiceAware {

    /**
     * Setting keys handed to the base resolver through getMonitoredSettings; each getter below
     * reads one of them.
     */
    private static final Set<String> MONITORED_SETTINGS = CollectionUtils.set(
        "system.clock.format",
        "system.short.date.format",
        "system.long.date.format",
        "system.first.day.of.week",
        "system.decimal.symbol",
        "system.default.timezone"
    );

    /**
     * Single quotes mark literal text in the pattern, so each quoted suffix is printed verbatim
     * after its numeric field.
     */
    private static final String YEAR_JA = "yyyy'年'";
    private static final String MONTH_JA = "MM'月'";
    private static final String DAY_JA = "dd'日'";
    /**
     * Keyed by the configured long date format. For example, DATELONG2 gives day, month, year
     * order, each field with its literal suffix.
     */
    private static final Map<CommonConstants.LONG_DATE_FORMAT, String> LONG_DATE_FORMAT_JA = Map.of(
        CommonConstants.LONG_DATE_FORMAT.DATELONG1, YEAR_JA + " " + MONTH_JA + " " + DAY_JA,
        CommonConstants.LONG_DATE_FORMAT.DATELONG2, DAY_JA + " " + MONTH_JA + " " + YEAR_JA,
        CommonConstants.LONG_DATE_FORMAT.DATELONG3, MONTH_JA + " " + DAY_JA + " " + YEAR_JA
    );
    /**
     * These are the variants without a year. DATELONG1 and DATELONG3 both map to month then day.
     */
    private static final Map<CommonConstants.LONG_DATE_FORMAT, String> LONG_DATE_NY_FORMAT_JA = Map.of(
        CommonConstants.LONG_DATE_FORMAT.DATELONG1, MONTH_JA + " " + DAY_JA,
        CommonConstants.LONG_DATE_FORMAT.DATELONG2, DAY_JA + " " + MONTH_JA,
        CommonConstants.LONG_DATE_FORMAT.DATELONG3, MONTH_JA + " " + DAY_JA
    );

    @PostConstruct
    private void init() {
        // Runs once injection is done and hands this bean to LocaleUtils, so static callers can
        // resolve formats through it.
        LocaleUtils.setLocaleResolver(this);
    }

    @Override
    protected Set<String> getMonitoredSettings() {
        return MONITORED_SETTINGS;
    }

    // DATE_TIME FORMAT

    public CommonConstants.CLOCK_FORMAT getClockFormat() {
        // The stored value's string must match a constant name exactly. Otherwise valueOf throws
        // IllegalArgumentException.
        return CommonConstants.CLOCK_FORMAT.valueOf(getSettingValue("system.clock.format").toString());
    }

    public CommonConstants.SHORT_DATE_FORMAT getShortDateFormatInner() {
        return CommonConstants.SHORT_DATE_FORMAT.valueOf(getSettingValue("system.short.date.format").toString());
    }

    public CommonConstants.LONG_DATE_FORMAT getLongDateFormatInner() {
        return CommonConstants.LONG_DATE_FORMAT.valueOf(getSettingValue("system.long.date.format").toString());
    }

    public CommonConstants.FIRST_DAY_OF_WEEK getFirstDayOfWeek() {
        return CommonConstants.FIRST_DAY_OF_WEEK.valueOf(getSettingValue("system.first.day.of.week").toString());
    }

    public CommonConstants.DECIMAL_SYMBOL getDecimalSymbol() {
        return CommonConstants.DECIMAL_SYMBOL.valueOf(getSettingValue("system.decimal.symbol").toString());
    }

    public String getDefaultTimezone() {
        // Canonicalize the stored time zone id.
        return TimeZoneIds.normalize(getSettingValue("system.default.timezone").toString());
    }

    // SYSTEM FORMATS INFO

    @Override
    public SystemFormatsInfo getSystemFormatsInfo() {
        // Each setter argument comes from a separate getter call, so each of the six settings is
        // read on its own.
        return new SystemFormatsInfo()
                .setClockFormat(getClockFormat())
                .setShortDateFormat(getShortDateFormatInner())
                .setLongDateFormat(getLongDateFormatInner())
                .setFirstDayOfWeek(getFirstDayOfWeek())
                .setDecimalSymbol(getDecimalSymbol())
                .setDefaultTimezone(getDefaultTimezone());
    }

    // LOCALE RESOLVER

    private CommonConstants.SHORT_DATE_NY_FORMAT getShortDateNyFormatInner() {
        // The short date pattern without a year is looked up from the configured short date
        // format, so it follows that setting.
        return CommonConstants.SHORT_DATE_NY_FORMAT.getByShortDateFormat(getShortDateFormatInner());
    }

    private CommonConstants.LONG_DATE_NY_FORMAT getLongDateNyFormatInner() {
        return CommonConstants.LONG_DATE_NY_FORMAT.getByLongDateFormat(getLongDateFormatInner());
    }

    private CommonConstants.SHORT_TIME_FORMAT getShortTimeFormatInner() {
        // Both the short and the long time pattern are chosen by the clock format setting alone.
        return CommonConstants.SHORT_TIME_FORMAT.getByClockFormat(getClockFormat());
    }

    private CommonConstants.LONG_TIME_FORMAT getLongTimeFormatInner() {
        return CommonConstants.LONG_TIME_FORMAT.getByClockFormat(getClockFormat());
    }

    private CommonConstants.DECIMAL_SYMBOL getDigitGroupingSymbol() {
        // The grouping symbol is the other of dot and comma. If the decimal symbol is DOT,
        // grouping is COMMA; for any other decimal symbol it is DOT.
        if(getDecimalSymbol() == CommonConstants.DECIMAL_SYMBOL.DOT) {
            return CommonConstants.DECIMAL_SYMBOL.COMMA;
        } else {
            return CommonConstants.DECIMAL_SYMBOL.DOT;
        }
    }

    /**
     * Joins a date pattern and a time pattern into a date-time pattern.
     * Japanese joins them with a plain space; other locales put the translated
     * {@code common.at} separator between them.
     */
    private String joinDateAndTime(String datePattern, String timePattern) {
        if (LocaleUtils.isLocaleJapanese()) {
            return MessageFormat.format("{0} {1}", datePattern, timePattern);
        }
        return MessageFormat.format("{0} {1} {2}", datePattern, Lang.get("common.at"), timePattern);
    }

    public String getTimestampFormat1() {
        // Produces "EEE, <date without year> <separator> <short time>", where EEE is the
        // abbreviated weekday name.
        return MessageFormat.format("{0}, {1}", "EEE", joinDateAndTime(getLongDateNyFormat(), getShortTimeFormat()));
    }

    public String getTimestampFormat2() {
        return MessageFormat.format("{0}, {1}", "EEE", getLongDateNyFormat());
    }

    public String getTimestampFormat3() {
        // The trailing "('UTC' ZZ)" prints the literal UTC followed by the zone offset, all inside
        // parentheses.
        return MessageFormat.format("{0}, {1} {2}", "EEE", joinDateAndTime(getLongDateNyFormat(), getShortTimeFormat()), "('UTC' ZZ)");
    }

    public String getTimestampFormat3En() {
        // The En variants hard-code a quoted 'at' and bypass joinDateAndTime, so they ignore the
        // Japanese join. Their date part still follows isJapaneseDateSuffixes.
        return MessageFormat.format("{0}, {1} {2} {3} {4}", "EEE", getLongDateNyFormat(), "'at'", getShortTimeFormat(), "('UTC' ZZ)");
    }

    public String getTimestampFormat4() {
        return MessageFormat.format("{0} {1}", joinDateAndTime(getLongDateNyFormat(), getShortTimeFormat()), "('UTC' ZZ)");
    }

    public String getTimestampFormat4En() {
        return MessageFormat.format("{0} {1} {2} {3}", getLongDateNyFormat(), "'at'", getShortTimeFormat(), "('UTC' ZZ)");
    }

    public String getTimestampFormat5() {
        return joinDateAndTime(getLongDateNyFormat(), getShortTimeFormat());
    }

    public String getTimestampFormat6() {
        return joinDateAndTime(getLongDateFormat(), getShortTimeFormat());
    }

    public String getTimestampFormat7() {
        return MessageFormat.format("{0} {1}", joinDateAndTime(getLongDateFormat(), getShortTimeFormat()), "('UTC' ZZ)");
    }

    public String getTimestampFormat7En() {
        return MessageFormat.format("{0} {1} {2} {3}", getLongDateFormat(), "'at'", getShortTimeFormat(), "('UTC' ZZ)");
    }

    public String getTimestampFormat8() {
        // This is the long date without a year, with no weekday or time added.
        return getLongDateNyFormat();
    }

    public String getTimestampFormat9() {
        return MessageFormat.format("{0}, {1} {2}", "EEE", joinDateAndTime(getLongDateFormat(), getShortTimeFormat()), "('UTC' ZZ)");
    }

    public String getTimestampFormat9En() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}", "EEE", getLongDateFormat(), "'at'", getShortTimeFormat(), "('UTC' ZZ)");
    }

    public String getTimestampFormat10() {
        // Unlike format 9, this uses the long time pattern instead of the short one.
        return MessageFormat.format("{0}, {1} {2}", "EEE", joinDateAndTime(getLongDateFormat(), getLongTimeFormat()), "('UTC' ZZ)");
    }

    public String getTimestampFormat10En() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}", "EEE", getLongDateFormat(), "'at'", getLongTimeFormat(), "('UTC' ZZ)");
    }

    public String getTimestampFormat11() {
        // A lone {0} pattern returns the long date pattern unchanged.
        return MessageFormat.format("{0}", getLongDateFormat());
    }

    public String getTimestampFormat12() {
        // This is the no-year long date joined with the long time, plus the UTC offset suffix.
        return MessageFormat.format("{0} {1}", joinDateAndTime(getLongDateNyFormat(), getLongTimeFormat()), "('UTC' ZZ)");
    }

    public String getShortDateFormat() {
        return getShortDateFormatInner().getValue();
    }

    public String getShortDateNyFormat() {
        return getShortDateNyFormatInner().getValue();
    }

    public String getLongDateFormat() {
        if(LocaleUtils.isJapaneseDateSuffixes()) {
            // The lookup is keyed by the long date format enum. Map.get returns null for any
            // constant other than the three keys.
            return LONG_DATE_FORMAT_JA.get(getLongDateFormatInner());
        }
        return getLongDateFormatInner().getValue();
    }

    public String getLongDateNyFormat() {
        if(LocaleUtils.isJapaneseDateSuffixes()) {
            // The key is the long date format, not the no-year enum, because this map holds the
            // no-year Japanese patterns directly.
            return LONG_DATE_NY_FORMAT_JA.get(getLongDateFormatInner());
        }
        return getLongDateNyFormatInner().getValue();
    }

    public String getShortTimeFormat() {
        return getShortTimeFormatInner().getValue();
    }

    public String getLongTimeFormat() {
        return getLongTimeFormatInner().getValue();
    }

    public DecimalFormatSymbols getDecimalFormatSymbols() {
        // Starts from the current language's locale, so other symbols such as the minus sign stay
        // locale-specific. Only the decimal and grouping separators are overridden.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Lang.getLocale());
        // Only the first character of the symbol's value is used as the separator.
        decimalFormatSymbols.setDecimalSeparator(getDecimalSymbol().getValue().charAt(0));
        decimalFormatSymbols.setGroupingSeparator(getDigitGroupingSymbol().getValue().charAt(0));
        return decimalFormatSymbols;
    }
}
