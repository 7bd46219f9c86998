/*
 * Appends one ransomware-scan-server permission token to the PERMISSIONS string of every ROLES
 * row, chosen per row in SQL, and reports any failure to Liquibase as a custom-change error.
 */
package com.company.product.updater.updates.v10_9;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateConfigurationRulesAndCredentialsRole extends AbstractCustomTaskChange {

    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // No WHERE clause, so every row changes. For example, an administrator row holding "A"
            // becomes "A;PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__FULL_ACCESS", and any other role
            // except ID 6 gets the NO_ACCESS token.
            String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', 'PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__FULL_ACCESS') else concat(PERMISSIONS, ';', 'PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__NO_ACCESS') end";
            try (CallableStatement updateCall = conn.prepareCall(sql)) {
                updateCall.executeUpdate();
            }
        } catch (Exception e) {
            // Wraps any failure, including a failed cast to JdbcConnection or a SQL error, as the
            // checked exception that execute declares.
            throw new CustomChangeException(e);
        }
    }

}
