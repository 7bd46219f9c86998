package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a query by attributes is shaped: the order of the results, their maximum number, the associations joined under an alias, and whether
 * the attributes are matched all together or any of them, and with or without case. Each method returns a new restriction, so the shared
 * constants stay unchanged.
 */
public class Restriction {

	/**
	 * Ordered by name, ascending, ignoring case.
	 */
	public static final Restriction NAME_ASC_CI = new Restriction().order("name", true, true);

	/**
	 * One ordering: the property, its direction and whether case is ignored.
	 */
	public static final class Order {
		private final String property;
		private final boolean ascending;
		private final boolean ignoreCase;

		Order(String property, boolean ascending, boolean ignoreCase) {
			this.property = property;
			this.ascending = ascending;
			this.ignoreCase = ignoreCase;
		}

		public String getProperty() {
			return property;
		}

		public boolean isAscending() {
			return ascending;
		}

		public boolean isIgnoreCase() {
			return ignoreCase;
		}
	}

	private List<Order> orders = Collections.emptyList();
	private List<String> aliases = Collections.emptyList();
	private Integer maxResults;
	private boolean disjunction;
	private boolean ignoreCaseEq;

	private Restriction copy() {
		Restriction copy = new Restriction();
		copy.orders = orders;
		copy.aliases = aliases;
		copy.maxResults = maxResults;
		copy.disjunction = disjunction;
		copy.ignoreCaseEq = ignoreCaseEq;
		return copy;
	}

	private Restriction order(String property, boolean ascending, boolean ignoreCase) {
		Restriction copy = copy();
		List<Order> newOrders = new ArrayList<>(orders);
		newOrders.add(new Order(property, ascending, ignoreCase));
		copy.orders = Collections.unmodifiableList(newOrders);
		return copy;
	}

	public static Restriction asc(String property) {
		return new Restriction().order(property, true, false);
	}

	public static Restriction desc(String property) {
		return new Restriction().order(property, false, false);
	}

	/**
	 * Text attributes are matched ignoring case.
	 */
	public static Restriction ignoreCaseEq() {
		Restriction restriction = new Restriction();
		restriction.ignoreCaseEq = true;
		return restriction;
	}

	/**
	 * An item matches when any one of the attributes matches.
	 */
	public static Restriction useDisjunction() {
		return new Restriction().disjunction();
	}

	/**
	 * The associations are joined, each under its own name as alias, so that attributes may name their properties ("region.name").
	 */
	public static Restriction withAlias(String... associations) {
		Restriction restriction = new Restriction();
		restriction.aliases = List.of(associations);
		return restriction;
	}

	/**
	 * The same restriction, also joining the association under its name as alias.
	 */
	public Restriction setAlias(String association) {
		Restriction copy = copy();
		List<String> newAliases = new ArrayList<>(aliases);
		newAliases.add(association);
		copy.aliases = Collections.unmodifiableList(newAliases);
		return copy;
	}

	/**
	 * The same restriction, matching any one of the attributes.
	 */
	public Restriction disjunction() {
		Restriction copy = copy();
		copy.disjunction = true;
		return copy;
	}

	/**
	 * The same restriction, returning at most the given number of items.
	 */
	public Restriction max(int maxResults) {
		Restriction copy = copy();
		copy.maxResults = maxResults;
		return copy;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public List<String> getAliases() {
		return aliases;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public boolean isDisjunction() {
		return disjunction;
	}

	public boolean isIgnoreCaseEq() {
		return ignoreCaseEq;
	}
}
