package com.company.product.services.backup.core.dto;

import com.company.product.services.util.schedule.model.Schedule;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The maintenance settings requested for a backup repository: self-healing, verification,
 * consolidation and the detach/attach schedules.
 */
@Data
@Accessors(chain = true)
public class MaintenanceInfo {
    private boolean selfHeal;
    private boolean useSelfHealSchedule;
    private Schedule selfHealSchedule;
    private boolean selfHealOverrideJobs;
    private boolean useVerificationSchedule;
    private Schedule verificationSchedule;
    private boolean verificationOverrideJobs;
    private boolean useConsolidationSchedule;
    private Schedule consolidationSchedule;
    private boolean consolidationOverrideJobs;
    private boolean useDetachSchedule;
    private Schedule detachSchedule;
    private Schedule attachSchedule;
    private boolean deleteAndRecreateOnAttach;

    /**
     * The settings of a repository created by the product itself: self-healing on, no schedules.
     */
    public static MaintenanceInfo createDefault() {
        return new MaintenanceInfo().setSelfHeal(true);
    }
}
