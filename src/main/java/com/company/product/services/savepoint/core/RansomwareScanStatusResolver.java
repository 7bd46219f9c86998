package com.company.product.services.savepoint.core;

import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan.SCAN_STATUS;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the aggregate ransomware scan status across a list of recovery points.
 * 
 * The aggregation rules:
 * - if there are no scans, status is {@link SCAN_STATUS#NOT_SCANNED}
 * - if there is no {@link SCAN_STATUS#INFECTED}, status is the status of the latest scan
 * - if there is a {@link SCAN_STATUS#CLEAN} after the last {@link SCAN_STATUS#INFECTED}, status is
 *   {@link SCAN_STATUS#CLEAN}
 * - otherwise status is {@link SCAN_STATUS#INFECTED}
 */
public final class RansomwareScanStatusResolver {

    private RansomwareScanStatusResolver() {
    }

    /**
     * Resolves the aggregate scan status for an ordered list of scans.
     * 
     * <b>The supplied {@code orderedScans} list must be ordered from oldest scan to newest scan.</b> The newest scan
     * is used when no infected scan is found.
     * 
     * @param orderedScans ordered scans, oldest first
     * @return aggregate status
     */
    public static SCAN_STATUS resolveFromScans(List<SavepointRansomwareScan> orderedScans) {
        // Each element must be non-null because getScanStatus is called on every scan.
        if (orderedScans == null || orderedScans.isEmpty()) {
            return SCAN_STATUS.NOT_SCANNED;
        }
        List<SCAN_STATUS> statuses = new ArrayList<>(orderedScans.size());
        for (SavepointRansomwareScan scan : orderedScans) {
            statuses.add(scan.getScanStatus());
        }
        return resolveFromStatuses(statuses);
    }

    /**
     * Resolves the aggregate scan status for an ordered list of scan statuses.
     * 
     * <b>The supplied {@code orderedStatuses} list must be ordered from oldest scan to newest scan.</b> The newest scan
     * is used when no infected scan is found.
     * 
     * @param orderedStatuses scan statuses ordered from oldest to newest; may contain {@code null} values
     * @return aggregate status. For empty input returns {@link SCAN_STATUS#NOT_SCANNED}
     */
    public static SCAN_STATUS resolveFromStatuses(List<SCAN_STATUS> orderedStatuses) {
        if (orderedStatuses == null || orderedStatuses.isEmpty()) {
            return SCAN_STATUS.NOT_SCANNED;
        }
        // Only the positions of the last CLEAN and the last INFECTED matter. Example: [CLEAN,
        // INFECTED, CLEAN] gives CLEAN, and [INFECTED, CLEAN, INFECTED] gives INFECTED.
        int lastCleanIndex = -1;
        int lastInfectedIndex = -1;
        for (int i = 0; i < orderedStatuses.size(); i++) {
            SCAN_STATUS status = orderedStatuses.get(i);
            if (status == SCAN_STATUS.CLEAN) {
                lastCleanIndex = i;
            } else if (status == SCAN_STATUS.INFECTED) {
                lastInfectedIndex = i;
            }
        }
        if (lastInfectedIndex == -1) {
            // With no INFECTED, the newest entry is returned as is, so this may return null or
            // NOT_SCANNED. Example: [CLEAN, NO_THREAT_DETECTED] gives NO_THREAT_DETECTED.
            return orderedStatuses.get(orderedStatuses.size() - 1);
        }
        if (lastCleanIndex > lastInfectedIndex) {
            return SCAN_STATUS.CLEAN;
        }
        return SCAN_STATUS.INFECTED;
    }

    /**
     * Resolves a backup object status from all related savepoint scan statuses.
     *
     * <p>Rules:</p>
     * <ul>
     *   <li>if any status is {@link SCAN_STATUS#INFECTED}, result is {@link SCAN_STATUS#INFECTED}</li>
     *   <li>otherwise if any status is {@link SCAN_STATUS#CLEAN}, result is {@link SCAN_STATUS#CLEAN}</li>
     *   <li>otherwise if any status is {@link SCAN_STATUS#NO_THREAT_DETECTED}, result is {@link SCAN_STATUS#NO_THREAT_DETECTED}
     *   if all scans are {@link SCAN_STATUS#NO_THREAT_DETECTED}, otherwise last status in list. </li>
     *   <li>otherwise result is {@link SCAN_STATUS#NOT_SCANNED}</li>
     * </ul>
     *
     * @param orderedStatuses statuses ordered from oldest to newest; may contain {@code null}
     * @return resolved aggregate status, never {@code null}
     */
    public static SCAN_STATUS resolveForBackupObject(List<SCAN_STATUS> orderedStatuses) {
        // Null and empty input both give NOT_SCANNED. A null element counts as not scanned.
        boolean hasClean = false;
        boolean hasNoThreatsDetected = false;
        boolean hasNotScanned = false;
        SCAN_STATUS lastStatus = null;
        int size = orderedStatuses == null ? 0 : orderedStatuses.size();

        for (int i = 0; i < size; i++) {
            SCAN_STATUS scanStatus = orderedStatuses.get(i);
            if (scanStatus == null) {
                hasNotScanned = true;
            } else {
                // lastStatus is set only when the final element is non-null; otherwise it stays
                // null.
                if (i == size - 1) {
                    lastStatus = scanStatus; // get last scan status value
                }
                switch (scanStatus) {
                    case NOT_SCANNED:
                        hasNotScanned = true;
                        break;
                    case INFECTED:
                        // The first INFECTED ends the loop, since nothing later can change the
                        // result.
                        return SCAN_STATUS.INFECTED;
                    case CLEAN:
                        hasClean = true;
                        break;
                    case NO_THREAT_DETECTED:
                        hasNoThreatsDetected = true;
                        break;
                    default:
                        break;
                }
            }
        }

        if (hasClean) {
            return SCAN_STATUS.CLEAN;
        }
        if (hasNoThreatsDetected) {
            // When some entries are unscanned, the result follows the newest entry. Examples:
            // [NO_THREAT_DETECTED, NOT_SCANNED] gives NOT_SCANNED, [NOT_SCANNED,
            // NO_THREAT_DETECTED] gives NO_THREAT_DETECTED, and [NO_THREAT_DETECTED, null] gives
            // NOT_SCANNED.
            return hasNotScanned ? (lastStatus == null ? SCAN_STATUS.NOT_SCANNED : lastStatus) : SCAN_STATUS.NO_THREAT_DETECTED;
        }
        return SCAN_STATUS.NOT_SCANNED;
    }
}
