/*
 * Background thread that checks, every RATE_CHECK_CONNECTION milliseconds, whether the master
 * tenant's database is reachable. It stores the result in a static flag that any class can read
 * without a reference to the bean. An embedded database counts as valid without a check, and
 * checking pauses while a maintenance import runs. The loop ends on shutdown, on thread
 * interruption, or when a sleep is interrupted.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalDatabaseWatchdog extends StoppableThread {

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private MaintenanceService maintenanceService;

    /**
     * Reads and writes of the static flag both lock on this object, so a reader on another thread
     * sees the latest result.
     */
    private static final Object LOCK = new Object();
    /**
     * Starts as true, so callers that read the flag before the first check see a valid connection.
     */
    private static boolean isDatabaseConnectionValid = true;

    public static final int RATE_CHECK_CONNECTION = 2000;
    /**
     * Passed to checkDatabaseConnection as its timeout; the unit is whatever that method expects.
     */
    public static final int CONNECTION_TIMEOUT = 60;

    @Override
    public void run() {
        setName("ExternalDatabaseWatchdog");
        // Bound to tenant "0" because the thread checks only the master tenant's database.
        MultitenancyInfoService.setTenantIdentifier("0");
        while (!isShutdown() && !Thread.currentThread().isInterrupted()) {
            // During an import the flag keeps its last value.
            if (isImporting()) {
                try {
                    Thread.sleep(RATE_CHECK_CONNECTION);
                    continue;
                } catch (InterruptedException e) {
                }
            } else {
                // Whether the database is embedded is read again on each pass, so a switch between
                // embedded and external takes effect without restarting the thread.
                boolean isEmbedded = DatabaseConfiguration.isEmbedded("0", true, databaseManagementService.getDatabasePath());
                if (!isEmbedded) {
                    try {
                        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
                        boolean isValid = databaseManagementService.checkDatabaseConnection(dc, "config/updater.hibernate.cfg.xml", CONNECTION_TIMEOUT);
                        setDatabaseConnectionValid(isValid);
                    } catch (Throwable t) {
                        // Any throwable marks the connection invalid instead of ending the thread.
                        setDatabaseConnectionValid(false);
                        t.printStackTrace();
                    }
                } else {
                    setDatabaseConnectionValid(true);
                }
                // Checked again after the connection check, which can take a while, so a shutdown
                // does not wait through another sleep.
                if (!isShutdown() && !Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(RATE_CHECK_CONNECTION);
                        continue;
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Reached only after an interrupted sleep or an observed shutdown; catching
            // InterruptedException clears the interrupted status, so this break is what ends the
            // loop.
            break;
        }
    }

    private boolean isImporting() {
        ImportState state = maintenanceService.getImportState();
        return state != null && state.getState() == ImportState.STATE.RUNNING;
    }

    protected void onShutdown(Thread t, Enum reason, I18nKey reasonDescription) {
        Utils.interruptPeacefully(t);
    }

    public static boolean isDatabaseConnectionValid() {
        synchronized (LOCK) {
            return isDatabaseConnectionValid;
        }
    }

    public static void setDatabaseConnectionValid(boolean isDatabaseConnectionValid) {
        synchronized (LOCK) {
            ExternalDatabaseWatchdog.isDatabaseConnectionValid = isDatabaseConnectionValid;
        }
    }
}
