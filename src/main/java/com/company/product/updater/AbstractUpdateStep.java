package com.company.product.updater;

import com.company.product.updater.database.DatabaseManagementService;

/**
 * An update that is not a Liquibase change set: a file, configuration or multi-database change
 * made when the product is updated. Steps log to the console, since they run before logging and
 * Spring are set up.
 */
public abstract class AbstractUpdateStep {

    public abstract void doUpdate(DatabaseManagementService databaseManagementService);

    protected void log(String message) {
        System.out.println("[" + getClass().getSimpleName() + "] " + message);
    }
}
