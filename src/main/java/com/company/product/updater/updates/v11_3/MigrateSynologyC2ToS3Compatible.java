package com.company.product.updater.updates.v11_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Moves the discovered synologyC2_ tables into the s3Compatible_ tables, and re-points
 * every repository from the synologyC2 rows to the s3Compatible rows.
 * <p>
 * The column set is read from the database metadata, not from a schema written here.
 */
public class MigrateSynologyC2ToS3Compatible extends AbstractCustomTaskChange {

    /**
     * Repository type values of S3-compatible and Synology C2 repositories.
     */
    static final int TYPE_S3_COMPATIBLE = 10;

    static final int TYPE_SYNOLOGY_C2 = 13;

    private static final String C2 = "synologyC2_";

    private static final String S3 = "s3Compatible_";

    /**
     * Children before parents, so deleting from the old tables does not trip the foreign
     * keys between them.
     */
    private static final String[] DELETE_ORDER = {
            "Bucket", "Regions", "DiscoveryItemsRegions", "DiscoveryItemsRegionsPrevious",
            "DiscoveryItems", "DiscoveryItemsStateInfo"
    };

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            log(migrate(conn));
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Copies the six tables, re-points the repositories and empties the synologyC2_ tables.
     */
    static String migrate(Connection conn) throws SQLException {
        // parents before children - each copy returns old -> new ids, used to re-point
        // the children copied after it
        Map<Long, Long> stateInfos = copy(conn, "DiscoveryItemsStateInfo", null, null);
        // DiscoveryItems.StateInfoId is remapped through stateInfos, so the state infos must be
        // copied first.
        Map<Long, Long> items = copy(conn, "DiscoveryItems", "StateInfoId", stateInfos);
        copy(conn, "DiscoveryItemsRegions", "DiscoveryItemId", items);
        copy(conn, "DiscoveryItemsRegionsPrevious", "DiscoveryItemId", items);
        Map<Long, Long> regions = copy(conn, "Regions", "DiscoveryItemId", items);
        // Bucket.RegionId is remapped through regions, so Regions must be copied before Bucket.
        Map<Long, Long> buckets = copy(conn, "Bucket", "RegionId", regions);

        // Runs after Bucket has been copied because repositories are translated through the bucket
        // id map. An untranslatable bucket id throws before anything is deleted.
        int repositories = repointRepositories(conn, buckets);

        // no repository references the old rows any more
        try (Statement st = conn.createStatement()) {
            for (String table : DELETE_ORDER) {
                // Deletes run only after every copy and the repository update have succeeded. An
                // exception above leaves the synologyC2_ rows in place.
                st.executeUpdate("DELETE FROM " + C2 + table);
            }
        }

        return "moved " + items.size() + " account(s), " + regions.size() + " region(s), "
                + buckets.size() + " bucket(s); " + repositories + " repository(ies) re-pointed.";
    }

