package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One condition of a {@link Filter}: a property, a comparison and its value or values; or, for {@link TYPE#AND} and {@link TYPE#OR}, the
 * conditions it joins.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FilterCriterion {

	public enum TYPE {
		EQ,
		NEQ,
		GT,
		GTE,
		LT,
		LTE,
		IN,
		NIN,
		NULL,
		NOT_NULL,
		LIKE,
		ILIKE,
		INOTLIKE,
		IEQ,
		INEQ,
		ISTARTWITH,
		IENDWITH,
		BETWEEN,
		AND,
		OR
	}

	private String name;
	private TYPE type;
	private Object value;
	private List<Object> values;
	private List<FilterCriterion> criteria;

	/**
	 * A condition on the property. One argument is the value, and when it is a collection, also the values; several arguments are the
	 * values (for {@link TYPE#BETWEEN}, the lower and the upper bound).
	 */
	public static FilterCriterion create(String name, TYPE type, Object... arguments) {
		FilterCriterion criterion = new FilterCriterion().setName(name).setType(type);
		if (arguments.length == 1) {
			Object argument = arguments[0];
			criterion.setValue(argument);
			if (argument instanceof Collection) {
				criterion.setValues(new ArrayList<>((Collection<?>) argument));
			}
		} else if (arguments.length > 1) {
			criterion.setValues(new ArrayList<>(Arrays.asList(arguments)));
		}
		return criterion;
	}

	/**
	 * Sets the conditions that this one joins; returns this condition.
	 */
	public FilterCriterion setCriteria(FilterCriterion... criteria) {
		this.criteria = new ArrayList<>(Arrays.asList(criteria));
		return this;
	}

	public FilterCriterion setCriteria(List<FilterCriterion> criteria) {
		this.criteria = criteria;
		return this;
	}

	/**
	 * The path of a property of an association joined under the alias.
	 */
	public static String alias(String alias, String property) {
		return alias + "." + property;
	}
}
