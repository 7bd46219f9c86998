/*
 * Keeps each tenant's licensing state in the shared STATE holder and answers licensing questions
 * from it, locking on STATE wherever state is loaded, replaced or read in several steps.
 * Installing or restoring a license runs in a fixed order: the license service activates the
 * license, a fresh state is built from the hive with the hive's restore counter, STATE.set
 * replaces the tenant entry, and persistState writes it out. Only after that does the code leave
 * the lock, queue a compliance check and raise an install event. Feature checks read the caller's
 * tenant state or a given tenant's state, while unit limits and allocation always come from the
 * master tenant's state. Usage and limit summaries are built from licensedUnitsManagementService,
 * and job compliance checks go to operations that receive STATE itself.
 */
package com.company.product.services.licensing.core;

import static com.company.product.services.licensing.core.model.LicensingStateHolder.STATE;

import com.company.product.api.licensing.LicensingApiServiceException;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.PROPERTY_CLASS;
import com.company.product.api.licensing.LicensingConstants.TIMING_MODE;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.exception.FeatureNotLicensed;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.exception.PropertyValueNotLicensed;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.licensing.core.operations.AccountElapsedTimeOperation;
import com.company.product.services.licensing.core.operations.CheckJobForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CheckJobsForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CollectExpertLicensingReport;
import com.company.product.services.licensing.core.operations.InstallLicenseOperation;
import com.company.product.services.licensing.core.operations.InstallTenantLicenseOperation;
import com.company.product.services.licensing.core.operations.LoadStateOperation;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.hive.SystemDataHive;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusServiceException;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.licensing.status.LicensingStatusService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.exception.DatabaseAccessNotPossibleForDisabledTenantException;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Some single-value reads such as canDo, canAddMore, isExpiredLicense and hasLicense read STATE
 * without the lock. Everything that replaces state, reads several values that must agree, or
 * touches the hive holds the STATE monitor. New multi-step code should do the same.
 */
@Service
public class LicensingService {
    @Autowired
    private LicenseService licenseService;

    /**
     * Every failure that is caught and not rethrown, from persistState or from queued compliance
     * tasks, is reported through this alerter, which also receives the license-installed events.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    /**
     * Persisted licensing state. Reload paths read the restore counter back from it, and
     * persistState writes to it only for the master tenant when a license is installed.
     */
    @Autowired
    private SystemDataHive hive;

    /**
     * persistState always saves to this service first, whether or not a license is installed.
     */
    @Autowired
    private LicensingStatusService licensingStatusService;

    /**
     * Gives the per-job licensing status that isOffending checks and the job part of the support
     * data.
     */
    @Autowired
    private LicensingJobStatusService licensingJobStatusService;

    /**
     * Runs the compliance checks queued by the run and check methods below under a system account,
     * so they finish after the calling method has returned.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Lists the enabled local tenants, with or without the master, that the tenant-wide loops
     * below iterate over.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Holds allocated and used units. The master's limits are passed into every allocation and
     * validation call made here.
     */
    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    private LoadStateOperation loadStateOperation;

    @Autowired
    private AccountElapsedTimeOperation accountElapsedTimeOperation;

    @Autowired
    private InstallLicenseOperation installLicenseOperation;

    @Autowired
    private InstallTenantLicenseOperation installTenantLicenseOperation;

    @Autowired
    private CollectExpertLicensingReport collectExpertLicensingReport;

    /**
     * Holds the Base64 text of the try-full and try-all-features licenses, plus the flag and
     * version marker that record their use.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Receives STATE itself rather than one state, and is shared by the synchronous, queued and
     * per-tenant compliance paths.
     */
    @Autowired
    private CheckJobsForLicenseComplianceOperation checkAllJobsForLicenseComplianceOperation;

    @Autowired
    private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;

    /**
     * Removes the holder's no-argument entry under the lock. After this, methods that find a null
     * state either throw through requireLoaded or fall back to their null defaults, such as false,
     * null or an empty array.
     */
    void handleTenantDisable() {
        synchronized (STATE) {
            STATE.remove();
        }
    }

    /**
     * Turns a missing state into the disabled-tenant database exception with a localized message,
     * so callers can chain getters without a null check. A non-null state is returned unchanged.
     */
    private static LicensingState requireLoaded(@N LicensingState state) {
        if (state == null) {
            throw new DatabaseAccessNotPossibleForDisabledTenantException(
                    Lang.get("services.licensing.null.state"));
        }

        return state;
    }

    /**
     * Allocation is checked against the master's limits, never the tenant's own. allocateUnits can
     * throw LicenseNotEnoughUnits before anything is installed, and that exception reaches the
     * caller unwrapped. Only a failure in the later tenant install or event step is wrapped in
     * LicensingServiceException.
     */
    public void allocateLicenseUnits(String tid, final AllocationInfo allocationInfo) throws LicensingServiceException,
            LicenseNotEnoughUnits {
        synchronized (STATE) {
            LicensingState masterState = STATE.getMaster();
            // The argument order must match allocateUnits exactly: the general unit limit and its
            // type, the per-resource limits, the workload flag, the allocation, then the two
            // limits for the RTR and NAS subscription pools. validateLicenseUnits passes the same
            // list.
            licensedUnitsManagementService.allocateUnits(tid,
                    masterState.getLicenseUnitLimitValue(),
                    masterState.getLicenseUnitLimitType(),
                    masterState.getLicenseEc2InstanceUnitLimitValue(),
                    masterState.getLicensePhysicalServerUnitLimitValue(),
                    masterState.getLicensePhysicalWorkstationUnitLimitValue(),
                    masterState.getLicenseOffice365UserUnitLimitValue(),
                    masterState.getLicenseOracleDatabaseUnitLimitValue(),
                    masterState.getLicenseNasUnitLimitValue(),
                    masterState.isWorkloadLicense(),
                    allocationInfo,
                    masterState.getLicenseUnitLimitValueForRtr(),
                    masterState.getLicenseNasSubscriptionUnitLimitValue());
            // A tenant with no loaded state only has its units recorded here. Its tenant license
            // is installed and announced only when a state exists under tid.
            if (STATE.get(tid) != null) {
                try {
                    installTenantLicenseOperation.run(tid, allocationInfo);
                    alerter.eventInfo(EventConstants.SOURCE.LICENSING,
                            new NewLicenseInstalledEvent(tid, getProductLicense(tid)));
                } catch (Exception e) {
                    throw new LicensingServiceException(e);
                }
            }
        }
    }

