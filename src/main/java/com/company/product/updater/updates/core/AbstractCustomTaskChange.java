package com.company.product.updater.updates.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import liquibase.change.custom.CustomTaskChange;

/**
 * Base of the Java change sets of the Liquibase change log: they log to the console, since they
 * run before logging is set up.
 */
public abstract class AbstractCustomTaskChange implements CustomTaskChange {

    @Override
    public abstract void execute(Database database) throws CustomChangeException;

    @Override
    public String getConfirmationMessage() {
        return getClass().getSimpleName() + " done";
    }

    @Override
    public void setUp() throws SetupException {
        log("starting");
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // change sets read no files
    }

    @Override
    public ValidationErrors validate(Database database) {
        return new ValidationErrors();
    }

    protected void log(String message) {
        System.out.println("[" + getClass().getSimpleName() + "] " + message);
    }

    /**
     * Fails the change set with the message.
     */
    protected void exception(String message) throws CustomChangeException {
        throw new CustomChangeException(getClass().getSimpleName() + ": " + message);
    }

    protected void executeStatement(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }
}
