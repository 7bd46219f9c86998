/*
 * Maps query field names on Savepoint to filter constants and converts raw string filter values to
 * the Java type of the target field. Each constant holds a Savepoint field name and an optional
 * sub-field. The static block builds a name-to-constant lookup and a one-entry sort map. castValue
 * resolves the field type by reflection, then parses the string into that type.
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

public enum SavepointFilter implements BasicFilter {

    NAME("name", null),
    DATE("created", null),
    BO_ID("backupObjectSavepointId", null),
    AMIID("amiId", null),
    VMWAREVMSAVEPOINTID("vmwareVmSavepointId", null),
    VCLOUDVMSAVEPOINTID("vcloudVmSavepointId", null),
    VCLOUDVAPPSAVEPOINTID("vcloudVappSavepointId", null),
    HYPERVVMSAVEPOINTID("hypervVmSavepointId", null),
    NUTANIXVMSAVEPOINTID("nutanixVmSavepointId", null),
    PROXMOXVMSAVEPOINTID("proxmoxVmSavepointId", null),
    ACTUAL_BR_ID("actualRepositoryId", null),
    ENCRYPTION("Encryption", null),
    PASSWORD("Password", null),
    DESCRIPTION("description", null),
    TYPE("type", null),
    TAPE_NAME("tapeName", null),
    EXPIRATION_DATE("expirationDate", null),
    SIZE("consumed", null),
    SCHEDULE("scheduleName", null),
    IMMUTABLE_UNTIL("immutableExpired", null);

    private String field;
    private String subField;

    /**
     * Keyed by field name exactly as written, so getByValue is case-sensitive and returns null for
     * unknown names; the map is built once in the static block and then made unmodifiable.
     */
    private static Map<String, SavepointFilter> LOOKUP_MAP;
    private static final Map<String, String> SORTABLE_MAP;

    static {
        LOOKUP_MAP = new HashMap<String, SavepointFilter>();
        for (SavepointFilter filter : SavepointFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);

        final Map<String, String> m = new HashMap<>();
        // Only DATE is sortable: its key is the lower-cased field name, so "created" maps to
        // itself.
        m.put(DATE.getField().toLowerCase(), DATE.getField());
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    SavepointFilter(String field, String subField) {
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
     * getDeclaredField sees only fields declared on that class itself, not inherited ones, and
     * throws NoSuchFieldException when the name is absent. Every constant here has a null
     * subField, so only the final branch resolves their types.
     */
    public Object castValue(String value) throws NoSuchFieldException {
        Class type;

        if (subField != null) {
            Class alienClazz = Savepoint.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) BackupObject.class.getDeclaredField(field).getGenericType();
                type = (Class<?>) stringListType.getActualTypeArguments()[0];
                type = type.getDeclaredField(subField).getType();
            } else {
                type = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            type = Savepoint.class.getDeclaredField(field).getType();
        }

        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
        // otherwise. Long and Integer parsing throw NumberFormatException on bad input, while
        // Boolean.valueOf yields false for anything but "true" ignoring case. Other types, such as
        // String, pass the value through unchanged.
        if (Enum.class.isAssignableFrom(type)) {
            return Enum.valueOf(type, value);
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

    public static SavepointFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

}
