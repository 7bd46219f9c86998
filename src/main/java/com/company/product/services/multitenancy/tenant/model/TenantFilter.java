/*
 * Names each filterable Tenant property as a field, plus an optional subfield inside that field's
 * type. castValue uses reflection to turn a filter's string value into the Java type of that
 * property, so a query can compare it with the mapped value.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum TenantFilter implements BasicFilter {

    NAME("name", null),
    ENABLED("stateInfo", "enabled"),
    STATE("stateInfo", "state"),
    ID("id", null),
    UUID("uuid", null),
    LICENSING_TYPE("licenseAllocationInfo", "type"),
    ALLOCATED("licenseAllocationInfo", "allocated"),
    LABEL("labels", "id"),
    ALARM_STATE("statsInfo", "alarmState"),
    INSIDE_WARNINGS("statsInfo", "insideWarnings"),
    OUTSIDE_WARNINGS("statsInfo", "outsideWarnings"),
    INSIDE_ERRORS("statsInfo", "insideErrors"),
    OUTSIDE_ERRORS("statsInfo", "outsideErrors"),

    TYPE(Tenant.TYPE_FIELD, null),

    ALLOCATED_365("licenseAllocationInfo", "allocatedOffice365Users"),
    ALLOCATED_REALTIME("licenseAllocationInfo", "allocatedForRtr"),
    ALLOCATED_NAS_SUBSCRIPTION("licenseAllocationInfo", "allocatedNasSubscription");

    /**
     * The field must name a field declared directly on Tenant, and the subField must name a field
     * of that field's type, or of the list's element type, because castValue looks both up by
     * name.
     */
    private String field;
    private String subField;

    TenantFilter(String field, String subField) {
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
     * Finds the target class first. With no subField, it is the Tenant field's type. With a list
     * field, it is the subField's type inside the generic element type, so LABEL resolves
     * Label.id. Otherwise it is the subField's type on the field's class, so ENABLED resolves
     * StateInfo.enabled. getDeclaredField ignores inherited fields, and an unknown name throws
     * NoSuchFieldException.
     */
    @SuppressWarnings(value = "unchecked")
    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            Class alienClazz = Tenant.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) Tenant.class.getDeclaredField(field).getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = Tenant.class.getDeclaredField(field).getType();
        }

        // Enum.valueOf is case-sensitive: TYPE with "REMOTE_TENANT" works, while "remote_tenant"
        // throws IllegalArgumentException. ID with "42" becomes Long 42, and a non-numeric string
        // throws NumberFormatException. Boolean.valueOf gives false for anything but "true" in any
        // case. Any other type returns the string unchanged.
        if (Enum.class.isAssignableFrom(c)) return Enum.valueOf(c, o);
        if (c.equals(Long.class)) return Long.valueOf(o);
        if (c.equals(int.class) || c.equals(Integer.class)) return Integer.valueOf(o);
        if (c.equals(boolean.class) || c.equals(Boolean.class)) return Boolean.valueOf(o);
        return o;
    }
}
