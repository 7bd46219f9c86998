/*
 * Keeps the locally installed license in step with a license that the MSP allocates to this
 * tenant. loadFromMspIfAllowed checks the stored MSP record and resolves license-allocation
 * support, from capabilities or a remote authorization check. It then fetches the allocation,
 * verifies its signature and installs it, while restoreLocalLicense removes an allocated or
 * generated license and records which local license is back in place. A disconnect starts a
 * retention window whose deadline and last-observed time carry their own signature;
 * shouldRestoreForRetention restores the local license when that window ends, fails verification
 * or the clock goes backwards. The fields loadedLicenseUuid, reinstallPendingUuid and
 * mspCapabilities persist across calls, and the install and restore steps run under
 * licenseStateLock.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetRemoteTenantAllocatedLicenseResponse;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils.LicenseAllocationSupport;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.license.MspAllocatedLicenseSignatureUtils;
import com.company.product.services.msp.standalone.event.MSPLicenseAllocationRetentionEvent;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.LicenseAllocationRetentionUtils;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps an MSP-allocated license aligned with the active tenant. When an MSP override is active and
 * capabilities are supported, the latest allocated license wins; otherwise any existing MSP override
 * is restored to the local tenant license.
 */
@Service
public class MspAllocatedLicenseService {

    /**
     * 3,600,000 ms; getRemainingRetentionHours divides by it and rounds up, so any partial hour
     * counts as a whole one.
     */
    private static final long MILLIS_PER_HOUR = 60L * 60L * 1000L;
    /**
     * 60,000 ms; the minute getters divide by it with integer division, so partial minutes are
     * dropped.
     */
    private static final long MILLIS_PER_MINUTE = 60L * 1000L;

    /**
     * Source of the single stored MSP record that every method re-reads through getMSP, and the
     * sink for all persisted allocation and retention fields.
     */
    @Autowired
    private MspService mspService;

    /**
     * Performs the actual install of an allocated license and the restore of a local one.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Answers which product license is active and whether a license is a generated child-tenant
     * license; these answers drive most restore decisions here.
     */
    @Autowired
    private LicenseService licenseService;

    /**
     * Provides the installation uuid that is bound into every allocation signature, every
     * retention-state signature and every request sent to the MSP.
     */
    @Autowired
    private ConfigurationInfoService configurationInfoService;

    /**
     * All warnings, info messages and caught errors from this service are reported through this
     * alerter.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * Serializes changes to loadedLicenseUuid together with the persisted allocation state. Java
     * monitors are reentrant, so restoreLocalLicense can take it again while a caller already
     * holds it.
     */
    private final Object licenseStateLock = new Object();

    /**
     * Uuid of the allocated license this instance installed or confirmed as installed; cleared by
     * every successful restore. isAllocatedLicenseActive prefers it over the persisted uuid, and
     * it is volatile so unlocked readers such as isAllocationSuspected see the latest value.
     */
    private volatile String loadedLicenseUuid;

    /**
     * Uuid of an allocated license whose install failed. While set, loadFromMspIfAllowed does not
     * treat the same license and signature as already installed.
     */
    private volatile String reinstallPendingUuid;

    /** Capabilities last received from the MSP; null means unknown. */
    private volatile Set<String> mspCapabilities;

    /** Records the capabilities advertised by the MSP in a successful capability exchange. */
    public void onMspCapabilitiesReceived(List<String> capabilities) {
        // Replaces any earlier set as a whole, so capabilities the MSP no longer advertises are
        // forgotten.
        mspCapabilities = Collections.unmodifiableSet(MspCapabilityUtils.normalize(capabilities));
    }

    /**
     * Uses capabilities received during this instance's lifetime first and falls back to the
     * persisted column only when none have arrived yet; callers that get UNKNOWN back ask the MSP
     * directly.
     */
    private LicenseAllocationSupport getLicenseAllocationSupport(final MSPInfo msp) {
        Set<String> caps = mspCapabilities;
        if (caps == null && msp.getCapabilities() != null) {
            caps = MspCapabilityUtils.fromColumnValue(msp.getCapabilities());
        }
        return MspCapabilityUtils.getLicenseAllocationSupport(msp.getVersion(), caps);
    }

    /**
     * Used right after a successful remote check: the peer version the MSP reports wins over the
     * stored version, and capabilities come from the field that checkMspCapabilities has just set,
     * not from the persisted column.
     */
    private LicenseAllocationSupport getLicenseAllocationSupport(
            final MSPInfo msp, final CheckRemoteTenantAuthorizationResponseDto response) {
        final String peerVersion = response.getMtVersion() != null
                ? response.getMtVersion() : msp.getVersion();
        return MspCapabilityUtils.getLicenseAllocationSupport(peerVersion, mspCapabilities);
    }

    /**
     * Sends the local product version for authorization; only an OK response overwrites
     * mspCapabilities, so a failed or null response leaves earlier knowledge in place. The
     * response is returned as is, possibly null, for the caller to classify.
     */
    private CheckRemoteTenantAuthorizationResponseDto checkMspCapabilities(
            final MSPInfo msp) throws Exception {
        final CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(
                msp, VersionService.getProductVersion().getVersion());

        if (response != null && response.isOK()) {
            onMspCapabilitiesReceived(response.getMtCapabilities());
        }

        return response;
    }

