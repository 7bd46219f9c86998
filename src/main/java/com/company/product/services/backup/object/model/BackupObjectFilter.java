/*
 * Lists the BackupObject properties that a search may target, each as an entity field plus an
 * optional sub-field, and converts a string search value into the type of that property. The type
 * is found by reflection on BackupObject. For a collection field, the element class from its
 * generic type is used; for other fields, the field's own class is used.
 */
package com.company.product.services.backup.object.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;

public enum BackupObjectFilter implements BasicFilter {
    // <search param> <actual field name>
    ID("id", null),
    NAME("name", null),
    JOB_NAME("jobName", null),
    /**
     * Reaches the consumed field inside the stats association.
     */
    SIZE("stats", "consumed"),
    REPOSITORY_ID("backupRepositoryId", null),
    IS_CHILD("isChild", null),
    CHILD_BACKUP_OBJECT_UUIDS("childBackupObjectUuids", null),
    FEDERATED_REPOSITORY_MEMBER_ID("federatedMemberLinks", "memberId");

    private String field;
    private String subField;

    BackupObjectFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getSubField() {
        return subField;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            // For a sub-field, the container's class decides the path: a collection goes through
            // its element type, anything else is searched directly.
            Class alienClazz = BackupObject.class.getDeclaredField(field).getType();
            if (Collection.class.isAssignableFrom(alienClazz)) {
                ParameterizedType collectionType = (ParameterizedType) BackupObject.class.getDeclaredField(field).getGenericType();
                Class elem = (Class) collectionType.getActualTypeArguments()[0];
                // A sub-field named "elements" means the element itself. For
                // FEDERATED_REPOSITORY_MEMBER_ID, the Set's element is
                // BackupObjectFederatedRepositoryMember and memberId is Long, so "7" becomes 7L.
                c = "elements".equals(subField) ? elem :
                        elem.getDeclaredField(subField).getType();
            } else {
                c = (Class) alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = (Class) BackupObject.class.getDeclaredField(field).getType();
        }
        // Enums parse by constant name, Long and int or Integer by valueOf, and booleans by
        // Boolean.valueOf, where anything but "true" in any case gives false; all other types,
        // such as String, are returned unchanged. Unknown field names throw NoSuchFieldException.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(Integer.TYPE) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(Boolean.TYPE) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else {
            return o;
        }
    }
}
