/*
 * Appends three threat and ransomware permissions to every role, choosing the access level for
 * each row in a single update.
 */
package com.company.product.updater.updates.v11_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateDataSecurityAndRansomwareRole extends AbstractCustomTaskChange {

    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            Connection conn = connection.getUnderlyingConnection();

            // The case picks one level per row: administrators or the role with ID 6 get full
            // access, the row with ID 2 named 'View only' gets view only, and every other role
            // gets no access. Each branch adds a ';' in front of the new entries to separate them
            // from the existing list, so an empty list ends up starting with ';'.
            String sql = "update ROLES " +
                    "set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY_THREAT__FULL_ACCESS;" +
                    "PERMISSION_CONF_RANSOMWARE__FULL_ACCESS;PERMISSION_CONF_RANSOMWARE_CONFIGURATION__FULL_ACCESS') " +
                    "when ID = 2 AND NAME = 'View only' then concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY_THREAT__VIEW_ONLY;" +
                    "PERMISSION_CONF_RANSOMWARE__VIEW_ONLY;PERMISSION_CONF_RANSOMWARE_CONFIGURATION__VIEW_ONLY') " +
                    "else concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY_THREAT__NO_ACCESS;" +
                    "PERMISSION_CONF_RANSOMWARE__NO_ACCESS;PERMISSION_CONF_RANSOMWARE_CONFIGURATION__NO_ACCESS') " +
                    "end";

            try (CallableStatement updateCall = conn.prepareCall(sql)) {
                updateCall.executeUpdate();
            }
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
