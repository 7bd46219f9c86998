package com.company.product.services.util.version.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The product's name, version and build, and the maker's contact data shown in the UI and in
 * exported bundles.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductVersion {

    private String productName;
    private String productUuid;
    /**
     * The full version, e.g. "11.1.0.12345".
     */
    private String version;
    /**
     * The version without the build, e.g. "11.1.0".
     */
    private String shortVersion;
    private String build;
    private Integer buildNumber;
    private Long buildTimestamp;
    private DateTime releaseDate;
    /**
     * Bundles exported by builds from this one on can be imported; older builds cannot.
     */
    private Integer minimumImportableBuild;

    private String company;
    private String companyFull;
    private String copyright;
    private String phone;
    private String websiteUrl;
    private String privacyPolicyUrl;
    private String salesEmail;
    private String supportEmail;
    private String supportUrl;
    private String supportChatUrl;
    private String helpCenterUrl;
    private String knowledgeBaseUrl;
    private String updateCheckUrl;
    private String zendeskHost;
    private String productSupportPackageUploadUrl;
    /**
     * Where the server sends the product usage bundle.
     */
    private String productUsageUploadUrl;
    /**
     * Where the server sends the registration (CRM) bundle of the product's user.
     */
    private String crmUploadUrl;
    private String digitalSignatureCommonName;
    private String digitalSignatureOrganization;

    @Override
    public String toString() {
        return productName + " " + version;
    }
}
