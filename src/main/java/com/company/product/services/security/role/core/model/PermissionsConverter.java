package com.company.product.services.security.role.core.model;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the permissions of a role as their names, separated by semicolons, as the data migrations of the roles read them.
 */
@Converter
public class PermissionsConverter implements AttributeConverter<Set<String>, String> {

	@Override
	public String convertToDatabaseColumn(Set<String> permissions) {
		return permissions == null ? null : String.join(";", permissions);
	}

	@Override
	public Set<String> convertToEntityAttribute(String column) {
		return column == null || column.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(column.split(";")));
	}
}
