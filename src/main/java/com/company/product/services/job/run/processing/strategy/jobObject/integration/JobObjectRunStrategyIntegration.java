package com.company.product.services.job.run.processing.strategy.jobObject.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Hypervisor-specific answers that the shared job object actions need.
 */
public interface JobObjectRunStrategyIntegration
{
    /**
     * The actions that verify a backed-up VM, appended to the backup workflow.
     */
    List<SupportsMainJoRun> getBackupVmVerificationActions();

    GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes();

    boolean isAllocateBandwidthSupported( SourceObject jobObject );

    /**
     * Whether the savepoints of this hypervisor type live in the backup repository. When they do
     * not, the full backup mode is decided from {@link #getLastFullBackupDate(Identifiable)}.
     */
    default boolean areSavepointStoredInBackupRepository()
    {
        return true;
    }

    /**
     * When the last full backup of the item was made outside the backup repository; null when
     * there has been none.
     */
    default DateTime getLastFullBackupDate( Identifiable sourceItem )
    {
        return null;
    }
}
