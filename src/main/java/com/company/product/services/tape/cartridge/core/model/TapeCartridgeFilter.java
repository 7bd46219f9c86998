package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Filter and sort keys of the tape cartridge listing. Each constant maps to an HQL path of the
 * listing query (aliases tapeCartridge, device, location, mediaPool, librarySlot, libraryDrive,
 * savepoint). Where a text filter and a sort key share a path, the text filter comes first so
 * that {@link #getByValue} finds it.
 */
public enum TapeCartridgeFilter implements BasicFilter {
    NAME("tapeCartridge.name"),
    LABEL("tapeCartridge.label"),
    BARCODE("tapeCartridge.barcode"),
    DEVICE_NAME("device.name"),
    LOCATION_NAME("location.name"),
    MEDIAPOOL_NAME("mediaPool.name"),
    BACKUP_NAME("bo.name"),
    STATUS_TEXT("tapeCartridge.status"),
    STATUS("tapeCartridge.status"),
    LOCATION_ID("location.id"),
    MEDIAPOOL_ID("mediaPool.id"),
    DEVICE_ID("device.id"),
    TYPE_TEXT("tapeCartridge.type"),
    TYPE("tapeCartridge.type"),
    CONTENT_TEXT("tapeCartridge.contents"),
    CONTENTS("tapeCartridge.contents"),
    SLOT_INDEX("librarySlot.index"),
    DRIVE_INDEX("libraryDrive.index"),
    CAPACITY("tapeCartridge.capacity"),
    FREE_SPACE("tapeCartridge.freeSpace"),
    USED_SPACE("tapeCartridge.usedSpace"),
    LAST_WRITTEN("tapeCartridge.lastWritten"),
    OVER_WRITABLE_AFTER("tapeCartridge.overwritableAfter");

    /**
     * Types a user can pick in the type filter.
     */
    public enum TapeTypes {
        RW,
        READ_ONLY,
        CLEANING
    }

    /**
     * Contents a user can pick in the contents filter.
     */
    public enum TapeContents {
        EMPTY,
        UNKNOWN,
        ALIEN,
        UNDENTIFY,
        BACKUP,
        BACKUPS,
        INCOMPLETE_BACKUPS,
        MARKED_AS_FREE,
        CLEANING_CARTRIDGE
    }

    /**
     * Sortable request names and the listing paths they sort by.
     */
    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("name", NAME.field);
        map.put("label", LABEL.field);
        map.put("barcode", BARCODE.field);
        map.put("device", DEVICE_NAME.field);
        map.put("deviceName", DEVICE_NAME.field);
        map.put("location", LOCATION_NAME.field);
        map.put("locationName", LOCATION_NAME.field);
        map.put("mediaPool", MEDIAPOOL_NAME.field);
        map.put("mediaPoolName", MEDIAPOOL_NAME.field);
        map.put("status", STATUS.field);
        map.put("type", TYPE.field);
        map.put("contents", CONTENTS.field);
        map.put("slot", SLOT_INDEX.field);
        map.put("slotIndex", SLOT_INDEX.field);
        map.put("driveIndex", DRIVE_INDEX.field);
        map.put("capacity", CAPACITY.field);
        map.put("freeSpace", FREE_SPACE.field);
        map.put("usedSpace", USED_SPACE.field);
        map.put("lastWritten", LAST_WRITTEN.field);
        map.put("overwritableAfter", OVER_WRITABLE_AFTER.field);
        SORTABLE_MAP = Collections.unmodifiableMap(map);
    }

    private final String field;

    TapeCartridgeFilter(String field) {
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
            case STATUS:
            case STATUS_TEXT:
                return TapeCartridge.TAPE_CARTRIDGE_STATUS.valueOf(value);
            case TYPE:
                return TapeCartridge.TAPE_CARTRIDGE_TYPE.valueOf(value);
            case TYPE_TEXT:
                return TapeTypes.valueOf(value);
            case CONTENT_TEXT:
                return TapeContents.valueOf(value);
            case CONTENTS:
                return TapeCartridge.TAPE_CARTRIDGE_CONTENTS.valueOf(value);
            case LOCATION_ID:
            case MEDIAPOOL_ID:
            case DEVICE_ID:
            case CAPACITY:
            case FREE_SPACE:
            case USED_SPACE:
                return Long.valueOf(value);
            case SLOT_INDEX:
            case DRIVE_INDEX:
                return Integer.valueOf(value);
            case LAST_WRITTEN:
            case OVER_WRITABLE_AFTER:
                return new DateTime(Long.parseLong(value));
            default:
                return value;
        }
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    /**
     * The first constant whose path is the given one, or the constant of that name.
     */
    public static TapeCartridgeFilter getByValue(String value) {
        for (TapeCartridgeFilter filter : values()) {
            if (filter.field.equals(value) || filter.name().equalsIgnoreCase(value)) {
                return filter;
            }
        }
        throw new IllegalArgumentException("Unknown tape cartridge filter: " + value);
    }
}
