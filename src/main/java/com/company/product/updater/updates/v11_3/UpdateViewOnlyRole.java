/*
 * Raises the scan-server permission of the view-only role from no access to view only.
 */
package com.company.product.updater.updates.v11_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateViewOnlyRole extends AbstractCustomTaskChange {
    public void execute(final Database database) throws CustomChangeException {
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            Connection conn = connection.getUnderlyingConnection();

            // Only the row with ID 2 named 'View only' is touched, and only if it already holds
            // the renamed scan-server name written by RenameMonitoringAndScanServerPermissions. If
            // the old name is still in place, the replace finds nothing and the row stays as it
            // was.
            String sql = "update ROLES set PERMISSIONS = replace(PERMISSIONS, 'PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__NO_ACCESS', 'PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__VIEW_ONLY') " +
                    "where ID = 2 AND NAME = 'View only' ";
            try (CallableStatement updateCall = conn.prepareCall(sql)) {
                updateCall.executeUpdate();
            }
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
