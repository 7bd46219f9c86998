package com.company.product.services.core.dao;

import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the filters of API requests into {@link Filter}s, and renders filter comparisons for HQL.
 */
public final class FilterUtils {

	private FilterUtils() {
	}

	/**
	 * The filter of the request on the entity whose fields the enum describes. A criterion or sort names a constant of the enum, or its
	 * field, ignoring case; values given as text are converted to the type of the field. A field with a sub field is filtered through the
	 * association joined under the field's name.
	 */
	public static <E extends Enum<E> & BasicFilter> Filter convertCriteria(Class<E> fields, DataFilter dataFilter) throws NoSuchFieldException {
		Filter filter = new Filter();
		if (dataFilter == null) {
			return filter;
		}
		filter.setStart(dataFilter.getStart()).setCount(dataFilter.getCount());
		if (dataFilter.getCriteria() != null) {
			for (DataFilterCriterion criterion : dataFilter.getCriteria()) {
				filter.add(convert(fields, criterion, filter));
			}
		}
		if (dataFilter.getSort() != null) {
			E field = resolve(fields, dataFilter.getSort());
			filter.withSort(path(field, filter), !Boolean.FALSE.equals(dataFilter.getSortAsc()));
		}
		return filter;
	}

	private static <E extends Enum<E> & BasicFilter> FilterCriterion convert(Class<E> fields, DataFilterCriterion source, Filter filter)
			throws NoSuchFieldException {
		FilterCriterion.TYPE type = FilterCriterion.TYPE.valueOf(source.getType().name());
		FilterCriterion criterion = new FilterCriterion().setType(type);
		if (type == FilterCriterion.TYPE.AND || type == FilterCriterion.TYPE.OR) {
			List<FilterCriterion> criteria = new ArrayList<>();
			for (DataFilterCriterion child : source.getCriteria()) {
				criteria.add(convert(fields, child, filter));
			}
			return criterion.setCriteria(criteria);
		}
		E field = resolve(fields, source.getName());
		criterion.setName(path(field, filter));
		if (source.getValue() != null) {
			criterion.setValue(cast(field, source.getValue()));
		}
		if (source.getValues() != null) {
			List<Object> values = new ArrayList<>();
			for (Object value : source.getValues()) {
				values.add(cast(field, value));
			}
			criterion.setValues(values);
		}
		return criterion;
	}

	private static Object cast(BasicFilter field, Object value) throws NoSuchFieldException {
		return value instanceof String ? field.castValue((String) value) : value;
	}

	private static <E extends Enum<E> & BasicFilter> E resolve(Class<E> fields, String name) {
		for (E field : fields.getEnumConstants()) {
			if (field.name().equalsIgnoreCase(name) || name.equalsIgnoreCase(field.getField())) {
				return field;
			}
		}
		throw new IllegalArgumentException("Unknown filter field: " + name);
	}

	private static String path(BasicFilter field, Filter filter) {
		if (field.getSubField() == null) {
			return field.getField();
		}
		if (!filter.getAliases().contains(field.getField())) {
			filter.getAliases().add(field.getField());
		}
		return FilterCriterion.alias(field.getField(), field.getSubField());
	}

	/**
	 * The HQL operator of the comparison.
	 */
	public static String convertToHqlKeyword(FilterCriterion.TYPE type) {
		switch (type) {
			case EQ:
			case IEQ:
				return "=";
			case NEQ:
			case INEQ:
				return "<>";
			case GT:
				return ">";
			case GTE:
				return ">=";
			case LT:
				return "<";
			case LTE:
				return "<=";
			case IN:
				return "IN";
			case NIN:
				return "NOT IN";
			case NULL:
				return "IS NULL";
			case NOT_NULL:
				return "IS NOT NULL";
			case LIKE:
			case ILIKE:
			case ISTARTWITH:
			case IENDWITH:
				return "LIKE";
			case INOTLIKE:
				return "NOT LIKE";
			case BETWEEN:
				return "BETWEEN";
			case AND:
				return "AND";
			case OR:
				return "OR";
			default:
				throw new IllegalArgumentException("Unsupported comparison: " + type);
		}
	}

	/**
	 * The column that the requested sort name maps to, looked up as given and then in lower case; the default column when the name maps to
	 * none. Only mapped columns reach the query, so a request cannot put its own text into it.
	 */
	public static String validateAndResolveSortColumn(Map<String, String> sortableColumns, String requested, String defaultColumn) {
		if (requested == null) {
			return defaultColumn;
		}
		String column = sortableColumns.get(requested);
		if (column == null) {
			column = sortableColumns.get(requested.toLowerCase());
		}
		return column == null ? defaultColumn : column;
	}

	/**
	 * The field of the type or of its nearest superclass that declares it.
	 */
	public static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> k = type; k != null; k = k.getSuperclass()) {
			try {
				return k.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
