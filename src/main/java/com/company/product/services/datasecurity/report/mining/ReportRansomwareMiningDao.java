/*
 * Runs two native SQL reports over ransomware scan results for a set of backup objects, and both
 * share the same join. For each savepoint, only its latest scan created at or before endDate is
 * kept; that scan is linked through Savepoints to BackupObjects and limited to the given ids. One
 * method sums these scans into per-status counts, and the other returns one row per scan. Statuses
 * are bound and decoded as SavepointRansomwareScan.SCAN_STATUS ordinals, so both methods depend on
 * the enum's declaration order.
 */
package com.company.product.services.datasecurity.report.mining;

import com.company.product.PlatformConstants;
import com.company.product.services.datasecurity.report.mining.dto.RansomwareMonitoringReportDetailDto;
import com.company.product.services.datasecurity.report.mining.dto.RansomwareMonitoringReportSummaryDto;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.utils.TransformDataUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Ransomware Report Mining Dao
 */

@Repository
public class ReportRansomwareMiningDao
{
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Subquery src1 finds each savepoint's newest created time up to endDate, and the join on
     * created keeps only that scan. The WHERE on bo.id drops rows whose outer joins found no
     * backup object.
     */
    protected static final String NATIVE_QUERY_CAPTURE_RANSOMWARE_REPORT_THREAT_STATUS =
            "SELECT SUM(CASE WHEN src.scanStatus = :infected THEN 1 ELSE 0 END) as infectedCount, SUM(CASE WHEN src.scanStatus = :noThreatDetected THEN 1 ELSE 0 END) as noThreatDetectedCount, SUM(CASE WHEN src.scanStatus = :clean THEN 1 ELSE 0 END) as cleanCount"
            + " FROM SavepointRansomwareScans as src"
            + " LEFT OUTER JOIN Savepoints as sp ON (sp.id = src.savepointId)"
            + " LEFT OUTER JOIN BackupObjects as bo ON (bo.id = sp.backupObjectSavepointId)"
            + " INNER JOIN (SELECT max(created) as maxCreated, savepointId as spId FROM SavepointRansomwareScans WHERE created <= (:endDate)"
            + " GROUP BY savepointId) as src1 ON (src.savepointId = src1.spId AND src.created = src1.maxCreated)"
            + " WHERE bo.id in(:boids)";

    /**
     * Uses the same latest-scan selection as the summary query. Its column order (id, name, job
     * name, status, savepoint created, scan created) is the order the mapping loop reads.
     */
    protected static final String NATIVE_QUERY_RANSOMWARE_REPORT_BACKUP_TABLE =
            "SELECT bo.id as sourceId, bo.name as sourceName, bo.jobName as jobName,"
                    + " src.scanstatus as scanStatus,"
                    + " sp.created as savepointCreatedDate, src.created as detectionDate"
                    + " FROM SavepointRansomwareScans as src"
                    + " LEFT OUTER JOIN Savepoints as sp ON (sp.id = src.savepointId)"
                    + " LEFT OUTER JOIN BackupObjects as bo ON (bo.id = sp.backupObjectSavepointId)"
                    + " INNER JOIN (SELECT max(created) as maxCreated, savepointId as spId FROM SavepointRansomwareScans WHERE created <= (:endDate)"
                    + " GROUP BY savepointId) as src1 ON (src.savepointId = src1.spId AND src.created = src1.maxCreated)"
                    + " WHERE bo.id in(:boids)";


    @Transactional(readOnly = true)
    public RansomwareMonitoringReportSummaryDto getRansomwareReportThreatStatus(List<Long> boIds, DateTime startDate, DateTime endDate)
    {
        String sQuery = NATIVE_QUERY_CAPTURE_RANSOMWARE_REPORT_THREAT_STATUS;

        NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        query.setCacheable(false);
        query.setParameterList("boids", boIds);
        // Statuses are compared as ordinal integers, the same encoding the detail method decodes.
        query.setParameter("infected", SavepointRansomwareScan.SCAN_STATUS.INFECTED.ordinal());
        query.setParameter("noThreatDetected", SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED.ordinal());
        query.setParameter("clean", SavepointRansomwareScan.SCAN_STATUS.CLEAN.ordinal());
        // endDate is bound with the platform's custom Hibernate date-time type so the Joda
        // DateTime can be compared in the subquery.
        query.setParameter("endDate", endDate, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));

        List dataList = query.list();
        // An aggregate query without GROUP BY returns exactly one row, so index 0 exists.
        Object o = dataList.get(0);
        Object[] tuple = (Object[]) o;
        RansomwareMonitoringReportSummaryDto dto = new RansomwareMonitoringReportSummaryDto();
        // SUM over no matching rows gives NULL, which becomes 0. For example, no scans for the
        // given ids yields counts of 0, 0 and 0.
        dto.setInfectedCount(tuple[0] != null ? ((BigInteger) tuple[0]).intValue() : 0);
        dto.setNoThreatDetectedCount(tuple[1] != null ? ((BigInteger) tuple[1]).intValue() : 0);
        dto.setCleanCount(tuple[2] != null ? ((BigInteger) tuple[2]).intValue() : 0);

        return dto;
    }

    @Transactional(readOnly = true)
    public List<RansomwareMonitoringReportDetailDto> getRansomwareReportBackupTable(List<Long> boIds, DateTime startDate, DateTime endDate)
    {
        String sQuery = NATIVE_QUERY_RANSOMWARE_REPORT_BACKUP_TABLE;

        NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        query.setCacheable(false);
        query.setParameterList("boids", boIds);
        query.setParameter("endDate",
                endDate,
                sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));

        List dataList = query.list();
        List<RansomwareMonitoringReportDetailDto> dtos = new ArrayList<>(dataList.size());
        RansomwareMonitoringReportDetailDto dto = null;
        // Columns are read by position, so this mapping must follow the SELECT order of
        // NATIVE_QUERY_RANSOMWARE_REPORT_BACKUP_TABLE.
        for (int i = 0; i < dataList.size(); i++)
        {
            Object o = dataList.get(i);
            Object[] tuple = (Object[]) o;
            // The status is decoded by parsing the stored integer and indexing
            // SCAN_STATUS.values(), so a stored 0 maps to the first declared constant. A null
            // source id becomes 0L, while the other null columns stay null.
            dto = new RansomwareMonitoringReportDetailDto()
                    .setSourceId(tuple[0] != null ? ((BigInteger) tuple[0]).longValue() : 0L)
                    .setSourceName(tuple[1] != null ? (String) tuple[1] : null)
                    .setJobName(tuple[2] != null ? (String) tuple[2] : null)
                    .setScanStatus(tuple[3] != null ? SavepointRansomwareScan.SCAN_STATUS.values()[Integer.parseInt(tuple[3].toString())] : null)
                    .setSavepointCreatedDate(tuple[4] != null ? TransformDataUtils.convertToDateTimeValue(tuple[4]) : null)
                    .setDetectionDate(tuple[5] != null ? TransformDataUtils.convertToDateTimeValue(tuple[5]) : null);
            dtos.add(dto);
        }
        return dtos;
    }
}
