/*
 * Builds the LayoutlessModelAndView used to render UI views, gathering tenant, user, licensing,
 * configuration and theme data and passing it along with the caller's model. For a remote tenant,
 * mspPreLoadService stands in for the email, timezone, system formats, branding and expert
 * localization services, since it is assignable to each matching MultitenancyServiceAware type;
 * otherwise the injected local services are used. The lookups for the second license, product
 * configuration, UI theme and incompatibility check catch their exceptions, report them to the
 * alerter and fall back to null, false or the default theme, so the view is still built.
 */
package com.company.product.ui.utils;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.facade.LicensingDtoService;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationService;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.layout.LayoutlessModelAndView;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ModelAndViewFactory {

	@Autowired
	private MspPreLoadService mspPreLoadService;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	private BrandingResolver brandingResolver;

	@Autowired
	private EmailService emailService;

	@Autowired
	private AuthenticationInfoService authenticationInfoService;

	@Autowired
	private SystemFormatsResolver systemFormatsResolver;

	@Autowired
	private ConfigurationInfoManagement configurationInfoManagement;

	@Autowired
	private LicensingDtoService licensingDtoService;

	@Autowired
	private TimezoneManagementService timezoneManagementService;

	@Autowired
	private ExpertLocalizationService expertLocalizationService;

	@Autowired
	private HttpProxyClientService httpProxyClientService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * The user-scoped settings bean read by getUiTheme, picked by qualifier to tell it apart from
	 * the SettingsService-qualified bean above.
	 */
	@Autowired
	@Qualifier("UserSettingsService")
	private SettingsService userSettingsService;

	/**
	 * Receives every exception swallowed by the fallback helpers below.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Read once after injection and never refreshed, so every view built by this bean reports the
	 * same mode.
	 */
	private boolean isProductionMode;

	@PostConstruct
	private void init() {
		isProductionMode = VersionService.isProductionMode();
	}

	/**
	 * Each call recomputes all tenant, user and license data, so nothing from one request leaks
	 * into the next. The model and license may be null.
	 */
	public ModelAndView create(String viewName, boolean skipProductVersionInformation,
			@N Map<String, Object> model, @N LicensingStateDto license, String httpProxyRequestTid) {
		TenantInfo currentTenant = multitenancyInfoService.getTenantInfo();
		UserInfo currentUser = authenticationInfoService.getLoggedUserInfoCurrent();
		// The user's permissions are read directly, so getLoggedUserInfoCurrent must return a
		// non-null user here, or a NullPointerException is thrown before any null handling further
		// down.
		boolean hasRightChatSupport = Arrays.asList(currentUser.getPermissions()).contains("PERMISSION_SHOW_LIVE_CHAT");
		boolean emailConfigured = getEmailService().isConfigured();
		// Live chat needs all three conditions: the permission, the SYS_CAN_LIVE_CHAT license
		// property (true passed as the second argument), and the system.live.chat.enable setting,
		// which defaults to false. Because && short-circuits, the service calls are skipped when
		// the permission is absent.
		boolean useLiveChat = hasRightChatSupport &&
				mspPreLoadService.canDo(LicensingConstants.PROPERTY.SYS_CAN_LIVE_CHAT, true) &&
				mspPreLoadService.getBooleanValue("system.live.chat.enable", false);
		boolean autoUpdateSupported = mspPreLoadService.isSupportCurrentOS();
		LicenseInfoDto secondLicense = getSecondLicenseInfo();
		boolean useExternalDatabase = mspPreLoadService.isExternalDatabaseUsed();
		ProductConfigurationResponseDto productConfigurationDto = getProductConfigurationInfo(currentUser);
		ProductInstanceInfoDto remoteInstanceInfo = mspPreLoadService.getInstanceInfo();
		String hiddenFeatures = mspPreLoadService.getHiddenFeatures();
		String uiTheme = getUiTheme();

		ModelAndView modelAndView = new LayoutlessModelAndView(viewName, model,
				isProductionMode, useLiveChat, emailConfigured, autoUpdateSupported, useExternalDatabase,
				skipProductVersionInformation, license, secondLicense, currentTenant, currentUser,
				remoteInstanceInfo, productConfigurationDto, getExpertLocalizationService(),
				getBrandingResolver(), getSystemFormatsResolver(), getTimezoneManagementService(),
				hiddenFeatures, httpProxyRequestTid, uiTheme);
		// Added after construction as the text true or false, not as a boolean.
		modelAndView.addObject("incompatibilityCheckEnabled", String.valueOf(isIncompatibilityCheckEnabled()));
		return modelAndView;
	}

	/**
	 * Catches Throwable, Errors included, and treats any failure as no incompatibility possible.
	 */
	private boolean isIncompatibilityCheckEnabled() {
		try {
			return httpProxyClientService.isIncompatibilityWithMasterTenantPossible();
		}
		catch (Throwable e) {
			alerter.error(e);
		}
		return false;
	}

	/**
	 * Returns null both when no second license exists and when any lookup or conversion fails. The
	 * usage summary is requested with a null argument.
	 */
	private LicenseInfoDto getSecondLicenseInfo() {
		LicenseInfoDto secondLicense = null;
		try {
			LicenseInfoResponse licenseInfo = mspPreLoadService.getSecondLicenseInfo();
			if (licenseInfo == null) {
				return null;
			}
			ResourceUsageSummaryResponse usageInfo = mspPreLoadService.getResourceUsageSummary(null);

			secondLicense = licensingDtoService.toDto(licenseInfo, usageInfo);
		}
		catch (Throwable e) {
			alerter.error(e);
		}
		return secondLicense;
	}

	/**
	 * Returns null for a null or anonymous user. A remote tenant is served from mspPreLoadService
	 * and a local one from configurationInfoManagement. Only Exception is caught here, so an Error
	 * still propagates out of create.
	 */
	private ProductConfigurationResponseDto getProductConfigurationInfo(UserInfo currentUser) {
		ProductConfigurationResponseDto productConfigurationDto = null;
		try {
			if (currentUser != null && !AuthenticationInfoService.isAnonymousUser(currentUser.getId())) {
				productConfigurationDto = MultitenancyInfoService.isRemoteTenant() ?
						mspPreLoadService.getProductConfiguration() :
						configurationInfoManagement.getProductConfiguration();
			}
		}
		catch (Exception e) {
			alerter.error(e);
		}

		// The SaaS flag is set only on an existing configuration; it is true when
		// system.deprecate.saas is not set.
		if (productConfigurationDto != null) {
			productConfigurationDto.setSaasDeprecated(
					mspPreLoadService.getBooleanValue("system.deprecate.saas", true));
		}
		return productConfigurationDto;
	}

	/**
	 * The tenant check runs on each call, so the choice follows the tenant of the current request.
	 */
	private EmailMultitenancyServiceAware getEmailService() {
		return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : emailService;
	}

	protected TimezoneMultitenancyServiceAware getTimezoneManagementService() {
		return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : timezoneManagementService;
	}

	protected SystemFormatsMultitenancyServiceAware getSystemFormatsResolver() {
		return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : systemFormatsResolver;
	}

	protected BrandingMultitenancyServiceAware getBrandingResolver() {
		return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : brandingResolver;
	}

	protected ExpertLocalizationMultitenancyServiceAware getExpertLocalizationService() {
		return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : expertLocalizationService;
	}

	/**
	 * Falls back to the DEFAULT behavior name when the setting is missing or reading it throws.
	 */
	private String getUiTheme() {
		try {
			return userSettingsService.getStringValue("user.ui.dark.mode.behavior",
					CommonConstants.UI_DARK_MODE_BEHAVIOR.DEFAULT.name());
		}
		catch (Throwable e) {
			alerter.error(e);
			return CommonConstants.UI_DARK_MODE_BEHAVIOR.DEFAULT.name();
		}
	}

}
