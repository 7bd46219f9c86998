/*
 * Reads location data for backup repositories and works out a per-savepoint ransomware scan
 * status, both through the injected Hibernate SessionFactory. getExtendedLocationMiningInfo runs
 * one HQL query that joins savepoints to their repository and location and maps each row onto
 * ExtendedLocationMiningDto. scanEffectiveStatusPerSavepoints splits the IDs into chunks and runs
 * one native SQL query per chunk, then joins the results together. Both methods use
 * getCurrentSession, so they need a current session bound to the calling context.
 */
package com.company.product.services.location.mining;

import com.company.product.services.location.mining.dto.ExtendedLocationMiningDto;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LocationDataMiningDao {

    // Maximum number of savepoint IDs passed to a single chunk query.
    private static final int SAVEPOINT_ID_IN_CHUNK = 2000;
    /**
     * The repository is the savepoint's actualRepositoryId when it is set, and otherwise the
     * backup object's repository. Only repositories with enableLocation set are returned. The
     * column aliases must match the DTO property names.
     */
    private static final String EXTENDED_LOCATION_MINING_QUERY =
        "SELECT br.id AS backupRepositoryId, "
            + "l.id AS locationId, "
            + "l.name AS locationName, "
            + "l.address AS locationAddress, "
            + "l.latitude AS latitude, "
            + "l.longitude AS longitude, "
            + "sp.id AS savepointId "
            + "FROM Savepoint sp "
            + "JOIN BackupObject bo ON bo.id = sp.backupObjectSavepointId "
            + "JOIN BackupRepository br ON br.id = coalesce(sp.actualRepositoryId, bo.backupRepositoryId) "
            + "JOIN Location l ON br.location.id = l.id "
            + "WHERE l.id IS NOT NULL "
            + "AND sp.id IS NOT NULL "
            + "AND br.enableLocation = true ";

    @Autowired
    protected SessionFactory sessionFactory;

    @SuppressWarnings("unchecked")
    public List<ExtendedLocationMiningDto> getExtendedLocationMiningInfo() {
        Query query = sessionFactory.getCurrentSession().createQuery(EXTENDED_LOCATION_MINING_QUERY);
        // The query is not cached, so each call reads fresh rows from the database.
        query.setReadOnly(true).setCacheable(false);
        // aliasToBean sets each DTO property from the column alias of the same name. Renaming an
        // alias without renaming the field breaks the mapping.
        query.setResultTransformer(Transformers.aliasToBean(ExtendedLocationMiningDto.class));
        return query.list();
    }

    /**
     * Scans the effective status per savepoints. In case when there is more than one status, the
     * 'clean' status is chosen if it's newer than the 'infected'.
     *
     * @param savepointIds savepoint IDs.
     * @return the effective status per savepoint. The result is an array with the following values:
     * <ul>
     * <li>index 0 - savepoint ID</li>
     * <li>index 1 - the effective status</li>
     * </ul>
     */
    public List<Object[]> scanEffectiveStatusPerSavepoints(List<Long> savepointIds) {

        // Null or empty input returns before any query runs, so the SQL never gets an empty IN
        // list.
        if (savepointIds == null || savepointIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<Object[]> combined = new ArrayList<>();
        // For example, 4500 IDs give the chunks [0,2000), [2000,4000) and [4000,4500), and the
        // results are appended in that order.
        for (int i = 0; i < savepointIds.size(); i += SAVEPOINT_ID_IN_CHUNK) {
            int end = Math.min(i + SAVEPOINT_ID_IN_CHUNK, savepointIds.size());
            // The subList view is copied so each chunk query gets its own list.
            List<Long> currentChunk = new ArrayList<>(savepointIds.subList(i, end));
            combined.addAll(scanEffectiveStatusPerSavepointsChunk(currentChunk));
        }

        return combined;
    }

    @SuppressWarnings("unchecked")
    private List<Object[]> scanEffectiveStatusPerSavepointsChunk(List<Long> savepointIds) {

        // The inner query groups scans by savepoint and keeps the highest Id among infected scans,
        // among clean scans, and among all scans. A higher Id is treated as newer. With no
        // infected scan, the latest scan's status is used. A clean scan newer than the last
        // infected one yields clean, and anything else yields infected. For example, infected Id 5
        // and clean Id 9 give clean, while infected Id 9 and clean Id 5 give infected. Savepoints
        // with no scans produce no row.
        String sql =
            "SELECT "
                + "    t.savepointId AS spid, "
                + "    (CASE "
                + "        WHEN t.last_infected_id IS NULL THEN latest_srs.scanStatus "
                + "        WHEN t.last_clean_id IS NOT NULL AND t.last_clean_id > t.last_infected_id THEN :clean "
                + "        ELSE :infected "
                + "    END) AS effstat "
                + "FROM ( "
                + "    SELECT "
                + "        srs.savepointId, "
                + "        MAX(CASE WHEN srs.scanStatus = :infected THEN srs.Id END) AS last_infected_id, "
                + "        MAX(CASE WHEN srs.scanStatus = :clean THEN srs.Id END) AS last_clean_id, "
                + "        MAX(srs.Id) AS latest_id "
                + "    FROM SavepointRansomwareScans srs "
                + "    WHERE srs.savepointId IN (:savepointIds) "
                + "    GROUP BY srs.savepointId "
                + ") t "
                + "JOIN SavepointRansomwareScans latest_srs "
                + "    ON latest_srs.savepointId = t.savepointId AND latest_srs.Id = t.latest_id";

        SQLQuery query = sessionFactory.getCurrentSession().createSQLQuery(sql);
        // Typing the scalars makes each row an Object[] of {Long, Integer}.
        query.addScalar("spid", LongType.INSTANCE);
        query.addScalar("effstat", IntegerType.INSTANCE);
        query.setCacheable(false);
        // The status parameters are enum ordinals, so the stored scanStatus values must use the
        // same numbering as SCAN_STATUS.
        query.setParameter("infected", SavepointRansomwareScan.SCAN_STATUS.INFECTED.ordinal());
        query.setParameter("clean", SavepointRansomwareScan.SCAN_STATUS.CLEAN.ordinal());
        query.setParameterList("savepointIds", savepointIds);
        return query.list();
    }
}
