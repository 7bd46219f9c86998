/*
 * Holds descriptive data about an export bundle: identifiers, creation time, format version,
 * tenancy details, product version, license and database type. Every setter stores its value
 * unvalidated and returns the same instance, so a full description can be built in one chained
 * expression. The getters hand back the stored references, and toString renders every field on one
 * line for logging. Nothing is copied or checked, so the fields hold exactly what callers last
 * set, with null for unset objects.
 */
package com.company.product.services.util.maintenance.core.model;

import com.company.product.services.util.version.model.ProductVersion;

import java.util.List;

import org.joda.time.DateTime;

public class ExportBundleMetadata {
    private String uuid;
    private DateTime created;
    /**
     * Primitive, so an unset format version reads as 0 rather than null.
     */
    private int formatVersion;
    private String deploymentUuid;
    /**
     * Defaults to false when never set; its getter uses the get prefix rather than is.
     */
    private boolean mtEnabled;
    private String currentTenant;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through
     * getTenantsPresent.
     */
    private List<String> tenantsPresent;
    private ProductVersion productVersion;
    /**
     * Boxed Long, so unlike formatVersion it can be null when unset.
     */
    private Long med;
    private String licenseUuid;
    private String databaseType;
    private String mspTenantUuid;
    private String mspStUuid;

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns this so calls chain, e.g. new ExportBundleMetadata().setUuid(u).setFormatVersion(2).
     */
    public ExportBundleMetadata setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DateTime getCreated() {
        return created;
    }

    public ExportBundleMetadata setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public ExportBundleMetadata setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
        return this;
    }

    public String getDeploymentUuid() {
        return deploymentUuid;
    }

    public ExportBundleMetadata setDeploymentUuid(String deploymentUuid) {
        this.deploymentUuid = deploymentUuid;
        return this;
    }

    public boolean getMtEnabled() {
        return mtEnabled;
    }

    public ExportBundleMetadata setMtEnabled(boolean mtEnabled) {
        this.mtEnabled = mtEnabled;
        return this;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public ExportBundleMetadata setProductVersion(ProductVersion productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    public String getCurrentTenant() {
        return currentTenant;
    }

    public ExportBundleMetadata setCurrentTenant(String currentTenant) {
        this.currentTenant = currentTenant;
        return this;
    }

    /**
     * Returns the stored reference, not a copy; callers that modify it change this object's state.
     */
    public List<String> getTenantsPresent() {
        return tenantsPresent;
    }

    public ExportBundleMetadata setTenantsPresent(List<String> tenantsPresent) {
        this.tenantsPresent = tenantsPresent;
        return this;
    }

    public Long getMed() {
        return med;
    }

    public ExportBundleMetadata setMed(Long med) {
        this.med = med;
        return this;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public ExportBundleMetadata setLicenseUuid(String licenseUuid) {
        this.licenseUuid = licenseUuid;
        return this;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public ExportBundleMetadata setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
        return this;
    }

    public String getMspTenantUuid() {
        return mspTenantUuid;
    }

    public ExportBundleMetadata setMspTenantUuid(String mspTenantUuid) {
        this.mspTenantUuid = mspTenantUuid;
        return this;
    }

    public String getMspStUuid() {
        return mspStUuid;
    }

    public ExportBundleMetadata setMspStUuid(String mspStUuid) {
        this.mspStUuid = mspStUuid;
        return this;
    }

    @Override
    public String toString() {
        // uuid, deploymentUuid and currentTenant are printed in single quotes, the other fields as
        // they are; null fields print as the word null through string concatenation.
        return "ExportBundleMetadata{" +
               "uuid='" + uuid + '\'' +
               ", created=" + created +
               ", formatVersion=" + formatVersion +
               ", deploymentUuid='" + deploymentUuid + '\'' +
               ", mtEnabled=" + mtEnabled +
               ", currentTenant='" + currentTenant + '\'' +
               ", tenantsPresent=" + tenantsPresent +
               ", productVersion=" + productVersion +
               ", med=" + med +
               ", licenseUuid=" + licenseUuid +
               ", databaseType=" + databaseType +
               ", mspTenantUuid=" + mspTenantUuid +
               ", mspStUuid=" + mspStUuid +
               '}';
    }

}
