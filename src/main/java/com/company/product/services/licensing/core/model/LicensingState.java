package com.company.product.services.licensing.core.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The licensing state of a tenant: the active licence, the time worked under it and the modes
 * derived from it. All limits and permissions are read through the active properties, which in
 * limited mode no longer let jobs run. Without a licence nothing is allowed.
 *
 * <p>Expiration comes from the licence's EXPIRATION_DATE (epoch milliseconds or ISO date) or
 * EXPIRATION_DAYS (counted from the install date, or from the time worked in WORKED_TIME timing
 * mode). The maintenance end and the grace period after expiry come from the licence's
 * MAINTENANCE_END_DATE, MAINTENANCE_END_DAYS and GRACE_PERIOD_DAYS entries; a licence without a
 * grace period entry has none.
 */
public class LicensingState {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * The properties that limited mode turns off.
     */
    private static final PROPERTY[] LIMITED_MODE_OFF = {
            PROPERTY.JOB_CAN_RUN_ADHOC, PROPERTY.JOB_CAN_RUN_SCHEDULED, PROPERTY.JOB_CAN_ENABLE };

    @Getter
    private final ProductLicense license;

    @Getter
    private final DateTime licenseInstallDate;

    @Getter
    private long timeWorkedMillis;

    @Getter
    private int restoreCounter;

    private boolean limitedModeProps;
    private boolean perpetualWithSubscriptionLimitedModeProps;

    public LicensingState(@N ProductLicense license, @N DateTime licenseInstallDate, long timeWorkedMillis) {
        this.license = license;
        this.licenseInstallDate = licenseInstallDate;
        this.timeWorkedMillis = timeWorkedMillis;
        this.limitedModeProps = isLimitedMode();
        this.perpetualWithSubscriptionLimitedModeProps = isPerpetualWithSubscriptionLimitedMode();
    }

    public static LicensingState copyOf(LicensingState state) {
        LicensingState copy = new LicensingState(state.license == null ? null : ProductLicense.copyOf(state.license),
                state.licenseInstallDate, state.timeWorkedMillis);
        copy.restoreCounter = state.restoreCounter;
        copy.limitedModeProps = state.limitedModeProps;
        copy.perpetualWithSubscriptionLimitedModeProps = state.perpetualWithSubscriptionLimitedModeProps;
        return copy;
    }

    public boolean hasLicenseInstalled() {
        return license != null;
    }

    public LicensingConstants.TYPE getLicenseType() {
        return license == null ? null : license.getType();
    }

    public String getLicensePurpose() {
        return license == null ? null : license.getPurpose();
    }

    public String getLicenseVendor() {
        return license == null ? null : license.getVendor();
    }

    public void updateWorkingTime(long timeWorkedMillis) {
        this.timeWorkedMillis = timeWorkedMillis;
    }

    public void updateRestoreCounter(int restoreCounter) {
        this.restoreCounter = restoreCounter;
    }

    /**
     * The licence properties in effect: those of the licence, with the job properties turned off
     * while in limited mode. Without a licence, only the job properties, turned off.
     */
    public Map<PROPERTY, Object> getActiveProperties() {
        Map<String, String> licenseProperties = license == null || license.getProperties() == null
                ? Collections.<String, String>emptyMap() : license.getProperties();
        Map<PROPERTY, Object> properties = new EnumMap<PROPERTY, Object>(PROPERTY.class);
        for (PROPERTY property : PROPERTY.values()) {
            String value = licenseProperties.get(property.name());
            if (value != null) {
                properties.put(property, toTypedValue(property, value.trim()));
            }
        }
        if (limitedModeProps) {
            for (PROPERTY property : LIMITED_MODE_OFF) {
                properties.put(property, Boolean.FALSE);
            }
        }
        return properties;
    }

    public <T> T getProperty(PROPERTY property, @N T defaultValue) {
        return LicensingUtils.getProperty(getActiveProperties(), property, defaultValue);
    }

