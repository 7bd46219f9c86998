package com.company.product.direct.util.serialization;

import java.util.Set;

/**
 * Tells the router how to read an abstract argument type from JSON: which attribute names the
 * concrete type, which class each name stands for, and which classes may be read at all. The
 * router finds the implementations on the class path.
 */
public interface RuntimeTypeAdaptor {

    Set<Class<?>> getAllowedTypes();

    Class getBaseType();

    String getTypeAttribute();

    Class getConcreteType(String typeName);
}
