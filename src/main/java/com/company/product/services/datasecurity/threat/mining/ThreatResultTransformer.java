/*
 * Turns each row of the threat list query into a ThreatBasicDto, reading columns by fixed
 * position, so the INDEX constants must follow the order of the select list in
 * ThreatDataMiningDao.
 */
package com.company.product.services.datasecurity.threat.mining;

import com.company.product.services.datasecurity.threat.mining.dto.ThreatBasicDto;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.utils.TransformDataUtils;

import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class ThreatResultTransformer implements ResultTransformer {

    /**
     * Positions 0 to 10 of the selected columns.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_SOURCE_NAME = 1;
    private static final int INDEX_TYPE = 2;
    private static final int INDEX_METHOD = 3;
    private static final int INDEX_JOB_NAME = 4;
    private static final int INDEX_RECOVERY_DATE = 5;
    private static final int INDEX_DETECTION_DATE = 6;
    private static final int INDEX_SAVEPOINT_ID = 7;
    private static final int INDEX_BACKUP_OBJECT_ID = 8;
    private static final int INDEX_BACKUP_REPOSITORY_ID = 9;
    private static final int INDEX_LOCATION_NAME = 10;

    public Object transformTuple(Object[] rawData, String[] aliases) {
        // The status is stored as an ordinal, and null maps to NOT_SCANNED; the cast needs the
        // driver to return an Integer.
        SavepointRansomwareScan.SCAN_STATUS type = null != rawData[INDEX_TYPE]
                ? SavepointRansomwareScan.SCAN_STATUS.values()[(int) rawData[INDEX_TYPE]]
                : SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED;

        // The method ordinal is read the same way, but a null stays null.
        RansomwareScanConfiguration.SCAN_METHOD method = null != rawData[INDEX_METHOD]
                ? RansomwareScanConfiguration.SCAN_METHOD.values()[(int) rawData[INDEX_METHOD]]
                : null;

        // Only the detection date is null-checked here; the recovery date goes to
        // TransformDataUtils as it is.
        DateTime detectionDate = null != rawData[INDEX_DETECTION_DATE]
                ? TransformDataUtils.convertToDateTimeValue(rawData[INDEX_DETECTION_DATE])
                : null;

        ThreatBasicDto dto = new ThreatBasicDto();
        dto.setId(TransformDataUtils.convertToLongValue(rawData[INDEX_ID]))
            .setSourceName((String) rawData[INDEX_SOURCE_NAME])
            .setType(type)
            .setMethod(method)
            .setJobName(null != rawData[INDEX_JOB_NAME] ? (String) rawData[INDEX_JOB_NAME] : null)
            .setRecoveryDate(TransformDataUtils.convertToDateTimeValue(rawData[INDEX_RECOVERY_DATE]))
            .setDetectionDate(detectionDate)
            .setSavepointId(TransformDataUtils.convertToLongValue(rawData[INDEX_SAVEPOINT_ID]))
            .setBackupObjectId(TransformDataUtils.convertToLongValue(rawData[INDEX_BACKUP_OBJECT_ID]))
            .setBackupRepositoryId(TransformDataUtils.convertToLongValue(rawData[INDEX_BACKUP_REPOSITORY_ID]))
            .setLocationName(null != rawData[INDEX_LOCATION_NAME] ? (String) rawData[INDEX_LOCATION_NAME] : null);

        return dto;
    }

    /**
     * Returns the list unchanged, since all conversion happens per row in transformTuple.
     */
    public List transformList(List collection) {
        return collection;
    }

}
