/*
 * Converts a filter's raw string into the Java type of the QuObjectDiscoveryItem field each
 * constant names, found by reflection through FilterUtils; a non-null subField means the value
 * sits inside that field's object or list element.
 */
package com.company.product.hypervisors.quobject.discovery.core.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.core.dao.FilterUtils;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.reflect.TypeUtils;

@Getter
public enum QuObjectDiscoveryItemFilter implements BasicFilter {
    NAME("name", null),
    TYPE("type", null),
    STATE("stateInfo", "status");

    private final String field;
    private final String subField;

    QuObjectDiscoveryItemFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            // stateInfo's type is a type variable of the superclass, resolved against the item.
            Class alienClazz = TypeUtils.getRawType(FilterUtils.findField(QuObjectDiscoveryItem.class, field).getGenericType(), QuObjectDiscoveryItem.class);
            // For a List field the element class comes from the first generic argument, and
            // getDeclaredField there matches only fields declared on that exact class.
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) FilterUtils.findField(QuObjectDiscoveryItem.class, field).getGenericType();
                c = (Class) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = FilterUtils.findField(alienClazz, subField).getType();
            }
        } else {
            c = FilterUtils.findField(QuObjectDiscoveryItem.class, field).getType();
        }
        // Unknown enum names and non-numeric text throw exceptions, while Boolean.valueOf yields
        // false for anything but "true", ignoring case.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } // else: no specific type, String probably
        // Any other type gets the input unchanged.
        return o;
    }

}
