package com.company.product.services.msp.standalone.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Coordinates the lifecycle of the local MSP connection around a maintenance
 * export-bundle import.
 *
 * <p>Restoring a bundle may overwrite the target's MSP connection with a connection
 * on another tenant (hence the {@code ExportBundleMetadata.mspTenantUuid} detection).
 * This service implements the chosen policy: <b>preservation</b>.  It snapshots the
 * target's own {@link MSPInfo} connection before the import and, after the import,
 * restores that connection without any simple-license allocation.  If no connection
 * existed before the import, any imported one is removed; the simple-license
 * allocation performed by the import is always discarded so no simple license
 * survives from the import.
 */
@Service
public class MspImportPreservationService {
    @Autowired private MspService mspService;
    @Autowired private MspAllocatedLicenseService mspAllocatedLicenseService;
    @Autowired @Qualifier("AlerterMSPConnection") private Alerter alerter;

    /** The target's own connection captured before the import, or null if there was none. */
    private volatile MSPInfo preImportSnapshot;
    /** Whether the import-side cleanup should run for this import. */
    private volatile boolean importSnapshotCaptured;

    /**
     * Snapshots the target's own MSP connection right before the import.  No-op in
     * multi-tenancy mode.
     */
    public void captureBeforeImport() {
        preImportSnapshot = null;
        importSnapshotCaptured = false;
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) return;
        importSnapshotCaptured = true;
        try {
            MSPInfo current = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override public <T> T execute() throws Exception {
                    return (T) mspService.getMSP();
                }
            }.runAsMasterSystem();
            // Copy so a later import that overwrites the DAO cannot disturb the snapshot,
            // and drop the persistent id so re-saving inserts a fresh connection row.
            if (current != null) preImportSnapshot = new MSPInfo().update(current);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Whether the bundle being imported belongs to a foreign managed tenant, i.e. its
     * exported {@code mspTenantUuid} is set and differs from this target's own tenant.
     * A matching uuid is allowed.
     */
    public boolean isForeignManagedTenantBundle(ExportBundleMetadata metadata) {
        if (metadata == null) return false;
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) return false;

        MSPInfo ownConnection = preImportSnapshot;
        if (!importSnapshotCaptured || ownConnection == null || ownConnection.getUuid() == null) {
            // Without this tenant's own connection snapshot we cannot be sure whether the
            // bundle belongs here, so the bundle is not treated as foreign.
            return false;
        }

        String bundleTenantUuid = metadata.getMspTenantUuid();
        return bundleTenantUuid != null && !bundleTenantUuid.equals(ownConnection.getUuid());
    }

    /** Clears the captured snapshot without acting (used when the import did not start). */
    public void discardSnapshot() {
        preImportSnapshot = null;
        importSnapshotCaptured = false;
    }

    /**
     * Brings the target back to its own MSP state after a restore. Keeps the existing
     * connection preservation behavior, but always removes any simple-license allocation
     * that the import may have persisted for a foreign tenant.
     *
     * @return true if the MSP connection state was restored
     */
    public boolean restoreOwnMspStateAfterImport() {
        if (!importSnapshotCaptured) return false;

        try {
            mspAllocatedLicenseService.discardMigratedAllocation();
        } catch (Throwable t) {
            alerter.error(t);
        }

        return restorePreservedConnection();
    }

    /**
     * Restores, after a successful import, the MSP connection state expected by the
     * target: the pre-import connection if it was captured, otherwise the absence of
     * an MSP connection. The expectation must be applied even when the import completes
     * successfully and brings no bundled connection.
     *
     * @return true if the MSP connection state was restored
     */
    public boolean restorePreservedConnection() {
        MSPInfo preserved = preImportSnapshot;
        boolean shouldCleanImportedConnection = importSnapshotCaptured;
        preImportSnapshot = null;
        importSnapshotCaptured = false;
        if (!shouldCleanImportedConnection) return false;

        try {
            if (preserved == null) {
                // No MSP connection existed before the import: remove any connection
                // that was imported with the bundle.
                new RunAsClosure() {
                    @Override public <T> T execute() throws Exception {
                        mspService.removeMSP();
                        return null;
                    }
                }.runAsMasterSystem();
                alerter.l7info("services.st.msp.import.connection.removed");
                return true;
            }

            // Restore the pre-import connection without its simple-license allocation.
            // mspAllocatedLicenseService.discardMigratedAllocation() has already cleared
            // any simple-license allocation persisted by the import itself.
            clearAllocationState(preserved);
            new RunAsClosure() {
                @Override public <T> T execute() throws Exception {
                    mspService.saveMSP(preserved);
                    return null;
                }
            }.runAsMasterSystem();
            alerter.l7info("services.st.msp.import.connection.preserved", preserved.getHost());
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Detaches the preserved connection from any simple-license allocation so it does
     * not point at a license belonging to another tenant or imported with the bundle.
     */
    private static void clearAllocationState(MSPInfo msp) {
        msp.setMspAllocatedLicenseUuid(null)
                .setLocalLicenseUuidBeforeMsp(null)
                .setMspAllocatedLicenseRetentionHours(null)
                .setMspAllocatedLicenseSignature(null)
                .setMspAllocatedLicenseDisconnectedAt(null)
                .setMspAllocatedLicenseRetentionExpiresAt(null)
                .setMspAllocatedLicenseLastObservedAt(null)
                .setMspAllocatedLicenseRetentionStateSignature(null);
    }
}