    /**
     * Copies every row of a synologyC2_ table into its s3Compatible_ sibling.
     *
     * @param refColumn  the column holding the parent's synologyC2_ id, remapped through
     *                   refMap; null for a parentless table
     * @param refMap     old id -> new id of the parent, filled for parents by a previous call
     * @return old id -> new id of the copied rows, for the next level down
     */
    static Map<Long, Long> copy(Connection conn, String table, String refColumn,
                                Map<Long, Long> refMap) throws SQLException {
        Map<Long, Long> ids = new HashMap<>();

        try (Statement select = conn.createStatement()) {
            // the name is a fixed constant, never user input
            try (ResultSet rs = select.executeQuery("SELECT * FROM " + C2 + table + " ORDER BY Id")) {
                ResultSetMetaData meta = rs.getMetaData();

                List<Integer> indexes = new ArrayList<>();
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                // The value -1 means no column matched refColumn, which includes a null refColumn.
                // In that case no value is remapped.
                int refIndex = -1;

                // the id is not carried over - the database generates a new one
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String name = meta.getColumnName(i);
                    if ("Id".equalsIgnoreCase(name)) {
                        continue;
                    }

                    if (name.equalsIgnoreCase(refColumn)) {
                        refIndex = i;
                    }

                    indexes.add(i);
                    // The insert uses the source table's column names, so the s3Compatible_ table
                    // must have every one of them.
                    names.append(names.length() == 0 ? "" : ", ").append(name);
                    // For columns Id, Name and RegionId this builds names "Name, RegionId" and
                    // marks "?, ?".
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }

                String insert = "INSERT INTO " + S3 + table + " (" + names + ") VALUES (" + marks + ")";
                try (PreparedStatement ps = conn.prepareStatement(insert, Statement.RETURN_GENERATED_KEYS)) {
                    while (rs.next()) {
                        for (int p = 0; p < indexes.size(); p++) {
                            int i = indexes.get(p);
                            Object value = rs.getObject(i);

                            // A null reference is copied as null. A non-null one missing from
                            // refMap throws and stops the copy.
                            if (i == refIndex && value != null) {
                                value = translate(refMap, ((Number) value).longValue(), table + "." + refColumn);
                            }

                            // The source column's JDBC type is passed so that a null value is
                            // still bound with a type.
                            ps.setObject(p + 1, value, meta.getColumnType(i));
                        }

                        ps.executeUpdate();

                        try (ResultSet keys = ps.getGeneratedKeys()) {
                            if (!keys.next()) {
                                throw new SQLException("no generated ID for a row copied into " + S3 + table);
                            }
                            // Id is not inserted, but it is still read from the source row here.
                            // The map ties it to the key generated for the copy.
                            ids.put(rs.getLong("Id"), keys.getLong(1));
                        }
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Moves every repository of type Synology C2, or still referencing a synologyC2_
     * bucket, over to s3Compatible with its bucket ids translated.
     */
    static int repointRepositories(Connection conn, Map<Long, Long> buckets) throws SQLException {
        int count = 0;

        // A repository is picked by either type column or either bucket column. One that only
        // still references a synologyC2_ bucket is moved too.
        String select = "SELECT Id, SynologyC2BucketId, SynologyC2BucketIdDesired FROM BackupRepositories"
                      + " WHERE Type = " + TYPE_SYNOLOGY_C2
                      + " OR TypeDesired = " + TYPE_SYNOLOGY_C2
                      + " OR SynologyC2BucketId IS NOT NULL OR SynologyC2BucketIdDesired IS NOT NULL";

        // COALESCE keeps the current S3-compatible bucket when that synologyC2_ column was null.
        // Both synologyC2_ columns are cleared in every case.
        String update = "UPDATE BackupRepositories SET"
                      + " Type = CASE WHEN Type = " + TYPE_SYNOLOGY_C2 + " THEN " + TYPE_S3_COMPATIBLE + " ELSE Type END,"
                      + " TypeDesired = CASE WHEN TypeDesired = " + TYPE_SYNOLOGY_C2 + " THEN " + TYPE_S3_COMPATIBLE + " ELSE TypeDesired END,"
                      + " S3CompatibleBucketId = COALESCE(?, S3CompatibleBucketId),"
                      + " S3CompatibleBucketIdDesired = COALESCE(?, S3CompatibleBucketIdDesired),"
                      + " SynologyC2BucketId = NULL, SynologyC2BucketIdDesired = NULL"
                      + " WHERE Id = ?";

        // The select's result set stays open while the updates run on the same connection.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(select);
             PreparedStatement ps = conn.prepareStatement(update)) {

            while (rs.next()) {
                long id = rs.getLong("Id");

                // A null translation is bound as BIGINT, and COALESCE then keeps the existing
                // value.
                ps.setObject(1, translateNullable(buckets, rs, "SynologyC2BucketId"), Types.BIGINT);
                ps.setObject(2, translateNullable(buckets, rs, "SynologyC2BucketIdDesired"), Types.BIGINT);
                ps.setLong(3, id);

                count += ps.executeUpdate();
            }
        }

        return count;
    }

    private static Long translateNullable(Map<Long, Long> map, ResultSet rs, String column) throws SQLException {
        long old = rs.getLong(column);

        // getLong returns 0 for SQL NULL, so only wasNull tells a missing bucket apart from id 0.
        return rs.wasNull() ? null : translate(map, old, "BackupRepositories." + column);
    }

    /**
     * Every reference must have a copied row. A missing one throws instead of writing an id that
     * points nowhere.
     */
    private static long translate(Map<Long, Long> map, long old, String what) throws SQLException {
        Long id = map.get(old);
        if (id == null) {
            throw new SQLException(what + " = " + old + " has no copied row");
        }
        return id;
    }

}
