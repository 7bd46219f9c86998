/*
 * Runs one pass of expired-savepoint removal, which SavepointEventHandlingService schedules
 * periodically per tenant, and exposes stop, stop-and-await and reset of the underlying operation
 * to that service. A pass is skipped on the master tenant in multitenancy mode, or when the
 * disable setting is true. When the system time has changed, the pass only accepts the change and
 * removes nothing. The time checks run as the system account.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.operations.KillExpiredSavepointsOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.util.logging.Alerter;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This service is responsible for removal expired savepoints.
 */
@Service
public class KillExpiredSavepointService {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private KillExpiredSavepointsOperation killExpiredSavepointsOperation;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public void killExpiredSavepoints() {
        // Any Exception from the checks or from the operation is alerted and swallowed, so one
        // failing pass does not throw out of the scheduled task.
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                alerter.l7info("services.savepoint.removal.expired.skipped.master.tenant");
                return;
            }
            if (isAutomaticExpiredSavepointRemovalDisabled()) {
                alerter.l7info("services.savepoint.removal.expired.disabled.by.setting",
                        "system.repository.disable.expired.savepoint.background.removal");
                return;
            }
            // A changed clock makes this pass acknowledge the change and skip removal; removal is
            // left to a later pass.
            if (isSystemTimeChanged()) {
                alerter.l7warn("services.savepoint.removal.expired.can.not.start");
                acceptSystemTimeChange();
            } else {
                killExpiredSavepointsOperation.run();
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    public void stop() {
        // Signals the operation to stop without waiting. SavepointEventHandlingService undoes this
        // through resetStop when a tenant is enabled again.
        killExpiredSavepointsOperation.stop();
    }


    /**
     * Stops service and awaits operation to finish.
     * @param timeout        - time value to await
     * @param unit           - unit of time
     * @return true - if removal of expired savepoints operation finished in allotted time,
     *         false - if the allotted time passed before the operation finished
     * @throws InterruptedException if the current thread is
     *                              interrupted while waiting
     */
    public boolean stopAndAwait(long timeout, TimeUnit unit) throws InterruptedException {
        return killExpiredSavepointsOperation.stopAndAwait(timeout, unit);
    }

    public void resetStop() {
        // Clears the stop state set by stop or stopAndAwait.
        killExpiredSavepointsOperation.resetStop();
    }

    private Boolean isSystemTimeChanged() {
        // If the closure call yields null, the unboxing in killExpiredSavepoints throws
        // NullPointerException, which the catch there alerts.
        return (Boolean) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) Boolean.valueOf(timeCounterService.systemTimeChanged());
            }
        }.runAsSystemNoException("0");
    }

    private void acceptSystemTimeChange() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                timeCounterService.acceptTimeChange();
                return null;
            }
        }.runAsSystemNoException("0");
    }

    private boolean isAutomaticExpiredSavepointRemovalDisabled() {
        // The default is false, so removal runs unless the setting is explicitly true.
        return settingsService.getBooleanValue("system.repository.disable.expired.savepoint.background.removal", false);
    }
}
