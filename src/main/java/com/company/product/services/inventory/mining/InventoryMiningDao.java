package com.company.product.services.inventory.mining;

import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;
import com.company.product.services.inventory.mining.filter.InventoryDiscoveryItemFilter;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Pages over the UNION ALL of every registered query builder, numbering rows with row_number() in the sort order.
 */
@Repository
public class InventoryMiningDao implements InventoryMiningIntegration {

  @Autowired
  @Qualifier(value = "sessionFactory")
  protected SessionFactory sessionFactory;

  @Autowired
  protected IntegrationLocatorService integrationLocatorService;

  protected static final String UNION_ALL = " UNION ALL ";

  protected static final String ORDER_BY = " order by ";

  protected static final String DEFAULT_SORT = "name";
  
  protected static final String SELECT_DISCOVERY_ITEMS_TEMPLATE = "Select * from (SELECT id, name, MASTERTENANTVID, TYPE, itemTypeDisplay, row_number() OVER (";
  
  private static final String SELECT_DISCOVERY_ITEMS_TYPE = "Select DISTINCT TYPE from (SELECT TYPE as TYPE FROM ";
      
  protected static final String COUNT_DISCOVERY_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";
  
  /**
   * A null request searches with empty text, so no builder adds the :searchText clause.
   */
  private String buildFromClause(GetDiscoveryItemListRequest request) {
    List<String> subQueries = getIntegrations()
        .stream()
        .map(item -> item.buildQuery(request != null ? request.getSearchText() : ""))
        .collect(Collectors.toList());
    
    // With no registered builders this yields an empty string.
    return String.join(UNION_ALL, subQueries);
  }

  /**
   * Discovered subqueries never get search text, so no :searchText parameter needs binding.
   */
  private String buildDiscoveredFromClause() {
    List<String> subQueries = getIntegrations()
        .stream()
        .map(item -> item.buildDiscoveredQuery(""))
        .collect(Collectors.toList());

    return String.join(UNION_ALL, subQueries);
  }
  
  @Override
  public List<String> getDiscoveryItemTypes() {
    StringBuilder queryBuilder = new StringBuilder(SELECT_DISCOVERY_ITEMS_TYPE)
        .append(" ( ")
        .append(buildDiscoveredFromClause())
        .append(" ) ")
        .append(" ) as results ");
    
    Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
    
    return nativeQuery.list();
  }
  
  @Override
  public List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount) {
    // The sort column is appended as raw SQL, so it must come from resolveSafeSort and stay within
    // the sortable map, never straight from the request.
    String safeSort = resolveSafeSort(request);
    boolean asc = resolveSortAsc(request);
    StringBuilder queryBuilder = new StringBuilder(SELECT_DISCOVERY_ITEMS_TEMPLATE)
        .append(ORDER_BY).append(safeSort).append(asc ? " ASC" : " DESC").append(") r__ FROM ")
        .append(" ( ")
        .append(buildFromClause(request))
        .append(" ) ")
        .append(ORDER_BY).append(safeSort).append(asc ? " ASC" : " DESC")
        .append(" ) as results ")
        .append("WHERE r__ > :start AND r__ <= :end ");
    
    Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
    // Bound only for non-empty text, matching builders that add the WHERE clause only when text is
    // present.
    if (request != null && StringUtils.isNotEmpty(request.getSearchText())) {
      nativeQuery.setParameter("searchText", request.getSearchText());
    }
    nativeQuery.setParameter("start", request.getFilter().getStart());
    // end is capped at totalCount, so totalCount should come from countDiscoveryItems with the
    // same request.
    nativeQuery.setParameter("end", Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount()));
    
    return nativeQuery.setResultTransformer(new DiscoveryItemInfoTransformer()).list();
  }
  
	@Override
	public long countDiscoveryItems(GetDiscoveryItemListRequest request) {
	    StringBuilder queryBuilder = new StringBuilder(COUNT_DISCOVERY_ITEMS_TEMPLATE)
	        .append(" ( ")
	        .append(buildFromClause(request))
	        .append(" ) as counting ");
	    
	    Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
	    if (StringUtils.isNotEmpty(request.getSearchText())) {
		      nativeQuery.setParameter("searchText", request.getSearchText());
		    }
	    
	    // COUNT(*) arrives as BigInteger or Integer depending on the driver; both become a long.
	    Object o = nativeQuery.list().get(0);
	    return (o instanceof BigInteger)?((BigInteger) o).longValue():(int) o;
	  }
	
  /**
   * Maps columns by position, so the select list order must match the builders' column order.
   */
  private class DiscoveryItemInfoTransformer implements ResultTransformer {

    @Override
    public Object transformTuple(final Object[] tuple, final String[] aliases) {
      return new DiscoveryItemMiningDto()
          .setId((tuple[0] instanceof BigInteger) ? ((BigInteger) tuple[0]).longValue() : ((Long) tuple[0]).longValue())
          .setName((String)tuple[1])
          .setMasterVid((String)tuple[2])
          .setType((String)tuple[3])
          .setItemTypeDisplay(String.valueOf(tuple[4]));
    }

    @Override
    public List transformList(final List collection) {
      return collection;
    }
  }



  /**
   * The union order follows the order of the collection the locator returns.
   */
  protected Collection<InventoryHypervisorQueryBuilder> getIntegrations() {
    return integrationLocatorService.getIntegrations(InventoryHypervisorQueryBuilder.class).getIntegrations();
  }


  /**
   * Returns a safe ORDER BY column from the request filter.
   * If the request or its filter is null, or the sort value is blank,
   * the default sort column ("name") is returned; otherwise the value is
   * resolved against the sortable columns with "name" as fallback.
   *
   * @param request the request containing the filter with sort column
   * @return a column name for ORDER BY
   */
  protected String resolveSafeSort(GetDiscoveryItemListRequest request) {
    if (request == null || request.getFilter() == null) {
      return DEFAULT_SORT;
    }
    String raw = request.getFilter().getSort();
    if (StringUtils.isBlank(raw)) {
      return DEFAULT_SORT;
    }
    String candidateLower = raw.trim().toLowerCase();
    return FilterUtils.validateAndResolveSortColumn(
            InventoryDiscoveryItemFilter.getSortableMap(), candidateLower, DEFAULT_SORT);
  }

  /**
   * Returns the sort direction from the request filter.
   * If request or filter is null, or sortAsc is null, defaults to ascending (true).
   *
   * @param request the request containing the filter with sort direction
   * @return true for ascending, false for descending
   */
  protected boolean resolveSortAsc(GetDiscoveryItemListRequest request) {
    if (request == null || request.getFilter() == null) {
      return true;
    }
    Boolean sortAsc = request.getFilter().getSortAsc();
    return sortAsc == null || sortAsc;
  }
}
