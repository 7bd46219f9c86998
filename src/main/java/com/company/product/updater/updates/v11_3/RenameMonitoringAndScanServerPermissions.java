/*
 * Renames permission names inside the semicolon-separated PERMISSIONS text of every ROLES row as a
 * Liquibase custom change. The old names are public constants, and NEW_PERMISSIONS_MAPPINGS pairs
 * each one with its new name. buildReplaceSql folds those pairs into one SQL expression of nested
 * replace calls, and execute runs it as a single update over the whole table. Monitoring
 * permissions move under data security names, and scan-server permissions move under ransomware
 * names.
 */
package com.company.product.updater.updates.v11_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.CollectionUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class RenameMonitoringAndScanServerPermissions extends AbstractCustomTaskChange {

    /**
     * Old names, three access levels per area; each is a key in the mapping below and is matched
     * as plain text inside PERMISSIONS.
     */
    public static final String PERMISSION_MONITORING__NO_ACCESS = "PERMISSION_MONITORING__NO_ACCESS";
    public static final String PERMISSION_MONITORING__VIEW_ONLY = "PERMISSION_MONITORING__VIEW_ONLY";
    public static final String PERMISSION_MONITORING__FULL_ACCESS = "PERMISSION_MONITORING__FULL_ACCESS";

    public static final String PERMISSION_MONITORING_METRIC__NO_ACCESS = "PERMISSION_MONITORING_METRIC__NO_ACCESS";
    public static final String PERMISSION_MONITORING_METRIC__VIEW_ONLY = "PERMISSION_MONITORING_METRIC__VIEW_ONLY";
    public static final String PERMISSION_MONITORING_METRIC__FULL_ACCESS = "PERMISSION_MONITORING_METRIC__FULL_ACCESS";

    public static final String PERMISSION_MONITORING_ALERT__NO_ACCESS = "PERMISSION_MONITORING_ALERT__NO_ACCESS";
    public static final String PERMISSION_MONITORING_ALERT__VIEW_ONLY = "PERMISSION_MONITORING_ALERT__VIEW_ONLY";
    public static final String PERMISSION_MONITORING_ALERT__FULL_ACCESS = "PERMISSION_MONITORING_ALERT__FULL_ACCESS";

    public static final String PERMISSION_MONITORING_REPORT__NO_ACCESS = "PERMISSION_MONITORING_REPORT__NO_ACCESS";
    public static final String PERMISSION_MONITORING_REPORT__VIEW_ONLY = "PERMISSION_MONITORING_REPORT__VIEW_ONLY";
    public static final String PERMISSION_MONITORING_REPORT__FULL_ACCESS = "PERMISSION_MONITORING_REPORT__FULL_ACCESS";

    public static final String PERMISSION_CONF_RU_CRE_SCAN_SERVERS__VIEW_ONLY = "PERMISSION_CONF_RU_CRE_SCAN_SERVERS__VIEW_ONLY";
    public static final String PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS = "PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS";
    public static final String PERMISSION_CONF_RU_CRE_SCAN_SERVERS__NO_ACCESS = "PERMISSION_CONF_RU_CRE_SCAN_SERVERS__NO_ACCESS";


    /**
     * Maps each of the fifteen old names to its new name. No new name contains an old one, so one
     * replacement cannot feed into another, and the result does not depend on the order in which
     * the entries are walked.
     */
    private static final Map<String, String> NEW_PERMISSIONS_MAPPINGS = CollectionUtils.map(
            PERMISSION_MONITORING__NO_ACCESS, "PERMISSION_DATA_SECURITY__NO_ACCESS",
            PERMISSION_MONITORING__VIEW_ONLY, "PERMISSION_DATA_SECURITY__VIEW_ONLY",
            PERMISSION_MONITORING__FULL_ACCESS, "PERMISSION_DATA_SECURITY__FULL_ACCESS",

            PERMISSION_MONITORING_METRIC__NO_ACCESS, "PERMISSION_DATA_SECURITY_MONITORING__NO_ACCESS",
            PERMISSION_MONITORING_METRIC__VIEW_ONLY, "PERMISSION_DATA_SECURITY_MONITORING__VIEW_ONLY",
            PERMISSION_MONITORING_METRIC__FULL_ACCESS, "PERMISSION_DATA_SECURITY_MONITORING__FULL_ACCESS",

            PERMISSION_MONITORING_ALERT__NO_ACCESS, "PERMISSION_DATA_SECURITY_ALERT__NO_ACCESS",
            PERMISSION_MONITORING_ALERT__VIEW_ONLY, "PERMISSION_DATA_SECURITY_ALERT__VIEW_ONLY",
            PERMISSION_MONITORING_ALERT__FULL_ACCESS, "PERMISSION_DATA_SECURITY_ALERT__FULL_ACCESS",

            PERMISSION_MONITORING_REPORT__NO_ACCESS, "PERMISSION_DATA_SECURITY_REPORT__NO_ACCESS",
            PERMISSION_MONITORING_REPORT__VIEW_ONLY, "PERMISSION_DATA_SECURITY_REPORT__VIEW_ONLY",
            PERMISSION_MONITORING_REPORT__FULL_ACCESS, "PERMISSION_DATA_SECURITY_REPORT__FULL_ACCESS",

            PERMISSION_CONF_RU_CRE_SCAN_SERVERS__NO_ACCESS, "PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__NO_ACCESS",
            PERMISSION_CONF_RU_CRE_SCAN_SERVERS__VIEW_ONLY, "PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__VIEW_ONLY",
            PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS, "PERMISSION_CONF_RANSOMWARE_SCAN_SERVER__FULL_ACCESS"
    );

    /**
     * Gets the raw JDBC connection behind Liquibase and runs the generated update once. A non-JDBC
     * connection fails the cast, and that error or any SQL error is rethrown wrapped in
     * CustomChangeException.
     */
    public void execute(final Database database) throws CustomChangeException {
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            Connection conn = connection.getUnderlyingConnection();

            // Only the statement is closed here; the connection is left open.
            try (CallableStatement updateCall = conn.prepareCall(buildReplaceSql())) {
                updateCall.executeUpdate();
            }
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Wraps the column in one replace call per mapping entry. With two pairs, A to B and C to D,
     * it yields update ROLES set PERMISSIONS = replace(replace(PERMISSIONS, 'A', 'B'), 'C', 'D');
     * and with all fifteen pairs it nests fifteen levels deep.
     */
    private String buildReplaceSql() {
        StringBuilder sql = new StringBuilder("update ROLES set PERMISSIONS = ");
        String nestedReplace = "PERMISSIONS";
        for (Map.Entry<String, String> entry : NEW_PERMISSIONS_MAPPINGS.entrySet()) {
            String oldPermission = entry.getKey();
            String newPermission = entry.getValue();
            // Each level takes the previous expression as its first argument; the names go in as
            // quoted literals, and none of them contains a quote character.
            nestedReplace = String.format("replace(%s, '%s', '%s')", nestedReplace, oldPermission, newPermission);
        }
        // There is no where clause, so every role row is rewritten, and rows that hold no old name
        // come back unchanged.
        sql.append(nestedReplace).append(";");
        return sql.toString();
    }
}
