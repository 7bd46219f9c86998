/*
 * Appends three data-security permission tokens (monitoring, alert, report) to the PERMISSIONS
 * string of every ROLES row in one SQL update, at a per-row level of full access, view-only or no
 * access. The raw JDBC connection is taken from Liquibase's wrapper, the statement is always
 * closed, and any error is rethrown as a custom-change exception.
 */
package com.company.product.updater.updates.v11_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateMonitoringRolesAccordingToSubMenu extends AbstractCustomTaskChange {

    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // CASE branches are tested in order, so the first match wins: an administrator row, or
            // ID 6, gets full access even if it is also ID 2 named 'View only'. ID 2 needs both
            // the ID and that exact name to get view-only; ID 2 under any other name falls to
            // NO_ACCESS.
            String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 " +
                                "then concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY_MONITORING__FULL_ACCESS;" +
                                                              "PERMISSION_DATA_SECURITY_ALERT__FULL_ACCESS;" +
                                                              "PERMISSION_DATA_SECURITY_REPORT__FULL_ACCESS') " +
                                "when ID = 2 AND NAME = 'View only' " +
                                "then concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY_MONITORING__VIEW_ONLY;" +
                                                               "PERMISSION_DATA_SECURITY_ALERT__VIEW_ONLY;" +
                                                               "PERMISSION_DATA_SECURITY_REPORT__VIEW_ONLY') " +
                                "else concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY_MONITORING__NO_ACCESS;" +
                                                               "PERMISSION_DATA_SECURITY_ALERT__NO_ACCESS;" +
                                                               "PERMISSION_DATA_SECURITY_REPORT__NO_ACCESS') " +
                                "end";
            // Closed in the finally block, so the statement is released even when executeUpdate
            // throws; that exception then reaches the catch below.
            CallableStatement updateCall = conn.prepareCall(sql);
            try {
                updateCall.executeUpdate();
            } finally {
                updateCall.close();
            }
        } catch (Exception e) {
            // Any SQL or cast failure becomes the CustomChangeException that execute declares.
            throw new CustomChangeException(e);
        }
    }

}
