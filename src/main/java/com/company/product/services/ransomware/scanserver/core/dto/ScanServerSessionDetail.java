/*
 * Tracks a session's savepoints in three lists: original, scanning and scanned. startScanning adds
 * to scanning and completeScanning moves a savepoint to scanned. The lists start null, so set them
 * before either call.
 */
package com.company.product.services.ransomware.scanserver.core.dto;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * The Class ScanServerSessionDetail.
 */

@Data
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ScanServerSessionDetail {
    String uuid;
    List<Savepoint> originalSavepoints;
    List<Savepoint> scanningSavepoints;
    List<Savepoint> scannedSavepoints;


    /**
     * Start scanning.
     *
     * @param savepoint
     *            the savepoint
     */
    public void startScanning(Savepoint savepoint) {
        // A null savepoint is ignored.
        if (savepoint != null) {
            this.scanningSavepoints.add(savepoint);
        }
    }

    /**
     * Complete scanning.
     *
     * @param savepoint
     *            the savepoint
     */
    public void completeScanning(Savepoint savepoint) {
        if (savepoint != null) {
            // Removes only the first equal entry; a savepoint not found here is still added to
            // scanned.
            this.scanningSavepoints.remove(savepoint);
            this.scannedSavepoints.add(savepoint);
        }
    }
}
