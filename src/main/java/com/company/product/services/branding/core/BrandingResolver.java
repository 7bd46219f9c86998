package com.company.product.services.branding.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Component;

/**
 * Provides configured or build value for product naming, main and footer logo
 */
@Component
public class BrandingResolver extends AbstractSettingResolver implements BrandingMultitenancyServiceAware {

  /**
   * Every key read in getSettings and getConfiguredCreatedByText appears here, so a new branding
   * key read there belongs in this set as well.
   */
  private static final Set<String> MONITORED_SETTINGS = CollectionUtils.set(
    "branding.logo.path",
    "branding.bg.path",
    "branding.footer.logo.path",
    "branding.tenant.logo.path",
    "branding.product.title",
    "branding.company.title",
    "branding.website.url",
    "branding.contact.email",
    "branding.support.email",
    "branding.contact.phone",
    "branding.bookmark.icon.path",
    "branding.header.footer.color",
    "branding.header.footer.opacity",
    "branding.main.body.color",
    "branding.main.body.opacity",
    "branding.navigation.bg.color",
    "branding.navigation.active.item.bg.color",
    "branding.navigation.active.item.color",
    "branding.navigation.active.accent.bg.color",
    "branding.navigation.item.color",
    "branding.hide.powered.by",
    "branding.login.logo.path",
    "system.branding.created.by.text"
  );

  /**
   * Maximum length enforced for the admin-provided "Created By" text.
   */
  static final int CREATED_BY_TEXT_MAX_LENGTH = 64;
  /**
   * Space is deliberately absent: spaces in the result come only from collapsing whitespace runs
   * in sanitizeCreatedByText.
   */
  private static final String CREATED_BY_TEXT_PUNCTUATION = ".,_-:/()#@+&";

  // Holds the most recently registered instance of this resolver, set on @PostConstruct and read
  // by static accessors that need the DB-backed Created By text.
  private static volatile BrandingResolver instance;

  @PostConstruct
  void registerInstance() {
    // The most recently constructed resolver wins. Before any construction the static accessors
    // return null.
    instance = this;
  }

  @Override
  protected Set<String> getMonitoredSettings() {
    return MONITORED_SETTINGS;
  }