    /**
     * Takes the same master limits as allocateLicenseUnits but only checks them. It throws
     * LicenseNotEnoughUnits when the allocation does not fit and records nothing.
     */
    public void validateLicenseUnits(String tid, final AllocationInfo allocationInfo) throws LicenseNotEnoughUnits {
        synchronized (STATE) {
            LicensingState masterState = STATE.getMaster();
            licensedUnitsManagementService.validateUnits(tid,
                    masterState.getLicenseUnitLimitValue(),
                    masterState.getLicenseUnitLimitType(),
                    masterState.getLicenseEc2InstanceUnitLimitValue(),
                    masterState.getLicensePhysicalServerUnitLimitValue(),
                    masterState.getLicensePhysicalWorkstationUnitLimitValue(),
                    masterState.getLicenseOffice365UserUnitLimitValue(),
                    masterState.getLicenseOracleDatabaseUnitLimitValue(),
                    masterState.getLicenseNasUnitLimitValue(),
                    masterState.isWorkloadLicense(),
                    allocationInfo,
                    masterState.getLicenseUnitLimitValueForRtr(),
                    masterState.getLicenseNasSubscriptionUnitLimitValue());
        }
    }

    /**
     * Reads the active license inside a system run-as closure for tenant tid, so the license
     * service answers for that tenant rather than the caller's. The generic result is cast back to
     * ProductLicense.
     */
    ProductLicense getProductLicense(String tid) {
        return (ProductLicense) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProductLicense productLicense = licenseService.getActiveProductLicense();
                return (T) productLicense;
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * Pure delegation. The operation does the install and state handling itself.
     */
    public void installLicense(InstallLicenseRequest request) throws LicensingServiceException {
        installLicenseOperation.run(request);
    }

    /**
     * The two flags go straight to the operation. tryAllFeatures calls this with false and true to
     * reinstall a trial license.
     */
    public void installProductLicense(ProductLicense productLicense, boolean skipCheckAllocation,
            boolean allowTrialLicenseReinstall) throws LicensingServiceException {
        installLicenseOperation.run(productLicense, skipCheckAllocation, allowTrialLicenseReinstall);
    }

    public void installProductLicense(ProductLicense productLicense) throws LicensingServiceException {
        installLicenseOperation.run(productLicense);
    }

    /**
     * Installs the license generated for tid from the given allocation, whereas
     * createTenantProductLicense below only builds it.
     */
    public void installTenantLicense(String tid, AllocationInfo newAllocationInfoForTenant)
            throws LicensingServiceException {
        installTenantLicenseOperation.run(tid, newAllocationInfoForTenant);
    }

    public ProductLicense createTenantProductLicense(String tid, AllocationInfo newAllocationInfoForTenant)
            throws LicensingServiceException {
        return installTenantLicenseOperation.createTenantProductLicense(tid, newAllocationInfoForTenant);
    }

    /**
     * Installs a generated license and rebuilds the current tenant's state from the hive, all
     * inside the lock. The compliance check is queued and the event raised only once the lock is
     * released. Any Throwable, errors included, comes back wrapped in LicensingServiceException.
     */
    public void installMspAllocatedLicense(ProductLicense productLicense) throws LicensingServiceException {
        try {
            synchronized (STATE) {
                licenseService.installOrUpdateGeneratedLicense(productLicense);
                // Reads the active license back after the install rather than reusing the
                // argument, so the reloaded state matches whatever the license service now treats
                // as active.
                ProductLicense activeProductLicense = licenseService.getActiveProductLicense();
                License activeLicense = licenseService.getActiveLicense();

                HiveLicensingState hiveState = hive.load();
                // Worked time is taken from the active license entity, and null is passed when
                // there is none.
                LicensingState loadedState = loadStateOperation.loadFromHive(hiveState, activeProductLicense,
                        activeLicense != null ? activeLicense.getTimeWorked() : null);
                // Keep the restore counter stored in the hive
                loadedState.updateRestoreCounter(hiveState.getRestoreCounter());

                // The holder entry is replaced before persisting, so readers see the new state
                // even if persistState fails, since persistState only reports its errors.
                STATE.set(loadedState);
                persistState(loadedState);
            }

            // Queued asynchronously, so job compliance may still reflect the old license when this
            // method returns.
            runCheckAllLicenseCompliance();

            alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(
                    MultitenancyInfoService.getTenantIdentifier(), productLicense));
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Follows the same reload sequence as installMspAllocatedLicense, but the license comes from
     * reactivating a previous local one. When activation returns null, the state is still rebuilt
     * and persisted, no event is raised, and null is returned.
     */
    public ProductLicense restoreLocalLicense(String preferredLicenseUuid, String generatedLicenseUuid)
            throws LicensingServiceException {
        try {
            ProductLicense productLicense;
            synchronized (STATE) {
                productLicense = licenseService.activatePreviousLocalLicense(
                        preferredLicenseUuid, generatedLicenseUuid);
                License activeLicense = licenseService.getActiveLicense();

                HiveLicensingState hiveState = hive.load();
                LicensingState loadedState = loadStateOperation.loadFromHive(hiveState, productLicense,
                        activeLicense != null ? activeLicense.getTimeWorked() : null);
                // Keep the restore counter stored in the hive
                loadedState.updateRestoreCounter(hiveState.getRestoreCounter());

                STATE.set(loadedState);
                persistState(loadedState);
            }

            runCheckAllLicenseCompliance();

            if (productLicense != null) {
                alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(
                        MultitenancyInfoService.getTenantIdentifier(), productLicense));
            }

            return productLicense;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * runLicenseCheck is passed through unchanged, so whether a compliance check follows the
     * reload is decided by the operation.
     */
    public void reloadTenantState(String tid, boolean runLicenseCheck) throws LicensingServiceException {
        installTenantLicenseOperation.reloadTenantState(tid, runLicenseCheck);
    }

    /**
     * A tenant with no loaded state is always refused, even when defaultValue is true. Otherwise
     * the property is read with defaultValue as the fallback, and a null result counts as false.
     */
    public boolean canDo(String tid, PROPERTY property, boolean defaultValue) {
        LicensingState licensingState = STATE.get(tid);
        if (licensingState == null) {
            return false;
        }

        Boolean value = licensingState.getProperty(property, defaultValue);
        return value != null && value;
    }

    public boolean canDo(String tid, PROPERTY_CLASS propertyClass, HvType hvType, boolean defaultValue) {
        // Looks up the licensing integration for the hypervisor type, which maps the generic
        // property class to that type's own PROPERTY. That property is then checked like any
        // other.
        LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(
                hvType);
        PROPERTY property = integration.getSpecificProperty(propertyClass);
        return canDo(tid, property, defaultValue);
    }

    /**
     * Checks against the tenant identifier of the current call context.
     */
    public boolean canDo(PROPERTY property, boolean defaultValue) {
        return canDo(MultitenancyInfoService.getTenantIdentifier(), property, defaultValue);
    }

    public boolean canDo(LicensingConstants.PROPERTY_CLASS propertyClass, HvType hvType, boolean defaultValue) {
        LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(
                hvType);
        PROPERTY property = integration.getSpecificProperty(propertyClass);
        return canDo(property, defaultValue);
    }

    /**
     * Used for the Licensed annotation. A missing state throws the disabled-tenant exception
     * rather than FeatureNotLicensed. A state that does not hold the annotation's property value
     * throws FeatureNotLicensed.
     */
    public void assertCanDo(Licensed licensed) throws FeatureNotLicensed {
        LicensingState currentState = requireLoaded(STATE.get());

        if (!currentState.ensurePropertyValues(licensed.property(), licensed.value(), null)) {
            throw new FeatureNotLicensed(Lang.get("common.action.not.licensed"));
        }
    }

    /**
     * Rejects only the case where an attribute is being turned on for a property that is off. A
     * missing state throws PropertyValueNotLicensed with the null-state message.
     */
    public void assertCanDo(String tid, PROPERTY property, Boolean attributeValue, String attributeName)
            throws PropertyValueNotLicensed {
        LicensingState licensingState = STATE.get(tid);

        if (licensingState == null) {
            throw new PropertyValueNotLicensed(Lang.get("services.licensing.null.state"));
        }

        // The property is read with false as its fallback. For example, attributeValue TRUE with
        // the property false throws. attributeValue FALSE or null never throws, and a null
        // property value does not throw either.
        Boolean propertyValue = licensingState.getProperty(property, false);
        if (Boolean.FALSE.equals(propertyValue) && Boolean.TRUE.equals(attributeValue)) {
            throw new PropertyValueNotLicensed(
                    Lang.get("common.value.not.licensed", new Object[] { attributeName, attributeValue }));
        }
    }

    public void assertCanDo(PROPERTY property, Boolean attributeValue, String attributeName)
            throws PropertyValueNotLicensed {
        assertCanDo(MultitenancyInfoService.getTenantIdentifier(), property, attributeValue, attributeName);
    }

    /**
     * Checks a count limit on the current tenant's state. No state means false. A property with no
     * value means there is no limit, so the result is true.
     */
    public boolean canAddMore(PROPERTY property, Integer currentCount) {
        LicensingState licensingState = STATE.get();
        if (licensingState == null) {
            return false;
        }

        Object value = licensingState.getProperty(property, null);
        if (value == null) {
            return true;
        }

        // The value is parsed through its string form, so an Integer or a numeric String both
        // work, while a non-integer value throws NumberFormatException. The comparison is strict:
        // with a limit of 5, a count of 4 may add more and a count of 5 may not.
        Integer number = Integer.valueOf(value.toString());
        return currentCount < number;
    }

    public void assertCanAddMore(PROPERTY property, Integer currentCount) throws LicensingServiceException {
        if (!canAddMore(property, currentCount)) {
            throw new LicensingServiceException(Lang.get("common.action.not.licensed"));
        }
    }

    /**
     * Returns an empty array rather than null when the current tenant has no state, so callers can
     * iterate without a check.
     */
    public String[] getComaSeparatedProperty(PROPERTY property) {
        LicensingState licensingState = STATE.get();
        if (licensingState == null) {
            return new String[0];
        }

        return licensingState.getComaSeparatedProperty(property, null);
    }

    /**
     * Reads the current tenant's state in one locked pass, so every value comes from the same
     * state. A missing state throws the disabled-tenant exception.
     */
    public LicenseInfoResponse getLicenseInfo() {
        LicenseInfoResponse response;
        synchronized (STATE) {
            LicensingState currentState = requireLoaded(STATE.get());
            boolean installed = currentState.hasLicenseInstalled();
            // The expiration, grace, maintenance and limited-mode fields are always filled, even
            // when no license is installed.
            response = new LicenseInfoResponse().setInstalled(installed)
                    .setHasExpiration(currentState.hasRelativeExpiration())
                    .setExpiresIn(currentState.getExpiresIn())
                    .setGracePeriodEndsIn(currentState.getGracePeriodEndsIn())
                    .setHasMaintenanceEnd(currentState.hasRelativeMaintenanceEnd())
                    .setMaintenanceEndsIn(currentState.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(currentState.getMaintenanceEndDate())
                    .setInvalidMed(currentState.isInvalidMed())
                    .setLimitedMode(currentState.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(currentState.isPerpetualWithSubscriptionLimitedMode());

            // Serial, owner, type, purpose, vendor and maintenance mode come from the installed
            // license and are left unset otherwise.
            if (installed) {
                response.setSerial(currentState.getLicense().getUuid()).setClient(
                        currentState.getLicense().getOwnerName())
                        .setType(currentState.getLicenseType())
                        .setWorkloadLicense(currentState.isWorkloadLicense())
                        .setPurpose(currentState.getLicensePurpose())
                        .setVendor(currentState.getLicenseVendor())
                        .setMaintenanceMode(currentState.getProperty(LicensingConstants.PROPERTY.MAINTENANCE_MODE,
                                null));
            }
        }
        return response;
    }

    /**
     * Reports the current tenant's licensed limits, not its usage. Each limit is read from the
     * active properties, and a missing one becomes 0 or 0L.
     */
    public ResourceUsageSummaryResponse getAvailableResource() {
        ResourceUsageSummaryResponse response;
        synchronized (STATE) {
            LicensingState currentState = STATE.get();
            Map<PROPERTY, Object> properties = currentState.getActiveProperties();
            // The casts assume the stored property types: int for the counts and long for the two
            // NAS sizes.
            int vmLimit = (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.VM_COUNT, 0);
            int socketLimit =
                    (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.SOCKET_COUNT, 0);
            int vmLimitForRtr = (int) LicensingUtils.getProperty(
                    properties, LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR, 0);
            int socketLimitForRtr =
                    (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR,
                            0);

            int ec2InstanceLimit =
                    (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT, 0);
            int physicalServerLimit =
                    (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT, 0);
            int physicalWorkstationLimit =
                    (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT, 0);
            int office365UserLimit =
                    (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.OFFICE365_USER_COUNT, 0);
            int oracleDatabaseLimit =
                    (int) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT, 0);
            long totalNasLimit =
                    (long) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.TOTAL_NAS_SIZE, 0L);
            long totalNasSubscriptionLimit =
                    (long) LicensingUtils.getProperty(properties, LicensingConstants.PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION, 0L);

            // Constructor order: the VM, socket and per-resource counts, then the two RTR counts,
            // then the NAS values.
            response = new ResourceUsageSummaryResponse(vmLimit, socketLimit, ec2InstanceLimit, physicalServerLimit,
                    physicalWorkstationLimit, office365UserLimit, oracleDatabaseLimit,
                    vmLimitForRtr, socketLimitForRtr, totalNasLimit, totalNasSubscriptionLimit,
                    totalNasSubscriptionLimit);
        }
        return response;
    }

    /**
     * Describes the stored try-full license without installing it. A transient state is built with
     * loadFromState from null inputs apart from the license, and it is never put into STATE.
     * Returns null when no such license is stored, and reports installed as false.
     */
    public LicenseInfoResponse getSecondLicenseInfo() throws LicensingServiceException {
        try {
            ProductLicense license = getSecondLicense();
            if (license == null) {
                return null;
            }

            LicensingState licensingState = loadStateOperation.loadFromState(null, license, null);

            return new LicenseInfoResponse().setInstalled(false)
                    .setHasExpiration(licensingState.hasRelativeExpiration())
                    .setExpiresIn(licensingState.getExpiresIn())
                    .setHasMaintenanceEnd(licensingState.hasRelativeMaintenanceEnd())
                    .setMaintenanceEndsIn(licensingState.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(licensingState.getMaintenanceEndDate())
                    .setLimitedMode(licensingState.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(licensingState.isPerpetualWithSubscriptionLimitedMode());
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Missing state counts as limited, unlike the expiry and maintenance checks, which return
     * false.
     */
    public boolean isLimitedMode() {
        LicensingState licensingState = STATE.get();
        if (licensingState == null || licensingState.isLimitedMode()) {
            return true;
        }

        // A non-master tenant in multitenancy mode is also limited when the master has no state or
        // the master is limited. For example, a tenant whose own state is fine under a limited
        // master returns true. The master tenant, or any tenant outside multitenancy mode, returns
        // false at this point.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
            LicensingState masterTenantState = STATE.getMaster();
            return masterTenantState == null ||
                    masterTenantState.isLimitedMode();
        } else {
            return false;
        }
    }

    /**
     * An expiry of exactly 0 does not yet count as expired. Only a negative expiresIn does.
     * Missing state returns false.
     */
    public boolean isExpiredLicense() {
        LicensingState licensingState = STATE.get();
        if (licensingState == null) {
            return false;
        }

        return licensingState.getExpiresIn() < 0;
    }

    /**
     * Uses the same rule as isExpiredLicense, applied to the grace-period countdown.
     */
    public boolean isGracePeriodModeEnded() {
        LicensingState licensingState = STATE.get();
        if (licensingState == null) {
            return false;
        }

        return licensingState.getGracePeriodEndsIn() < 0;
    }

    /**
     * Missing state returns false. The read is done under the lock, unlike the two checks above.
     */
    public boolean isMaintenanceHasEnded() {
        synchronized (STATE) {
            LicensingState licensingState = STATE.get();
            if (licensingState == null) {
                return false;
            }

            return licensingState.isMaintenanceHasEnded();
        }
    }

    public boolean isInvalidMed() {
        synchronized (STATE) {
            LicensingState licensingState = STATE.get();
            if (licensingState == null) {
                return false;
            }

            return licensingState.isInvalidMed();
        }
    }

    /**
     * Combines master-wide allocation totals and socket limits with the current tenant's active
     * properties. A missing master or current state throws the disabled-tenant exception.
     */
    public ExtendedLicenseInfoResponse getExtendedLicenseInfo() {
        ExtendedLicenseInfoResponse response;
        synchronized (STATE) {
            LicensingState masterState = requireLoaded(STATE.getMaster());
            LicensingState currentState = requireLoaded(STATE.get());
            // Allocation totals are summed according to the master's limit type, the same type
            // that allocation uses.
            AllocationInfo allocationInfo =
                    licensedUnitsManagementService.getAllocatedUnitTotal(masterState.getLicenseUnitLimitType());
            response =
                    new ExtendedLicenseInfoResponse()
                            .setTotalAllocatedUnits(allocationInfo.getAllocated())
                            .setTotalAllocatedEc2InstanceUnits(allocationInfo.getAllocatedEc2Instances())
                            .setTotalAllocatedPhysicalServerUnits(allocationInfo.getAllocatedPhysicalServers())
                            .setTotalAllocatedPhysicalWorkstationUnits(allocationInfo.getAllocatedPhysicalWorkstations())
                            .setTotalAllocatedOffice365UserUnits(allocationInfo.getAllocatedOffice365Users())
                            .setTotalAllocatedOracleDatabaseUnits(allocationInfo.getAllocatedOracleDatabases())
                            .setTotalAllocatedNasSizeUnits(allocationInfo.getAllocatedTotalNasSize())
                            .setTotalAllocatedUnitsForRtr(allocationInfo.getAllocatedForRtr())
                            .setTotalAllocatedNasSizeSubscriptionUnits(
                                    allocationInfo.getAllocatedTotalNasSizeSubscription());

            Integer socketLimit = masterState.getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT, null);
            response.setGlobalSocketLimit(socketLimit);
            Integer socketLimitForRtr = masterState.getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR,
                    null);
            response.setGlobalSocketLimitForRtr(socketLimitForRtr);

            // The properties are copied into a new map, so later changes made through the response
            // do not reach the live state.
            response.setLicenseProperties(new HashMap<PROPERTY, Object>(currentState.getActiveProperties()));
        }

        return response;
    }

    /**
     * Returns null both when there is no state and when the state has no license.
     */
    public String getLicenseSerial() {
        LicensingState licensingState = STATE.get();
        if (licensingState == null) {
            return null;
        }

        ProductLicense license = licensingState.getLicense();
        return license != null ? license.getUuid() : null;
    }

    /**
     * True only when a state exists and carries a license.
     */
    public boolean hasLicense() {
        LicensingState licensingState = STATE.get();
        if (licensingState == null) {
            return false;
        }

        return licensingState.getLicense() != null;
    }

    public String getExpertLicensingReport() throws LicensingServiceException {
        return collectExpertLicensingReport.run();
    }

    /**
     * Only the tenant state is copied under the lock, giving a snapshot that later state changes
     * do not affect. The job and allocation support data are fetched after the lock is released,
     * and their host descriptions are refreshed before everything is bundled.
     */
    public SupportData getSupportData() {

        LicensingState stateCopy = null;
        synchronized (STATE) {
            LicensingState tenantState = STATE.get();
            if (tenantState != null) {
                stateCopy = LicensingState.copyOf(tenantState);
            }
        }

        com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData = licensingJobStatusService.getSupportData();
        com.company.product.services.licensing.allocation.model.SupportData supportData = licensedUnitsManagementService.getSupportData();
        updateDescriptions(supportData);

        return new SupportData(stateCopy, supportData, jobSupportData);
    }

    /**
     * Lets each hypervisor type's licensing integration refresh the description on every
     * identifier in the support data. The host map and the usage info are each skipped when null.
     */
    private void updateDescriptions(com.company.product.services.licensing.allocation.model.SupportData supportData) {
        IntegrationHolder<LicensingIntegration> integrationMap = integrationLocatorService.getIntegrations(
                LicensingIntegration.class);

        Map<String, UsedHostInfo> hostInfoMap = supportData.getHostToInfo();
        if (hostInfoMap != null) {
            for (UsedHostInfo usageHostInfo : hostInfoMap.values()) {
                // The integration is chosen by each identifier's own hypervisor type, so one
                // support snapshot can mix several types.
                LicensingIntegration integration = integrationMap.get(usageHostInfo.identifier().getHvType());
                integration.updateDescription(usageHostInfo.identifier());
            }
        }

        UsageInfo usageInfo = supportData.getUsageInfo();
        if (usageInfo != null) {
            List<LicensedUnitIdentifier> allIdentifiers = usageInfo.getAllLicensedUnitIdentifiers();
            for (LicensedUnitIdentifier lui : allIdentifiers) {
                LicensingIntegration integration = integrationMap.get(lui.getHvType());
                integration.updateDescription(lui);
            }
        }
    }

    /**
     * A job with no licensing status is not offending.
     */
    public boolean isOffending(Job job) throws LicensingJobStatusServiceException {
        LicensingJobStatus status = licensingJobStatusService.getFor(job);
        return status != null && status.isInOffendingState();
    }

    /**
     * The cluster-wide view is used only when tid is null and the caller is the master tenant. Any
     * other case counts usage for tid alone.
     */
    public ResourceUsageSummaryResponse getResourceUsageSummary(@N String tid) {
        ResourceUsageSummaryResponse response;

        synchronized (STATE) {
            // A non-master caller passing null still takes the per-tenant branch, and the null tid
            // is handed to the unit service as it is.
            boolean isMasterTenant = tid == null && MultitenancyInfoService.isMasterTenant();
            int sockets = isMasterTenant ?
                    licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.SOCKET) :
                    licensedUnitsManagementService.getUsedSocketCount(tid, null);

            int vms = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                    LICENSE_RESOURCE_TYPE.VM) :
                    licensedUnitsManagementService.getUsedVmCount(tid);

            int socketsForRtr = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                    LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.SOCKET_FOR_RTR) :
                    licensedUnitsManagementService.getUsedSocketCountForRtr(tid, null);

            int vmsForRtr = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                    LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.VM_FOR_RTR) :
                    licensedUnitsManagementService.getUsedVmCountForRtr(tid);

            int ec2InstanceCount = isMasterTenant ?
                    licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                            LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.EC2_INSTANCE) :
                    licensedUnitsManagementService.getUsedEc2InstanceCount(tid);

            int physicalServerCount = isMasterTenant ?
                    licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                            LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.PHYSICAL_SERVER) :
                    licensedUnitsManagementService.getUsedPhysicalServerCount(tid);

