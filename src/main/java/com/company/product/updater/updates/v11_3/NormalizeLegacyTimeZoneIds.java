/*
 * Rewrites legacy time zone IDs stored in the database into the form TimeZoneIds.normalize
 * returns, as one Liquibase custom change. execute takes the JDBC connection, and normalizeAll
 * then walks five fixed target lists in turn: plain ID columns, ID-valued settings, daily schedule
 * settings, daily schedule columns and JSON schedule columns of BackupRepositoryMaintenanceInfo.
 * Plain ID columns are rewritten by value. Every other target is read into memory as Id/value
 * pairs, passed through a normalizer and written back row by row through store, which skips rows
 * whose value did not change.
 */
package com.company.product.updater.updates.v11_3;

import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.TimeZoneIds;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class NormalizeLegacyTimeZoneIds extends AbstractCustomTaskChange {

    // Plain time zone ID columns: {table, column}.
    static final List<String[]> ID_COLUMNS = List.of(
            new String[]{"JobScheduleProperties", "TimezoneName"},
            new String[]{"RansomwareScanScheduleProperties", "TimezoneName"},
            new String[]{"vmware_MonitoringReportScheduleProperties", "TimezoneName"},
            new String[]{"RemoteNodes", "DisableDebugLoggingDateTimezone"},
            new String[]{"TenantActivities", "SchTimezone"},
            new String[]{"TenantActivities", "AutoTimezoneStr"}
    );

    /**
     * Settings names whose whole Value is a time zone ID, so the value goes straight through
     * TimeZoneIds.normalize.
     */
    static final List<String> ID_SETTINGS = List.of(
            "system.default.timezone",
            "system.auto.update.schedule.timezone"
    );

    // Settings holding daily schedule strings that embed a time zone.
    static final List<String> DAILY_SCHEDULE_SETTINGS = List.of(
            "system.email.scheduled.report.schedule",
            "system.send.support.bundles.schedule"
    );

    /**
     * {table, column} pairs holding daily schedule strings that embed a zone; each row is updated
     * through its Id column.
     */
    static final List<String[]> DAILY_SCHEDULE_COLUMNS = List.of(
            new String[]{"SelfBackupOptions", "Schedule"},
            new String[]{"BandwidthThrottlingRules", "Schedule"}
    );

    // BackupRepositoryMaintenanceInfo stores schedules as JSON, so the timezone is
    // nested as a string field inside a JSON document rather than a plain column.
    static final List<String> JSON_SCHEDULE_COLUMNS = List.of(
            "SelfHealSchedule",
            "SelfHealScheduleDesired",
            "VerificationSchedule",
            "VerificationScheduleDesired",
            "ConsolidationSchedule",
            "ConsolidationScheduleDesired",
            "DetachSchedule",
            "DetachScheduleDesired",
            "AttachSchedule",
            "AttachScheduleDesired"
    );

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("normalizing legacy time zone IDs.");
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            normalizeAll(conn);
            log("done.");
        } catch (CustomChangeException e) {
            // A CustomChangeException raised inside passes through unchanged; any other Exception
            // is wrapped once in a CustomChangeException.
            throw e;
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Targets are handled in this fixed order, each with its own statements, so the first failure
     * stops the run and the later targets are not touched.
     */
    void normalizeAll(Connection conn) throws Exception {
        for (String[] column : ID_COLUMNS) {
            normalizeIdColumn(conn, column[0], column[1]);
        }

        for (String name : ID_SETTINGS) {
            normalizeSetting(conn, name, TimeZoneIds::normalize);
        }

        for (String name : DAILY_SCHEDULE_SETTINGS) {
            normalizeSetting(conn, name, ScheduleUtils::normalizeDailyScheduleString);
        }

        for (String[] column : DAILY_SCHEDULE_COLUMNS) {
            normalizeRows(conn, column[0], column[1], ScheduleUtils::normalizeDailyScheduleString);
        }

        for (String column : JSON_SCHEDULE_COLUMNS) {
            // All JSON schedule columns belong to one table, so only the column name varies
            // between calls.
            normalizeRows(conn, "BackupRepositoryMaintenanceInfo", column, this::normalizeJsonSchedule);
        }
    }

    /**
     * Collects the distinct non-null values first and closes the result set before any update
     * runs. One update per changed value then rewrites every row holding it, so three rows sharing
     * a legacy ID cost one statement that logs 3 row(s).
     */
    private void normalizeIdColumn(Connection conn, String table, String column) throws Exception {
        List<String> values = new ArrayList<>();
        String select = "select distinct " + column + " from " + table + " where " + column + " is not null";
        try (PreparedStatement stmt = conn.prepareStatement(select); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }

        String update = "update " + table + " set " + column + " = ? where " + column + " = ?";
        for (String value : values) {
            String regionId = TimeZoneIds.normalize(value);
            if (!regionId.equals(value)) {
                try (PreparedStatement stmt = conn.prepareStatement(update)) {
                    stmt.setString(1, regionId);
                    stmt.setString(2, value);

                    log(table + "." + column + ": " + value + " -> " + regionId + ", " + stmt.executeUpdate() + " row(s).");
                }
            }
        }
    }

    /**
     * The query can return several rows for one Name, and each is kept with its own Id so store
     * updates it alone.
     */
    private void normalizeSetting(Connection conn, String name, UnaryOperator<String> normalizer) throws Exception {
        List<Long> ids = new ArrayList<>();
        List<String> values = new ArrayList<>();

        String select = "select Id, Value from Settings where Name = ? and Value is not null";
        try (PreparedStatement stmt = conn.prepareStatement(select)) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                    values.add(rs.getString(2));
                }
            }
        }

        // ids and values are filled in step, so index i pairs a row's Id with its original value.
        for (int i = 0; i < ids.size(); i++) {
            store(conn, "Settings", "Value", ids.get(i), values.get(i), normalizer.apply(values.get(i)));
        }
    }

    private void normalizeRows(Connection conn, String table, String column, UnaryOperator<String> normalizer) throws Exception {
        List<Long> ids = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // Rows with a null value are excluded, so normalizers never receive null from here.
        String select = "select Id, " + column + " from " + table + " where " + column + " is not null";
        try (PreparedStatement stmt = conn.prepareStatement(select); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
                values.add(rs.getString(2));
            }
        }

        for (int i = 0; i < ids.size(); i++) {
            store(conn, table, column, ids.get(i), values.get(i), normalizer.apply(values.get(i)));
        }
    }

    /**
     * Writes newValue into the single row with this Id, and a null normalizer result or an
     * unchanged value means no write and no log line. If the update touches anything other than
     * exactly one row, the inherited exception helper is called with the table, column and id.
     */
    private void store(Connection conn, String table, String column, Long id, String value, String newValue) throws Exception {
        if (newValue == null || newValue.equals(value)) {
            // nothing to do
            return;
        }

        String update = "update " + table + " set " + column + " = ? where Id = ?";
        try (PreparedStatement stmt = conn.prepareStatement(update)) {
            stmt.setString(1, newValue);
            stmt.setLong(2, id);
            if (stmt.executeUpdate() != 1) {
                exception("expected exactly one row for " + table + "." + column + " id " + id);
            }
        }

        log(table + "." + column + ": row " + id + " normalized.");
    }

    /**
     * Rewrites only the schedule.timezone field of a document shaped like
     * {"schedule":{"timezone":"..."}}. Any other shape, a non-primitive timezone or an already
     * normalized zone returns the input string itself, which store then treats as unchanged.
     */
    String normalizeJsonSchedule(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("schedule") || !root.getAsJsonObject().get("schedule").isJsonObject()) {
                return json;
            }

            JsonObject schedule = root.getAsJsonObject().getAsJsonObject("schedule");
            JsonElement timezone = schedule.get("timezone");
            if (timezone == null || !timezone.isJsonPrimitive()) {
                return json;
            }

            String regionId = TimeZoneIds.normalize(timezone.getAsString());
            if (regionId.equals(timezone.getAsString())) {
                return json;
            }

            // addProperty replaces the timezone inside root in place, so the other fields survive
            // in the re-serialized document; the text is rebuilt only when the zone changed.
            schedule.addProperty("timezone", regionId);

            // serialize with the shared Gson instance
            return SerializationUtils.getSharedGsonInstance().toJson(root);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // Parse errors and Gson accessor errors on malformed content are logged and the
            // original text is returned, so one bad row does not stop the migration.
            log("skipping an unparsable schedule: " + e.getMessage());
            return json;
        }
    }
}
