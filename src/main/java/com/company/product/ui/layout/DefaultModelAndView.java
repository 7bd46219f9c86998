/*
 * Builds a Spring ModelAndView whose model holds the page-wide data that UI templates share.
 * Product version defaults are computed once at class load. Per-request values come from the
 * passed services and flags: localization, formats, timezones, license, user, tenant endpoints and
 * branding. The caller's own model is applied last. Complex objects go through encodeObject, which
 * turns them into Base64 JSON strings for templates. For a remote tenant, the version defaults are
 * replaced by metadata taken from the remote instance info. Because every step writes into one
 * map, a later put overwrites an earlier one with the same key.
 */
package com.company.product.ui.layout;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.configuration.dto.ProductVersionResponseDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.company.product.services.multitenancy.core.web.MtInfo;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.utils.StaticAssetVersion;
import com.company.product.ui.utils.UiAssetMode;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.springframework.web.servlet.ModelAndView;

/**
 * Default {@link ModelAndView} implementation.
 * Carries common data which is the same for all UI templates.
 */
public class DefaultModelAndView
    extends ModelAndView
{
    /**
     * Serializer built from the shared SerializationUtils configuration; it is used by
     * encodeObject, the permission map and the endpoint JSON.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Plain Gson, which escapes HTML characters such as < and >.
     */
    private static final Gson scriptGson = new Gson();

    /**
     * JSON object that maps each default permission name to itself; for example, a list of "A" and
     * "B" yields {"A":"A","B":"B"}. It is built once and reused for every page.
     */
    private static final String applicationPermissions;
    static {
        // The map is pre-sized to the list size, and a name listed twice collapses into one key.
        Map<String, String> permissionMap = new HashMap<>(AuthenticationConstants.defaultListPermissions.size());
        for (String pm : AuthenticationConstants.defaultListPermissions)
            permissionMap.put(pm, pm);

        // Static initializers run in textual order, so gson is already set here; moving this block
        // above the gson field would make it null and throw during class loading.
        applicationPermissions = gson.toJson(permissionMap);
    }

    /**
     * Filled once at class load and copied into each non-remote page model with putAll. Because
     * the map is static and shared, any write to it changes every later page.
     */
    protected static final Map<String, String> defaults = new HashMap<String, String>() {
        {
            // All may use different values
            put("layoutKeywords", "VM, project");
            put("layoutLanguage", "en");
            put("layoutDescription", "VM project");
            put("layoutRobots", "index, follow");
            put("layoutTitle", "project");
            put("layoutPragma", "no-cache");
            
            // Common values
            try {
                // If anything in this block throws, keys already put stay in place, and the catch
                // sets only the three version keys to "N/A". As a result, keys such as
                // applicationName may be absent.
                ProductVersion productVersion = VersionService.getProductVersion();
                put("applicationName", productVersion.getProductName());
                put("applicationVersion", productVersion.getVersion());
                put("assetVersion", productVersion.getVersion());
                put("applicationVersionShort", productVersion.getShortVersion());
                put("applicationVersionBuild", productVersion.getBuild());
                put("applicationBuildDate", String.valueOf(productVersion.getBuildTimestamp()));
                put("applicationReleaseDate", String.valueOf(productVersion.getReleaseDate()));
                put("applicationCopyright", productVersion.getCopyright());
                put("applicationWebsiteUrl", productVersion.getWebsiteUrl());
                put("applicationSalesEmail", productVersion.getSalesEmail());
                put("applicationSupportEmail", productVersion.getSupportEmail());
                put("applicationSupportPackageUploadUrl", productVersion.getProductSupportPackageUploadUrl());
                put("applicationCompany", productVersion.getCompany());
                put("applicationUpdateCheckUrl", productVersion.getUpdateCheckUrl());
                put("applicationHelpCenterUrl", productVersion.getHelpCenterUrl());
                put("applicationKnowledgeBaseUrl", productVersion.getKnowledgeBaseUrl());
                put("applicationSupportChatUrl", productVersion.getSupportChatUrl());
                put("applicationSupportUrl", productVersion.getSupportUrl());
                put("applicationPrivacyPolicyUrl", productVersion.getPrivacyPolicyUrl());
                // A fixed "0" is also written on the remote-tenant path, so both paths give
                // templates the same value.
                put("masterTenantUuid", "0");
                put("applicationPhone", productVersion.getPhone());
                // The OS info object is serialized when the class loads, so the value reflects
                // that moment and not the time of each request.
                put("applicationOs", encodeObject(new ApplicationOsInfo()));
            } catch (Exception e) {
                put("applicationVersion", "N/A");
                put("assetVersion", "N/A");
                put("applicationVersionShort", "N/A");
            }
        }
    };

    /**
     * Being private, this forces callers and subclasses through the full constructor.
     */
    @SuppressWarnings("unused")
    private DefaultModelAndView() {
        super();
    }

    /**
     * Creates MAV with common and provided data.
     *
     * @param template - single HTML template to be used or 'content' of a layout template
     * @param model    - model to be sent to UI
     * @param doLayout - true if template to be wrapped in the 'default' layout
     * @param isProductionMode - the product is running in production mode
     * @param useLiveChat - value for the 'useLiveChat' model field
     * @param emailConfigured - true if sending emails is possible
     * @param autoUpdateSupported - true if auto update is supported
     * @param useExternalDatabase - true if the system runs using external database
     * @param skipProductVersionInformation - true if we need to hide product version information from user
     * @param license - license information
     * @param secondLicense - second license information
     * @param currentTenant - current tenant
     * @param currentUser - current user
     * @param remoteInstanceInfo - information about remote tenant if we are in the remote tenant context
     */
    public DefaultModelAndView(
        String template,
        Map<String,Object> model,
        Boolean doLayout,
        boolean isProductionMode,
        boolean useLiveChat,
        boolean emailConfigured,
        boolean autoUpdateSupported,
        boolean useExternalDatabase,
        boolean skipProductVersionInformation,
        @N LicensingStateDto license,
        @N LicenseInfoDto secondLicense,
        TenantInfo currentTenant,
        UserInfo currentUser,
        @N ProductInstanceInfoDto remoteInstanceInfo,
        ProductConfigurationResponseDto productConfiguration,
        ExpertLocalizationMultitenancyServiceAware expertLocalizationService,
        BrandingMultitenancyServiceAware brandingResolver,
        SystemFormatsMultitenancyServiceAware systemFormatsResolver,
        TimezoneMultitenancyServiceAware timezoneManagementService,
        String hiddenFeatures,
        String httpProxyRequestTid,
        String uiTheme)
    {
        // doLayout is a Boolean that is unboxed here and below, so passing null throws
        // NullPointerException. When the flag is true, the view name is "default" and the real
        // template moves into the model.
        super
        (
            doLayout ? "default" : template,

            new HashMap<String, Object>() {
                {
                    // Tells the "default" layout which content template to include.
                    if ( doLayout ) {
                        put("layoutContentPart", template);
                    }

                    // On a remote tenant the local defaults are not copied at all. If
                    // remoteInstanceInfo is null, the model gets no version or layout keys from
                    // either source. The skip flag below applies only to the local branch.
                    if (MultitenancyInfoService.isRemoteTenant()) {
                        replaceWithMetadataOfRemoteTenant(this, remoteInstanceInfo);
                    } else {
                        putAll(defaults);

                        // Zeroes the version fields so the page does not reveal them. assetVersion
                        // takes its value from StaticAssetVersion.hiddenVersionKey() instead.
                        if (skipProductVersionInformation) {
                            put("applicationVersion", "0");
                            put("applicationVersionShort", "0");
                            put("applicationVersionBuild", "0");
                            put("applicationBuildDate", "0");
                            put("applicationReleaseDate", "0");
                            put("assetVersion", StaticAssetVersion.hiddenVersionKey());
                        }
                    }

                    put("emailConfigured", String.valueOf(emailConfigured));
                    // A null configuration is still encoded, as Base64 of the JSON literal null.
                    put("productConfiguration", encodeObject(productConfiguration));
                    put("useLiveChat", String.valueOf(canUseLiveChat(useLiveChat, httpProxyRequestTid)));
                    put("autoUpdateSupported", String.valueOf(autoUpdateSupported));
                    put("useExternalDatabase", String.valueOf(useExternalDatabase));

                    // The localization service must return a non-null module, because its locale
                    // and identifier are read right away.
                    LocalizationModule module = expertLocalizationService.getCurrentLocalizationInfo();
                    put("clientLocale", module.getLocale());
                    put("localizationModuleIdentifier", ExpertLocalizationUtils.toFileString(module.getIdentifier()));
                    put("localizationPaths", ExpertLocalizationConstants.UI_LOCALIZATION_PATHS);
                    put("localizationFileName", "messages");

                    SystemFormatsInfo systemFormatsInfo = systemFormatsResolver.getSystemFormatsInfo();
                    put("systemFormatsInfo", encodeObject(systemFormatsInfo));
                    put("layoutPageTitle", brandingResolver.getFullProductName(skipProductVersionInformation));
                    put("isProductionMode", String.valueOf(isProductionMode));
                    put("useDebugUiAssets", String.valueOf(UiAssetMode.useDebugAssets()));
                    
                    // Both licenses may be null; they then encode as the JSON literal null, not as
                    // missing keys.
                    put("applicationLicense", encodeObject(license));
                    put("applicationSecondLicense", encodeObject(secondLicense));

                    put("applicationTimezones", timezoneManagementService.getRawTimezoneList());
                    put("applicationDefaultTimezone", timezoneManagementService.getDefaultTimezone());

                    // currentTenant must be non-null. The endpoint info serves both the plain JSON
                    // entry and the applicationApi value.
                    HttpEndpointInfo hei = HttpEndpointInfo.create(currentTenant.getIdentifier());
                    MtInfo mi = new MtInfo(currentTenant, MultitenancyInfoService.isMultitenancyModeEnabled());
                    // Unlike most objects here, the endpoints are stored as plain JSON and are not
                    // Base64-encoded.
                    put("applicationEndpoints", gson.toJson(hei));
                    put("applicationMt", encodeObject(mi));
                    put("applicationUser", encodeObject(currentUser));
                    put("applicationApi", hei.getApi());
                    put("applicationPermissions", applicationPermissions);
                    put("nonce", CallContext.getNonceAndClear());
                    put("hiddenFeatures", hiddenFeatures);
                    put("uiTheme", uiTheme);
                    // This is true for any theme other than the DEFAULT name, including a null
                    // uiTheme, because equals(null) returns false.
                    put("importDarkModeCss", String.valueOf(!CommonConstants.UI_DARK_MODE_BEHAVIOR.DEFAULT.name().equals(uiTheme)));
                    
                    boolean proxyContext = isProxyContext(httpProxyRequestTid);
                    put("isProxyContext", proxyContext);
                    // scriptGson produces a quoted JSON string with HTML characters escaped.
                    // Outside a proxy context the value is the two-character literal "".
                    put("httpProxyRequestTidJson", scriptGson.toJson(proxyContext ? httpProxyRequestTid : ""));

                    String createdByText = BrandingResolver.getApplicationConfiguredCreatedByText();
                    // A missing created-by text becomes the JSON literal "" rather than null.
                    put("applicationCreatedByTextJson", scriptGson.toJson(createdByText != null ? createdByText : ""));

                    BrandingInfo brandingInfo = brandingResolver.getWebSettings();
                    // Without branding info, none of the branding keys below are set and templates
                    // see them as absent.
                    if (brandingInfo != null) {
                        put("pageBackground", brandingInfo.getBgPath());

                        String faviconPath = brandingInfo.getBookmarkIconPath();
                        // The favicon is served through a tenant image endpoint whenever a remote
                        // tenant or a proxy request is involved, and the proxy tid wins over the
                        // current tenant. For example, tid "abc" and path "img/f.png" give
                        // "/t/abc/c/tenantImage?path=img/f.png".
                        if (MultitenancyInfoService.isRemoteTenant() || httpProxyRequestTid != null) {
                            String tid = httpProxyRequestTid != null ? httpProxyRequestTid : currentTenant.getIdentifier();
                            faviconPath = "/t/" + tid + "/c/tenantImage?path=" + faviconPath;
                        }
                        put("pageFavicon", faviconPath);

                        put("headerFooterColor", brandingInfo.getHeaderFooterColor());
                        put("headerFooterOpacity", brandingInfo.getHeaderFooterOpacity());
                        put("mainBodyColor", brandingInfo.getMainBodyColor());
                        put("mainBodyOpacity", brandingInfo.getMainBodyOpacity());
                        put("navBgColor", brandingInfo.getNavBgColor());
                        put("navActiveItemBgColor", brandingInfo.getNavActiveItemBgColor());
                        put("navActiveItemColor", brandingInfo.getNavActiveItemColor());
                        put("navActiveAccentBgColor", brandingInfo.getNavActiveAccentBgColor());
                        put("navItemColor", brandingInfo.getNavItemColor());

                        put("applicationBranding", encodeObject(brandingInfo));
                    }

                    // The caller's entries go in last, so a key such as layoutTitle in the model
                    // overrides every value set above.
                    if (model != null) {
                        putAll(model);
                    }
                }
            }
        );
    }

    /**
     * Live chat is turned off when exactly one of two things holds: a proxy tid is present, or
     * this instance is a remote tenant. With a tid on a local instance, the result is false. With
     * no tid and a local instance, the result follows useLiveChat.
     */
    private static boolean canUseLiveChat(boolean useLiveChat,  String httpProxyRequestTid) {
        boolean remote = MultitenancyInfoService.isRemoteTenant();
        boolean isRemoteTenant =
                (httpProxyRequestTid != null && !remote)
                || (httpProxyRequestTid == null && remote);
        return useLiveChat && !isRemoteTenant;
    }

    /**
     * True only when the current instance is local and a proxy tid was passed.
     */
    private static boolean isProxyContext(String httpProxyRequestTid) {
        return !MultitenancyInfoService.isRemoteTenant() && httpProxyRequestTid != null;
    }


    /**
     * Converts object into a base64 encoded JSON string with UTF-8 chars.
     *
     * @param item to be encoded
     * @return base64 encoded JSON string
     */
    public static String encodeObject(@N Object item)
    {
        // A null item becomes the text "null", which encodes as "bnVsbA==". The UTF-8 bytes ensure
        // non-ASCII characters survive the round trip.
        String rawString = item == null? "null" : gson.toJson(item);
        byte[] encodedItem = Base64.encodeBase64(rawString.getBytes(StandardCharsets.UTF_8));
        
        // Base64 output is pure ASCII, so decoding it as UTF-8 yields the same characters.
        return new String(encodedItem, StandardCharsets.UTF_8);
    }
    
    /**
     * Overwrites the version and company fields with the remote instance's values. Local defaults
     * were never copied on this path, so keys such as layoutTitle, applicationSupportUrl,
     * applicationPrivacyPolicyUrl and applicationPhone are not set here.
     */
    private static void replaceWithMetadataOfRemoteTenant(HashMap<String, Object> map,  ProductInstanceInfoDto instanceInfo) {
        // With no remote info, the map keeps no version metadata at all.
        if (instanceInfo == null) {
            return;
        }

        map.put("masterTenantUuid", "0");

        // The product version of the remote info is dereferenced without a check, so it must be
        // non-null.
        ProductVersionResponseDto productVersion = instanceInfo.getProductVersion();

        map.put("applicationName", productVersion.getProductName());
        map.put("applicationVersion", productVersion.getVersion());
        map.put("assetVersion", productVersion.getVersion());
        map.put("applicationVersionShort", productVersion.getShortVersion());
        map.put("applicationVersionBuild", productVersion.getBuild());
        // Build and release dates come from the local VersionService, not from the remote
        // instance, and each line calls it separately.
        map.put("applicationBuildDate", String.valueOf(VersionService.getProductVersion().getBuildTimestamp()));
        map.put("applicationReleaseDate", String.valueOf(VersionService.getProductVersion().getReleaseDate()));
        map.put("applicationCopyright", productVersion.getCopyright());
        map.put("applicationWebsiteUrl", productVersion.getWebsiteUrl());
        map.put("applicationSalesEmail", productVersion.getSalesEmail());
        map.put("applicationSupportEmail", productVersion.getSupportEmail());
        map.put("applicationSupportPackageUploadUrl", productVersion.getProductSupportPackageUploadUrl());
        map.put("applicationCompany", productVersion.getCompany());
        map.put("applicationUpdateCheckUrl", productVersion.getUpdateCheckUrl());
        map.put("applicationHelpCenterUrl", productVersion.getHelpCenterUrl());
        map.put("applicationKnowledgeBaseUrl", productVersion.getKnowledgeBaseUrl());
        map.put("applicationSupportChatUrl", productVersion.getSupportChatUrl());
        // The OS info comes from the remote instance and is encoded the same way as the local
        // ApplicationOsInfo.
        map.put("applicationOs", encodeObject(instanceInfo.getApplicationOs()));
    }
}