    /**
     * The comma separated values of the property; defaultValue (or nothing) when it is not set.
     */
    public String[] getComaSeparatedProperty(PROPERTY property, @N String defaultValue) {
        Object value = getProperty(property, (Object) defaultValue);
        if (value == null || value.toString().trim().isEmpty()) {
            return new String[0];
        }
        String[] parts = value.toString().split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * True when each property has the value at the same position; a property the licence does
     * not set counts as defaultValue, or false when that is null.
     */
    public boolean ensurePropertyValues(PROPERTY[] properties, boolean[] values, @N Boolean defaultValue) {
        if (license == null || properties.length != values.length) {
            return false;
        }
        for (int i = 0; i < properties.length; i++) {
            Boolean value = getProperty(properties[i], defaultValue != null ? defaultValue : Boolean.FALSE);
            if (value == null || value != values[i]) {
                return false;
            }
        }
        return true;
    }

    public LIMIT_MODE getLicenseUnitLimitType() {
        return getProperty(PROPERTY.TARGET_LIMIT_MODE, LIMIT_MODE.VM);
    }

    /**
     * A workload licence counts every kind of protected workload against one shared limit: a
     * subscription licence (or a perpetual one with subscription) limited by workloads.
     */
    public boolean isWorkloadLicense() {
        LicensingConstants.TYPE type = getLicenseType();
        boolean subscriptionBased = type == LicensingConstants.TYPE.SUBSCRIPTION || type == LicensingConstants.TYPE.BAAS
                || isPerpetualWithSubscription();
        return subscriptionBased && getLicenseUnitLimitType() == LIMIT_MODE.VM;
    }

    public Integer getLicenseUnitLimitValue() {
        return getProperty(getLicenseUnitLimitType() == LIMIT_MODE.SOCKET ? PROPERTY.SOCKET_COUNT : PROPERTY.VM_COUNT, (Integer) null);
    }

    public Integer getLicenseUnitLimitValueForRtr() {
        return getProperty(getLicenseUnitLimitType() == LIMIT_MODE.SOCKET ? PROPERTY.SOCKET_COUNT_FOR_RTR : PROPERTY.VM_COUNT_FOR_RTR,
                (Integer) null);
    }

    public Integer getLicenseEc2InstanceUnitLimitValue() {
        return getProperty(PROPERTY.EC2_INSTANCE_COUNT, (Integer) null);
    }

    public Integer getLicensePhysicalServerUnitLimitValue() {
        return getProperty(PROPERTY.PHYSICAL_SERVER_COUNT, (Integer) null);
    }

    public Integer getLicensePhysicalWorkstationUnitLimitValue() {
        return getProperty(PROPERTY.PHYSICAL_WORKSTATION_COUNT, (Integer) null);
    }

    public Integer getLicenseOffice365UserUnitLimitValue() {
        return getProperty(PROPERTY.OFFICE365_USER_COUNT, (Integer) null);
    }

    public Integer getLicenseOracleDatabaseUnitLimitValue() {
        return getProperty(PROPERTY.ORACLE_DATABASE_COUNT, (Integer) null);
    }

    public Long getLicenseNasUnitLimitValue() {
        return getProperty(PROPERTY.TOTAL_NAS_SIZE, (Long) null);
    }

    public Long getLicenseNasSubscriptionUnitLimitValue() {
        return getProperty(PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION, (Long) null);
    }

    public boolean hasRelativeExpiration() {
        return getExpirationMillis() != null;
    }

    /**
     * Milliseconds until the licence expires, negative once expired, 0 for a licence that does
     * not expire.
     */
    public long getExpiresIn() {
        Long expiration = getExpirationMillis();
        return expiration == null ? 0L : expiration - nowReference();
    }

    /**
     * Milliseconds until the grace period after expiry ends, negative once it has ended.
     */
    public long getGracePeriodEndsIn() {
        if (!hasRelativeExpiration()) {
            return 0L;
        }
        return getExpiresIn() + getRawLong(PROPERTY.GRACE_PERIOD_DAYS.name(), 0L) * DAY_MILLIS;
    }

    /**
     * Expired, but still within the grace period.
     */
    public boolean isGracePeriodMode() {
        return hasRelativeExpiration() && getExpiresIn() < 0 && getGracePeriodEndsIn() >= 0;
    }

    /**
     * Without a licence, with a licence expired past its grace period, or with a maintenance end
     * that does not cover this product release, the product is in limited mode.
     */
    public boolean isLimitedMode() {
        if (license == null) {
            return true;
        }
        if (hasRelativeExpiration() && getExpiresIn() < 0 && getGracePeriodEndsIn() < 0) {
            return true;
        }
        return isInvalidMed();
    }

    /**
     * Applies or lifts the limited mode restrictions on the active properties.
     */
    public void updateLimitedModeProps(boolean limited) {
        this.limitedModeProps = limited;
    }

    public boolean isPerpetualWithSubscription() {
        return license != null && getLicenseType() == LicensingConstants.TYPE.PERPETUAL
                && Boolean.TRUE.equals(getProperty(PROPERTY.SYS_SUBSCRIPTION_MODE, Boolean.FALSE));
    }

    /**
     * A perpetual licence whose subscription part has ended with its maintenance.
     */
    public boolean isPerpetualWithSubscriptionLimitedMode() {
        return isPerpetualWithSubscription() && isMaintenanceHasEnded();
    }

    /**
     * Records the subscription limited mode; true when this call turns it on.
     */
    public boolean updatePerpetualWithSubscriptionLimitedModeProps(boolean limited) {
        boolean entered = limited && !perpetualWithSubscriptionLimitedModeProps;
        this.perpetualWithSubscriptionLimitedModeProps = limited;
        return entered;
    }

    /**
     * The maintenance end date in epoch milliseconds, null when the licence sets none.
     */
    public Long getMaintenanceEndDate() {
        Long date = getRawDateMillis(PROPERTY.MAINTENANCE_END_DATE.name());
        if (date != null) {
            return date;
        }
        Long days = getRawLong(PROPERTY.MAINTENANCE_END_DAYS.name(), null);
        if (days != null && licenseInstallDate != null) {
            return licenseInstallDate.getMillis() + days * DAY_MILLIS;
        }
        return null;
    }

    public boolean hasRelativeMaintenanceEnd() {
        return getMaintenanceEndDate() != null;
    }

    public long getMaintenanceEndsIn() {
        Long end = getMaintenanceEndDate();
        return end == null ? 0L : end - DatetimeUtils.getCurrentDatetime().getMillis();
    }

    public boolean isMaintenanceHasEnded() {
        return hasRelativeMaintenanceEnd() && getMaintenanceEndsIn() < 0;
    }

    /**
     * The maintenance ended before this product release came out.
     */
    public boolean isInvalidMed() {
        return LicensingUtils.isInvalidMed(getMaintenanceEndDate(), VersionService.getProductVersion().getReleaseDate());
    }

    /**
     * The expiration in epoch milliseconds on the scale of nowReference, null when the licence
     * does not expire.
     */
    private Long getExpirationMillis() {
        if (license == null) {
            return null;
        }
        Long date = getRawDateMillis(PROPERTY.EXPIRATION_DATE.name());
        if (date != null) {
            return date;
        }
        Long days = getRawLong(PROPERTY.EXPIRATION_DAYS.name(), null);
        if (days == null) {
            return null;
        }
        if (isWorkedTimeMode()) {
            return days * DAY_MILLIS;
        }
        long start = licenseInstallDate != null ? licenseInstallDate.getMillis() : DatetimeUtils.getCurrentDatetime().getMillis();
        return start + days * DAY_MILLIS;
    }

    /**
     * In WORKED_TIME timing mode, relative expiration counts the time worked, not the calendar.
     */
    private long nowReference() {
        if (isWorkedTimeMode() && getRawDateMillis(PROPERTY.EXPIRATION_DATE.name()) == null) {
            return timeWorkedMillis;
        }
        return DatetimeUtils.getCurrentDatetime().getMillis();
    }

    private boolean isWorkedTimeMode() {
        return getProperty(PROPERTY.SYS_TIMING_MODE, LicensingConstants.TIMING_MODE.NORMAL) == LicensingConstants.TIMING_MODE.WORKED_TIME;
    }

    /**
     * Licence properties are stored as text; they are read as the type their property holds, so
     * that getProperty without a default still returns a Boolean, number or constant.
     */
    private static Object toTypedValue(PROPERTY property, String value) {
        switch (property) {
            case MAINTENANCE_MODE:
                return LicensingConstants.MAINTENANCE_MODE.valueOf(value);
            case TARGET_LIMIT_MODE:
                return LIMIT_MODE.valueOf(value);
            case SYS_TIMING_MODE:
                return LicensingConstants.TIMING_MODE.valueOf(value);
            case TOTAL_NAS_SIZE:
            case TOTAL_NAS_SIZE_SUBSCRIPTION:
            case EXPIRATION_DATE:
            case CHILD_TENANT_EXPIRATION_DATE:
                return value.chars().allMatch(Character::isDigit) && !value.isEmpty() ? (Object) Long.valueOf(value) : value;
            default:
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    return Boolean.valueOf(value);
                }
                if (!value.isEmpty() && value.chars().allMatch(Character::isDigit) && value.length() < 10) {
                    return Integer.valueOf(value);
                }
                return value;
        }
    }

    private String getRaw(String key) {
        if (license == null || license.getProperties() == null) {
            return null;
        }
        String value = license.getProperties().get(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private Long getRawLong(String key, Long defaultValue) {
        String value = getRaw(key);
        return value == null ? defaultValue : Long.valueOf(value);
    }

    private Long getRawDateMillis(String key) {
        String value = getRaw(key);
        if (value == null) {
            return null;
        }
        return value.chars().allMatch(Character::isDigit) ? Long.valueOf(value) : DateTime.parse(value).getMillis();
    }
}
