/*
 * Persists and edits the single MSP connection record through the generic resolver, treating the
 * first row returned by getAll as the connection and an empty result as no connection. Each method
 * rereads the rows, changes the first one and saves, wrapping any failure, including get(0) on an
 * empty list, in MspServiceException. The allocated-license fields form two groups: the license
 * identity and the disconnect/retention block. The conditional mark, observe and clear methods
 * move that block through those steps in that order.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspService {

    @Autowired private GenericResolver gr;
	/**
	 * Used in this class only to warn when the listening port changes.
	 */
	@Autowired @Qualifier("AlerterMSPConnection") private Alerter alerter;

    /**
     * Keeps a single row. With no row, the given object is saved as it is. Otherwise the first row
     * is updated from it and the result of update is what gets saved, so the existing row is
     * reused.
     */
    public void saveMSP(MSPInfo mspInfo) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo msp = all.isEmpty() ? mspInfo : all.get(0).update(mspInfo);
            gr.save(msp);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Removes every row, not just the first, so getMSP returns null afterwards.
     */
    public void removeMSP() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            gr.remove(all);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Returns the first stored row, or null when the table is empty.
     */
    public MSPInfo getMSP() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            return all.isEmpty() ? null: all.get(0);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }
    
    /**
     * Expects a connection row to exist: on an empty table get(0) throws and the caller receives
     * MspServiceException. This class only ever sets the flag to true.
     */
    public void updateMSPCertificateChanged() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            all.get(0).setIsNewSSLCertificateInstalled(true);
            gr.save(all);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }
    
    /**
     * Overwrites the four contact fields together, so passing null for any of them clears it; an
     * existing row is required.
     */
    public void updateMSPInfo(String name, String contactEmail, String contactPhone, String website) throws MspServiceException {
    	try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.get(0);
			if (mspInfo != null) {
				mspInfo.setName(name).setContactEmail(contactEmail).setContactPhone(contactPhone).setWebsite(website);
				gr.save(all);
			}
		} catch (Throwable e) {
			throw new MspServiceException(e);
		}
    }

    /**
     * Does nothing when no connection exists, unlike the certificate and credential flag updates,
     * which require a row.
     */
    public void updateAllowMspLicenseOverride(boolean allowMspLicenseOverride) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.isEmpty() ? null : all.get(0);
            if (mspInfo != null) {
                mspInfo.setAllowMspLicenseOverride(allowMspLicenseOverride);
                gr.save(all);
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Writes only when a row exists, the new uuid is non-null and it differs from the stored one.
     * A null argument therefore never clears the tenant uuid, and an unchanged value skips the
     * save. Example: stored A with argument A means no save, while argument B rewrites the uuid to
     * B.
     */
    public void updateMspTenantUuid(String tenantUuid) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.isEmpty() ? null : all.get(0);
            if (mspInfo != null && tenantUuid != null && !Objects.equals(mspInfo.getUuid(), tenantUuid)) {
                mspInfo.setUuid(tenantUuid);
                gr.save(all);
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Shorthand that also passes null retention hours and signature, so through the full overload
     * it clears the whole disconnect/retention block as well.
     */
    public void updateMspAllocatedLicenseState(String mspAllocatedLicenseUuid, String localLicenseUuidBeforeMsp) throws MspServiceException {
        updateMspAllocatedLicenseState(mspAllocatedLicenseUuid, localLicenseUuidBeforeMsp, null, null);
    }

    /**
     * Passes null for the four disconnect/retention fields. A connection that was marked
     * disconnected therefore looks connected again to the conditional methods below: mark will act
     * again and observe will not.
     */
    public void updateMspAllocatedLicenseState(String mspAllocatedLicenseUuid, String localLicenseUuidBeforeMsp,
                                               Integer mspAllocatedLicenseRetentionHours,
                                               String mspAllocatedLicenseSignature) throws MspServiceException {
        updateMspAllocatedLicenseState(mspAllocatedLicenseUuid, localLicenseUuidBeforeMsp,
                mspAllocatedLicenseRetentionHours, mspAllocatedLicenseSignature, null, null, null, null);
    }

    /**
     * Updates the MSP allocated-license state.  REPLACES the whole disconnect/retention block: a
     * {@code null} timestamp / {@code null} signature clears that block, so callers must re-pass the
     * live values (or use {@link #updateMspAllocatedLicenseLastObserved} to touch only the
     * observation pair).
     */
    public void updateMspAllocatedLicenseState(String mspAllocatedLicenseUuid, String localLicenseUuidBeforeMsp,
                                               Integer mspAllocatedLicenseRetentionHours,
                                               String mspAllocatedLicenseSignature,
                                               DateTime mspAllocatedLicenseDisconnectedAt,
                                               DateTime mspAllocatedLicenseRetentionExpiresAt,
                                               DateTime mspAllocatedLicenseLastObservedAt,
                                               String mspAllocatedLicenseRetentionStateSignature) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.isEmpty() ? null : all.get(0);
            // With no connection nothing is written and no error is raised.
            if (mspInfo != null) {
                mspInfo.setMspAllocatedLicenseUuid(mspAllocatedLicenseUuid)
                        .setLocalLicenseUuidBeforeMsp(localLicenseUuidBeforeMsp)
                        .setMspAllocatedLicenseRetentionHours(mspAllocatedLicenseRetentionHours)
                        .setMspAllocatedLicenseSignature(mspAllocatedLicenseSignature)
                        .setMspAllocatedLicenseDisconnectedAt(mspAllocatedLicenseDisconnectedAt)
                        .setMspAllocatedLicenseRetentionExpiresAt(mspAllocatedLicenseRetentionExpiresAt)
                        .setMspAllocatedLicenseLastObservedAt(mspAllocatedLicenseLastObservedAt)
                        .setMspAllocatedLicenseRetentionStateSignature(mspAllocatedLicenseRetentionStateSignature);
                gr.save(all);
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /** Marks the disconnect timestamp only (the retention block is cleared). */
    public void markMspAllocatedLicenseDisconnected(DateTime disconnectedAt) throws MspServiceException {
        // The conditional overload skips a row that is already disconnected, so this writes a
        // disconnect time with empty retention fields only on a connected row.
        markMspAllocatedLicenseDisconnected(disconnectedAt, null, null, null);
    }

    /**
     * Marks the disconnect timestamp and records the retention deadline, the observed time and
     * the state signature, all in one write.  CONDITIONAL: only acts when an MSP connection exists
     * AND has no disconnect timestamp yet, so re-marking an already-disconnected allocation never
     * restarts the retention window.
     */
    public void markMspAllocatedLicenseDisconnected(DateTime disconnectedAt,
                                                    DateTime retentionExpiresAt,
                                                    DateTime lastObservedAt,
                                                    String retentionStateSignature) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.isEmpty() ? null : all.get(0);
            // Example: a first call with time T1 on a connected row sets all four fields. A later
            // call with T2 finds T1 stored and writes nothing, so the retention deadline set at T1
            // stands.
            if (mspInfo != null && mspInfo.getMspAllocatedLicenseDisconnectedAt() == null) {
                mspInfo.setMspAllocatedLicenseDisconnectedAt(disconnectedAt)
                        .setMspAllocatedLicenseRetentionExpiresAt(retentionExpiresAt)
                        .setMspAllocatedLicenseLastObservedAt(lastObservedAt)
                        .setMspAllocatedLicenseRetentionStateSignature(retentionStateSignature);
                gr.save(all);
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Records the observed time and the state signature WITHOUT touching the disconnect timestamp.
     * CONDITIONAL: only acts when an MSP connection exists that is ALREADY disconnected; otherwise
     * nothing is written.
     */
    public void updateMspAllocatedLicenseLastObserved(DateTime lastObservedAt,
                                                      String retentionStateSignature)
            throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.isEmpty() ? null : all.get(0);
            // The disconnectedAt check ties observation updates to an open disconnect window; on a
            // connected row the call writes nothing.
            if (mspInfo != null && mspInfo.getMspAllocatedLicenseDisconnectedAt() != null) {
                mspInfo.setMspAllocatedLicenseLastObservedAt(lastObservedAt)
                        .setMspAllocatedLicenseRetentionStateSignature(retentionStateSignature);
                gr.save(all);
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Ends the disconnect window by nulling only the four disconnect/retention fields. The
     * allocated and pre-MSP license uuids, the retention hours and the license signature are kept.
     * Nothing is written when the row is not disconnected.
     */
    public void clearMspAllocatedLicenseDisconnected() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.isEmpty() ? null : all.get(0);
            if (mspInfo != null && mspInfo.getMspAllocatedLicenseDisconnectedAt() != null) {
                mspInfo.setMspAllocatedLicenseDisconnectedAt(null)
                        .setMspAllocatedLicenseRetentionExpiresAt(null)
                        .setMspAllocatedLicenseLastObservedAt(null)
                        .setMspAllocatedLicenseRetentionStateSignature(null);
                gr.save(all);
            }
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    public void updatePortChanged(int port) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            // The old port is read before it is overwritten so the warning can report both values.
            // The warning is raised only after the save returns, so a failed save yields
            // MspServiceException with no warning. An existing row is required.
            int oldPort = all.get(0).getListeningPort();
            all.get(0).setListeningPort(port);
            gr.save(all);
            alerter.l7warn("services.st.listening.port.changed", oldPort, port);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Like the certificate flag, this flag is only set to true in this class and needs an existing
     * row.
     */
    public void updateMSPCredentialChanged() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            all.get(0).setIsUserCredentialChanged(true);
            gr.save(all);
        } catch (Throwable e) {
            throw new MspServiceException(e);
        }
    }
}
