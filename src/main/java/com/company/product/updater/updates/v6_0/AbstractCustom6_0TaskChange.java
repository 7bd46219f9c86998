package com.company.product.updater.updates.v6_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the change sets of the 6.x updates, which rewrite many rows of the embedded database.
 */
public abstract class AbstractCustom6_0TaskChange extends AbstractCustomTaskChange {

    /**
     * A value as SQL text: numbers without grouping, texts quoted.
     */
    protected String wrapValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Turns the undo log of an H2 database off for a large rewrite, or on again. Other databases
     * are left alone.
     */
    protected void setH2UndoLogEnabled(Connection connection, boolean enabled) throws SQLException {
        if (!connection.getMetaData().getDatabaseProductName().toUpperCase().contains("H2")) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("SET UNDO_LOG " + (enabled ? 1 : 0));
        } catch (SQLException e) {
            log("undo log setting not supported: " + e.getMessage());
        }
    }
}
