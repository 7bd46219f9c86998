/*
 * Converts date columns in many tables from a stored text value plus a separate zone column into
 * one bigint column of epoch milliseconds, as a custom schema update step. execute walks the
 * table-to-columns map from prepareTablesMap. For each column it runs a fixed sequence on one JDBC
 * connection: prepareTable adds a temporary column, convertTable reads each row and has updateDate
 * write the computed millis, dropColumn removes the old pair, and renameColumn gives the temporary
 * column the original name. Any failure stops the run and is reported as a CustomChangeException.
 */
package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.company.product.utils.DatetimeUtils;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.joda.time.DateTime;

public class ConvertDates extends AbstractCustom6_0TaskChange {
    private static final String TABLE_AMAZON_EC2_INSTANCE = "AmazonEc2Instance";
    private static final String TABLE_AMAZON_EC2_INSTANCE_STATE_INFO = "AmazonEc2InstanceStateInfo";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            // The raw JDBC connection is taken from the Liquibase wrapper; every add, select,
            // update, drop and rename below goes through this same connection.
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            String databaseProductName = database.getDatabaseProductName();

            // The map is a HashMap, so tables are visited in no fixed order; only the columns
            // inside one table keep their array order.
            Map<String, String[]> tables = prepareTablesMap();

            int columnCount = 0;
            for (String table : tables.keySet()) {
                log(MessageFormat.format("Processing {0} table", table));
                for (String column : tables.get(table)) {
                    // For column "added" this gives the zone column "addedTz", which must already
                    // exist, and the temporary column "addedTemp", which must not exist yet.
                    String columnTz = column + "Tz";
                    String columnTemp = column + "Temp";

                    // The temporary column must exist before convertTable writes to it, and the
                    // original and Tz columns must still exist while convertTable reads them.
                    prepareTable(conn, table, columnTemp);
                    convertTable(conn, table, column, columnTz, columnTemp);

                    // Rows skipped during conversion leave null in the new column, because the
                    // original and Tz columns are gone after these drops. This covers rows with a
                    // null value or a null zone.
                    dropColumn(conn, table, column);
                    dropColumn(conn, table, columnTz);

                    // Renaming comes last because the original name is only free once the old
                    // column has been dropped; for "added" the result is a bigint column again
                    // called "added".
                    renameColumn(databaseProductName, conn, table, columnTemp, column);
                    columnCount++;
                }
            }

