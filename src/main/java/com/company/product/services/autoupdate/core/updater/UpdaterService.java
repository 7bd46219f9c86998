package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;

import java.io.File;

/**
 * Runs the product's updater on this machine's operating system.
 */
public interface UpdaterService {

    /**
     * Starts the updater, which stops this service, installs the new version and starts it again.
     */
    void upgrade(File updaterFile) throws AutoUpdateServiceException, InterruptedException;

    /**
     * Removes what a failed upgrade left behind.
     */
    void cleanup();

    /**
     * Copies the updater's log into the product log.
     */
    void dumpLog();
}
