package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Request to start maintenance on a backup repository; the flags select which maintenance tasks run.
 */
@Data
@Accessors(chain = true)
public class StartMaintenanceRequest extends AsyncSupportedRequest {

    //<editor-fold desc="Fields">
    //======================================================================================================================

    // arguments
    private BackupRepository br;
    private DateTime deadline;
    /**
     * These flags are protected, but Lombok still generates accessors for them. All four default
     * to false until set.
     */
    protected boolean selfHealing;
    protected boolean spaceReclaim;
    protected boolean verifyBackups;
    protected boolean interruptSpaceReclaim;
    // results
    private RepositoryMaintenanceResult result;
    /**
     * Like result, this is filled in during processing rather than supplied by the caller.
     */
    private RepairSpaceReclaimRequest repairRequest;

    //</editor-fold>

}
