/*
 * Answers configuration, licensing, settings and status queries for the current tenant, and sends
 * notifications and pings to remote tenants over a remoting connection. When the tenant is local,
 * many methods answer from local services instead. Almost every remote call goes through
 * getDataFrom, which builds an InvokeMethodSyncRequest naming an action (the simple name of a
 * management interface) and a method name. invokeMethodSync then resolves the Method through
 * RemotingSupportService, dispatches it through RemoteTenantConnectionInfoService, blocks on the
 * returned Future and applies an optional converter. Most failures are logged through the alerter
 * and turned into a fallback value, while licensing and notification methods rethrow them wrapped.
 * The static converter fields at the end turn remote DTOs into local model objects.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.branding.BrandingManagement;
import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.event.EventManagement;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.api.services.notification.message.MessageNotificationManagement;
import com.company.product.api.services.settings.SettingsManagement;
import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagement;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleShortDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.event.mining.call.CountHolder;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.facade.LicensingDtoService;
import com.company.product.services.msp.msp.core.call.InvokeMethodAsyncRequest;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.core.MspAllocatedLicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MspPreLoadService implements BrandingMultitenancyServiceAware, TimezoneMultitenancyServiceAware, SystemFormatsMultitenancyServiceAware,
        EmailMultitenancyServiceAware, ExpertLocalizationMultitenancyServiceAware {

    /**
     * These are passed as the methodName of LicensingManagement calls, so each must match a name
     * that RemotingSupportService.getMethod can resolve for that action.
     */
    public static final String LICENSING_GET_STATE_SNAPSHOT = "getStateSnapshot";
    public static final String LICENSING_GET_LICENSE_INFO = "getLicenseInfo";
    public static final String LICENSING_UPDATE_LAST_VIEWED = "updateLastViewed";
    public static final String LICENSING_CAN_DO = "canDo";

    /**
     * Receives the errors logged by the catch blocks below, and the info message about skipped
     * license notifications.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private RemotingSupportService remotingSupportService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicensingManagement licensingManagement;

    @Autowired
    private MspAllocatedLicenseService mspAllocatedLicenseService;

    @Autowired
    private LicensingDtoService licensingDtoService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Passes a null tenant uuid, so invokeMethodSync targets the tenant returned by
     * MultitenancyInfoService.getTenantIdentifier() at call time; brandingConverter turns the DTO
     * into a BrandingInfo, and any failure gives null.
     */
    @Override
    public BrandingInfo getWebSettings() {
        try {
            return getDataFrom(BrandingManagement.class.getSimpleName(), "getConfiguration", null, brandingConverter);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * No parameters and no converter are sent, so the raw remote response is returned as the
     * String; any failure is logged and gives null.
     */
    @Override
    public String getFullProductName(boolean skipProductVersionInformation) {
        try {
            return getDataFrom(STPreLoadManagement.class.getSimpleName(), "getFullProductName", null, null);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    @Override
    public String getRawTimezoneList() {
        try {
            return getDataFrom(STPreLoadManagement.class.getSimpleName(), "getRawTimezoneList", null, null);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    @Override
    public String getDefaultTimezone() {
        try {
            return getDataFrom(STPreLoadManagement.class.getSimpleName(), "getDefaultTimezone", null, null);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * If the remote side returns null, getDataFrom returns null and the first info getter throws a
     * NullPointerException, which the catch below logs before returning null.
     */
    @Override
    public SystemFormatsInfo getSystemFormatsInfo() {
        try {
            SystemFormatsInfoDto info = getDataFrom(STPreLoadManagement.class.getSimpleName(), "getSystemFormatsInfo", null, null);

            // Each remote format value is mapped onto its CommonConstants enum type by
            // DtoHelperService.convertTo, while the default timezone is copied as it is.
            return new SystemFormatsInfo()
                            .setClockFormat(DtoHelperService.convertTo(CommonConstants.CLOCK_FORMAT.class, info.getClockFormat()))
                            .setDecimalSymbol(DtoHelperService.convertTo(CommonConstants.DECIMAL_SYMBOL.class, info.getDecimalSymbol()))
                            .setLongDateFormat(DtoHelperService.convertTo(CommonConstants.LONG_DATE_FORMAT.class, info.getLongDateFormat()))
                            .setShortDateFormat(DtoHelperService.convertTo(CommonConstants.SHORT_DATE_FORMAT.class, info.getShortDateFormat()))
                            .setFirstDayOfWeek(DtoHelperService.convertTo(CommonConstants.FIRST_DAY_OF_WEEK.class, info.getFirstDayOfWeek()))
                            .setDefaultTimezone(info.getDefaultTimezone());
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * The cast unboxes the response, so a null reply throws inside the try and the method returns
     * false.
     */
    @Override
    public boolean isConfigured() {
        try {
            return (boolean)getDataFrom(MessageNotificationManagement.class.getSimpleName(), "isConfigured", null, null);
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * A remote tenant is asked over the connection; a local one uses AutoUpdateService, and any
     * failure reads as unsupported (false).
     */
    public boolean isSupportCurrentOS() {
        try {
            return MultitenancyInfoService.isRemoteTenant() ?
                (boolean) getDataFrom(STPreLoadManagement.class.getSimpleName(), "isSupportCurrentOS", null, null) :
                autoUpdateService.isSupportCurrentOS();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Only locale, identifier, display name and name are copied into the LocalizationModule; a
     * null reply fails on the first getter and yields null.
     */
    @Override
    public LocalizationModule getCurrentLocalizationInfo() {
        try {
            ExpertLocalizationModuleShortDto expertLocalizationModuleShortDto = getDataFrom(ExpertLocalizationManagement.class.getSimpleName(), "getCurrentLocalizationInfo", null, null);
            return new LocalizationModule()
                    .setLocale(expertLocalizationModuleShortDto.getLocale())
                    .setIdentifier(expertLocalizationModuleShortDto.getIdentifier())
                    .setDisplayName(expertLocalizationModuleShortDto.getDisplayName())
                    .setName(expertLocalizationModuleShortDto.getName());
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Same remote/local split as isSupportCurrentOS, but the remote method name is
     * isUseExternalDatabase.
     */
    public boolean isExternalDatabaseUsed() {
        try {
            return MultitenancyInfoService.isRemoteTenant() ?
                (boolean) getDataFrom(STPreLoadManagement.class.getSimpleName(), "isUseExternalDatabase", null, null) :
                externalDatabaseService.isExternalDatabaseUsed();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Unlike most accessors here, failures are rethrown wrapped in LicensingServiceException after
     * logging, so callers must handle a missing answer themselves.
     */
    public LicenseInfoResponse getSecondLicenseInfo() throws LicensingServiceException {
        try {
            return MultitenancyInfoService.isRemoteTenant() ?
                (LicenseInfoResponse) getDataFrom(STPreLoadManagement.class.getSimpleName(), "getSecondLicenseInfo", null, licenseConverter) :
                licensingService.getSecondLicenseInfo();
        } catch (Throwable t) {
            alerter.error(t);
            throw new LicensingServiceException(t);
        }
    }

    /**
     * tid is sent as the only remote parameter, while the tenant uuid stays null, so the request
     * goes to the current tenant; a failure gives null.
     */
    public ResourceUsageSummaryResponse getResourceUsageSummary(String tid) {
        try {
            return MultitenancyInfoService.isRemoteTenant() ?
                    (ResourceUsageSummaryResponse) getDataFrom(STPreLoadManagement.class.getSimpleName(), "getResourceUsageSummary", null, resourceUsageConverter, tid) :
                    licensingService.getResourceUsageSummary(tid);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    public ProductConfigurationResponseDto getProductConfiguration() {
        try {
            return getDataFrom(ConfigurationInfoManagement.class.getSimpleName(), "getProductConfiguration", null, null);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Fire-and-forget: the Future from invokeMethodAsync is discarded, so the caller never waits
     * for or sees the remote result, and dispatch errors are only logged.
     */
    public void sendPing(String tenantUuid) {
        try {
            final InvokeMethodAsyncRequest<?> request = new InvokeMethodAsyncRequest<>()
                    .setAction(STPreLoadManagement.class.getSimpleName())
                    .setMethodName("ping")
                    .setTenantUuid(tenantUuid);
            invokeMethodAsync(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * A local tenant gets null without any call; only remote tenants are asked for instance info.
     */
    public ProductInstanceInfoDto getInstanceInfo() {
        try {
            return MultitenancyInfoService.isRemoteTenant() ? getDataFrom(ConfigurationInfoManagement.class.getSimpleName(), "getInstanceInfo", null, null) : null;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * On any failure this returns false, not defaultValue. For example, canDo(p, true) with a
     * broken connection yields false.
     */
    public boolean canDo(LicensingConstants.PROPERTY property, boolean defaultValue) {
        try {
            return MultitenancyInfoService.isRemoteTenant() ? canDoForRemoteTenant(property, defaultValue)
                    : licensingService.canDo(property, defaultValue);
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * The remote getValue gets key and defaultValue as parameters. Its reply counts as true only
     * when it equals the string "true" exactly, so null or any other value gives false. Only a
     * thrown error falls back to defaultValue.
     */
    public boolean getBooleanValue(String key, boolean defaultValue) {
        try {
            return MultitenancyInfoService.isRemoteTenant()
                    ? Boolean.TRUE.toString().equals(getDataFrom(
                    SettingsManagement.class.getSimpleName(), "getValue", null, null, key, defaultValue))
                    : settingsService.getBooleanValue(key, defaultValue);
        } catch (Throwable t) {
            alerter.error(t);
            return defaultValue;
        }
    }

    /**
     * The local LicensingManagement answers when the tenant is local or when the local
     * MSP-allocated license can be used; otherwise the remote tenant's LicensingManagement is
     * asked.
     */
    public LicensingStateDto getStateSnapshot() throws LicensingManagementException {
        try {
            if (!MultitenancyInfoService.isRemoteTenant() || canUseLocalMspAllocatedLicense()) {
                return licensingManagement.getStateSnapshot();
            }
            return getDataFrom(LicensingManagement.class.getSimpleName(),
                    LICENSING_GET_STATE_SNAPSHOT, null, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new LicensingManagementException(t);
        }
    }

    /**
     * There are three paths: local tenant, remote tenant with a usable allocated license, and
     * plain remote tenant. They are checked in that order, so the local one wins even when an
     * allocated license exists.
     */
    public LicenseInfoDto getLicenseInfo() throws LicensingManagementException {
        try {
            if (!MultitenancyInfoService.isRemoteTenant()) {
                return licensingManagement.getLicenseInfo();
            }
            // Combines the local license with usage figures taken from the remote tenant, and
            // flags the DTO as allocated so callers can tell it apart from a license reported by
            // the remote side.
            if (canUseLocalMspAllocatedLicense()) {
                LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
                ResourceUsageSummaryResponse usageInfo = getRemoteTenantResourceUsageSummary();
                return licensingDtoService.toDto(licenseInfo, usageInfo)
                        .setMspAllocatedLicenseActive(true);
            }
            return getDataFrom(LicensingManagement.class.getSimpleName(),
                    LICENSING_GET_LICENSE_INFO, null, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new LicensingManagementException(t);
        }
    }

    /**
     * Always runs against the local LicensingManagement, whatever the tenant type.
     */
    public void updateLastViewed() throws LicensingManagementException {
        try {
            licensingManagement.updateLastViewed();
        } catch (Throwable t) {
            alerter.error(t);
            throw new LicensingManagementException(t);
        }
    }

    /**
     * All of these must hold: the tenant is remote, a local Tenant record exists and is marked
     * remote, allocation is switched on, and it is not marked unsupported. Boolean.TRUE.equals
     * treats a null allocation flag as off.
     */
    public boolean isMspAllocatedLicenseActive() {
        try {
            if (!MultitenancyInfoService.isRemoteTenant()) {
                return false;
            }
            String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
            Tenant tenant = multitenancyInfoService.getLocalTenant(tenantUuid);
            if (tenant == null || !tenant.isRemoteTenant()
                    || !Boolean.TRUE.equals(tenant.getAllocateLicenseToRemote())
                    || tenant.isLicenseAllocationUnsupported()) {
                return false;
            }
            // This costs a synchronous round trip to the remote tenant on every call. Only an
            // explicit FALSE in AllowMspLicenseOverride blocks the license, so a null value counts
            // as allowed.
            MspInfoDto mspInfo = getDataFrom(StandaloneManagement.class.getSimpleName(), "getMspInfo", null, null);
            return mspInfo != null && !Boolean.FALSE.equals(mspInfo.getAllowMspLicenseOverride());
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Delegates with a maxWaitTime of 0, which is passed on unchanged to dispatchMethod.
     */
    public RemoteTenantUsageDto getRemoteTenantUsageInfo(String tenantUuid) throws MspManagementException {
        return getRemoteTenantUsageInfo(tenantUuid, 0);
    }

    /**
     * Unlike its neighbours this does not log; it only wraps the failure in
     * MspManagementException. The explicit tenantUuid selects which remote tenant is asked.
     */
    public RemoteTenantUsageDto getRemoteTenantUsageInfo(final String tenantUuid, final int maxWaitTime) throws MspManagementException {
        try {
            return getDataFrom(
                    STPreLoadManagement.class.getSimpleName(),
                    "getUsageInfo",
                    tenantUuid,
                    maxWaitTime,
                    null);
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }

    /**
     * A remote tenant is read through SettingsManagement.getValue with the key and an empty
     * default; any failure also gives an empty string.
     */
    public String getHiddenFeatures() {
        try {
            return MultitenancyInfoService.isRemoteTenant()
                    ? getDataFrom(SettingsManagement.class.getSimpleName(), "getValue", null, null,
                            "ui.hidden.features", "")
                    : settingsService.getStringValue("ui.hidden.features", "");
        } catch (Throwable t) {
            alerter.error(t);
            return "";
        }
    }

    /**
     * Errors are swallowed without logging, so a null result can mean either a failed call or a
     * null remote reply.
     */
    public CountByAlarmSeverityResponse getCountByAlarmSeverity(String tenantUuid) {
        try {
            return getDataFrom(EventManagement.class.getSimpleName(), "getCountByAlarmSeverity", tenantUuid, countByAlarmSeverityConverter);
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * The four contact fields travel as a single UpdateMspContactInfoDto parameter. Because the
     * call is synchronous, this returns only after the remote side answers or the call fails.
     */
    public void notifyMspInfoChange(String tenantUuid, String name, String contactEmail, String contactPhone, String website)
            throws MspManagementException {
        try {
            UpdateMspContactInfoDto mspInfoDto = new UpdateMspContactInfoDto()
                    .setName(name)
                    .setContactEmail(contactEmail)
                    .setContactPhone(contactPhone)
                    .setWebsite(website);
            getDataFrom(StandaloneManagement.class.getSimpleName(), "updateMspContactInfo", tenantUuid, null, mspInfoDto);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    /**
     * When the local record marks license allocation as unsupported, nothing is sent; an info
     * message with the tenant name and remote version is logged instead. A missing Tenant record
     * does not skip the call.
     */
    public void notifyMspAllocatedLicenseChanged(String tenantUuid) throws MspManagementException {
        try {
            Tenant tenant = multitenancyInfoService.getLocalTenant(tenantUuid);
            if (tenant != null && tenant.isLicenseAllocationUnsupported()) {
                alerter.l7info("services.msp.allocated.license.notify.skip.unsupported",
                        new Object[] { tenant.getName(), tenant.getRemoteTenantInfo().getVersion() });
                return;
            }
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifyMspAllocatedLicenseChanged", tenantUuid, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    /**
     * Like the other notify methods, this waits on the synchronous call and turns any failure into
     * MspManagementException after logging it.
     */
    public void notifySslCertificateChange(String tenantUuid) throws MspManagementException {
        try {
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifySslCertificateChange", tenantUuid, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    /**
     * The new port is the only parameter sent to notifyMspRestartListening.
     */
    public void notifyMspRestartListening(String tenantUuid, int newPort) throws MspManagementException {
        try {
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifyMspRestartListening", tenantUuid, null,
                    newPort);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    public void notifyTenantDisabled(String tenantUuid) throws MspManagementException {
        try {
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifyTenantDisabled", tenantUuid, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    /**
     * Unlike the other notify methods, a failure here is rethrown without being logged.
     */
    public void notifyUserCredentialChange(String tenantUuid) throws MspManagementException {
        try {
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifyUserCredentialChange", tenantUuid, null);
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }

    /**
     * T is inferred from the caller, and the cast to T inside invokeMethodSync is unchecked. A
     * reply of the wrong type therefore throws ClassCastException in the caller, where its own
     * catch handles it. A null tenantUuid means the current tenant.
     */
    public <T, R> T getDataFrom(final String action, final String methodName, final String tenantUuid, final Function<R, T> converter, final Object... parameters) throws MspManagementException {
        final InvokeMethodSyncRequest<R, T> request = new InvokeMethodSyncRequest<R, T>()
                .setAction(action)
                .setMethodName(methodName)
                .setTenantUuid(tenantUuid)
                .setConverter(converter)
                .setParameters(parameters);
        return invokeMethodSync(request);
    }

    /**
     * The only difference from the other overload is that it sets maxWaitTime; the other leaves
     * the request's own default in place.
     */
    public <T, R> T getDataFrom(final String action, final String methodName, final String tenantUuid, final int maxWaitTime, final Function<R, T> converter, final Object... parameters) throws MspManagementException {
        final InvokeMethodSyncRequest<R, T> request = new InvokeMethodSyncRequest<R, T>()
                .setAction(action)
                .setMethodName(methodName)
                .setTenantUuid(tenantUuid)
                .setMaxWaitTime(maxWaitTime)
                .setConverter(converter)
                .setParameters(parameters);
        return invokeMethodSync(request);
    }

    /**
     * Resolves the Method, then dispatches to the given tenant or, if none is given, the current
     * one. It waits on future.get() and converts the reply. Every failure, including a remote
     * error surfaced by get, comes out as MspManagementException.
     */
    public <T, R> T invokeMethodSync(final InvokeMethodSyncRequest<R, T> request) throws MspManagementException {
        // Declared outside the try so the catch can still reach a reply that arrived before the
        // failure.
        Object response = null;
        try {
            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethodName());
            Future<Object> future = remoteTenantConnectionInfoService.dispatchMethod(
                    request.getAction(),
                    method,
                    request.getParameters(),
                    request.getTenantUuid() != null ? request.getTenantUuid() : MultitenancyInfoService.getTenantIdentifier(),
                    request.getMaxWaitTime()
            );

            response = future.get();
            // The converter is skipped for a null reply, so converters never receive null from
            // this path.
            if (request.getConverter() == null || response == null) {
                return (T) response;
            }
            return request.getConverter().apply((R) response);
        } catch (Throwable t) {
            // Only a failure after get, in practice the converter throwing, can leave a File reply
            // here; it is deleted so the file does not linger.
            if (response instanceof File) {
                FileUtils.deleteQuietly((File) response);
            }
            throw new MspManagementException(t);
        }
    }

    /**
     * Returns the dispatch Future without waiting on it. No maxWaitTime is passed and no converter
     * is applied, so callers get the raw reply.
     */
    public <R> Future<Object> invokeMethodAsync(final InvokeMethodAsyncRequest<R> request) throws MspManagementException {
        try {
            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethodName());
            return remoteTenantConnectionInfoService.dispatchMethod(
                    request.getAction(),
                    method,
                    request.getParameters(),
                    request.getTenantUuid() != null ? request.getTenantUuid() : MultitenancyInfoService.getTenantIdentifier());
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }

    public boolean isConnected(String tenantUuid) {
        return remoteTenantConnectionInfoService.isConnected(tenantUuid);
    }

    /**
     * The property travels as its enum name string together with defaultValue; locally the enum
     * itself goes to LicensingService.
     */
    private boolean canDoForRemoteTenant(LicensingConstants.PROPERTY property, boolean defaultValue)
            throws MspManagementException {
        return canUseLocalMspAllocatedLicense() ? licensingService.canDo(property, defaultValue)
                : (boolean) getDataFrom(LicensingManagement.class.getSimpleName(),
                        LICENSING_CAN_DO, null, null, property.name(), defaultValue);
    }

    /**
     * All three checks are short-circuited in this order. The first one makes a remote getMspInfo
     * call, so every licensing path that asks this pays a round trip.
     */
    public boolean canUseLocalMspAllocatedLicense() {
        return isMspAllocatedLicenseActive()
                && mspAllocatedLicenseService.isAllocatedLicenseActive()
                && licensingService.hasLicense();
    }

    /**
     * The cast (String) null makes the varargs array hold one null element, matching the one tid
     * parameter. A bare null would pass a null array instead.
     */
    private ResourceUsageSummaryResponse getRemoteTenantResourceUsageSummary() {
        try {
            return (ResourceUsageSummaryResponse) getDataFrom(
                    STPreLoadManagement.class.getSimpleName(),
                    "getResourceUsageSummary", null, resourceUsageConverter, (String) null);
        } catch (Throwable t) {
            // On failure the local usage summary for a null tid is used, so getLicenseInfo still
            // gets figures.
            alerter.error(t);
            return licensingService.getResourceUsageSummary(null);
        }
    }

    /**
     * Copies every branding field one to one; it has no null check of its own, because
     * invokeMethodSync never calls it with null.
     */
    private final static Function<BrandingInfoHolderDto, BrandingInfo> brandingConverter =
            (info) -> new BrandingInfo()
                .setBookmarkIconPath(info.getBookmarkIconPath())
                .setLogoPath(info.getLogoPath())
                .setBgPath(info.getBgPath())
                .setFooterLogoPath(info.getFooterLogoPath())
                .setTenantLogoPath(info.getTenantLogoPath())
                .setProductTitle(info.getProductTitle())
                .setCompanyTitle(info.getCompanyTitle())
                .setWebsiteUrl(info.getWebsiteUrl())
                .setContactEmail(info.getContactEmail())
                .setSupportEmail(info.getSupportEmail())
                .setContactPhone(info.getContactPhone())
                .setHeaderFooterColor(info.getHeaderFooterColor())
                .setHeaderFooterOpacity(info.getHeaderFooterOpacity())
                .setMainBodyColor(info.getMainBodyColor())
                .setMainBodyOpacity(info.getMainBodyOpacity())
                .setNavBgColor(info.getNavBgColor())
                .setNavActiveItemBgColor(info.getNavActiveItemBgColor())
                .setNavActiveItemColor(info.getNavActiveItemColor())
                .setNavActiveAccentBgColor(info.getNavActiveAccentBgColor())
            .setNavItemColor(info.getNavItemColor());

    /**
     * Maps the remote second-license DTO onto LicenseInfoResponse. Its null check matters only if
     * it is called outside invokeMethodSync, which filters null first.
     */
    private final static Function<SecondLicenseInfoDto, LicenseInfoResponse> licenseConverter =
        (secondLicense) -> {
        if (secondLicense == null) {
            return null;
        }
        return new LicenseInfoResponse()
                    .setInstalled(secondLicense.isInstalled())
                    .setHasExpiration(secondLicense.isHasExpiration())
                    .setExpiresIn(secondLicense.getExpiresIn())
                    .setHasMaintenanceEnd(secondLicense.isHasMaintenanceEnd())
                    .setMaintenanceEndsIn(secondLicense.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(secondLicense.getMaintenanceEndDate())
                    .setLimitedMode(secondLicense.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(secondLicense.isPerpetualWithSubscriptionLimitedMode());
    };

    /**
     * The arguments are positional, so their order must follow the ResourceUsageSummaryResponse
     * constructor exactly. Reordering could swap values without any compile error when
     * neighbouring types match.
     */
    private final static Function<ResourceUsageSummaryInfo, ResourceUsageSummaryResponse> resourceUsageConverter =
            summary ->
                    new ResourceUsageSummaryResponse(summary.getVms(),
                                                     summary.getSockets(),
                                                     summary.getEc2Instances(),
                                                     summary.getPhysicalServers(),
                                                     summary.getPhysicalWorkstations(),
                                                     summary.getOffice365Users(),
                                                     summary.getOracleDatabases(),
                                                     summary.getVmsForRtr(),
                                                     summary.getSocketsForRtr(),
                                                     summary.getTotalNasSize(),
                                                     summary.getTotalNasSizeSubscription(),
                                                     summary.getNasSizeSubscriptionLimit()
                    );

    /**
     * Only the error, info and warning counts are carried into the CountHolder that the response
     * wraps.
     */
    private final static Function<EventCounterHolderDto, CountByAlarmSeverityResponse> countByAlarmSeverityConverter =
            dto -> {
                CountHolder stats = new CountHolder();
                stats.setError(dto.getError());
                stats.setInfo(dto.getInfo());
                stats.setWarning(dto.getWarning());
                return new CountByAlarmSeverityResponse(stats);
            };
}
