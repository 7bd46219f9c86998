/*
 * Lists the repository attributes that can be filtered on, each naming a field of BackupRepository
 * and, for nested values, a field inside that field's class. castValue turns a raw string filter
 * value into the Java type of the field it names, found by reflection at call time, so a renamed
 * or retyped field in BackupRepository changes what this enum returns or makes it throw.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum BackupRepositoryFilter implements BasicFilter {
    ID("id", null),
    NAME("name", null),
    /**
     * Entries with a subField point into the class of the stateInfo field, so their type comes
     * from that class and not from BackupRepository itself.
     */
    STATE("stateInfo", "state"),
    STATUS("stateInfo", "status"),
    CHANGE_STATUS("stateInfo", "changeStatus"),
    TYPE("type", null),
    REPOSITORY_TYPE("repositoryType", null),
    FEDERATED_REPOSITORY_ID("federatedRepositoryId", null),
    FEDERATED_REPOSITORY_STATE("stateInfo", "federatedRepositoryState"),
    IS_CONSISTENT("stateInfo", "isConsistent"),
    IS_ATTACHED("stateInfo", "isAttached"),
    DATA_STORAGE_TYPE("dataStorageType", null);

    private String field;
    private String subField;

    BackupRepositoryFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return this.field;
    }

    /**
     * getDeclaredField sees only fields declared directly on the class, not inherited ones, so a
     * missing name throws NoSuchFieldException. Example: STATE looks up the type of stateInfo,
     * then the type of its state field; if that is an enum, "X" becomes the constant named X.
     */
    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if (this.subField != null) {
            Class alienClazz = BackupRepository.class.getDeclaredField(this.field).getType();
            // For a List field, the sub-field is looked up on the element class given by the first
            // generic type argument.
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) BackupRepository.class.getDeclaredField(this.field).getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(this.subField).getType();
            } else {
                c = alienClazz.getDeclaredField(this.subField).getType();
            }
        } else {
            c = BackupRepository.class.getDeclaredField(this.field).getType();
        }
        // Enum.valueOf throws IllegalArgumentException for a name with no matching constant, and
        // the number parsers throw NumberFormatException on non-numeric text. Boolean.valueOf
        // gives true only for "true", ignoring case. Any other type returns the string unchanged.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else {
            return o;
        }
    }
}