            int physicalWorkstationCount = isMasterTenant ?
                    licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                            LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.PHYSICAL_WORKSTATION) :
                    licensedUnitsManagementService.getUsedPhysicalWorkstationCount(tid);

            int office365UserCount = isMasterTenant ?
                    licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                            LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.OFFICE365) :
                    licensedUnitsManagementService.getUsedOffice365UserCount(tid);

            int oracleDatabaseCount = isMasterTenant?
                    licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(
                            LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.ORACLE_DB):
                    licensedUnitsManagementService.getUsedOracleDatabaseCount(tid);

            long totalNasSize = isMasterTenant ? licensedUnitsManagementService.getUsedNasCountAcrossAllTenants()
                    : licensedUnitsManagementService.getUsedNasCount(tid);

            // For the master, units allocated to remote tenants are added to local usage. The
            // general allocation and the RTR allocation go to sockets or to VMs depending on the
            // master's limit mode. For example, in SOCKET mode, 10 local sockets plus 4 remotely
            // allocated give 14, and the VM counts stay local.
            if (isMasterTenant) {
                AllocationInfo remoteAllocated = licensedUnitsManagementService.getAllocatedRemoteTenantUnitTotal();
                if (STATE.getMaster().getLicenseUnitLimitType() == LicensingConstants.LIMIT_MODE.SOCKET) {
                    sockets += remoteAllocated.getAllocated();
                    socketsForRtr += remoteAllocated.getAllocatedForRtr();
                } else {
                    vms += remoteAllocated.getAllocated();
                    vmsForRtr += remoteAllocated.getAllocatedForRtr();
                }

                ec2InstanceCount += remoteAllocated.getAllocatedEc2Instances();
                physicalServerCount += remoteAllocated.getAllocatedPhysicalServers();
                physicalWorkstationCount += remoteAllocated.getAllocatedPhysicalWorkstations();
                office365UserCount += remoteAllocated.getAllocatedOffice365Users();
                oracleDatabaseCount += remoteAllocated.getAllocatedOracleDatabases();
                totalNasSize += remoteAllocated.getAllocatedTotalNasSize();
            }

            // The NAS subscription limit is looked up for tid, or for the current tenant when tid
            // is null.
            response = new ResourceUsageSummaryResponse(
                    vms, sockets, ec2InstanceCount, physicalServerCount,
                    physicalWorkstationCount, office365UserCount, oracleDatabaseCount,
                    vmsForRtr, socketsForRtr,
                    totalNasSize, totalNasSize, getNasSizeSubscriptionLimit(tid));
        }

        return response;
    }

    /**
     * NAS usage of the enabled local tenants split into workload count and TB-model bytes.
     * <p>
     * For a master workload license whose subscription limit is absent or positive, the NAS
     * subscription size allocated to remote tenants is added to the bytes (saturating).
     */
    public static final class MasterNasUsageSplit {
        /**
         * The sum over tenants of the workload counts from
         * LicensingUtils.calculateUsedNasWorkloads.
         */
        private final int workloads;
        /**
         * The bytes each tenant counts under its NAS subscription limit, plus the remote share
         * described in the class comment.
         */
        private final long tbUsedBytes;

        public MasterNasUsageSplit(int workloads, long tbUsedBytes) {
            this.workloads = workloads;
            this.tbUsedBytes = tbUsedBytes;
        }

        public int getWorkloads() {
            return workloads;
        }

        public long getTbUsedBytes() {
            return tbUsedBytes;
        }
    }

    /**
     * Sums the two figures over the enabled local tenants under the lock, then adds the remote
     * subscription allocation when the master's license qualifies.
     */
    public MasterNasUsageSplit getMasterNasUsageSplit() {
        synchronized (STATE) {
            int workloads = 0;
            long tbUsedBytes = 0;
            for (String tenantId : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
                long usedNas = licensedUnitsManagementService.getUsedNasCount(tenantId);
                Long subLimit = getNasSizeSubscriptionLimit(tenantId);
                workloads += LicensingUtils.calculateUsedNasWorkloads(usedNas, subLimit, true);
                // With no limit, all of a tenant's used bytes count. A limit of 0 counts nothing,
                // and any other limit caps the count. For example, 800 used bytes with a limit of
                // 500 adds 500, with a limit of 0 adds 0, and with no limit adds 800.
                tbUsedBytes += (subLimit == null) ? usedNas :
                        (subLimit == 0 ? 0L : Math.min(usedNas, subLimit));
            }

            LicensingState masterState = STATE.getMaster();
            Long masterSubLimit = (masterState != null) ?
                    masterState.getLicenseNasSubscriptionUnitLimitValue() : null;
            // The remote share is added only for a workload license whose master subscription
            // limit is absent or above 0. A master limit of exactly 0 skips it.
            if (masterState != null && masterState.isWorkloadLicense()
                    && (masterSubLimit == null || masterSubLimit > 0)) {
                // The remote allocation is clamped to be non-negative and added with saturation,
                // so a huge value cannot overflow the long.
                tbUsedBytes = AllocationInfo.addSaturated(tbUsedBytes,
                        AllocationInfo.toNonNegative(licensedUnitsManagementService.getAllocatedRemoteTenantUnitTotal()
                                .getAllocatedTotalNasSizeSubscription()));
            }

            return new MasterNasUsageSplit(workloads, tbUsedBytes);
        }
    }

    /**
     * A null tid reads the current tenant's state. Returns null when there is no state, and the
     * callers above treat that as having no subscription limit.
     */
    private static Long getNasSizeSubscriptionLimit(@N String tid) {
        LicensingState state = (tid == null) ? STATE.get() : STATE.get(tid);
        return (state == null) ? null : state.getLicenseNasSubscriptionUnitLimitValue();
    }

    /**
     * excludedJobId is passed through so that the usage of that job can be left out. The two host
     * maps are fetched without tid, so they are not narrowed to one tenant.
     */
    public ResourceUsageDetailsResponse getResourceUsageDetails(@N String tid, @N Long excludedJobId) {
        ResourceUsageDetailsResponse response;
        synchronized (STATE) {
            ResourceUsageResponse usage = licensedUnitsManagementService.getResourceUsage(tid, excludedJobId);

            Map<String, Integer> usedHostsInfo = licensedUnitsManagementService.getUsedHostsInfo();
            Map<String, Integer> rtrUsedHostsInfo = licensedUnitsManagementService.getUsedHostsInfoForRtr();
            response = new ResourceUsageDetailsResponse(usage.getUsedHosts(),
                    usage.getUsedTenantHosts(), usage.getUsedVms(), usage.getUsedEc2Instances(),
                    usage.getUsedPhysicalServers(), usage.getUsedPhysicalWorkstations(), usage.getUsedOffice365Users(),
                    usage.getUsedOracleDatabases(), usage.getUsedTotalNasSize(), usedHostsInfo,
                    usage.getUsedHostsForRtr(), usage.getUsedTenantHostsForRtr(), usage.getUsedVmsForRtr(), rtrUsedHostsInfo);
        }

        return response;
    }

    /**
     * Installs the stored try-full license, then clears its stored content and sets the flag. A
     * failure during install leaves both settings unchanged. Every failure, including the
     * missing-license one thrown here, reaches the caller wrapped in LicensingServiceException.
     */
    public void tryFullFunctionality() throws LicensingServiceException {
        try {
            ProductLicense productLicense = getSecondLicense();
            if (productLicense == null) {
                throw new LicensingServiceException(Lang.get("services.licensing.try.full.functionality.no.license"));
            }

            installLicenseOperation.run(productLicense);
            // The content is cleared without a change notification, while the flag is set with an
            // ordinary setValue.
            settingsService.setValueSilent("system.licensing.try.full.license.content", null);
            settingsService.setValue("system.licensing.try.full.license.flag", Boolean.TRUE.toString());
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * The stored text is read as UTF-8 bytes, decoded from Base64, then deserialized by the
     * license service. Returns null when the setting is absent.
     */
    private ProductLicense getSecondLicense() throws Exception {
        String license = settingsService.getValue("system.licensing.try.full.license.content");
        if (license == null) {
            return null;
        }

        byte[] bytes = license.getBytes(StandardCharsets.UTF_8);
        return licenseService.deserialize(Base64.decodeBase64(bytes));
    }

    /**
     * Can be used once per product version. The activation check runs outside the try, so its
     * SettingServiceException propagates unwrapped, and so does the already-used exception.
     */
    public void tryAllFeatures() throws LicensingServiceException, SettingServiceException {
        if (isTryAllFeaturesActivated()) {
            throw new LicensingServiceException(Lang.get("services.licensing.try.all.features.used"));
        }

        try {
            // An inactive trial in the license database is preferred. The Base64 copy kept in
            // settings is used only when none is found there.
            Optional<ProductLicense> inactiveTrialLicense =
                    licenseService.getInactiveTrialProductLicenseFromDatabase();
            if (!inactiveTrialLicense.isPresent()) {
                Optional<ProductLicense> inactiveTrialLicenseOptional = getTrialProductLicenseFromSettingDatabase();
                if (!inactiveTrialLicenseOptional.isPresent()) {
                    throw new LicensingServiceException(
                            Lang.get("services.licensing.try.all.features.no.license"));
                }
                inactiveTrialLicense = inactiveTrialLicenseOptional;
            }

            // Reinstalls the trial without skipping the allocation check and with trial reinstall
            // allowed.
            installProductLicense(inactiveTrialLicense.get(), false, true);

            // The version marker is written only after a successful install, so a failed attempt
            // can be retried.
            String productVersion = VersionService.getProductVersion().getShortVersion();
            settingsService.setValue("system.licensing.try.all.features.version", productVersion);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Returns empty when the setting is absent. Otherwise the stored text is decoded from Base64
     * and deserialized. A decoding or deserialization failure propagates as the declared
     * exceptions.
     */
    Optional<ProductLicense> getTrialProductLicenseFromSettingDatabase()
            throws SettingServiceException, LicensingApiServiceException {
        String license = settingsService.getValue("system.licensing.try.all.features.content");
        if (license == null) {
            return Optional.empty();
        }

        byte[] bytes = license.getBytes(StandardCharsets.UTF_8);
        ProductLicense productLicense = licenseService.deserialize(Base64.decodeBase64(bytes));
        return Optional.of(productLicense);
    }

    /**
     * Counts as activated when a stored version exists and VersionComparator, with the arguments
     * used here, reports it equal to the running short version. An empty or missing stored value
     * means try-all-features has not been used.
     */
    public boolean isTryAllFeaturesActivated() throws SettingServiceException {
        String productVersion = getProductVersion().getShortVersion();
        String tryAllFeatureVersionUsed = settingsService.getValue("system.licensing.try.all.features.version");

        return !StringUtils.isEmpty(tryAllFeatureVersionUsed) && (VersionComparator.compare(productVersion, tryAllFeatureVersionUsed,
                2) == 0);
    }

    /**
     * The activation check reads the version through this instance method, while tryAllFeatures
     * calls VersionService directly.
     */
    ProductVersion getProductVersion() {
        return VersionService.getProductVersion();
    }

    /**
     * Queues the cross-tenant compliance sweep as a system task and returns at once.
     */
    public void runCheckAllJobsForAllEnabledTenants() {
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check.all.tenants.job"),
                BasicAccountInfo.createSystem(),
                factory -> {
                    checkAllJobsLicenseComplianceForAllEnabledTenants();
                });
    }

    /**
     * Unlike updateLimitedModeForAllEnabledTenants, this loop includes the master tenant. Each
     * check runs as system inside that tenant's context, so the operation resolves the tenant's
     * own entry from STATE.
     */
    public void checkAllJobsLicenseComplianceForAllEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    checkAllJobsForLicenseComplianceOperation.run(STATE);
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Iterates the enabled local tenants from getEnabledLocalTenants. For each one it refreshes
     * limited-mode properties on that tenant's state, then rechecks job compliance in the same
     * tenant context.
     */
    public void updateLimitedModeForAllEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    STATE.get().updateLimitedModeProps(true);
                    checkAllJobsForLicenseComplianceOperation.run(STATE);
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Queued so that install paths can return first. A LicensingServiceException inside the task
     * is reported to the alerter and never reaches the caller.
     */
    public void runCheckAllLicenseCompliance() {
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check"), BasicAccountInfo.createSystem(),
                factory -> {
                    try {
                        checkAllJobsForLicenseComplianceOperation.run(STATE);
                    } catch (LicensingServiceException e) {
                        alerter.error(e);
                    }
                });
    }

    /**
     * The synchronous form of the compliance sweep. Its exception reaches the caller.
     */
    public void checkAllJobsLicenseCompliance() throws LicensingServiceException {
        checkAllJobsForLicenseComplianceOperation.run(STATE);
    }

    public void checkAndUpdateJobUsage(Long jobId) throws LicensingServiceException {
        checkJobForLicenseComplianceOperation.checkAndUpdateJobUsage(jobId, STATE);
    }

    /**
     * Runs the two steps in order inside one queued task. Each step has its own catch, so a
     * failure updating the job's usage still lets the all-jobs check run.
     */
    public void checkJobLicenseCompliance(final Long jobId) {
        taskExecutorService.queue(Lang.get("services.licensing.task.job.check"), BasicAccountInfo.createSystem(),
                factory -> {
                    try {
                        checkAndUpdateJobUsage(jobId);
                    } catch (LicensingServiceException e) {
                        alerter.error(e);
                    }
                    try {
                        checkAllJobsLicenseCompliance();
                    } catch (LicensingServiceException e) {
                        alerter.error(e);
                    }
                });
    }

    /**
     * Pure delegation. The operation decides how the elapsed time and the useAbsolute flag are
     * applied.
     */
    public void accountElapsedTime(final long elapsedMillis, final long nowMillis, final boolean useAbsolute) {
        accountElapsedTimeOperation.run(elapsedMillis, nowMillis, useAbsolute);
    }

    /**
     * NORMAL is returned when the master has no state and is also the fallback when the property
     * is unset.
     */
    public TIMING_MODE getTimingMode() {
        synchronized (STATE) {
            LicensingState master = STATE.getMaster();
            return master == null ? TIMING_MODE.NORMAL : master.getProperty(LicensingConstants.PROPERTY.SYS_TIMING_MODE,
                    TIMING_MODE.NORMAL);
        }
    }

    /**
     * The counter is read from the hive rather than from the in-memory state. Any failure is
     * wrapped.
     */
    public int getRestoreCounter() throws LicensingServiceException {
        try {
            synchronized (STATE) {
                HiveLicensingState hiveState = hive.load();
                return hiveState.getRestoreCounter();
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Returns silently when the current tenant has no state. Otherwise the state's counter is set
     * and persisted, so it reaches the hive only for the master tenant with an installed license.
     */
    public void setRestoreCounter(int counter) throws LicensingServiceException {
        try {
            synchronized (STATE) {
                LicensingState licensingState = STATE.get();
                if (licensingState == null) {
                    return;
                }

                licensingState.updateRestoreCounter(counter);
                persistState(licensingState);
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Starts from the hive's counter rather than the state's. A negative stored counter is left as
     * it is. Otherwise it is raised by one and persisted, so a stored 2 becomes 3.
     */
    void increaseRestoreCounter() throws LicensingServiceException {
        try {
            synchronized (STATE) {
                LicensingState licensingState = STATE.get();
                if (licensingState == null) {
                    return;
                }

                HiveLicensingState hiveState = hive.load();
                int counter = hiveState.getRestoreCounter();
                if (counter < 0) {
                    return;
                }

                counter++;
                licensingState.updateRestoreCounter(counter);
                persistState(licensingState);
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * No limit means the restore limit is never reached. The counter is compared with >=, so a
     * counter of 3 against a limit of 3 counts as reached.
     */
    public boolean isRestoreLimitReached() throws LicensingServiceException {
        Integer restoreLimit = getRestoreLimit();
        int counter = getRestoreCounter();
        return restoreLimit != null && counter >= restoreLimit;
    }

    /**
     * Reads the limit from the active license's properties, keyed by the enum's string form and
     * stored as a String. It returns null when there is no license or no such property, and a
     * non-numeric value fails and is wrapped.
     */
    public Integer getRestoreLimit() throws LicensingServiceException {
        try {
            ProductLicense activeLicense = licenseService.getActiveProductLicense();
            String restoreSystemLimitStr = activeLicense == null ? null : (String) activeLicense.getProperties().get(
                    LicensingConstants.PROPERTY.SELF_BACKUP_RESTORE_LIMIT.toString());
            Integer restoreLimit = restoreSystemLimitStr == null ? null : Integer.valueOf(restoreSystemLimitStr);
            return restoreLimit;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Always saves to the status service. The hive is written only when a license is installed and
     * the caller is the master tenant. Errors are reported to the alerter and not rethrown, so
     * callers carry on as if persisting had succeeded.
     */
    private void persistState(LicensingState licensingState) {
        try {
            licensingStatusService.saveState(licensingState);
            if (licensingState.hasLicenseInstalled()) {
                if (MultitenancyInfoService.isMasterTenant()) {
                    hive.save(licensingState);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Delegates the removal of tid's unit allocation.
     */
    public void removeAllocatedUnits(String tid) {
        licensedUnitsManagementService.removeAllocatedUnits(tid);
    }

    /**
     * Reads the flag from the master's state under the lock.
     */
    public boolean isWorkloadLicense() {
        synchronized (STATE) {
            return STATE.getMaster().isWorkloadLicense();
        }
    }

    /**
     * Wraps any Throwable from the license service in LicensingServiceException.
     */
    public Boolean isPreviousLocalLicenseWorkload(String preferredLicenseUuid, String generatedLicenseUuid)
            throws LicensingServiceException {
        try {
            return licenseService.isPreviousLocalLicenseWorkload(preferredLicenseUuid, generatedLicenseUuid);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * SOCKET is returned when the master has no state.
     */
    public LIMIT_MODE getLicensingMode()
    {
        synchronized (STATE)
        {
            LicensingState licensingState = STATE.getMaster();
            if (licensingState != null)
            {
                return licensingState.getLicenseUnitLimitType();
            }
            return LIMIT_MODE.SOCKET;
        }
    }

    /**
     * The master state decides the type, and a master without an installed license reports TRIAL.
     */
    public LicensingConstants.TYPE getLicenseType()
    {
        synchronized (STATE)
        {
            LicensingState currentState = STATE.getMaster();
            boolean installed = currentState.hasLicenseInstalled();
            if (installed)
            {
                return currentState.getLicenseType();
            }
            else
            {
                return LicensingConstants.TYPE.TRIAL;
            }
        }
    }
}
