package com.company.product.services.core.dao;

/**
 * A field of an entity that a list request may filter or sort by: the field, a property of the field's type (or of its elements), and the
 * conversion of a filter value given as text to the type of that property.
 */
public interface BasicFilter {

	String getField();

	String getSubField();

	Object castValue(String value) throws NoSuchFieldException;
}
