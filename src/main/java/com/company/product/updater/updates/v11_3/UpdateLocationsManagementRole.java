/*
 * Appends the locations management permission to every role in one update: full access for
 * administrators or the role with ID 6, and view only for all other roles.
 */
package com.company.product.updater.updates.v11_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateLocationsManagementRole extends AbstractCustomTaskChange {
    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            Connection conn = connection.getUnderlyingConnection();

            // There is no where clause, so each row gets exactly one new entry, joined to the
            // existing list with ';'. The same ID 6 rule appears in the data security and
            // ransomware change.
            String sql = "update ROLES " +
                    "set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', 'PERMISSION_CONF_RU_CRE_LOCATIONS_MANAGEMENT__FULL_ACCESS') " +
                    "else concat(PERMISSIONS, ';', 'PERMISSION_CONF_RU_CRE_LOCATIONS_MANAGEMENT__VIEW_ONLY') end";

            try (CallableStatement updateCall = conn.prepareCall(sql)) {
                updateCall.executeUpdate();
            }
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
