package com.company.product.utils.clazz;

/**
 * Chooses the classes that a search keeps.
 */
public interface ClassFilter {

	Boolean isValidClass(Class<?> clazz);
}
