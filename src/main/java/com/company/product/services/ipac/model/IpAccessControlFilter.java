/*
 * Maps list filter keys to IpAccessControl fields and converts a filter's string value into that
 * field's Java type by reflection. Each constant names a field and an optional sub-field for
 * nested lookups; none of the four here sets one.
 */
package com.company.product.services.ipac.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum IpAccessControlFilter implements BasicFilter {
	ID("id", null),
	IPADDRESS(IpAccessControl.IP_ADDRESS, null),
	IPPATTERN(IpAccessControl.IP_PATTERN, null),
	DESCRIPTION("description", null)
	;

	private String field;
	private String subField;

	IpAccessControlFilter(String field, String subField) {
		this.field = field;
		this.subField = subField;
	}

	public String getSubField() {
		return subField;
	}

	public String getField() {
		return field;
	}

	public Object castValue(String value) throws NoSuchFieldException {
		Class c;
		// With a sub-field, its type is looked up on the field's class, or on the element class
		// when the field is a List.
		if (subField != null){
			Class alienClazz = IpAccessControl.class.getDeclaredField(field).getType();
			if (List.class.isAssignableFrom(alienClazz)){
				ParameterizedType stringListType = (ParameterizedType) IpAccessControl.class.getDeclaredField(field).getGenericType();
				c = (Class<?>) stringListType.getActualTypeArguments()[0];
				c = c.getDeclaredField(subField).getType();
			} else {
				c = alienClazz.getDeclaredField(subField).getType();
			}
		} else {
			c = IpAccessControl.class.getDeclaredField(field).getType();
		}
		// Checks run in order: enum by constant name, Long, int/Integer, boolean/Boolean;
		// otherwise, as for the String fields here, the value is returned unchanged. ID with "42"
		// resolves to Long and returns 42L.
		if (Enum.class.isAssignableFrom(c)){
			return Enum.valueOf(c, value);
		}
		if (c.equals(Long.class)){
			return Long.valueOf(value);
		}
		if (c.equals(int.class) || c.equals(Integer.class)){
			return Integer.valueOf(value);
		}
		if (c.equals(boolean.class) || c.equals(Boolean.class)){
			return Boolean.valueOf(value);
		}
		return value;
	}
}
