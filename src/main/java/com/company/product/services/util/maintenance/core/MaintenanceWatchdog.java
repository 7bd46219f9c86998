package com.company.product.services.util.maintenance.core;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Watches the free space of the product's disk. While the product is in maintenance mode for lack
 * of space (a maintenance mode file exists), the watchdog ends maintenance mode as soon as enough
 * space is free again, once exiting is enabled. The free space state is static, so the startup
 * and the loading page can read it before Spring runs.
 */
@Component
public class MaintenanceWatchdog {

    /**
     * 2 GiB must be free for the product to run.
     */
    public static final long MIN_FREE_SPACE_BYTES = 2_048L * 1024 * 1024;
    static final long CHECK_INTERVAL_MS = 60_000L;

    private static final Logger LOGGER = LogManager.getLogger("Main");

    private static volatile boolean applicationHasEnoughFreeSpace = true;
    private static volatile boolean enableExitMaintenance = true;

    private volatile Thread thread;

    public static boolean isApplicationHasEnoughFreeSpace() {
        return applicationHasEnoughFreeSpace;
    }

    public static void setEnableExitMaintenance(boolean enable) {
        enableExitMaintenance = enable;
    }

    /**
     * Measures the free space of the working directory's disk now.
     */
    public static void checkEnoughFreeSpace() {
        long usable = new File(System.getProperty("user.dir")).getUsableSpace();
        boolean enough = usable >= MIN_FREE_SPACE_BYTES;
        if (enough != applicationHasEnoughFreeSpace) {
            LOGGER.warn(Lang.get(enough ? "services.maintenance.free.space.restored" : "services.maintenance.free.space.low", usable, MIN_FREE_SPACE_BYTES));
        }
        applicationHasEnoughFreeSpace = enough;
    }

    /**
     * Checks the free space now and, when asked to and allowed, leaves maintenance mode if there
     * is enough.
     */
    public static void doFreeSpaceChecking(boolean exitMaintenanceIfPossible) {
        checkEnoughFreeSpace();
        if (exitMaintenanceIfPossible && enableExitMaintenance) {
            exitMaintenanceModeIfPossible();
        }
    }

    /**
     * At startup: leaves maintenance mode when the disk has enough free space again.
     */
    public static void checkAndExitMaintenanceModeDuringStartup() {
        checkEnoughFreeSpace();
        exitMaintenanceModeIfPossible();
    }

    private static void exitMaintenanceModeIfPossible() {
        File config = UserdataSettingsServiceImpl.getMaintenanceModeConfig();
        if (config != null && applicationHasEnoughFreeSpace) {
            if (config.delete()) {
                LOGGER.info(Lang.get("services.maintenance.mode.exited"));
            } else {
                LOGGER.warn(Lang.get("services.maintenance.mode.exit.failed", config.getAbsolutePath()));
            }
        }
    }

    /**
     * Starts checking the free space every minute; a second start does nothing.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doFreeSpaceChecking(true);
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    LOGGER.error("Free space check failed", t);
                }
            }
        }, "maintenance-watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the watchdog's checks, waiting up to waitMillis (null: not at all) for them to end.
     */
    public synchronized void shutdown(MaintenanceWatchdog watchdog, Long waitMillis, I18nKey reason) {
        Thread running = watchdog.thread;
        if (running == null) {
            return;
        }
        LOGGER.info(Lang.get("services.maintenance.watchdog.stopped", reason == null ? "" : reason.toLocalizedString()));
        running.interrupt();
        if (waitMillis != null) {
            try {
                running.join(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        watchdog.thread = null;
    }
}
