/*
 * Appends one data-security permission to every row of ROLES in a single update with no WHERE
 * clause. Administrator rows and the row with ID 6 get full access, the row with ID 2 named 'View
 * only' gets view only, and every other row gets no access, each joined after a semicolon.
 */
package com.company.product.updater.updates.v10_5;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateMonitoringRole extends AbstractCustomTaskChange {

    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // CASE branches are tried in order, so an administrator row with ID 2 gets full access
            // rather than view only.
            String sql = "update ROLES set PERMISSIONS ="
                       + " case when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY__FULL_ACCESS')"
                       + " when ID = 2 AND NAME = 'View only' then concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY__VIEW_ONLY')"
                       + " else concat(PERMISSIONS, ';', 'PERMISSION_DATA_SECURITY__NO_ACCESS') end";
            executeStatement(conn, sql);
        } catch (Exception e) {
            // Any failure, including a SQLException from the update, is rethrown as a
            // CustomChangeException.
            throw new CustomChangeException(e);
        }
    }

}
