package com.company.product.services.util.version;

import com.company.product.services.util.version.model.ProductVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * The product's version, read once from version.properties on the class path, and the run mode:
 * production unless the system property product.development is true, multitenant when the
 * property product.multitenant (or the "multitenant" entry of version.properties) is true. It also
 * remembers whether this start follows a product update, and from which version.
 */
public final class VersionService {

    static final String VERSION_RESOURCE = "/version.properties";

    private static final Properties PROPERTIES = loadProperties();
    private static final ProductVersion PRODUCT_VERSION = createProductVersion(PROPERTIES);

    private static volatile boolean productUpdated;
    private static volatile String previousProductVersion;

    private VersionService() {
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        try (InputStream in = VersionService.class.getResourceAsStream(VERSION_RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + VERSION_RESOURCE, e);
        }
        return properties;
    }

    private static ProductVersion createProductVersion(Properties p) {
        String shortVersion = p.getProperty("version.short", "1.0.0");
        String build = p.getProperty("version.build", "0");
        Integer buildNumber = parseInt(build);
        String releaseDate = p.getProperty("version.release.date");
        return new ProductVersion()
            .setProductName(p.getProperty("product.name", "Backup & Replication"))
            .setProductUuid(p.getProperty("product.uuid"))
            .setShortVersion(shortVersion)
            .setBuild(build)
            .setBuildNumber(buildNumber)
            .setVersion(p.getProperty("version", shortVersion + "." + build))
            .setBuildTimestamp(Long.valueOf(p.getProperty("version.build.timestamp", "0")))
            .setReleaseDate(StringUtils.isEmpty(releaseDate) ? null : DateTime.parse(releaseDate))
            .setMinimumImportableBuild(parseInt(p.getProperty("import.minimum.build", "0")))
            .setCompany(p.getProperty("company", "Company"))
            .setCompanyFull(p.getProperty("company.full", p.getProperty("company", "Company")))
            .setCopyright(p.getProperty("copyright"))
            .setPhone(p.getProperty("phone"))
            .setWebsiteUrl(p.getProperty("url.website"))
            .setPrivacyPolicyUrl(p.getProperty("url.privacy.policy"))
            .setSalesEmail(p.getProperty("email.sales"))
            .setSupportEmail(p.getProperty("email.support"))
            .setSupportUrl(p.getProperty("url.support"))
            .setSupportChatUrl(p.getProperty("url.support.chat"))
            .setHelpCenterUrl(p.getProperty("url.help.center"))
            .setKnowledgeBaseUrl(p.getProperty("url.knowledge.base"))
            .setUpdateCheckUrl(p.getProperty("url.update.check"))
            .setZendeskHost(p.getProperty("zendesk.host", ""))
            .setProductSupportPackageUploadUrl(p.getProperty("url.support.package.upload"))
            .setProductUsageUploadUrl(p.getProperty("url.product.usage.upload"))
            .setCrmUploadUrl(p.getProperty("url.crm.upload"))
            .setDigitalSignatureCommonName(p.getProperty("signature.common.name"))
            .setDigitalSignatureOrganization(p.getProperty("signature.organization"));
    }

    private static Integer parseInt(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static ProductVersion getProductVersion() {
        return PRODUCT_VERSION;
    }

    public static boolean isProductionMode() {
        return !Boolean.getBoolean("product.development");
    }

    public static boolean isMultitenantMode() {
        String value = System.getProperty("product.multitenant", PROPERTIES.getProperty("multitenant", "false"));
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * Recorded by the updater on startup: whether the database was updated from an older version,
     * and that version.
     */
    public static void setProductUpdated(boolean updated, String previousVersion) {
        productUpdated = updated;
        previousProductVersion = previousVersion;
    }

    public static boolean isProductUpdated() {
        return productUpdated;
    }

    public static String getPreviousProductVersion() {
        return previousProductVersion;
    }

    /**
     * Whether a configuration bundle exported by the given build may be imported here: its build
     * must not be older than the oldest importable build of this version.
     */
    public static boolean canImportConfigurationFromVersion(Integer buildNumber) {
        Integer minimum = PRODUCT_VERSION.getMinimumImportableBuild();
        return buildNumber != null && (minimum == null || buildNumber >= minimum);
    }
}
