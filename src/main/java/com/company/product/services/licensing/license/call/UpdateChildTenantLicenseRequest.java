/*
 * Carries the inputs for updating a child tenant's license: the master license and its property
 * map, unit counts per kind, a NAS size, an owner name, and separate RTR and subscription counts.
 * Every setter returns this, so a request can be built in one chained expression. Nothing is
 * validated or defaulted, so any field left unset stays null and readers must handle that.
 */
package com.company.product.services.licensing.license.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;

import java.util.Map;

public class UpdateChildTenantLicenseRequest {
    /**
     * License of the master tenant that the child tenant's update is based on.
     */
    private ProductLicense masterLicense;

    /**
     * Properties keyed by LicensingConstants.PROPERTY that travel with the master license; the
     * setter stores the caller's map reference as given.
     */
    private Map<LicensingConstants.PROPERTY, Object> masterProps;

    /**
     * Unit counts are boxed Integer, so null can mean "not supplied" rather than zero.
     */
    private Integer unitsShared;
	private Integer unitsEc2Instance;
	private Integer unitsPhysicalServer;
	private Integer unitsPhysicalWorkstation;
    private Integer unitsOffice365User;
    private Integer unitsOracleDatabase;
    private Integer protectedVms;
    /**
     * NAS size is a Long, unlike the Integer unit counts, so it can exceed Integer.MAX_VALUE.
     */
    private Long unitsNasSize;
    private String ownerName;

    /**
     * RTR counts are kept apart from unitsShared and protectedVms; each pair is set and read
     * independently.
     */
    private Integer unitsSharedForRtr;
    private Integer protectedVmsForRtr;
    /**
     * Subscription NAS size, held separately from unitsNasSize.
     */
    private Long unitsNasSizeSubscription;

	public ProductLicense getMasterLicense() {
		return masterLicense;
	}
	/**
	 * Returns this for chaining, e.g. new
	 * UpdateChildTenantLicenseRequest().setMasterLicense(l).setUnitsShared(5).
	 */
	public UpdateChildTenantLicenseRequest setMasterLicense(ProductLicense masterLicense) {
		this.masterLicense = masterLicense;
		return this;
	}
	public Map<LicensingConstants.PROPERTY, Object> getMasterProps() {
		return masterProps;
	}
	/**
	 * The map is assigned, not copied, so later changes the caller makes to it show through
	 * getMasterProps.
	 */
	public UpdateChildTenantLicenseRequest setMasterProps(Map<LicensingConstants.PROPERTY, Object> masterProps) {
		this.masterProps = masterProps;
		return this;
	}
	public Integer getUnitsShared() {
        return this.unitsShared;
    }
	public UpdateChildTenantLicenseRequest setUnitsShared(Integer unitsShared) {
        this.unitsShared = unitsShared;
        return this;
    }
	public Integer getUnitsEc2Instance() {
        return this.unitsEc2Instance;
    }
	public UpdateChildTenantLicenseRequest setUnitsEc2Instance(Integer unitsEc2Instance) {
        this.unitsEc2Instance = unitsEc2Instance;
        return this;
    }
	public Integer getUnitsPhysicalServer() {
        return this.unitsPhysicalServer;
    }
	public UpdateChildTenantLicenseRequest setUnitsPhysicalServer(Integer unitsPhysicalServer) {
        this.unitsPhysicalServer = unitsPhysicalServer;
        return this;
    }
	public Integer getUnitsPhysicalWorkstation() {
        return this.unitsPhysicalWorkstation;
    }
	public UpdateChildTenantLicenseRequest setUnitsPhysicalWorkstation(Integer unitsPhysicalWorkstation) {
        this.unitsPhysicalWorkstation = unitsPhysicalWorkstation;
        return this;
    }
    public Integer getUnitsOffice365User() {
        return this.unitsOffice365User;
    }
    public UpdateChildTenantLicenseRequest setUnitsOffice365User(Integer unitsOffice365User) {
        this.unitsOffice365User = unitsOffice365User;
        return this;
    }
    public Integer getUnitsOracleDatabase() {
        return this.unitsOracleDatabase;
    }
    public UpdateChildTenantLicenseRequest setUnitsOracleDatabase(Integer unitsOracleDatabase) {
        this.unitsOracleDatabase = unitsOracleDatabase;
        return this;
    }
    public Long getUnitsNasSize() {
        return this.unitsNasSize;
    }
    public UpdateChildTenantLicenseRequest setUnitsNasSize(Long unitsNasSize) {
        this.unitsNasSize = unitsNasSize;
        return this;
    }
    public Integer getProtectedVms() {
        return this.protectedVms;
    }
    public UpdateChildTenantLicenseRequest setProtectedVms(Integer protectedVms) {
        this.protectedVms = protectedVms;
        return this;
    }

    public String getOwnerName() {
        return this.ownerName;
    }
    /**
     * Stored as given, including null or an empty string.
     */
    public UpdateChildTenantLicenseRequest setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

	public Integer getUnitsSharedForRtr() {
		return unitsSharedForRtr;
	}

	public UpdateChildTenantLicenseRequest setUnitsSharedForRtr(final Integer unitsSharedForRtr) {
		this.unitsSharedForRtr = unitsSharedForRtr;
		return this;
	}

	public Integer getProtectedVmsForRtr() {
		return protectedVmsForRtr;
	}

	public UpdateChildTenantLicenseRequest setProtectedVmsForRtr(final Integer protectedVmsForRtr) {
		this.protectedVmsForRtr = protectedVmsForRtr;
		return this;
	}

	public Long getUnitsNasSizeSubscription() {
		return unitsNasSizeSubscription;
	}

	public UpdateChildTenantLicenseRequest setUnitsNasSizeSubscription(final Long unitsNasSizeSubscription) {
		this.unitsNasSizeSubscription = unitsNasSizeSubscription;
		return this;
	}

}
