package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A list query: conditions that all must hold, the associations to join under their names as aliases, the sort order, and the page (start and
 * count; a null count returns all). Unless the count is unlimited, a page holds at most {@link #MAX_COUNT} items.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Filter {

	/**
	 * The largest page returned when the count is not unlimited.
	 */
	public static final int MAX_COUNT = 10000;

	private List<FilterCriterion> criteria = new ArrayList<>();
	private List<String> aliases = new ArrayList<>();
	private List<String> sorts = new ArrayList<>();
	private List<Boolean> sortsAsc = new ArrayList<>();
	private Integer start;
	private Integer count;
	private boolean useUnlimitedCount;
	/**
	 * Each selected entity once, even when a joined association matches it several times.
	 */
	private boolean uniqueResults;

	public static Filter create(FilterCriterion... criteria) {
		return new Filter().setCriteria(new ArrayList<>(Arrays.asList(criteria)));
	}

	public static Filter create(Collection<FilterCriterion> criteria) {
		return new Filter().setCriteria(new ArrayList<>(criteria));
	}

	/**
	 * A filter with the one condition on the property.
	 */
	public static Filter create(String name, FilterCriterion.TYPE type, Object... arguments) {
		return create(FilterCriterion.create(name, type, arguments));
	}

	/**
	 * The property of the first ordering, or null.
	 */
	public String getFirstSortAttribute() {
		return sorts.isEmpty() ? null : sorts.get(0);
	}

	/**
	 * Whether the first ordering is ascending, or null when there is none.
	 */
	public Boolean getFirstSortAscAttribute() {
		return sortsAsc.isEmpty() ? null : sortsAsc.get(0);
	}

	public Filter add(FilterCriterion criterion) {
		criteria.add(criterion);
		return this;
	}

	/**
	 * Adds an ordering after those already set.
	 */
	public Filter withSort(String property, boolean ascending) {
		sorts.add(property);
		sortsAsc.add(ascending);
		return this;
	}

	public Filter withRange(Integer start, Integer count) {
		this.start = start;
		this.count = count;
		return this;
	}

	/**
	 * Adds, for each entry, the condition that the property equals the value (or is null, for a null value).
	 */
	public Filter withEqAndCriteria(Map<String, ?> propertiesAndValues) {
		for (Map.Entry<String, ?> entry : propertiesAndValues.entrySet()) {
			criteria.add(entry.getValue() == null
					? FilterCriterion.create(entry.getKey(), FilterCriterion.TYPE.NULL)
					: FilterCriterion.create(entry.getKey(), FilterCriterion.TYPE.EQ, entry.getValue()));
		}
		return this;
	}

	/**
	 * Adds the condition that at least one of the properties contains its text, ignoring case.
	 */
	public Filter continueWithILikeOrCriteria(Map<String, ?> propertiesAndTexts) {
		List<FilterCriterion> alternatives = new ArrayList<>();
		for (Map.Entry<String, ?> entry : propertiesAndTexts.entrySet()) {
			alternatives.add(FilterCriterion.create(entry.getKey(), FilterCriterion.TYPE.ILIKE, entry.getValue()));
		}
		criteria.add(new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(alternatives));
		return this;
	}

	/**
	 * Adds the condition that the property lies between both values, both included.
	 */
	public Filter continueWithBetweenCriteria(String property, Object from, Object to) {
		criteria.add(FilterCriterion.create(property, FilterCriterion.TYPE.BETWEEN, from, to));
		return this;
	}
}
