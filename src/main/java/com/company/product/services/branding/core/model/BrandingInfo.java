/*
 * Holds one set of branding settings as plain values: image paths, product and company titles,
 * contact details, colour and opacity strings for the header, footer, body and navigation, and a
 * flag about the "powered by" label. Every field starts as null and is only changed through its
 * setter. Each setter stores its argument unchanged and returns the same instance, so a whole
 * configuration can be built in one chained expression, for example new
 * BrandingInfo().setLogoPath(a).setProductTitle(b). There is no validation, parsing or defaulting,
 * so callers must handle nulls and the format of each string themselves.
 */
package com.company.product.services.branding.core.model;

public class BrandingInfo {

    /**
     * Each image path field, like this one, is a plain string that is kept exactly as given;
     * nothing here checks that it points to an existing resource or that it is non-empty.
     */
    private String bookmarkIconPath;

    private String logoPath;

    private String bgPath;

    private String footerLogoPath;

    private String tenantLogoPath;

    /**
     * The product and company titles and the contact fields after them are free text with no
     * format check, so an email field can hold any string, including an empty one.
     */
    private String productTitle;

    private String companyTitle;

    private String websiteUrl;

    private String contactEmail;

    private String supportEmail;

    private String contactPhone;

    /**
     * The colour fields are stored as raw strings rather than parsed colour values, so any
     * notation the consumer understands can be kept and an invalid one is only detected by that
     * consumer.
     */
    private String headerFooterColor;

    /**
     * Opacity is kept as a String rather than a number, so range checks and parsing must happen
     * where it is read.
     */
    private String headerFooterOpacity;

    private String mainBodyColor;

    private String mainBodyOpacity;

    /**
     * The five navigation colour fields that begin here are independent of one another; setting
     * one does not derive or reset any of the others.
     */
    private String navBgColor;

    private String navActiveItemBgColor;

    private String navActiveItemColor;

    private String navActiveAccentBgColor;

    private String navItemColor;

    private String loginLogoPath;

    /**
     * A boxed Boolean, so it has three states: null when never set, true or false. Unboxing it
     * directly into a boolean while it is still null throws a NullPointerException.
     */
    private Boolean hidePoweredBy;

    public String getBookmarkIconPath() {
        return bookmarkIconPath;
    }

    /**
     * Returns this rather than void so that setters can be chained; the same pattern holds for
     * every setter in the class.
     */
    public BrandingInfo setBookmarkIconPath(String bookmarkIconPath) {
        this.bookmarkIconPath = bookmarkIconPath;
        return this;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public BrandingInfo setLogoPath(String logoPath) {
        this.logoPath = logoPath;
        return this;
    }

    public String getBgPath() {
        return bgPath;
    }

    public BrandingInfo setBgPath(String bgPath) {
        this.bgPath = bgPath;
        return this;
    }

    public String getFooterLogoPath() {
        return footerLogoPath;
    }

    public BrandingInfo setFooterLogoPath(String footerLogoPath) {
        this.footerLogoPath = footerLogoPath;
        return this;
    }

    public String getTenantLogoPath() {
        return tenantLogoPath;
    }

    public BrandingInfo setTenantLogoPath(String tenantLogoPath) {
        this.tenantLogoPath = tenantLogoPath;
        return this;
    }

    public String getProductTitle() { return productTitle; }

    public BrandingInfo setProductTitle(String productTitle) {
        this.productTitle = productTitle;
        return this;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public BrandingInfo setCompanyTitle(String companyTitle) {
        this.companyTitle = companyTitle;
        return this;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public BrandingInfo setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
        return this;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public BrandingInfo setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
        return this;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public BrandingInfo setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return this;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public BrandingInfo setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
        return this;
    }

    public String getHeaderFooterColor() {
        return headerFooterColor;
    }

    public BrandingInfo setHeaderFooterColor(String headerFooterColor) {
        this.headerFooterColor = headerFooterColor;
        return this;
    }

    public String getHeaderFooterOpacity() {
        return headerFooterOpacity;
    }

    public BrandingInfo setHeaderFooterOpacity(String headerFooterOpacity) {
        this.headerFooterOpacity = headerFooterOpacity;
        return this;
    }

    public String getMainBodyColor() {
        return mainBodyColor;
    }

    public BrandingInfo setMainBodyColor(String mainBodyColor) {
        this.mainBodyColor = mainBodyColor;
        return this;
    }

    public String getMainBodyOpacity() {
        return mainBodyOpacity;
    }

    public BrandingInfo setMainBodyOpacity(String mainBodyOpacity) {
        this.mainBodyOpacity = mainBodyOpacity;
        return this;
    }

    public String getNavBgColor() {
        return navBgColor;
    }

    public BrandingInfo setNavBgColor(final String navBgColor) {
        this.navBgColor = navBgColor;
        return this;
    }

    public String getNavActiveItemBgColor() {
        return navActiveItemBgColor;
    }

    public BrandingInfo setNavActiveItemBgColor(final String navActiveItemBgColor) {
        this.navActiveItemBgColor = navActiveItemBgColor;
        return this;
    }

    public String getNavActiveItemColor() {
        return navActiveItemColor;
    }

    public BrandingInfo setNavActiveItemColor(final String navActiveItemColor) {
        this.navActiveItemColor = navActiveItemColor;
        return this;
    }

    public String getNavActiveAccentBgColor() {
        return navActiveAccentBgColor;
    }

    public BrandingInfo setNavActiveAccentBgColor(final String navActiveAccentBgColor) {
        this.navActiveAccentBgColor = navActiveAccentBgColor;
        return this;
    }

    public String getNavItemColor() {
        return navItemColor;
    }

    public BrandingInfo setNavItemColor(final String navItemColor) {
        this.navItemColor = navItemColor;
        return this;
    }

    public String getLoginLogoPath() {
        return loginLogoPath;
    }

    public BrandingInfo setLoginLogoPath(final String loginLogoPath) {
        this.loginLogoPath = loginLogoPath;
        return this;
    }

    /**
     * May return null rather than false when the flag was never set, because the field is a
     * Boolean object.
     */
    public Boolean getHidePoweredBy() {
        return hidePoweredBy;
    }

    public BrandingInfo setHidePoweredBy(final Boolean hidePoweredBy) {
        this.hidePoweredBy = hidePoweredBy;
        return this;
    }

}
