package com.company.product.services.tape.backup.core.model;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.BasicFilter;

import org.joda.time.DateTime;

/**
 * Filter and sort keys of the tape backup listing. Each constant maps to a column or aggregate
 * of the listing's SQL query; counts, sizes and the last savepoint date are aggregates and are
 * filtered in HAVING.
 */
public enum TapeBackupObjectFilter implements BasicFilter {
    NAME("backupObject.name"),
    JOB_NAME("backupObject.jobName"),
    HV_TYPE("backupObject.hvType"),
    SOURCE_TYPE("backupObject.sourceType"),
    LOCATION_NAME("tapeLocation.name"),
    LOCATION_ID("tapeLocation.id"),
    TAPE_CARTRIDGE_ID("tapeCartridge.id"),
    SAVEPOINT_COUNT("savepointCount"),
    TAPE_CARTRIDGE_COUNT("tapeCartridgeCount"),
    TOTAL_SIZE("MAX(stats.consumedSize)"),
    LAST_SAVEPOINT_DATE("MAX(savepoints.created)"),
    PASSWORD("backupObject.password"),
    ENCRYPTION("backupObject.encryption");

    private final String field;

    TapeBackupObjectFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    @Override
    public Object castValue(String value) throws NoSuchFieldException {
        switch (this) {
            case SOURCE_TYPE:
                return BackupObject.SOURCE_TYPE.valueOf(value).ordinal();
            case LOCATION_ID:
            case TAPE_CARTRIDGE_ID:
            case SAVEPOINT_COUNT:
            case TAPE_CARTRIDGE_COUNT:
            case TOTAL_SIZE:
                return Long.valueOf(value);
            case LAST_SAVEPOINT_DATE:
                return new DateTime(Long.parseLong(value));
            default:
                return value;
        }
    }

    /**
     * The constant whose field is the given one, or the constant of that name.
     */
    public static TapeBackupObjectFilter getByValue(String value) {
        for (TapeBackupObjectFilter filter : values()) {
            if (filter.field.equals(value) || filter.name().equalsIgnoreCase(value)) {
                return filter;
            }
        }
        throw new IllegalArgumentException("Unknown tape backup filter: " + value);
    }
}
