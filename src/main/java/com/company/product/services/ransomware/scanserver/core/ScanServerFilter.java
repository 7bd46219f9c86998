/*
 * Lets callers filter ScanServer records by id, name, host or platform, and turns a filter's
 * string value into the Java type of the matching ScanServer field. Each constant holds the field
 * name and an optional subField; castValue finds the field type by reflection and parses the
 * string into it.
 */
package com.company.product.services.ransomware.scanserver.core;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum ScanServerFilter implements BasicFilter {
    ID("id", null),
    NAME("name", null),
    HOST("host", null),
    PLATFORM("platform", null),
    ;


    private String field;
    private String subField;

    ScanServerFilter(String field, String subField) {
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
     * Casts value according to the type of the field in the model.
     *
     * @param value String value of filter
     * @return value cast to the field type, or the string itself for other types
     */
    public Object castValue(String value) throws NoSuchFieldException {

        Class fieldType;
        // With a subField, the type comes from a nested field: for a List field, from the subField
        // of the list's element type, read from the generic signature; otherwise from the subField
        // of the field's own class. Every constant here passes a null subField.
        if (getSubField() != null) {
            Class alienClazz = ScanServer.class.getDeclaredField(getField()).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) ScanServer.class.getDeclaredField(getField()).getGenericType();
                fieldType = (Class) stringListType.getActualTypeArguments()[0];
                fieldType = fieldType.getDeclaredField(getSubField()).getType();
            } else {
                fieldType = alienClazz.getDeclaredField(getSubField()).getType();
            }
        } else {
            fieldType = ScanServer.class.getDeclaredField(getField()).getType();
        }

        // Conversions throw on bad input: Enum.valueOf needs the exact constant name, and
        // Long.valueOf or Integer.valueOf reject "12a" with NumberFormatException; Boolean.valueOf
        // never throws and gives false for anything but "true" in any case.
        if (Enum.class.isAssignableFrom(fieldType)) {
            return Enum.valueOf(fieldType, value);
        } else if (fieldType.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        }
        // Strings and every other field type get the value back unchanged.
        return value;
    }
}