            // The first count is the number of map keys, which equals the tables processed because
            // every key lists at least one column.
            log(MessageFormat.format("Processed {0} tables and {1} columns", tables.keySet().size(), columnCount));
        } catch (Exception e) {
            // Any exception ends the whole step here, including the SQLException raised for a row
            // that cannot be parsed; this method does not revert columns finished before the
            // failure.
            throw new CustomChangeException(e);
        }
    }

    /**
     * Each key is a table name and each value lists the columns to convert; every listed column is
     * expected to have a matching column with the "Tz" suffix. A repeated key would replace the
     * earlier entry, since put overwrites.
     */
    private Map<String, String[]> prepareTablesMap() {
        Map<String, String[]> map = new HashMap<>();
        map.put("Events", new String[]{"added", "updated"});

        map.put("aws_Ami", new String[]{"added", "updated"});
        map.put("aws_AvailabilityZones", new String[]{"added", "updated"});
        map.put("aws_DiscoveryItems", new String[]{"added", "updated"});
        map.put("aws_Ec2Instances", new String[]{"added", "updated"});
        map.put("aws_KeyPairs", new String[]{"added", "updated"});
        map.put("aws_NetworkInterfaces", new String[]{"added", "updated"});
        map.put("aws_Regions", new String[]{"added", "updated"});
        map.put("aws_SecurityGroups", new String[]{"added", "updated"});
        map.put("aws_Subnets", new String[]{"added", "updated"});
        map.put("aws_Volumes", new String[]{"added", "updated"});
        map.put("aws_Vpcs", new String[]{"added", "updated"});

        map.put("hyperv_DiscoveryItems", new String[]{"added", "updated"});
        map.put("hyperv_Hosts", new String[]{"added", "updated"});
        map.put("hyperv_Networks", new String[]{"added", "updated"});
        map.put("hyperv_VirtualDisks", new String[]{"updated"});
        map.put("hyperv_VirtualMachines", new String[]{"added", "updated"});
        map.put("hyperv_VirtualNics", new String[]{"updated"});

        map.put("vmware_Clusters", new String[]{"added", "updated"});
        map.put("vmware_Datacenters", new String[]{"added", "updated"});
        map.put("vmware_Datastores", new String[]{"added", "updated"});
        map.put("vmware_DatastoreClusters", new String[]{"added", "updated"});
        map.put("vmware_Hosts", new String[]{"added", "updated"});
        map.put("vmware_Folders", new String[]{"added", "updated"});
        map.put("vmware_Networks", new String[]{"added", "updated"});
        map.put("vmware_ResourcePools", new String[]{"added", "updated"});
        map.put("vmware_VcHosts", new String[]{"added", "updated"});
        map.put("vmware_VirtualDisks", new String[]{"updated"});
        map.put("vmware_VirtualMachines", new String[]{"added", "updated"});
        map.put("vmware_VirtualNicks", new String[]{"updated"});
        map.put("vmware_DiscoveryItems", new String[]{"added", "updated"});


        map.put("Users", new String[]{"added", "updated", "firstLogin"});
        map.put("BackupObjects", new String[]{"updated"});
        map.put("BackupRepositories", new String[]{"added", "updated"});
        map.put(TABLE_AMAZON_EC2_INSTANCE, new String[]{"added", "updated"});
        map.put(TABLE_AMAZON_EC2_INSTANCE_STATE_INFO, new String[]{"uptimeChangeDate", "statusChangeDate", "launchDate"});
        map.put("RemoteNodes", new String[]{"added", "updated"});
        map.put("Credentials", new String[]{"added", "updated"});

        map.put("Groups", new String[]{"added", "updated"});
        map.put("JobExecutionSteps", new String[]{"started"});
        map.put("JobExecutions", new String[]{"added", "started", "finished"});
        map.put("Jobs", new String[]{"added", "updated"});
        map.put("JobDataCopyReport", new String[]{"reportTime"});
        map.put("JobScheduleProperties", new String[]{"nextRun"});
        map.put("JobStatistics", new String[]{
                "updated",
                "lastDemandRunFinish",
                "lastScheduledRunFinish",
                "lastDemandRunAttempt",
                "lastScheduledRunAttempt"});
        map.put("JobSummaryObservation", new String[]{"target"});

        map.put("LicensingJobStatuses", new String[]{"socketViolationDate", "vmViolationDate", "editionViolationDate"});
        map.put("Licenses", new String[]{"added"});
        map.put("LicensingStatus", new String[]{"installDate"});

        map.put("TenantStatsInfo", new String[]{"updated"});
        map.put("Tenants", new String[]{"added", "updated"});

        map.put("Notifications", new String[]{"added", "lastTry"});
        map.put("NotificationAttachments", new String[]{"added"});
        map.put("Savepoints", new String[]{"created", "checked"});
        map.put("SupportBundles", new String[]{"added"});
        map.put("VolatileObjects", new String[]{"added", "FirstFailure"});
        return map;
    }

    private void prepareTable(Connection conn, String table, String column) throws SQLException {
        // The column is added without a default or not-null clause, so every row holds null until
        // updateDate fills it.
        String sql = MessageFormat.format("alter table {0} add {1} bigint", table, column);
        try (CallableStatement addColumn = conn.prepareCall(sql)) {
            addColumn.execute();
        }
    }

    private void convertTable(Connection conn, String table, String column, String columnTz, String columnTemp) throws SQLException {
        // Result columns come back as id, value, zone, which the getLong(1), getString(2) and
        // getString(3) calls below rely on.
        try (CallableStatement select = conn.prepareCall(
                MessageFormat.format(
                        "select id, {0}, {1} from {2} where {0} is not null and {1} is not null",
                        column, columnTz, table))) {
            // execute returns false when the statement yields an update count rather than rows,
            // and then nothing is converted.
            boolean hasResult = select.execute();
            ResultSet rs = select.getResultSet();

            if (hasResult && (rs != null)) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String added = rs.getString(2);
                    String addedtz = rs.getString(3);

                    try {
                        // Joda reads the stored text as an ISO-style date in the zone that
                        // DatetimeUtils.toDateTimeZone returns for the Tz text, so a value without
                        // its own offset is taken as local time there. With a fixed +02:00 zone,
                        // "2020-01-01T00:00" becomes 1577829600000 millis, two hours before
                        // midnight UTC.
                        DateTime dateTime = new DateTime(added, DatetimeUtils.toDateTimeZone(addedtz));

                        updateDate(conn, table, columnTemp, id, dateTime);
                    } catch (Exception e) {
                        // A parse or update failure on a single row aborts the whole conversion
                        // instead of skipping that row.
                        throw new SQLException(e);
                    }
                }
            }
        }
    }

    private void updateDate(Connection conn, String table, String column, long id, DateTime dateTime) throws SQLException {
        // Each converted row gets its own update keyed by id, issued while the select's result set
        // is still open on the same connection; the millis and the id go into the text through
        // wrapValue from the base class.
        String sql = MessageFormat.format(
                "update {0} set {1} = {2} where id = {3}",
                table, column, wrapValue(dateTime.getMillis()), wrapValue(id));

        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.executeUpdate();
        }

    }

    private void dropColumn(Connection conn, String table, String column) throws SQLException {
        String sql;
        sql = MessageFormat.format("alter table {0} drop column {1}", table, column);
        try (CallableStatement dropColumn = conn.prepareCall(sql)) {
            dropColumn.execute();
        }
    }

    private void renameColumn(
            String databaseProductName, Connection conn, String table, String oldName, String newName
    ) throws SQLException {

        // This default rename syntax is used for every product name except PostgreSQL.
        String sql = MessageFormat.format("alter table {0} alter column {1} rename to {2}", table, oldName, newName);

        // Alternative syntax for PostgreSQL DBMS
        if (databaseProductName.equalsIgnoreCase("postgresql")) {
            sql = MessageFormat.format("alter table {0} rename column {1} to {2}", table, oldName, newName);
        }

        try (CallableStatement dropColumn = conn.prepareCall(sql)) {
            dropColumn.execute();
        }
    }
}
