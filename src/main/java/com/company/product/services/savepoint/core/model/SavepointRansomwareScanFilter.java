/*
 * Filter constants for SavepointRansomwareScan queries, each naming an entity field and optionally
 * a sub-field. A case-sensitive name lookup is built once in the static block. castValue resolves
 * the target field type by reflection and parses the string value into that type.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public enum SavepointRansomwareScanFilter implements BasicFilter {

    /**
     * The only constant with a sub-field: its type is read from the id field declared on the
     * savepoint field's class, which is not a List, so the else branch applies.
     */
    SAVEPOINT_ID("savepoint", "id"),
    DETECTION_DATE("created", null),
    TYPE("scanStatus", null),
    NAME("name", null),
    DESCRIPTION("description", null);

    private String field;
    private String subField;

    private static Map<String, SavepointRansomwareScanFilter> LOOKUP_MAP;

    static {
        LOOKUP_MAP = new HashMap<String, SavepointRansomwareScanFilter>();
        for (SavepointRansomwareScanFilter filter : SavepointRansomwareScanFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    SavepointRansomwareScanFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    /**
     * Field lookups use getDeclaredField, so a name not declared directly on the class throws
     * NoSuchFieldException.
     */
    public Object castValue(String value) throws NoSuchFieldException {
        Class<?> type;

        if (subField != null) {
            Class<?> alienClazz = SavepointRansomwareScan.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) BackupObject.class.getDeclaredField(field).getGenericType();
                type = (Class<?>) stringListType.getActualTypeArguments()[0];
                type = type.getDeclaredField(subField).getType();
            } else {
                type = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            type = SavepointRansomwareScan.class.getDeclaredField(field).getType();
        }

        // For TYPE this yields a SCAN_STATUS constant, so "INFECTED" becomes SCAN_STATUS.INFECTED;
        // DETECTION_DATE goes through DateTime.parse, and String fields fall through unchanged.
        if (Enum.class.isAssignableFrom(type)) {
            return Enum.valueOf((Class) type, value);
        } else if (type.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else if (type.equals(DateTime.class)) {
            return DateTime.parse(value);
        } else {
            return value;
        }
    }

    /**
     * Returns null for a name that matches no constant's field value.
     */
    public static SavepointRansomwareScanFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }
}
