package com.company.product.utils.string;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A reflection style that also renders, field by field, the objects held in fields, rather than only their own toString(). JDK classes and
 * primitives wrappers are rendered as they render themselves.
 */
public class ToStringRecursiveStyle extends ToStringStyle {

	private static final ToStringRecursiveStyle INSTANCE = new ToStringRecursiveStyle();

	private static final int MAX_DEPTH = 4;

	private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

	private Set<String> obfuscatedFields = Collections.emptySet();

	public ToStringRecursiveStyle() {
		setUseShortClassName(true);
		setUseIdentityHashCode(false);
	}

	public static ToStringRecursiveStyle getInstance() {
		return INSTANCE;
	}

	/**
	 * The fields whose values are rendered as "***"; returns this style.
	 */
	public ToStringRecursiveStyle setObfuscatedFields(Set<String> fieldNames) {
		this.obfuscatedFields = fieldNames;
		return this;
	}

	@Override
	protected void appendDetail(StringBuffer buffer, String fieldName, Object value) {
		if (fieldName != null && obfuscatedFields.contains(fieldName)) {
			buffer.append("***");
			return;
		}
		if (value == null || value.getClass().isEnum() || ClassUtils.isPrimitiveOrWrapper(value.getClass()) || value instanceof CharSequence
				|| value.getClass().getName().startsWith("java.") || DEPTH.get() >= MAX_DEPTH) {
			buffer.append(value);
			return;
		}
		DEPTH.set(DEPTH.get() + 1);
		try {
			buffer.append(ReflectionToStringBuilder.toString(value, this));
		} finally {
			DEPTH.set(DEPTH.get() - 1);
		}
	}

	@Override
	protected void appendDetail(StringBuffer buffer, String fieldName, Collection<?> collection) {
		buffer.append(getArrayStart());
		boolean first = true;
		for (Object item : collection) {
			if (!first) {
				buffer.append(getArraySeparator());
			}
			appendDetail(buffer, fieldName, item);
			first = false;
		}
		buffer.append(getArrayEnd());
	}
}