    /**
     * Synchronizes the local licensing state with the MSP-allocated license (or restores the local
     * license if MSP did not provision one). Returns {@code true} only when a verified allocated
     * license ended up installed locally; {@code false} otherwise.
     */
    public boolean loadFromMspIfAllowed() throws MspServiceException {
        // Reads the MSP record as the master system and delegates; any Throwable, including
        // Errors, is wrapped into MspServiceException.
        try {
            final MSPInfo msp = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) mspService.getMSP();
                }
            }.runAsMasterSystem();
            return loadFromMspIfAllowed(msp);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Gates on the opt-out flag and password, resolves allocation support, fetches the allocation,
     * verifies it, then installs under the lock after re-reading the record. Returns true only
     * when the allocation was installed or was already installed with the same signature.
     */
    public boolean loadFromMspIfAllowed(final MSPInfo msp) throws MspServiceException {
        try {
            // Only an explicit Boolean.FALSE counts as an opt-out; a null flag is treated as
            // allowing the override.
            if (msp == null || Boolean.FALSE.equals(msp.getAllowMspLicenseOverride())) {
                restoreLocalLicense(msp);
                return false;
            }
            // A stored password equal to this literal is treated like a missing one: the local
            // license is restored and no remote call is made.
            if (msp.getPassword() == null || "$FAKE_PASSWORD$".equals(msp.getPassword())) {
                restoreLocalLicense(msp);
                alerter.l7warn("services.st.msp.allocated.license.skip.no.password");
                return false;
            }

            LicenseAllocationSupport capabilityStatus = getLicenseAllocationSupport(msp);

            // When support is unknown, the MSP is asked directly. A rejected check returns false
            // without restoring the local license, so an allocation already installed stays in
            // place; only TENANT_DELETED triggers a restore.
            if (LicenseAllocationSupport.UNKNOWN == capabilityStatus) {
                final CheckRemoteTenantAuthorizationResponseDto response = checkMspCapabilities(msp);
                if (response == null || !response.isOK()) {
                    if (response != null && AbstractConnectionResponse.RESULT.TENANT_DELETED == response.getResult()) {
                        // Restores the local license, deletes the MSP record and dismisses the
                        // retention alarm; the warning below is still raised and false returned.
                        removeMspOfDeletedTenant(msp);
                    }
                    alerter.l7warn("services.st.msp.allocated.license.load.failed",
                            response != null ? response.getResult() : null,
                            response != null ? response.getReason() : null);
                    return false;
                }
                // Recomputed with the peer version and capabilities from this response, so a
                // just-upgraded MSP is recognized in the same call.
                capabilityStatus = getLicenseAllocationSupport(msp, response);
            }

            // An MSP without allocation support can never supply a license, so any earlier
            // override is undone.
            if (LicenseAllocationSupport.UNSUPPORTED == capabilityStatus) {
                restoreLocalLicense(msp);
                alerter.l7info("services.st.msp.allocated.license.skip.unsupported",
                        msp.getVersion());
                return false;
            }

            final ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(
                    msp.getHost(), msp.getPort(),
                    5000, 2 * 60 * 1000);
            final MultitenancyManagement multitenancyManagement =
                    adaptorBuilder.build(MultitenancyManagement.class);

            // createRequest sends credentials, stUuid, tenant uuid, installation uuid and local
            // capabilities.
            final GetRemoteTenantAllocatedLicenseResponse response =
                    multitenancyManagement.getRemoteTenantAllocatedLicense(createRequest(msp));

            // Handled the same way as a failed capability check: the local license is not restored
            // here unless the tenant was deleted.
            if (response == null || !response.isOK()) {
                if (response != null && AbstractConnectionResponse.RESULT.TENANT_DELETED == response.getResult()) {
                    removeMspOfDeletedTenant(msp);
                }
                alerter.l7warn("services.st.msp.allocated.license.load.failed",
                        response != null ? response.getResult() : null,
                        response != null ? response.getReason() : null);
                return false;
            }

            // An inactive allocation, or one without a license, still updates the tenant uuid
            // first so later requests use the uuid the MSP reports; then the local license comes
            // back.
            if (!response.isAllocationActive() || response.getProductLicense() == null) {
                synchronizeTenantUuid(msp, response.getTenantUuid());
                restoreLocalLicense(msp);
                alerter.l7info("services.st.msp.allocated.license.inactive");
                return false;
            }

            final ProductLicense productLicense = response.getProductLicense();
            final String signature = response.getProductLicenseSignature();
            // The resolved hours value is the one both verified in the signature and later
            // persisted, so a later check from the stored record uses the same number.
            final int retentionHours = LicenseAllocationRetentionUtils.resolve(response.getAllocationRetentionHours());

            // The signature is checked against the tenant uuid the MSP reports, because the stored
            // uuid is replaced only after verification succeeds.
            final String verificationTenantUuid =
                    response.getTenantUuid() != null ? response.getTenantUuid() : msp.getUuid();
            // Any mismatch in license, signature, retention hours, tenant uuid, stUuid,
            // installation uuid or password restores the local license instead of installing.
            if (!isValidAllocatedLicense(productLicense, signature, retentionHours,
                    msp, verificationTenantUuid)) {
                restoreLocalLicense(msp);
                alerter.l7warn("services.st.msp.allocated.license.invalid.signature");
                return false;
            }

            // The reported tenant uuid is persisted only once the allocation has been verified.
            synchronizeTenantUuid(msp, response.getTenantUuid());

            // The record is read again under the lock because the opt-out may have changed during
            // the network calls; every later step uses this fresh copy.
            synchronized (licenseStateLock) {
                final MSPInfo current = mspService.getMSP();
                if (current == null || Boolean.FALSE.equals(current.getAllowMspLicenseOverride())) {
                    restoreLocalLicense(current);
                    return false;
                }

                // Same uuid and signature already persisted, active and valid: no reinstall, but
                // the in-memory marker is set in case this instance had not recorded it yet.
                if (isUnchangedActiveAllocatedLicense(
                        current, productLicense, signature, retentionHours)) {
                    loadedLicenseUuid = productLicense.getUuid();
                    return true;
                }

                final String newLicenseUuid = productLicense.getUuid();
                // Computed before the install changes the active license, otherwise the fallback
                // would point at the allocated license itself.
                final String preservedLocalUuid =
                        resolveLocalLicenseUuidBeforeMsp(current, productLicense);

                // Persisted before installing so that compensateFailedInstall can put back the
                // snapshot held in current if the install fails.
                updateLoadedAllocationState(current, newLicenseUuid, preservedLocalUuid,
                        retentionHours, signature);
                try {
                    licensingService.installMspAllocatedLicense(productLicense);
                    // A reinstall pending marker is only valid until the next successful install.
                    reinstallPendingUuid = null;
                } catch (Throwable installError) {
                    // Mark the pending uuid so the next attempt with the same (sig, uuid) does not
                    // short-circuit. Clear it as soon as installMspAllocatedLicense succeeds again.
                    reinstallPendingUuid = newLicenseUuid;
                    // Compensates, then rethrows; the outer catch wraps the error into
                    // MspServiceException.
                    compensateFailedInstall(current, productLicense, signature, retentionHours);
                    throw installError;
                }
                // The marker is set only after a successful install.
                loadedLicenseUuid = newLicenseUuid;
            }

            alerter.l7info("services.st.msp.allocated.license.loaded");
            return true;
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Always false in multitenancy mode. Otherwise it may restore the local license as a side
     * effect when the active allocation fails verification or its retention window has ended.
     */
    public boolean isAllocatedLicenseActive() {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return false;
        }

        try {
            synchronized (licenseStateLock) {
                final MSPInfo msp = mspService.getMSP();
                // The in-memory marker wins; the persisted uuid covers an instance that has not
                // loaded the allocation itself.
                final String expectedUuid = loadedLicenseUuid != null ? loadedLicenseUuid
                        : (msp != null ? msp.getMspAllocatedLicenseUuid() : null);
                if (msp == null || Boolean.FALSE.equals(msp.getAllowMspLicenseOverride())) {
                    return false;
                }
                final ProductLicense activeLicense = licenseService.getActiveProductLicense();
                final boolean activeLicenseUuidMatches =
                        activeLicense != null && expectedUuid != null
                                && expectedUuid.equals(activeLicense.getUuid());
                // The active license is not the expected allocation. If it is nonetheless a
                // generated child-tenant license, it is treated as an unverified allocation and
                // the local license is restored.
                if (!activeLicenseUuidMatches) {
                    if (licenseService.isGeneratedChildTenantLicense(activeLicense)) {
                        alerter.l7warn("services.st.msp.allocated.license.invalid.signature");
                        return restoreLocalLicenseAndCheckStillActive(msp, activeLicense.getUuid());
                    }
                    return false;
                }

                // Resolved from the persisted hours so that the signature check uses the same
                // value that was stored at install time.
                final int retentionHours = resolveRetentionHours(msp);
                // Re-verified against the persisted signature and the stored tenant uuid on every
                // call, so a changed password or installation uuid invalidates the allocation.
                if (!isValidAllocatedLicense(activeLicense,
                        msp.getMspAllocatedLicenseSignature(), retentionHours, msp)) {
                    alerter.l7warn("services.st.msp.allocated.license.invalid.signature");
                    return restoreLocalLicenseAndCheckStillActive(msp, expectedUuid);
                }

                // Besides deciding expiry, this call advances the signed last-observed time when
                // the window is still open.
                if (shouldRestoreForRetention(msp, retentionHours)) {
                    alerter.l7info("services.st.msp.allocated.license.retention.expired");
                    return restoreLocalLicenseAndCheckStillActive(msp, expectedUuid);
                }

                return true;
            }
        } catch (Throwable e) {
            alerter.error(e);
            // On any failure, the answer falls back to whether an allocation is suspected, so an
            // error does not on its own report the allocation as gone.
            return isAllocationSuspected();
        }
    }

    /**
     * True when the override is not opted out and any trace of an allocation exists, either in
     * memory or in any persisted allocation field, even if the allocated license is not the active
     * one.
     */
    public boolean isLicenseInformationRestricted() {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return false;
        }
        try {
            synchronized (licenseStateLock) {
                final MSPInfo msp = mspService.getMSP();
                return msp != null
                        && !Boolean.FALSE.equals(msp.getAllowMspLicenseOverride())
                        && (loadedLicenseUuid != null
                                || msp.getMspAllocatedLicenseUuid() != null
                                || hasMspAllocatedLicenseState(msp));
            }
        } catch (Throwable e) {
            alerter.error(e);
            // Errors fall back to isAllocationSuspected, as in isAllocatedLicenseActive.
            return isAllocationSuspected();
        }
    }

    /**
     * Returns true only when this call restored the local license because retention ended; errors
     * are logged and reported as false.
     */
    public boolean expireIfRetentionExpired() {
        try {
            synchronized (licenseStateLock) {
                final MSPInfo msp = mspService.getMSP();
                if (msp == null
                        || !shouldRestoreForRetention(msp, resolveRetentionHours(msp))) {
                    return false;
                }
                alerter.l7info("services.st.msp.allocated.license.retention.expired");
                restoreLocalLicense(msp);
                return true;
            }
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Reads without the lock and never writes. Example: 1.5 hours left is 5,400,000 ms, which
     * divided by 3,600,000 gives 1.5 and rounds up to 2.
     */
    public int getRemainingRetentionHours() {
        try {
            final MSPInfo msp = mspService.getMSP();
            if (msp == null || msp.getMspAllocatedLicenseDisconnectedAt() == null) {
                // Not disconnected, or no record: the full resolved retention period is reported
                // as remaining.
                return resolveRetentionHours(msp);
            }
            final long remainingMs =
                    resolveRetentionExpiresAt(msp, resolveRetentionHours(msp)).getMillis()
                            - DateTime.now().getMillis();
            // A passed deadline reports 0 rather than a negative count.
            if (remainingMs <= 0) {
                return 0;
            }
            return (int) Math.ceil(remainingMs / (double) MILLIS_PER_HOUR);
        } catch (Throwable throwable) {
            alerter.error(throwable);
            return 0;
        }
    }

    /**
     * Same rules as getRemainingRetentionHours but in minutes, truncated. Example: 89,999 ms left
     * gives 1; not disconnected with 48 retention hours gives 2880.
     */
    public long getRemainingRetentionMinutes() {
        try {
            final MSPInfo msp = mspService.getMSP();
            if (msp == null || msp.getMspAllocatedLicenseDisconnectedAt() == null) {
                return resolveRetentionHours(msp) * 60L;
            }
            final long remainingMs =
                    resolveRetentionExpiresAt(msp, resolveRetentionHours(msp)).getMillis()
                            - DateTime.now().getMillis();
            return remainingMs <= 0 ? 0 : remainingMs / MILLIS_PER_MINUTE;
        } catch (Throwable throwable) {
            alerter.error(throwable);
            return 0;
        }
    }

    /**
     * Minutes since the stored disconnect time; a clock set before that time yields 0 instead of a
     * negative value.
     */
    public long getElapsedDisconnectMinutes() {
        try {
            final MSPInfo msp = mspService.getMSP();
            if (msp == null || msp.getMspAllocatedLicenseDisconnectedAt() == null) {
                return 0;
            }
            final long elapsedMs =
                    DateTime.now().getMillis()
                            - msp.getMspAllocatedLicenseDisconnectedAt().getMillis();
            return elapsedMs <= 0 ? 0 : elapsedMs / MILLIS_PER_MINUTE;
        } catch (Throwable throwable) {
            alerter.error(throwable);
            return 0;
        }
    }

    /**
     * Only the first disconnect is recorded; later calls while still disconnected leave the
     * original time, so the window cannot be extended by repeated disconnects.
     */
    public void markAllocatedLicenseDisconnected(final DateTime disconnectedAt)
            throws MspServiceException {
        try {
            synchronized (licenseStateLock) {
                final MSPInfo msp = mspService.getMSP();
                if (msp == null || msp.getMspAllocatedLicenseDisconnectedAt() != null) {
                    return;
                }

                DateTime retentionExpiresAt = null;
                DateTime lastObservedAt = null;
                String retentionStateSignature = null;
                // A retention window is created and signed only when an allocated license uuid is
                // stored; otherwise only the disconnect time is written, with the other three
                // values null.
                if (msp.getMspAllocatedLicenseUuid() != null) {
                    final int retentionHours = resolveRetentionHours(msp);
                    // Example: a disconnect at 10:00 with 48 retention hours expires at 10:00 two
                    // days later.
                    retentionExpiresAt = disconnectedAt.plusHours(retentionHours);
                    // The last-observed time starts at the disconnect time;
                    // shouldRestoreForRetention moves it forward and treats any current time
                    // before it as a clock rollback.
                    lastObservedAt = disconnectedAt;
                    retentionStateSignature = signRetentionState(
                            msp, retentionHours, disconnectedAt, retentionExpiresAt, lastObservedAt);
                }
                mspService.markMspAllocatedLicenseDisconnected(
                        disconnectedAt, retentionExpiresAt, lastObservedAt, retentionStateSignature);
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * True only when an allocated license uuid and a disconnect time are both stored; read as the
     * master system without the lock, and errors report false.
     */
    public boolean hasDisconnectedRetentionState() {
        try {
            final MSPInfo msp = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) mspService.getMSP();
                }
            }.runAsMasterSystem();
            return msp != null
                    && msp.getMspAllocatedLicenseUuid() != null
                    && msp.getMspAllocatedLicenseDisconnectedAt() != null;
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Returns null when there is no record or when reading fails.
     */
    public DateTime getDisconnectedAt() {
        try {
            final MSPInfo msp = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) mspService.getMSP();
                }
            }.runAsMasterSystem();
            return msp == null ? null : msp.getMspAllocatedLicenseDisconnectedAt();
        } catch (Throwable e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Public entry point that reads the record as the master system; any failure is wrapped into
     * MspServiceException.
     */
    public void restoreLocalLicense() throws MspServiceException {
        try {
            final MSPInfo msp = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) mspService.getMSP();
                }
            }.runAsMasterSystem();
            restoreLocalLicense(msp);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Drops the in-memory allocated-license marker and restores the local license metadata without
     * contacting the MSP. Returns {@code false} when there was no allocation state to discard.
     */
    public boolean discardMigratedAllocation() throws MspServiceException {
        try {
            // The record is read before the lock is taken, and the decisions below use this copy.
            final MSPInfo msp = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) mspService.getMSP();
                }
            }.runAsMasterSystem();

            synchronized (licenseStateLock) {
                final boolean hasAllocationState =
                        msp != null && hasMspAllocatedLicenseState(msp);
                final ProductLicense activeLicense = licenseService.getActiveProductLicense();
                final boolean generatedLicenseActive =
                        licenseService.isGeneratedChildTenantLicense(activeLicense);
                // Nothing to discard: no persisted allocation field and no generated child-tenant
                // license active, so nothing is changed.
                if (!hasAllocationState && !generatedLicenseActive) {
                    return false;
                }

                // Cleared first so that restoreLocalLicense resolves the license to remove from
                // the persisted uuid or the fallback, not from a stale marker.
                loadedLicenseUuid = null;
                // A full restore is needed when an allocated uuid is stored or a generated license
                // is active; the active generated license uuid is the fallback in case nothing
                // else identifies it.
                if ((msp != null && msp.getMspAllocatedLicenseUuid() != null)
                        || generatedLicenseActive) {
                    final String fallbackGeneratedLicenseUuid =
                            generatedLicenseActive ? activeLicense.getUuid() : null;
                    restoreLocalLicense(msp, fallbackGeneratedLicenseUuid);
                } else {
                    // Reaching this branch means hasAllocationState was true, so msp is non-null;
                    // only leftover fields without an allocated uuid exist, so they are reset
                    // while the stored local uuid is kept.
                    mspService.updateMspAllocatedLicenseState(
                            null, msp.getLocalLicenseUuidBeforeMsp());
                }

                alerter.l7info("services.st.msp.allocated.license.migration.discarded");
            }
            return true;
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Re-signs the stored retention state with the updated MSP password, keeping the retained timer
     * unchanged. Returns the current signature when nothing needs to be re-signed.
     */
    public String resignRetentionStateForPassword(final MSPInfo stored, final MSPInfo updated) {
        // Returns the current signature unless a complete, signed, disconnected retention state
        // exists and the password changes to a new non-empty value; a null stored record always
        // yields null here.
        final String currentSignature = stored != null
                ? stored.getMspAllocatedLicenseRetentionStateSignature() : null;
        try {
            if (currentSignature == null
                    || updated == null
                    || StringUtils.isEmpty(updated.getPassword())
                    || Objects.equals(stored.getPassword(), updated.getPassword())
                    || stored.getMspAllocatedLicenseDisconnectedAt() == null
                    || stored.getMspAllocatedLicenseRetentionExpiresAt() == null
                    || stored.getMspAllocatedLicenseLastObservedAt() == null) {
                return currentSignature;
            }
            final int retentionHours = resolveRetentionHours(stored);
            final DateTime expiresAt = stored.getMspAllocatedLicenseRetentionExpiresAt();
            final DateTime lastObservedAt = stored.getMspAllocatedLicenseLastObservedAt();
            // The old state is verified with the old password before re-signing, so a state that
            // is already invalid is not given a fresh valid signature.
            if (!isRetentionStateValid(
                    stored, retentionHours, expiresAt, lastObservedAt)) {
                return currentSignature;
            }
            // Signs with the updated record's tenant uuid, stUuid and new password but keeps every
            // stored timestamp, so the deadline and last-observed time stay exactly as before.
            return signRetentionState(
                    updated, stored.getMspAllocatedLicenseUuid(),
                    stored.getMspAllocatedLicenseSignature(), retentionHours,
                    stored.getMspAllocatedLicenseDisconnectedAt(),
                    expiresAt, lastObservedAt);
        } catch (Throwable throwable) {
            alerter.error(throwable);
            return currentSignature;
        }
    }

    /**
     * Resolves allocation support like loadFromMspIfAllowed, then pushes the override flag. A
     * rejected check is thrown with its reason; cleanup after TENANT_DELETED is only logged so
     * that the rejection still reaches the caller.
     */
    public void updateRemoteTenantMspLicenseOverride(
            final MSPInfo msp,
            final boolean allowMspLicenseOverride) throws MultitenancyManagementException {
        LicenseAllocationSupport capabilityStatus = getLicenseAllocationSupport(msp);
        if (LicenseAllocationSupport.UNKNOWN == capabilityStatus) {
            final CheckRemoteTenantAuthorizationResponseDto response;
            try {
                response = checkMspCapabilities(msp);
            } catch (Throwable e) {
                throw new MultitenancyManagementException(e);
            }
            if (response == null || !response.isOK()) {
                if (response != null && AbstractConnectionResponse.RESULT.TENANT_DELETED == response.getResult()) {
                    try {
                        removeMspOfDeletedTenant(msp);
                    } catch (Throwable throwable) {
                        alerter.error(throwable);
                    }
                }
                throw new MultitenancyManagementException(getMspLicenseOverrideUpdateError(response));
            }
            capabilityStatus = getLicenseAllocationSupport(msp, response);
        }
        sendMspLicenseOverride(msp, allowMspLicenseOverride, capabilityStatus);
    }

    /** Uses capabilities the caller already obtained instead of querying the MSP again. */
    public void updateRemoteTenantMspLicenseOverride(
            final MSPInfo msp, final boolean allowMspLicenseOverride,
            final List<String> mspCapabilities)
            throws MultitenancyManagementException {
        sendMspLicenseOverride(
                msp, allowMspLicenseOverride,
                MspCapabilityUtils.getLicenseAllocationSupport(
                        msp.getVersion(),
                        MspCapabilityUtils.normalize(mspCapabilities)));
    }

    /**
     * Only UNSUPPORTED skips the call, silently apart from an info message; UNKNOWN and supported
     * results both send the update. The adaptor builder is closed by try-with-resources.
     */
    private void sendMspLicenseOverride(
            final MSPInfo msp,
            final boolean allowMspLicenseOverride,
            final LicenseAllocationSupport capabilityStatus)
            throws MultitenancyManagementException {
        if (LicenseAllocationSupport.UNSUPPORTED == capabilityStatus) {
            alerter.l7info("services.st.msp.license.override.update.skip.unsupported",
                    msp.getVersion());
            return;
        }

        try (final ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(
                msp.getHost(),
                msp.getPort(),
                5000,
                2 * 60 * 1000)) {

            final MultitenancyManagement multitenancyManagement =
                    adaptorBuilder.build(MultitenancyManagement.class);

            // The same fields as createRequest plus the override flag.
            final CheckRemoteTenantAuthorizationResponseDto response =
                    multitenancyManagement.updateRemoteTenantMspLicenseOverride(
                            new CheckRemoteTenantAuthorizationRequest()
                                    .setUsername(msp.getUsername())
                                    .setPassword(msp.getPassword())
                                    .setStUuid(msp.getStUuid())
                                    .setTenantUuid(msp.getUuid())
                                    .setClientDeploymentUuid(
                                            configurationInfoService.getProductInstallationUuid())
                                    .setAllowMspLicenseOverride(allowMspLicenseOverride)
                                    .setCapabilities(MspCapabilityUtils.getLocalCapabilities()));
            if (response == null || !response.isOK()) {
                throw new MultitenancyManagementException(
                        getMspLicenseOverrideUpdateError(response));
            }

            // A non-blank tenant uuid that differs from the stored one is persisted and also set
            // on the caller's object, so the caller sees it without re-reading.
            if (StringUtils.isNotBlank(response.getTenantUuid())
                    && !response.getTenantUuid().equals(msp.getUuid())) {
                mspService.updateMspTenantUuid(response.getTenantUuid());
                msp.setUuid(response.getTenantUuid());
            }
        } catch (MultitenancyManagementException e) {
            throw e;
        } catch (Throwable e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Re-sends the locally stored MSP license override opt-out to the MSP when the MSP supports
     * license allocation. Returns {@code true} when the opt-out was sent.
     */
    public boolean resendMspLicenseOverrideOptOut() {
        // Sends only when the stored flag is exactly FALSE; a null or TRUE flag sends nothing.
        // UNKNOWN support still proceeds, because the update method resolves it by asking the MSP.
        // Errors are logged and reported as false.
        try {
            final Boolean sent = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    final MSPInfo msp = mspService.getMSP();
                    if (msp == null || !Boolean.FALSE.equals(msp.getAllowMspLicenseOverride())) {
                        return (T) Boolean.FALSE;
                    }
                    if (LicenseAllocationSupport.UNSUPPORTED
                            == getLicenseAllocationSupport(msp)) {
                        return (T) Boolean.FALSE;
                    }
                    updateRemoteTenantMspLicenseOverride(msp, false);
                    return (T) Boolean.TRUE;
                }
            }.runAsMasterSystem();
            return Boolean.TRUE.equals(sent);
        } catch (Throwable throwable) {
            alerter.error(throwable);
            return false;
        }
    }

    /**
     * Prefers the MSP's non-blank reason; otherwise builds a localized message from the result
     * code, or from NO_RESPONSE when the response or its result is null.
     */
    static String getMspLicenseOverrideUpdateError(
            final CheckRemoteTenantAuthorizationResponseDto response) {
        if (response != null && StringUtils.isNotBlank(response.getReason())) {
            return response.getReason();
        }

        final Object result = response != null && response.getResult() != null
                ? response.getResult() : "NO_RESPONSE";
        return Lang.get("services.st.msp.license.override.update.rejected", result);
    }

    private void restoreLocalLicense(final MSPInfo msp) throws MspServiceException {
        restoreLocalLicense(msp, null);
    }

    /**
     * Picks the license to remove from the marker, the persisted uuid, the fallback or, failing
     * those, an active generated child-tenant license. When none applies, no licensing call is
     * made and only leftover persisted state is reset.
     */
    private void restoreLocalLicense(final MSPInfo msp, final String fallbackGeneratedLicenseUuid)
            throws MspServiceException {
        try {
            synchronized (licenseStateLock) {
                String mspGeneratedLicenseUuid =
                        resolveGeneratedLicenseUuid(msp, fallbackGeneratedLicenseUuid);
                final String preservedLocalUuid =
                        msp != null ? msp.getLocalLicenseUuidBeforeMsp() : null;

                if (mspGeneratedLicenseUuid == null) {
                    final ProductLicense activeLicense =
                            licenseService.getActiveProductLicense();
                    if (!licenseService.isGeneratedChildTenantLicense(activeLicense)) {
                        loadedLicenseUuid = null;
                        // The active license becomes the recorded local license, or the preserved
                        // uuid when nothing is active.
                        if (msp != null && hasMspAllocatedLicenseState(msp)) {
                            final String activeLocalUuid =
                                    activeLicense != null ? activeLicense.getUuid()
                                            : preservedLocalUuid;
                            mspService.updateMspAllocatedLicenseState(null, activeLocalUuid);
                        }
                        return;
                    }
                    // No allocated license uuid is known, but a generated child-tenant license is
                    // active; restore the local license in its place.
                    mspGeneratedLicenseUuid = activeLicense.getUuid();
                }

                // The licensing service gets both the preserved local uuid and the license to
                // remove; the returned license's uuid is stored, and the preserved uuid when it
                // returns null.
                final ProductLicense localLicense = licensingService.restoreLocalLicense(
                        preservedLocalUuid, mspGeneratedLicenseUuid);
                // Cleared only after the restore succeeded; if it throws, the marker and persisted
                // state remain and the error is wrapped.
                loadedLicenseUuid = null;
                if (msp != null) {
                    mspService.updateMspAllocatedLicenseState(
                            null, localLicense != null ? localLicense.getUuid() : preservedLocalUuid);
                }
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Reports whether the allocation is still in effect after trying to restore: false on success.
     * If the restore fails, it checks whether the given uuid is still active, and if even that
     * check fails it assumes true.
     */
    private boolean restoreLocalLicenseAndCheckStillActive(final MSPInfo msp,
                                                           final String mspAllocatedLicenseUuid) {
        try {
            restoreLocalLicense(msp);
            return false;
        } catch (Throwable throwable) {
            alerter.error(throwable);
            try {
                final ProductLicense activeLicense = licenseService.getActiveProductLicense();
                return activeLicense != null
                        && mspAllocatedLicenseUuid.equals(activeLicense.getUuid());
            } catch (Throwable fallbackError) {
                alerter.error(fallbackError);
                return true;
            }
        }
    }

    /**
     * A guess used after errors: true when the marker is set or a generated child-tenant license
     * is active, and false if that check also fails.
     */
    private boolean isAllocationSuspected() {
        if (loadedLicenseUuid != null) {
            return true;
        }
        try {
            return licenseService.isGeneratedChildTenantLicense(
                    licenseService.getActiveProductLicense());
        } catch (Throwable throwable) {
            alerter.error(throwable);
            return false;
        }
    }

    /**
     * The local license is restored while the record still exists; if the restore throws, the
     * record is kept and the alarm is not dismissed.
     */
    private void removeMspOfDeletedTenant(final MSPInfo msp) throws MspServiceException {
        restoreLocalLicense(msp);
        mspService.removeMSP();
        dismissLicenseAllocationRetentionAlarm();
    }

    private void dismissLicenseAllocationRetentionAlarm() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Dismisses only when an undismissed retention alarm exists, as the master system.
                if (alerter.existNotDismissed(MSPLicenseAllocationRetentionEvent.class)) {
                    alerter.dismissAlarmsWithName(MSPLicenseAllocationRetentionEvent.class);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * No stored allocation or no disconnect means no retention to enforce. Otherwise true on an
     * invalid signature, a clock rollback or a reached deadline. Example: expiry at 10:00 and now
     * exactly 10:00 returns true; at 09:00 it refreshes the last-observed time to 09:00 and
     * returns false.
     */
    private boolean shouldRestoreForRetention(final MSPInfo msp,
                                              final int retentionHours) throws Exception {
        if (msp == null
                || msp.getMspAllocatedLicenseUuid() == null
                || msp.getMspAllocatedLicenseDisconnectedAt() == null) {
            return false;
        }
        // Taken once so the comparisons and the refreshed timestamp all use the same instant.
        final DateTime now = DateTime.now();
        // Missing persisted values fall back to the disconnect time plus hours and to the
        // disconnect time, respectively.
        final DateTime retentionExpiresAt =
                resolveRetentionExpiresAt(msp, retentionHours);
        final DateTime lastObservedAt = resolveLastObservedAt(msp);

        if (!isRetentionStateValid(
                msp, retentionHours, retentionExpiresAt, lastObservedAt)) {
            // An invalid retention state fails closed.
            return true;
        }

        // A current time before the last observed time indicates a clock rollback.
        if (now.isBefore(lastObservedAt)) {
            return true;
        }
        if (!now.isBefore(retentionExpiresAt)) {
            return true;
        }

        // Advance the last observed time; the deadline stays unchanged.
        refreshLastObservedAt(msp, retentionHours, retentionExpiresAt, lastObservedAt, now);
        return false;
    }

    /**
     * Any one of the seven persisted allocation fields being set counts as existing state.
     */
    private boolean hasMspAllocatedLicenseState(final MSPInfo msp) {
        return msp.getMspAllocatedLicenseUuid() != null
                || msp.getMspAllocatedLicenseRetentionHours() != null
                || msp.getMspAllocatedLicenseSignature() != null
                || msp.getMspAllocatedLicenseDisconnectedAt() != null
                || msp.getMspAllocatedLicenseRetentionExpiresAt() != null
                || msp.getMspAllocatedLicenseLastObservedAt() != null
                || msp.getMspAllocatedLicenseRetentionStateSignature() != null;
    }

    /**
     * The in-memory marker wins over the persisted uuid, which wins over the caller's fallback;
     * null means no allocated license is known.
     */
    private String resolveGeneratedLicenseUuid(final MSPInfo msp,
                                               final String fallbackGeneratedLicenseUuid) {
        if (loadedLicenseUuid != null) {
            return loadedLicenseUuid;
        }
        if (msp != null && msp.getMspAllocatedLicenseUuid() != null) {
            return msp.getMspAllocatedLicenseUuid();
        }
        return fallbackGeneratedLicenseUuid;
    }

    /**
     * A null record or unset hours are both passed to resolve as null, which supplies the value
     * used.
     */
    private int resolveRetentionHours(final MSPInfo msp) {
        final Integer persistedRetentionHours =
                msp != null ? msp.getMspAllocatedLicenseRetentionHours() : null;
        return LicenseAllocationRetentionUtils.resolve(persistedRetentionHours);
    }

    /**
     * Verifies against the stored tenant uuid; a null record is never valid.
     */
    private boolean isValidAllocatedLicense(final ProductLicense productLicense,
                                            final String signature,
                                            final int retentionHours,
                                            final MSPInfo msp) throws Exception {
        return msp != null
                && isValidAllocatedLicense(
                        productLicense, signature, retentionHours, msp, msp.getUuid());
    }

    private boolean isValidAllocatedLicense(final ProductLicense productLicense,
                                            final String signature,
                                            final int retentionHours,
                                            final MSPInfo msp,
                                            final String tenantUuid) throws Exception {
        // The signature binds the license, retention hours, tenant uuid, stUuid, installation uuid
        // and MSP password, so a change to any of them makes a stored allocation invalid.
        return msp != null
                && MspAllocatedLicenseSignatureUtils.isValid(
                        productLicense,
                        signature,
                        retentionHours,
                        tenantUuid,
                        msp.getStUuid(),
                        configurationInfoService.getProductInstallationUuid(),
                        msp.getPassword());
    }

    /** Whether the allocated license is already stored, active and valid with the same signature. */
    private boolean isUnchangedActiveAllocatedLicense(final MSPInfo msp,
                                                      final ProductLicense productLicense,
                                                      final String signature,
                                                      final int retentionHours)
            throws Exception {
        // A different signature or uuid, or a pending reinstall for this same uuid after a failed
        // install, forces a fresh install.
        if (msp == null
                || productLicense == null
                || signature == null
                || !signature.equals(msp.getMspAllocatedLicenseSignature())
                || !Objects.equals(
                        productLicense.getUuid(), msp.getMspAllocatedLicenseUuid())
                || (reinstallPendingUuid != null
                        && reinstallPendingUuid.equals(productLicense.getUuid()))) {
            return false;
        }
        // The license must also be the active one and still pass verification with the stored
        // record.
        final ProductLicense activeLicense = licenseService.getActiveProductLicense();
        return activeLicense != null
                && Objects.equals(productLicense.getUuid(), activeLicense.getUuid())
                && isValidAllocatedLicense(
                        activeLicense, signature, retentionHours, msp);
    }

    /**
     * While connected, only the four allocation fields are written. While disconnected, the window
     * restarts from the original disconnect time with the new hours. Example: a disconnect at
     * 10:00 with 12 retention hours gives an expiry at 22:00, and the last-observed time is set
     * back to 10:00.
     */
    private void updateLoadedAllocationState(final MSPInfo current,
                                             final String allocatedLicenseUuid,
                                             final String localLicenseUuidBeforeMsp,
                                             final int retentionHours,
                                             final String allocatedLicenseSignature)
            throws Exception {
        final DateTime disconnectedAt = current.getMspAllocatedLicenseDisconnectedAt();
        DateTime retentionExpiresAt = null;
        DateTime lastObservedAt = null;
        String retentionStateSignature = null;
        if (disconnectedAt == null) {
            mspService.updateMspAllocatedLicenseState(
                    allocatedLicenseUuid,
                    localLicenseUuidBeforeMsp,
                    retentionHours,
                    allocatedLicenseSignature);
            return;
        }

        // While disconnected, keep the original disconnect time and sign the retention state for
        // the new allocation.
        retentionExpiresAt = disconnectedAt.plusHours(retentionHours);
        lastObservedAt = disconnectedAt;
        retentionStateSignature = signRetentionState(
                current, allocatedLicenseUuid, allocatedLicenseSignature, retentionHours,
                disconnectedAt, retentionExpiresAt, lastObservedAt);
        mspService.updateMspAllocatedLicenseState(
                allocatedLicenseUuid,
                localLicenseUuidBeforeMsp,
                retentionHours,
                allocatedLicenseSignature,
                disconnectedAt,
                retentionExpiresAt,
                lastObservedAt,
                retentionStateSignature);
    }

    /**
     * After an install failure, keeps the allocation marker if the allocated license is nonetheless
     * active and valid; otherwise puts the persisted allocation state back to the snapshot taken
     * before the install. If the active license cannot be checked, the persisted state is left as is.
     */
    private void compensateFailedInstall(final MSPInfo snapshot,
                                         final ProductLicense attemptedLicense,
                                         final String attemptedSignature,
                                         final int attemptedRetentionHours) {
        try {
            final ProductLicense activeLicense = licenseService.getActiveProductLicense();
            // The install may have replaced the license before failing; in that case the
            // allocation is kept and only the marker is restored.
            if (activeLicense != null
                    && attemptedLicense.getUuid().equals(activeLicense.getUuid())
                    && isValidAllocatedLicense(activeLicense, attemptedSignature,
                            attemptedRetentionHours, snapshot)) {
                // The install actually replaced the local license before failing; recover the
                // in-memory marker so downstream readers see the allocation correctly.
                loadedLicenseUuid = attemptedLicense.getUuid();
                return;
            }
        } catch (Throwable probeError) {
            // If the active license cannot be checked, the state written before the install is
            // kept, since its outcome is unknown.
            alerter.error(probeError);
            return;
        }

        // Put the persisted allocation state back to the snapshot.
        try {
            // All eight snapshot fields are written back, including nulls, so a first-time
            // allocation is fully cleared again.
            mspService.updateMspAllocatedLicenseState(
                snapshot.getMspAllocatedLicenseUuid(),
                snapshot.getLocalLicenseUuidBeforeMsp(),
                snapshot.getMspAllocatedLicenseRetentionHours(),
                snapshot.getMspAllocatedLicenseSignature(),
                snapshot.getMspAllocatedLicenseDisconnectedAt(),
                snapshot.getMspAllocatedLicenseRetentionExpiresAt(),
                snapshot.getMspAllocatedLicenseLastObservedAt(),
                snapshot.getMspAllocatedLicenseRetentionStateSignature());
        } catch (Throwable restoreError) {
            alerter.error(restoreError);
        }
    }

    /**
     * Precondition: when no deadline is persisted, the disconnect time must be set; both callers
     * check that first.
     */
    private DateTime resolveRetentionExpiresAt(final MSPInfo msp,
                                               final int retentionHours) {
        return msp.getMspAllocatedLicenseRetentionExpiresAt() != null
                ? msp.getMspAllocatedLicenseRetentionExpiresAt()
                : msp.getMspAllocatedLicenseDisconnectedAt().plusHours(retentionHours);
    }

    /**
     * Without a persisted value, the disconnect time acts as the last observation.
     */
    private DateTime resolveLastObservedAt(final MSPInfo msp) {
        return msp.getMspAllocatedLicenseLastObservedAt() != null
                ? msp.getMspAllocatedLicenseLastObservedAt()
                : msp.getMspAllocatedLicenseDisconnectedAt();
    }


    private boolean isRetentionStateValid(final MSPInfo msp,
                                          final int retentionHours,
                                          final DateTime retentionExpiresAt,
                                          final DateTime lastObservedAt) throws Exception {
        // If the deadline, last-observed time or retention signature is missing, nothing is
        // checked; only a complete signed state can fail.
        if (msp.getMspAllocatedLicenseRetentionExpiresAt() == null
                || msp.getMspAllocatedLicenseLastObservedAt() == null
                || msp.getMspAllocatedLicenseRetentionStateSignature() == null) {
            // A retention state without a signature is accepted as it is.
            return true;
        }
        // The disconnect time is taken from the record, while the deadline and last-observed time
        // come from the caller; in both call paths they equal the persisted values when a
        // signature exists.
        return MspAllocatedLicenseSignatureUtils.isRetentionStateValid(
                msp.getMspAllocatedLicenseRetentionStateSignature(),
                msp.getMspAllocatedLicenseUuid(),
                msp.getMspAllocatedLicenseSignature(),
                retentionHours,
                msp.getMspAllocatedLicenseDisconnectedAt().getMillis(),
                retentionExpiresAt.getMillis(),
                lastObservedAt.getMillis(),
                msp.getUuid(),
                msp.getStUuid(),
                configurationInfoService.getProductInstallationUuid(),
                msp.getPassword());
    }

    private void refreshLastObservedAt(final MSPInfo msp,
                                       final int retentionHours,
                                       final DateTime retentionExpiresAt,
                                       final DateTime currentLastObservedAt,
                                       final DateTime now) throws Exception {
        // Moves only forward and only for a signed state, so an unsigned state stays unsigned and
        // an equal or earlier time writes nothing.
        if (now.isAfter(currentLastObservedAt)
                && msp.getMspAllocatedLicenseRetentionStateSignature() != null) {
            final String signature = signRetentionState(
                    msp, retentionHours, msp.getMspAllocatedLicenseDisconnectedAt(),
                    retentionExpiresAt, now);
            // Persisted and mirrored onto the record object so that later checks in the same call
            // see the new time and signature.
            mspService.updateMspAllocatedLicenseLastObserved(now, signature);
            msp.setMspAllocatedLicenseLastObservedAt(now)
                    .setMspAllocatedLicenseRetentionStateSignature(signature);
        }
    }

    private String signRetentionState(final MSPInfo msp, final int retentionHours,
                                      final DateTime disconnectedAt,
                                      final DateTime retentionExpiresAt,
                                      final DateTime lastObservedAt) throws Exception {
        // Uses the record's own allocated uuid and signature; for a new allocation, the
        // seven-argument overload takes them explicitly.
        return signRetentionState(
                msp, msp.getMspAllocatedLicenseUuid(),
                msp.getMspAllocatedLicenseSignature(),
                retentionHours, disconnectedAt, retentionExpiresAt, lastObservedAt);
    }

    private String signRetentionState(final MSPInfo msp,
                                      final String mspAllocatedLicenseUuid,
                                      final String mspAllocatedLicenseSignature,
                                      final int retentionHours,
                                      final DateTime disconnectedAt,
                                      final DateTime retentionExpiresAt,
                                      final DateTime lastObservedAt) throws Exception {
        // The same inputs as the allocation signature plus the allocated signature and three
        // timestamps, so changing any timestamp invalidates the state.
        return MspAllocatedLicenseSignatureUtils.signRetentionState(
                mspAllocatedLicenseUuid,
                mspAllocatedLicenseSignature,
                retentionHours,
                disconnectedAt.getMillis(),
                retentionExpiresAt.getMillis(),
                lastObservedAt.getMillis(),
                msp.getUuid(),
                msp.getStUuid(),
                configurationInfoService.getProductInstallationUuid(),
                msp.getPassword());
    }

    private void synchronizeTenantUuid(final MSPInfo msp,
                                       final String remoteTenantUuid) throws MspServiceException {
        // A null remote uuid keeps the stored one; a different one is persisted and set on the
        // passed object, which later calls in the same flow read.
        if (remoteTenantUuid != null && !Objects.equals(msp.getUuid(), remoteTenantUuid)) {
            mspService.updateMspTenantUuid(remoteTenantUuid);
            msp.setUuid(remoteTenantUuid);
        }
    }

    /**
     * Returns the uuid of the local license to restore after an MSP-allocated license goes away.
     */
    private String resolveLocalLicenseUuidBeforeMsp(
            final MSPInfo msp, final ProductLicense mspAllocatedLicense) throws Exception {
        final ProductLicense activeLicense = licenseService.getActiveProductLicense();
        // No active license: keep whatever local uuid was stored before.
        if (activeLicense == null) {
            // No active license; keep the stored local license uuid.
            return msp.getLocalLicenseUuidBeforeMsp();
        }
        // If the active license is already this allocation or is a generated child-tenant license,
        // it is not a real local license, so the stored fallback is kept.
        if (mspAllocatedLicense.getUuid().equals(activeLicense.getUuid())
                || licenseService.isGeneratedChildTenantLicense(activeLicense)) {
            // Switching between two MSP allocations must keep the single real local license as the fallback.
            return msp.getLocalLicenseUuidBeforeMsp();
        }
        // The active license is a genuine local one and becomes the license to restore later.
        return activeLicense.getUuid();
    }

    private CheckRemoteTenantAuthorizationRequest createRequest(final MSPInfo msp) {
        // Carries no override flag; the override update builds its own request with one.
        return new CheckRemoteTenantAuthorizationRequest()
                .setUsername(msp.getUsername())
                .setPassword(msp.getPassword())
                .setStUuid(msp.getStUuid())
                .setTenantUuid(msp.getUuid())
                .setClientDeploymentUuid(configurationInfoService.getProductInstallationUuid())
                .setCapabilities(MspCapabilityUtils.getLocalCapabilities());
    }

}
