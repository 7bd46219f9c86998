/*
 * Manages the product's License records: it reads license files with a public key found on the
 * classpath at startup, checks a candidate license, and installs or switches which record is
 * active. Each method that activates a license first calls deactivateAll, then sets one record
 * active and saves it, so the lookups through getSingleByAttribute on "active" expect at most one
 * match. Licenses that carry a child-tenant expiration property count as generated; the others
 * count as local. Child licenses are built from a master license in the request, and time worked
 * while a generated license is active is added to the previous local license.
 */
package com.company.product.services.licensing.license;

import com.company.product.api.licensing.LicensingApiService;
import com.company.product.api.licensing.LicensingApiServiceException;
import com.company.product.api.licensing.LicensingApiServiceImpl;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.NonUniqueItemException;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.operations.LoadStateOperation;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.AlreadyActiveException;
import com.company.product.services.licensing.license.exceptions.InvalidMedException;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.exceptions.MtLicenseProhibitedException;
import com.company.product.services.licensing.license.exceptions.TrialAlreadyExistsException;
import com.company.product.services.licensing.license.exceptions.WrongLicenseVersionException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.Utils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseService {

    /**
     * Receives startup errors and l7info message keys with arguments, so the decisions in
     * findPreviousLicense and validate can be followed in the logs.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LoadStateOperation loadStateOperation;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Classpath directory searched for the key; only entries whose names end with KEY_ENDS are
     * candidates.
     */
    private static final String KEY_PATH = "license-pk";

    private static final String KEY_ENDS = ".bin";

    /**
     * Set only by findPublicKey during init; it stays null when no key was found, and
     * openPublicKey then fails with the no-key message.
     */
    private FileUtils.ResultingFile publicKeyPath;

    @PostConstruct
    private void init() {
        // Any failure, including an Error, is only reported so the bean still starts; opening a
        // license later fails instead.
        try {
            findPublicKey();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reads the whole file into bytes and hands them, with a freshly opened key stream, to a new
     * LicensingApiServiceImpl for reading.
     */
    public ProductLicense open(File licenseFile) throws LicenseServiceException {
        try {
            byte[] licenseRaw = Utils.readFile(new FileInputStream(licenseFile));
            InputStream keyStream = openPublicKey();
            LicensingApiService service = new LicensingApiServiceImpl();

            return service.readLicense(licenseRaw, keyStream);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }


    @Transactional(readOnly = true)
    public void validate(ProductLicense newProductLicense) throws WrongLicenseVersionException, MtLicenseProhibitedException, InvalidMedException, LicenseServiceException {
        try {
            alerter.l7info("services.licensing.validate.starting", newProductLicense.toString());

            VersionService.getProductVersion().getShortVersion();

            // The multitenancy check below applies only when some license is already active.
            License activeLicense = getActiveLicense();

            // With no active license, or multitenancy mode off, a new license is not checked
            // against the SYS_CAN_USE_MT property at all.
            if (activeLicense != null && MultitenancyInfoService.isMultitenancyModeEnabled()) {
                String canUseMt = newProductLicense.getProperties().get(LicensingConstants.PROPERTY.SYS_CAN_USE_MT.toString());

                // A missing property passes, but Boolean.valueOf treats anything other than a
                // case-insensitive "true" as false, so "TRUE" passes while "yes" or "1" rejects
                // the license.
                if (canUseMt != null && !Boolean.valueOf(canUseMt)) {
                    throw new MtLicenseProhibitedException();
                }
            }

            // The state is built with a null time worked, as for a license that has not run yet.
            LicensingState newLicensingState = loadStateOperation.loadFromHive(null, newProductLicense, null);

            alerter.l7info("services.licensing.validate.actual.med", String.valueOf(newLicensingState.getMaintenanceEndDate()));

            if (newLicensingState.isInvalidMed()) {
                throw new InvalidMedException();
            }
        } catch (MtLicenseProhibitedException | WrongLicenseVersionException | InvalidMedException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public License install(ProductLicense productLicense, boolean allowTrialLicenseReinstall) throws LicenseServiceException, AlreadyActiveException, TrialAlreadyExistsException {
        try {
            // A non-null result means this uuid was installed before, so the stored record is
            // reused instead of a new one being created.
            License license = gr.getByUuid(License.class, productLicense.getUuid());

            if (license != null) {
                // The trial check runs before the active check, so an active trial without the
                // reinstall flag yields TrialAlreadyExistsException, not AlreadyActiveException.
                if (LicensingConstants.TYPE.TRIAL.equals(license.getType()) && !allowTrialLicenseReinstall) {
                    throw new TrialAlreadyExistsException(Lang.get("services.licensing.trial.license.exists"));
                }

                if (license.getActive()) {
                    throw new AlreadyActiveException();
                }

                // Clearing every active flag before setting this one keeps at most one license
                // active.
                deactivateAll();

                license.setActive(true);

                if (LicensingConstants.TYPE.TRIAL.equals(license.getType())) {
                    // A reinstalled trial starts over: its time worked drops to 0 and its added
                    // time becomes now.
                    license.setTimeWorked(0L).setAdded(DatetimeUtils.getCurrentDatetime());
                }
            } else {
                // createLicense returns an inactive entity; it is activated only after the others
                // have been cleared.
                license = createLicense(productLicense);

                deactivateAll();

                license.setActive(true);
            }

            gr.save(license);

            return license;
        } catch (TrialAlreadyExistsException | AlreadyActiveException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Updates or creates and activates the "child" license generated from the request's "master" license.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateChildTenantLicense(UpdateChildTenantLicenseRequest request) throws LicenseServiceException {
        try {
            // The child license is rebuilt from the request on every call, so repeated calls
            // replace earlier allocations and dates.
            ProductLicense newProductLicense = createChildTenantLicense(request);
            License license = gr.getByUuid(License.class, newProductLicense.getUuid());

            if (license != null) {
                // Only the stored bytes change; type, time worked and added time of the existing
                // record are kept.
                license.setFullLicense(serialize(newProductLicense));
            } else {
                license = createLicense(newProductLicense);
            }

            deactivateAll();

            license.setActive(true);

            gr.save(license);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Returns generated child-license based on provided request.
     */
    public ProductLicense createChildTenantLicense(UpdateChildTenantLicenseRequest request) throws LicenseServiceException {
        try {
            // Owner, expiration and allocations are then overwritten on the copy; a failure in any
            // step comes back as LicenseServiceException.
            ProductLicense newProductLicense = ProductLicense.copyOf(request.getMasterLicense());

            newProductLicense.setOwnerName(request.getOwnerName());

            updateExpirationDate(newProductLicense, request);
            updateLicenseAllocations(newProductLicense, request);

            return newProductLicense;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Installs or updates a generated license and makes it the active one.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public License installOrUpdateGeneratedLicense(ProductLicense productLicense) throws LicenseServiceException {
        try {
            // Same flow as updateChildTenantLicense, but for a license the caller has already
            // built.
            License license = gr.getByUuid(License.class, productLicense.getUuid());

            if (license != null) {
                license.setFullLicense(serialize(productLicense));
            } else {
                license = createLicense(productLicense);
            }

            deactivateAll();

            license.setActive(true);

            gr.save(license);

            return license;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Activates a previously installed "local" license unless the currently active license already is one.
     * All licenses are deactivated before the found "local" license is activated.
     *
     * @return the active "local" license, or null if no "local" license was found.
     * @throws LicenseServiceException in case of failure.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProductLicense activatePreviousLocalLicense(String preferredLicenseUuid, String generatedLicenseUuid) throws LicenseServiceException {
        try {
            License activeLicense = getActiveLicense();

            // An active local license other than the given generated one is returned without any
            // deactivation or save.
            if (isActivatableLocalLicense(activeLicense, generatedLicenseUuid)) {
                // "local" license is already activated => return it
                return deserialize(activeLicense);
            }

            License licenseToActivate = findPreviousLocalLicense(preferredLicenseUuid, generatedLicenseUuid);
            // deactivateAll runs before the null check, so when no local license is found the
            // method returns null and leaves no license active.
            deactivateAll();
            if (licenseToActivate == null) return null;
            //activate licence and return
            licenseToActivate.setActive(true);
            gr.save(licenseToActivate);
            return deserialize(licenseToActivate);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Adds the given milliseconds to the "time worked" of the previous "local" license if the currently active license is a generated license.
     * Errors are only reported, not thrown.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void addTimeWorkedToPreviousLocalLicenseIfActiveGenerated(long addMilliseconds) {
        try {
            // Zero or negative amounts change nothing.
            if (addMilliseconds <= 0) return;

            License activeLicense = getActiveLicense();
            if (activeLicense == null) return;

            ProductLicense deserializeActiveLicense = deserialize(activeLicense);
            if (!isGeneratedChildTenantLicense(deserializeActiveLicense)) return;

            // Active license is generated => the time worked is accounted to the previous "local" license
            License localLicense = findPreviousLocalLicense(null, activeLicense.getUuid());
            if (localLicense == null) return;

            // A null time worked counts as 0; for example null plus 5000 ms stores 5000, and 7000
            // plus 5000 stores 12000.
            long currentTimeWorked = localLicense.getTimeWorked() != null ? localLicense.getTimeWorked() : 0;
            localLicense.setTimeWorked(currentTimeWorked + addMilliseconds);
            gr.save(localLicense);
        } catch (Throwable t) {
            // Failures are only reported, so callers go on even when the time could not be
            // recorded.
            alerter.error(t);
        }
    }

    /**
     * @return true if a license is a "generated" license, i.e. it carries a child tenant expiration property.
     */
    public boolean isGeneratedChildTenantLicense(ProductLicense productLicense) {
        // Null licenses or properties count as not generated instead of throwing.
        if (productLicense == null || productLicense.getProperties() == null) return false;

        // Only key presence is tested, not the value; updateExpirationDate always puts both keys,
        // even with null values, so every license from createChildTenantLicense counts as
        // generated.
        return (productLicense.getProperties().containsKey(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DAYS.toString()) ||
                productLicense.getProperties().containsKey(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DATE.toString()));
    }

    /**
     * Determines if the previous local license is a workload license.
     *
     * @return true if workload license and false otherwise. Null is returned if no previous local license was found or if it is a trial license.
     * @throws LicenseServiceException in case of failure.
     */
    public Boolean isPreviousLocalLicenseWorkload(String preferredLicenseUuid, String generatedLicenseUuid) throws LicenseServiceException {
        try {
            // Uses the same choice as activatePreviousLocalLicense, but changes no active flags.
            License localLicense = findPreviousLocalLicense(preferredLicenseUuid, generatedLicenseUuid);
            if (localLicense == null) return null;

            // The stored time worked is passed here, so the state reflects the time this license
            // has already used.
            LicensingState licensingState = loadStateOperation.loadFromHive(null, deserialize(localLicense), localLicense.getTimeWorked());

            // A trial gives null, the same answer as no local license, so callers get three
            // outcomes: true, false or null.
            if (licensingState.getLicenseType() == LicensingConstants.TYPE.TRIAL) return null;

            return licensingState.isWorkloadLicense();
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Prefers the license with preferredLicenseUuid when it passes isActivatableLocalLicense;
     * otherwise scans inactive licenses, newest added first, and returns the first local one, or
     * null.
     */
    private License findPreviousLocalLicense(String preferredLicenseUuid, String generatedLicenseUuid) throws LicenseServiceException, LicensingApiServiceException, NonUniqueItemException {
        if (preferredLicenseUuid != null) {
            License preferredLicense = gr.getByUuid(License.class, preferredLicenseUuid);

            // The preferred license is not checked for being active, so an active local license
            // can be returned here.
            if (isActivatableLocalLicense(preferredLicense, generatedLicenseUuid)) {
                return preferredLicense;
            }
        }

        // otherwise the most recently added inactive local license
        List<License> licenses = gr.getMultipleByAttribute(License.class, Restriction.desc("added"), "active", false);

        // Each candidate is deserialized for the generated check, so the cost grows with the
        // number of inactive licenses.
        for (License license : licenses) {
            if (isActivatableLocalLicense(license, generatedLicenseUuid)) {
                return license;
            }
        }

        return null;
    }

    /**
     * Is a license a "local" license?
     * 1. The license exists.
     * 2. The license is different than the given generated license.
     * 3. The license has not been generated.
     */
    private boolean isActivatableLocalLicense(License license, String generatedLicenseUuid) throws LicensingApiServiceException {
        // A missing license, for example an unknown preferred uuid, is never activatable.
        if (license == null) return false;
        // Excludes the given generated license even if it carries no child-tenant properties; a
        // null uuid skips this test.
        if (generatedLicenseUuid != null && generatedLicenseUuid.equals(license.getUuid())) return false;
        // Deserialization failures propagate as LicensingApiServiceException rather than counting
        // as "not local".
        return !isGeneratedChildTenantLicense(deserialize(license));
    }

    /**
     * Updates attributes of expiration date using provided request.
     */
    private void updateExpirationDate(ProductLicense newProductLicense, UpdateChildTenantLicenseRequest request) {
        // moves the master expiration values into the child tenant attributes (as strings) and clears the master ones

        Map<LicensingConstants.PROPERTY, Object> masterProps = request.getMasterProps();

        // Values are stored as strings: master EXPIRATION_DAYS 30 becomes
        // CHILD_TENANT_EXPIRATION_DAYS "30", and a missing master value stores null under the
        // child key.
        newProductLicense.getProperties().put(String.valueOf(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DAYS), masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DAYS) != null ? String.valueOf(masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DAYS)) : null);
        newProductLicense.getProperties().put(String.valueOf(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DATE), masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DATE) != null ? String.valueOf(masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DATE)) : null);

        // Clearing the copied master expiration leaves the child-tenant keys as the only
        // expiration properties of the child.
        newProductLicense.getProperties().put(LicensingConstants.PROPERTY.EXPIRATION_DAYS.toString(), null);
        newProductLicense.getProperties().put(LicensingConstants.PROPERTY.EXPIRATION_DATE.toString(), null);
    }

    /**
     * Updates attributes of license allocations using provided request.
     */
    private void updateLicenseAllocations(ProductLicense newProductLicense, UpdateChildTenantLicenseRequest request) {
        // The limit mode and each count used below are dereferenced, so a null among them throws
        // and createChildTenantLicense wraps it in LicenseServiceException.
        Map<String, String> newProperties = newProductLicense.getProperties();
        Integer unitsShared = request.getUnitsShared();
        Integer unitsSharedForRtr = request.getUnitsSharedForRtr();

        // the shared units go to the counts matching the "target" limit mode of the master license

        switch ((LicensingConstants.LIMIT_MODE) request.getMasterProps().get(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE)) {
            case SOCKET:
                // In socket mode the shared units become socket counts, for example unitsShared 4
                // and unitsSharedForRtr 2 give SOCKET_COUNT "4" and SOCKET_COUNT_FOR_RTR "2".
                newProperties.put(LicensingConstants.PROPERTY.SOCKET_COUNT.toString(), unitsShared.toString());
                newProperties.put(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString(), unitsSharedForRtr.toString());

                // The protected VM counts are optional; when absent, whatever the copied master
                // license held under these keys stays.
                if (request.getProtectedVms() != null) {
                    newProperties.put(LicensingConstants.PROPERTY.PROTECTED_VM_COUNT.toString(), request.getProtectedVms().toString());
                }

                if (request.getProtectedVmsForRtr() != null) {
                    newProperties.put(LicensingConstants.PROPERTY.PROTECTED_VM_COUNT_FOR_RTR.toString(), request.getProtectedVmsForRtr().toString());
                }

                break;
            case VM:
                // In VM mode the same request units become VM counts instead, and the socket and
                // protected VM entries are left as copied.
                newProperties.put(LicensingConstants.PROPERTY.VM_COUNT.toString(), unitsShared.toString());
                newProperties.put(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString(), unitsSharedForRtr.toString());

                break;
            default:
                // Any other limit mode has no mapping for the shared units and is rejected.
                throw new FeatureNotSupportedException();
        }

        // These counts are written in every limit mode and must all be present in the request.
        newProperties.put(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString(), request.getUnitsEc2Instance().toString());
        newProperties.put(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString(), request.getUnitsPhysicalServer().toString());
        newProperties.put(LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString(), request.getUnitsPhysicalWorkstation().toString());
        newProperties.put(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString(), request.getUnitsOffice365User().toString());
        newProperties.put(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString(), request.getUnitsOracleDatabase().toString());
        newProperties.put(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString(), request.getUnitsNasSize().toString());
        newProperties.put(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION.toString(), request.getUnitsNasSizeSubscription().toString());
    }

    @Transactional(readOnly = true)
    public License getActiveLicense() throws LicenseServiceException {
        try {
            // Returns null when no license is active.
            return gr.getSingleByAttribute(License.class, null, "active", true);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateTimeWorkedForActiveLicense(long timeWorked) throws LicenseServiceException {
        try {
            // The stored time worked is replaced, not added to; with no active license nothing is
            // saved.
            License activeLicense = gr.getSingleByAttribute(License.class, null, "active", true);

            if (activeLicense != null) {
                activeLicense.setTimeWorked(timeWorked);
                gr.save(activeLicense);
            }
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public ProductLicense getActiveProductLicense() throws LicenseServiceException {
        try {
            License license = gr.getSingleByAttribute(License.class, null, "active", true);
            // Deserialization failures of the stored bytes are wrapped like lookup failures.
            return (license == null) ? null : deserialize(license);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean hasActiveProductLicense() throws LicenseServiceException {
        try {
            return gr.getSingleByAttribute(License.class, null, "active", true) != null;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Finds the most recently added inactive product license which is still valid
     * (valid maintenance end date, not expired).
     * Generated, trial, beta and promo licenses are skipped, free licenses unless
     * the setting "system.licensing.try.full.license.flag" is set.
     *
     * @return the found license, or null if there is no valid one.
     */

    @Transactional(readOnly = true)
    public ProductLicense findPreviousLicense() throws LicenseServiceException {
        try {
            // Newest added first, so the first license that passes every filter below is the one
            // returned.
            List<License> licenses = gr.getMultipleByAttribute(License.class, Restriction.desc("added"), "active", false);

            alerter.l7info("services.license.find.previous.license", licenses.size());

            // Without the setting, free licenses are skipped.
            boolean tryFullFlag = settingsService.getBooleanValue("system.licensing.try.full.license.flag", false);

            for (License license : licenses) {
                ProductLicense productLicense = deserialize(license);

                // The resolved type is used only in the log messages.
                LicensingConstants.TYPE type = LicensingUtils.resolveType(productLicense.getRawType(), productLicense.getProperties());

                //skip generated licenses
                if (isGeneratedChildTenantLicense(productLicense)) {
                    alerter.l7info("services.license.find.invalid1", type, productLicense.getProductVersion(), productLicense.getPurpose(), productLicense.getVendor(), productLicense.getOwnerName());
                    continue;
                }

                //skip trial, free (unless flag is set), beta, promo and active licenses
                if (productLicense.isTrial() || (productLicense.isFree() && !tryFullFlag) || productLicense.isBeta() || productLicense.isPromo() || license.getActive()) {
                    alerter.l7info("services.license.find.invalid1",
                            type, productLicense.getProductVersion(), productLicense.getPurpose(), productLicense.getVendor(), productLicense.getOwnerName()
                    );
                    continue;
                }

                // Maintenance end date and expiry come from the state computed with the license's
                // own time worked.
                LicensingState licensingState = loadStateOperation.loadFromHive(null, productLicense, license.getTimeWorked());

                if (licensingState.isInvalidMed()) {
                    alerter.l7info("services.license.find.invalid2",
                            type, productLicense.getProductVersion(), productLicense.getPurpose(), productLicense.getVendor(), productLicense.getOwnerName()
                    );
                    continue;
                }

                // Only a negative value counts as expired; expiresIn 0 still lets the license be
                // returned.
                if (licensingState.getExpiresIn() < 0L) {
                    //license expired
                    alerter.l7info("services.license.find.invalid3",
                            type, productLicense.getProductVersion(), productLicense.getPurpose(), productLicense.getVendor(), productLicense.getOwnerName(), licensingState.getTimeWorkedMillis()
                    );
                    continue;
                }

                alerter.l7info("services.license.find.valid",
                        type, productLicense.getProductVersion(), license.getAdded(), productLicense.getPurpose(), productLicense.getVendor(), productLicense.getOwnerName(), productLicense.getUuid()
                );
                return productLicense;
            }
            //we failed - found no valid license
            alerter.l7info("services.license.find.no.valid");

            return null;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    void deactivateAll() {
        // Every active record is cleared and saved one by one; callers activate one license
        // afterwards within their own transaction.
        List<License> list = gr.getMultipleByAttribute(License.class, null, "active", true);
        for (License license : list) {
            license.setActive(false);
            gr.save(license);
        }
    }

    public Integer getCount() {
        // Counts all License records, active or not.
        return gr.getInstanceCount(License.class);
    }

    /**
     * Deserializes byte array into product license.
     *
     * @param license Byte array license description
     * @return product license
     */
    public ProductLicense deserialize(byte[] license) throws LicensingApiServiceException {
        // A new LicensingApiServiceImpl is created per call, so no parser state is shared between
        // calls.
        LicensingApiService service = new LicensingApiServiceImpl();
        return service.deserialize(license, true);
    }

    @Transactional(readOnly = true)
    public Optional<ProductLicense> getInactiveTrialProductLicenseFromDatabase() throws LicenseServiceException {

        License defaultTrialLicence = null;
        // Failures of this lookup are not wrapped; only deserialization below is turned into
        // LicenseServiceException.
        List<License> licenses = gr.getMultipleByAttribute(License.class, Restriction.desc("added"), "active", false);
        for (License license : licenses) {
            if (LicensingConstants.TYPE.TRIAL.equals(license.getType())) {
                if (defaultTrialLicence == null) {
                    defaultTrialLicence = license;
                } else {
                    // Keeps the trial with the earliest added time; with equal times the one seen
                    // first in the descending list stays, because isBefore is strict.
                    if (license.getAdded().isBefore(defaultTrialLicence.getAdded())) {
                        defaultTrialLicence = license;// get first trial
                    }
                }
            }
        }
        if (defaultTrialLicence == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(deserialize(defaultTrialLicence));
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Creates a new license entity.
     */
    private License createLicense(ProductLicense productLicense) throws LicensingApiServiceException {
        // The type is resolved once here and kept on the entity, so later checks such as install's
        // trial test read it without deserializing.
        LicensingConstants.TYPE type = LicensingUtils.resolveType(productLicense.getRawType(), productLicense.getProperties());

        // New entities start inactive with 0 time worked and the current time as added; callers
        // decide whether to activate them.
        return new License().setUuid(productLicense.getUuid())
                .setActive(false)
                .setTimeWorked(0L)
                .setType(type)
                .setFullLicense(serialize(productLicense))
                .setAdded(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Deserializes license (in DB) into models of product license.
     */
    ProductLicense deserialize(License license) throws LicensingApiServiceException {
        LicensingApiService service = new LicensingApiServiceImpl();
        // Reads the stored full license bytes; the record itself is not changed.
        return service.deserialize(license.getFullLicense(), true);
    }

    /**
     * Serializes a product license to byte array.
     */
    private byte[] serialize(ProductLicense license) throws LicensingApiServiceException {
        LicensingApiService service = new LicensingApiServiceImpl();
        // Produces the bytes kept as the full license, the same form deserialize reads back.
        return service.serialize(license, true);
    }

    public InputStream openPublicKey() throws LicenseServiceException {
        try {
            // publicKeyPath is null when init found no key, and every call then fails.
            if (publicKeyPath == null) {
                throw new LicenseServiceException(Lang.get("services.licensing.open.no.key"));
            }

            InputStream publicKeyFileStream;

            // A local path is resolved through the context class loader; otherwise the absolute
            // path is opened as a file. The caller owns the returned stream and must close it.
            if (publicKeyPath.getLocalPath() != null) {
                //  load from resources
                URL keyUrl = Thread.currentThread().getContextClassLoader().getResource(publicKeyPath.getLocalPath());
                publicKeyFileStream = keyUrl.openStream();
            } else {
                //load from absolute path
                publicKeyFileStream = new FileInputStream(publicKeyPath.getAbsPath());
            }

            return publicKeyFileStream;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    public PublicKey readPublicKey(byte[] key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        LicensingApiService service = new LicensingApiServiceImpl();
        // Delegates to a new LicensingApiServiceImpl; its exceptions pass through unwrapped.
        return service.readPublicKey(key);
    }

    private void findPublicKey() throws IOException, LicenseServiceException {
        // The key directory is looked up relative to the context class loader.
        URL dirUrl = Thread.currentThread().getContextClassLoader().getResource(KEY_PATH);

        // Only entries whose names end with ".bin" become candidates; an empty result fails with
        // the load-no-key message.
        List<FileUtils.ResultingFile> keyCandidates = FileUtils.listFiles(dirUrl, (dir, name) -> name.endsWith(KEY_ENDS), false);

        if (keyCandidates.isEmpty()) {
            throw new LicenseServiceException(Lang.get("services.licensing.load.no.key"));
        }

        // When several files match, only the first in the returned order is used.
        publicKeyPath = keyCandidates.getFirst();
    }
}