  /**
   * Returns the sanitized branding "Created By" text, or {@code null} when none is configured.
   * Backed by the {@code system.branding.created.by.text} setting.
   */
  public String getConfiguredCreatedByText() {
    Object createdByValue = new RunAsClosure() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        return (T) getSettingValue("system.branding.created.by.text");
      }
    }.runAsMasterNoException();
    return sanitizeCreatedByText(StringUtils.toString(createdByValue));
  }

  /**
   * Returns the full product name to display. Without a "Created By" text this is the same as
   * {@link #getFullProductName(boolean)} with version information. With a "Created By" text, that
   * text is returned as is when a branding product title is configured, otherwise it is followed by
   * the build version in the form "v&lt;version&gt;".
   */
  public String getCreatedByFullProductName() {
    String createdBy = getConfiguredCreatedByText();
    // Without a "Created By" text the name keeps its version, because false means do not skip it.
    if (createdBy == null) {
      return getFullProductName(false);
    }
    // A configured product title suppresses the version suffix even though the title itself is not
    // used here.
    if (!StringUtils.isEmpty(getSettings().getProductTitle())) {
      return createdBy;
    }
    return MessageFormat.format("{0} v{1}", createdBy, VersionService.getProductVersion().getVersion());
  }

  /**
   * Returns the DB-configured branding "Created By" text, or {@code null} when none is configured.
   *
   * <p>Usable from contexts that cannot dependency-inject beans. Backed by the most recently
   * registered resolver instance; returns {@code null} if no resolver is registered yet.
   */
  public static String getApplicationConfiguredCreatedByText() {
    BrandingResolver resolver = instance;
    return resolver != null ? resolver.getConfiguredCreatedByText() : null;
  }

  /**
   * Returns the configured "Created By" DB value when present, otherwise the provided fallback.
   */
  public static String getCreatedByNameOr(String fallback) {
    return CommonUtils.firstNonEmpty(getApplicationConfiguredCreatedByText(), fallback);
  }

  /**
   * Returns the creator's name, preferring the DB branding "Created By" setting and falling back to
   * the application name.
   */
  public static String getApplicationCreatedByName() {
    return getCreatedByNameOr(getApplicationName());
  }

  /**
   * Normalizes the raw admin-provided created-by text.
   *
   * <p>Only ASCII letters, digits and a small punctuation set (see
   * {@link #CREATED_BY_TEXT_PUNCTUATION}) are kept; other characters are dropped. Each run of
   * whitespace and control characters between kept characters becomes a single space. The result is
   * capped at {@link #CREATED_BY_TEXT_MAX_LENGTH} characters and trimmed. Returns {@code null} when
   * nothing usable remains.
   */
  static String sanitizeCreatedByText(String raw) {
    // Leading whitespace is dropped because pendingSpace is only set once something is kept.
    // Trailing whitespace is dropped because a space is only emitted before a kept character.
    if (raw == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(raw.length());
    boolean pendingSpace = false;
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      if (Character.isWhitespace(c) || Character.isISOControl(c)) {
        // Dropped characters do not clear a pending space. For example, "  Acme\t\n Corp™ "
        // becomes "Acme Corp", and "a é b" becomes "a b".
        pendingSpace = sb.length() > 0;
        continue;
      }
      if (!isCreatedByTextChar(c)) {
        continue;
      }
      if (pendingSpace) {
        sb.append(' ');
        pendingSpace = false;
      }
      sb.append(c);
    }
    // The cap counts output characters after collapsing, not raw input length.
    if (sb.length() > CREATED_BY_TEXT_MAX_LENGTH) {
      sb.setLength(CREATED_BY_TEXT_MAX_LENGTH);
    }
    // Truncation can leave a space as the 64th character; trim removes it, so the result may be
    // shorter than the cap.
    String result = sb.toString().trim();
    // Input made only of whitespace, control or disallowed characters yields null, never an empty
    // string.
    return result.isEmpty() ? null : result;
  }

  private static boolean isCreatedByTextChar(char c) {
    return (c >= 'A' && c <= 'Z')
      || (c >= 'a' && c <= 'z')
      || (c >= '0' && c <= '9')
      || CREATED_BY_TEXT_PUNCTUATION.indexOf(c) >= 0;
  }

  /**
   * Returns the full product name to display, i.e. the branding product title if configured or the build product name with its version.
   *
   * @param skipProductVersionInformation if true the version information is removed
   */
  @Override
  public String getFullProductName(boolean skipProductVersionInformation) {
    // With the skip flag the pattern has no {1}, so the version argument is ignored.
    return CommonUtils.firstNonEmpty(getSettings().getProductTitle(), MessageFormat.format(skipProductVersionInformation ? "{0}" : "{0} v{1}", VersionService.getProductVersion().getProductName(), VersionService.getProductVersion().getVersion()));
  }

  /**
   * Returns the product name, i.e. the branding product title if configured or the build product name.
   */
  public String getProductName() {
    return CommonUtils.firstNonEmpty(getSettings().getProductTitle(), VersionService.getProductVersion().getProductName());
  }

  /**
   * Returns the product company, i.e. the branding company title if configured or the build company.
   */
  public String getProductCompany() {
    return CommonUtils.firstNonEmpty(getSettings().getCompanyTitle(), VersionService.getProductVersion().getCompany());
  }

  /**
   * Returns the product sales email. In multitenancy mode this is the branding contact email, branding support email
   * or the build sales email; otherwise always the build sales email.
   */
  public String getProductSalesEmail() {
    // Outside multitenancy mode, branding emails never affect the sales address.
    if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
      BrandingInfo brandingInfo = this.getSettings();
      // Fallback order is contact email, then support email, then the build sales email.
      return CommonUtils.firstNonEmpty(brandingInfo.getContactEmail(), brandingInfo.getSupportEmail(), VersionService.getProductVersion().getSalesEmail());
    } else {
      return VersionService.getProductVersion().getSalesEmail();
    }
  }
  
  /**
   * Returns the product support email, i.e. branding support email or the build support email.
   */
  public String getProductSupportEmail() {
    return CommonUtils.firstNonEmpty(getSettings().getSupportEmail(), VersionService.getProductVersion().getSupportEmail());
  }

  /**
   * Returns the build version product name.
   */
  public static String getApplicationName() {
    return VersionService.getProductVersion().getProductName();
  }

  /**
   * Returns the build version company.
   */
  public static String getApplicationCompany() {
    return VersionService.getProductVersion().getCompany();
  }

  /**
   * Returns the build version company but forced to ascii only
   *
   * @param defaultValue the default alternative
   */
  public String getApplicationCompanyAscii(String defaultValue) {
    String applicationCompany = getApplicationCompany();
    applicationCompany = CommonUtils.replaceNonAsciiCharacters(applicationCompany, "");
    return CommonUtils.firstNonEmpty(applicationCompany, defaultValue);
  }

  /**
   * Returns the build-in product version information.
   */
  public static ProductVersion getApplicationProductVersion() {
    return VersionService.getProductVersion();
  }

  /**
   * Returns the build version support email
   */
  public static String getApplicationSupportEmail() {
    return VersionService.getProductVersion().getSupportEmail();
  }

  private static final Set<String> CONFIGURED_CRITERIA_SETTINGS = CollectionUtils.set(
    "branding.product.title"
  );

  /**
   * Retrieves true if branding was configured at least once.
   * This is actually heuristically not 100% accurate but good enough.
   */
  public Boolean isConfigured() {
    // Only the product title is checked, so branding that sets only colours or logos counts as not
    // configured.
    return new RunAsClosure() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        return (T) hasNonNullValue(CONFIGURED_CRITERIA_SETTINGS);
      }
    }.runAsMasterNoException();
  }

  /**
   * @return Returns true If the product support mail is branded.
   */
  public Boolean isSupportEmailBranded() {
    // This is false when no support email is branded or the branded one equals the build address.
    return !getProductSupportEmail().equals(VersionService.getProductVersion().getSupportEmail());
  }

  @Override
  public BrandingInfo getWebSettings() {
    BrandingInfo bi = getSettings();
    // getSettings builds a new BrandingInfo on each call, so rewriting paths here does not affect
    // other callers.
    bi.setBookmarkIconPath(CommonUtils.userdataToWebPath(bi.getBookmarkIconPath()))
      .setLogoPath(CommonUtils.userdataToWebPath(bi.getLogoPath()))
      .setBgPath(CommonUtils.userdataToWebPath(bi.getBgPath()))
      .setFooterLogoPath(CommonUtils.userdataToWebPath(bi.getFooterLogoPath()))
      .setTenantLogoPath(CommonUtils.userdataToWebPath(bi.getTenantLogoPath()))
      .setLoginLogoPath(loginLogoToWebPath(bi.getLoginLogoPath()));
    return bi;
  }

  /**
   * Retrieves the paths of all images separated by types as stored on disk rather than web paths.
   *
   * @return The paths to the userdata directory may or may not exist.
   */
  public Map<String, String> getRawImagePaths() {
    BrandingInfo bi = getSettings();
    Map<String, String> map = new HashMap<>();
    // The tenant logo entry exists only in multitenancy mode. The login logo is never listed, and
    // values may be null when unset.
    if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
      map.put(BrandingService.RESIZE_TYPE.TYPE_TENANT.toString(), bi.getTenantLogoPath());
    }
    map.put(BrandingService.RESIZE_TYPE.TYPE_BG.toString(), bi.getBgPath());
    map.put(BrandingService.RESIZE_TYPE.TYPE_LOGO.toString(), bi.getLogoPath());
    map.put(BrandingService.RESIZE_TYPE.TYPE_ICON.toString(), bi.getBookmarkIconPath());
    map.put(BrandingService.RESIZE_TYPE.TYPE_FOOTER.toString(), bi.getFooterLogoPath());
    return map;
  }

  public String getLogoPath() throws MalformedURLException {
    String logoPath = getSettings().getLogoPath();
    // This converts a filesystem path into an absolute file URL.
    return new File(logoPath).toURI().toURL().toExternalForm();
  }

  /**
   * Returns the branding settings.
   */
  public BrandingInfo getSettings() {
    BrandingInfo bi = new BrandingInfo();
    final Map<String, Object> map = new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        return (T) getRawSettings();
      }
    }.runAsMasterNoException();
    // Each call reads all monitored settings again; nothing is cached here.
    bi.setBookmarkIconPath(StringUtils.toString(map.get("branding.bookmark.icon.path")))
      .setLogoPath(StringUtils.toString(map.get("branding.logo.path")))
      .setBgPath(StringUtils.toString(map.get("branding.bg.path")))
      .setFooterLogoPath(StringUtils.toString(map.get("branding.footer.logo.path")))
      .setTenantLogoPath(StringUtils.toString(map.get("branding.tenant.logo.path")))
      .setProductTitle(StringUtils.toString(map.get("branding.product.title")))
      .setCompanyTitle(StringUtils.toString(map.get("branding.company.title")))
      .setWebsiteUrl(StringUtils.toString(map.get("branding.website.url")))
      .setContactEmail(StringUtils.toString(map.get("branding.contact.email")))
      .setSupportEmail(StringUtils.toString(map.get("branding.support.email")))
      .setContactPhone(StringUtils.toString(map.get("branding.contact.phone")))
      .setHeaderFooterColor(StringUtils.toString(map.get("branding.header.footer.color")))
      .setHeaderFooterOpacity(StringUtils.toString(map.get("branding.header.footer.opacity")))
      .setMainBodyColor(StringUtils.toString(map.get("branding.main.body.color")))
      .setMainBodyOpacity(StringUtils.toString(map.get("branding.main.body.opacity")))
      .setNavBgColor(StringUtils.toString(map.get("branding.navigation.bg.color")))
      .setNavActiveItemBgColor(StringUtils.toString(map.get("branding.navigation.active.item.bg.color")))
      .setNavActiveItemColor(StringUtils.toString(map.get("branding.navigation.active.item.color")))
      .setNavActiveAccentBgColor(StringUtils.toString(map.get("branding.navigation.active.accent.bg.color")))
      .setNavItemColor(StringUtils.toString(map.get("branding.navigation.item.color")))
      .setLoginLogoPath(StringUtils.toString(map.get("branding.login.logo.path")))
      .setHidePoweredBy(Boolean.parseBoolean(StringUtils.toString(map.get("branding.hide.powered.by"))));
    return bi;
  }

  /**
   * Normalizes the DB-configured login logo into a same-origin URL under {@code /c/branding/}.
   *
   * <p>The configured value must be a bare file name, not a path or URL. Only png and jpg extensions
   * and names made of letters, digits, dot, underscore and hyphen are accepted. Returns {@code null}
   * when nothing usable is configured.
   */
  String loginLogoToWebPath(String storedName) {
    if (storedName == null) {
      return null;
    }
    // Surrounding whitespace is tolerated, so " logo.png " yields "/c/branding/logo.png".
    String candidate = storedName.trim();
    if (candidate.isEmpty()) {
      return null;
    }
    // Comparing with getName rejects both / and \ separators. The pattern limits names to 1 to 128
    // characters.
    if (!candidate.equals(FilenameUtils.getName(candidate)) || !LOGIN_LOGO_NAME.matcher(candidate).matches()
      || !LOGIN_LOGO_EXTENSIONS.contains(FilenameUtils.getExtension(candidate))) {
      return null;
    }
    // Reject names mentioning internal web application directories, case-insensitively.
    String lower = candidate.toLowerCase(Locale.ROOT);
    if (lower.contains("web-inf") || lower.contains("meta-inf")) {
      return null;
    }
    return "/c/branding/" + candidate;
  }

  /**
   * Lower-case only: this must match getExtension output exactly.
   */
  private static final Set<String> LOGIN_LOGO_EXTENSIONS = CollectionUtils.set("png", "jpg");
  /** File-name-safe on Windows and Unix; no separators. */
  private static final Pattern LOGIN_LOGO_NAME = Pattern.compile("^[A-Za-z0-9._-]{1,128}$");
}
