/*
 * Pages, sorts and counts global search items across categories with one native SQL query. Each
 * requested category's GlobalSearchDataMining integration contributes a subquery, and the
 * subqueries are joined with UNION ALL. getItems wraps that union in an ordered, paged select, and
 * countItems wraps it in a COUNT. Both bind the search text and then let each integration bind its
 * own parameters. Each result row is mapped back through the integration of its own category. Both
 * methods use sessionFactory.getCurrentSession(), so each call needs a current Hibernate session.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalDataMiningDao {

	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * The column order here sets the tuple positions read in ItemInfoTransformer, and UNION ALL
	 * requires every subquery to yield these eight columns in this order.
	 */
	private static final String SELECT_ITEMS_TEMPLATE = "SELECT id, name, category, hvType, uuid, type, subType, specificInfo FROM ";
	private static final String COUNT_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";
	private static final String UNION_ALL = " UNION ALL ";
	private static final String ORDER_BY = " order by ";
	private static final String DEFAULT_SORT = "name";
	/**
	 * Built once from this fixed ranking, so sorting by category follows this order (savepoints
	 * first) rather than alphabetical order.
	 */
	private static final String CATEGORY_SORT = categorySortExpression(
		GlobalSearchConstants.CATEGORY.SAVEPOINT, GlobalSearchConstants.CATEGORY.BACKUP,
		GlobalSearchConstants.CATEGORY.REPLICA, GlobalSearchConstants.CATEGORY.JOB_GROUP,
		GlobalSearchConstants.CATEGORY.PROTECTED_ITEM,
		GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM,
		GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY,
		GlobalSearchConstants.CATEGORY.TRANSPORTER, GlobalSearchConstants.CATEGORY.VM_AGENT,
		GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT,
		GlobalSearchConstants.CATEGORY.TAPE_CARTRIDGE,
		GlobalSearchConstants.CATEGORY.TAPE_DEVICE);

	/**
	 * Example: for (SAVEPOINT, BACKUP) the result is "case <category field> when 'SAVEPOINT' then
	 * 0 when 'BACKUP' then 1 else 2 end", using each constant's string form, so any category not
	 * listed sorts after all listed ones.
	 */
	private static String categorySortExpression(GlobalSearchConstants.CATEGORY... categories) {
		StringBuilder expression = new StringBuilder("case ").append(GlobalSearchFilter.CATEGORY.getField());
		for (int i = 0; i < categories.length; i++) {
			expression.append(" when '").append(categories[i]).append("' then ").append(i);
		}
		return expression.append(" else ").append(categories.length).append(" end").toString();
	}

	/**
	 * Looks up the integrations again for every requested category and adds that category's
	 * subquery built from the search text. If the lookup or buildQuery throws, that category is
	 * left out of the union without any error.
	 */
	private String buildSubQueriesForSelect(GetGlobalDataItemRequest request) {
		List<String> queries = new ArrayList<>();
		request.getCategories().stream().forEach(item -> {
			IntegrationHolder<GlobalSearchDataMining> integrations =
				integrationLocatorService.getIntegrations(GlobalSearchDataMining.class);
			if (integrations != null && CollectionUtils.isNotEmpty(integrations.getIntegrations())) {
				try {
					queries.add(integrations.get(item)
						.buildQuery(request.getSearchText()));
				}
				catch (Throwable throwable) {
					// Returning from the lambda skips only the current category, and the loop
					// carries on with the next one.
					return;
				}
			}
		});
		return String.join(UNION_ALL, queries);
	}

	public List<GlobalDataItemDto> getItems(GetGlobalDataItemRequest request) {
		// Only a column found in the sortable map is accepted, otherwise the sort falls back to
		// name, which keeps raw request text out of the ORDER BY clause.
		String safeSortColumn = FilterUtils.validateAndResolveSortColumn(GlobalSearchFilter.getSortableMap(),
			request.getFilter().getSort(), DEFAULT_SORT);
		boolean asc = request.getFilter().getSortAsc();

		// For stable sorting we will add also name as second sort when other
		// sort column is used
		String extraSort = !DEFAULT_SORT.equals(safeSortColumn)
			? ", name ASC"
			: "";
		// Sorting by category swaps the plain column for the rank expression.
		String sortExpression = GlobalSearchFilter.CATEGORY.getField().equals(safeSortColumn)
			? CATEGORY_SORT
			: safeSortColumn; // Safe!

		StringBuilder queryBuilder = new StringBuilder(SELECT_ITEMS_TEMPLATE);
		// Example: a descending category sort gives "... ) as temp order by case ... end DESC,
		// name ASC, id". The trailing id keeps the order fixed across pages when rows tie.
		queryBuilder.append(" ( ").append(buildSubQueriesForSelect(request)).append(" ) as temp ").append(ORDER_BY)
			.append(sortExpression).append(" ").append(asc ? "ASC" : "DESC").append(extraSort).append(", id");

		Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());

		int count = request.getFilter().getCount();
		nativeQuery.setFirstResult(request.getFilter().getStart());
		// A count of zero or less does not mean unlimited: it is capped at 4000 rows.
		nativeQuery.setMaxResults(count > 0 ? count : 4000);

		// The search text is lowercased and bound only when it is not blank. escapedSearchText is
		// bound only if some subquery uses it, with each backslash doubled, so "a\b" becomes
		// "a\\b".
		if (StringUtils.isNotBlank(request.getSearchText())) {
			String searchText = request.getSearchText().toLowerCase();
			nativeQuery.setParameter("searchText", searchText);
			if (queryBuilder.toString().contains(":escapedSearchText")) {
				nativeQuery.setParameter("escapedSearchText", searchText.replace("\\", "\\\\"));
			}
		}

		// Runs after the fixed parameters so that each category's integration can add the
		// parameters its own subquery names.
		setExtraParameters(request, nativeQuery);

		return nativeQuery
			.setResultTransformer(new ItemInfoTransformer())
			.list();
	}

	/**
	 * Uses the same union as getItems, with the same parameter binding but without paging or
	 * ordering, so the total matches the items getItems can page through.
	 */
	public long countItems(GetGlobalDataItemRequest request) {
		StringBuilder queryBuilder = new StringBuilder(COUNT_ITEMS_TEMPLATE);
		queryBuilder.append(" ( ").append(buildSubQueriesForSelect(request)).append(" ) as countedItems");

		Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());

		if (StringUtils.isNotBlank(request.getSearchText())) {
			String searchText = request.getSearchText().toLowerCase();
			nativeQuery.setParameter("searchText", searchText);
			if (queryBuilder.toString().contains(":escapedSearchText")) {
				nativeQuery.setParameter("escapedSearchText", searchText.replace("\\", "\\\\"));
			}
		}

		setExtraParameters(request, nativeQuery);

		Object o = nativeQuery.list().get(0);
		// The COUNT value arrives as either a BigInteger or an Integer depending on the database,
		// and both are widened to long.
		return (o instanceof BigInteger) ? ((BigInteger) o).longValue() : ((Integer) o).intValue();
	}

	/**
	 * Maps rows by position. The category string in column 2 picks the integration that converts
	 * hvType, type and subType. The id may arrive as a BigInteger or a Long.
	 */
	private class ItemInfoTransformer implements ResultTransformer {

		@Override
		public Object transformTuple(final Object[] tuple, final String[] aliases) {

			String category = (String) tuple[2];

			GlobalDataItemDto globalDataItemDto = new GlobalDataItemDto()
				.setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : ((Long) tuple[0]).longValue())
				.setName((String) tuple[1])
				.setCategory(category)
				.setHvType(convertToHvTypeString(category, tuple[3]))
				.setUuid((String) tuple[4])
				.setType(convertType(tuple[5], category))
				.setSubType(convertSubType(tuple[6], category))
				.setSpecificInfo(tuple[7]);
			// Runs after every field is set, so the integration can read the whole DTO when it
			// fills in the specific info.
			getIntegration(category).setSpecificInfo(globalDataItemDto);
			return globalDataItemDto;
		}

		@Override
		public List transformList(final List collection) {
			// Rows are already complete DTOs from transformTuple, so the list is returned
			// unchanged.
			return collection;
		}

		private String convertToHvTypeString(String category, Object hvTypeObj) {
			return getIntegration(category).convertToHvTypeString(hvTypeObj);
		}

		private String convertSubType(Object subType, String category) {
			return getIntegration(category).convertSubType(subType);
		}

		private String convertType(Object type, String category) {
			return getIntegration(category).convertType(type);
		}
	}

	private GlobalSearchDataMining getIntegration(GlobalSearchConstants.CATEGORY category) {
		return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class)
			.get(category);
	}

	/**
	 * Turns the category string from the result row into the CATEGORY enum before the lookup.
	 */
	private GlobalSearchDataMining getIntegration(String category) {
		return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class)
			.get(DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, category));
	}

	/**
	 * If a category's integration throws while binding its parameters, that category is skipped,
	 * so a missing parameter then shows up only when the query runs.
	 */
	private void setExtraParameters(GetGlobalDataItemRequest request, Query nativeQuery) {
		request.getCategories().stream().forEach(item -> {
			try {
				getIntegration(item).setExtraParameter(request, nativeQuery);
			}
			catch (Throwable throwable) {
				return;
			}
		});
	}
}
