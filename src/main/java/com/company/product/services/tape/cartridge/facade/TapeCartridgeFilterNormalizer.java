package com.company.product.services.tape.cartridge.facade;

import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Server-side normalization of tape cartridge grid filters.
 *
 * <p>The grid sends dropdown selections as multi-select criteria ({@code IN [value]}). Such a
 * criterion may carry empty values. This normalizer drops top-level cartridge dropdown criteria that
 * have no non-empty value left and prunes empty values inside nested boolean group criteria. Regular
 * text filters (name, label, position, ...) are left untouched.</p>
 */
public final class TapeCartridgeFilterNormalizer {

	/** Filter field names rendered as dropdowns (multi-select on the wire). */
	private static final Set<String> MULTI_SELECT_FIELDS = Set.of("DEVICE_ID", "MEDIAPOOL_ID", "LOCATION_ID", "STATUS", "TYPE");

	/**
	 * Static utility; not meant to be instantiated.
	 */
	private TapeCartridgeFilterNormalizer() {
	}

	/**
	 * Returns a copy of {@code filter} with empty cartridge dropdown selections removed (top-level
	 * criteria) and empty values pruned within nested group criteria. Returns the same instance when
	 * no change is required, so callers may detect whether a copy was produced.
	 *
	 * @param filter the grid filter or {@code null}
	 * @return a normalized filter (possibly the same instance) or {@code null}
	 */
	public static DataFilter normalize(DataFilter filter) {
		if (filter == null) {
			return null;
		}
		List<DataFilterCriterion> criteria = normalizeCriteria(filter.getCriteria(), true);
		// Identity comparison is deliberate: normalizeCriteria returns the very same list when no
		// criterion was dropped or replaced, and a new list otherwise.
		if (criteria == filter.getCriteria()) {
			return filter;
		}
		// Paging, count and sort settings are carried over unchanged; only the criteria differ
		// from the input filter.
		return new DataFilter().setUseUnlimitedCount(filter.isUseUnlimitedCount())
				.setStart(filter.getStart()).setCount(filter.getCount())
				.setSort(filter.getSort()).setSortAsc(filter.getSortAsc())
				.setSorts(filter.getSorts()).setSortsAsc(filter.getSortsAsc())
				.setCriteria(criteria);
	}

	private static List<DataFilterCriterion> normalizeCriteria(List<DataFilterCriterion> criteria, boolean allowGroups) {
		if (criteria == null) {
			return null;
		}
		List<DataFilterCriterion> result = new ArrayList<>(criteria.size());
		boolean changed = false;
		for (DataFilterCriterion criterion : criteria) {
			DataFilterCriterion normalized = normalizeCriterion(criterion, allowGroups);
			changed |= (normalized != criterion);
			// A null entry in the input is kept as null and does not count as a change; a non-null
			// criterion that normalizes to null is dropped and does count.
			if (normalized != null || criterion == null) {
				result.add(normalized);
			}
		}
		// Returning the input list itself when nothing changed is what lets callers detect "no
		// change" by identity.
		return changed ? result : criteria;
	}

	/**
	 * @return the criterion to keep (possibly a shallow copy with pruned nested values/criteria), or
	 * {@code null} when the criterion has no effective filtering and should be dropped.
	 */
	private static DataFilterCriterion normalizeCriterion(DataFilterCriterion criterion, boolean allowGroups) {
		if (criterion == null) {
			return null;
		}

		// The name is upper-cased with Locale.ROOT so matching against the field set does not
		// depend on the default locale's case rules.
		if (criterion.getType() == DataFilterCriterion.TYPE.IN
				&& criterion.getName() != null
				&& MULTI_SELECT_FIELDS.contains(criterion.getName().toUpperCase(Locale.ROOT))
				&& (criterion.getValues() != null)) {
			List<String> values = new ArrayList<>(criterion.getValues().size());
			for (String value : criterion.getValues()) {
				if ((value != null) && (!value.isEmpty())) {
					values.add(value);
				}
			}
			if (values.isEmpty()) {
				// No value selected, so the criterion has no effective filtering
				return null;
			}
			// Example: values ["3", "", null] become ["3"] and yield a copy. ["3", "4"] keeps the
			// original criterion, because a named criterion never reaches the group branch below.
			if (values.size() != criterion.getValues().size()) {
				return copyCriterion(criterion, values, criterion.getCriteria());
			}
		}

		// Only unnamed AND/OR groups are descended. The nested call passes false, so groups inside
		// a group are kept as they are.
		if (allowGroups && (criterion.getName() == null) &&
				((criterion.getType() == DataFilterCriterion.TYPE.AND) || (criterion.getType() == DataFilterCriterion.TYPE.OR))) {
			// Recurse into nested groups one level deep to prune empty values
			List<DataFilterCriterion> children = normalizeCriteria(criterion.getCriteria(), false);
			if (children != criterion.getCriteria()) {
				// children cannot be null here, because it differs from the original only when a
				// new list was built. A group whose children were all dropped filters nothing and
				// is dropped too.
				if (children.isEmpty()) {
					return null;
				}
				return copyCriterion(criterion, criterion.getValues(), children);
			}
		}

		return criterion;
	}

	private static DataFilterCriterion copyCriterion(DataFilterCriterion criterion, List<String> values, List<DataFilterCriterion> children) {
		return new DataFilterCriterion().setType(criterion.getType())
				.setName(criterion.getName())
				.setValue(criterion.getValue())
				.setValues(values)
				.setCriteria(children);
	}
}
