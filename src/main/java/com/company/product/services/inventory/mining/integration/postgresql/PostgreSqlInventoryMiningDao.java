/*
 * Builds native PostgreSQL queries over the UNION ALL of the subqueries produced by every
 * registered query builder. It serves three queries: a distinct list of item types, a total count,
 * and one page of items numbered by row_number() in the requested order. Each derived table gets
 * its own alias. Its private constants and helpers hide the parent's same-named ones, so the
 * overridden methods use these versions.
 */
package com.company.product.services.inventory.mining.integration.postgresql;

import com.company.product.services.inventory.mining.InventoryMiningDao;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.stereotype.Repository;

@Repository
public class PostgreSqlInventoryMiningDao extends InventoryMiningDao {

  /**
   * row_number() OVER (ORDER BY the sort column) supplies the rownum column that the outer WHERE filters by range.
   */
  private static final String SELECT_DISCOVERY_ITEMS_TEMPLATE = "Select * from (SELECT id as id, name as name, " +
      "MASTERTENANTVID as MASTERTENANTVID, TYPE as TYPE, itemTypeDisplay, row_number() OVER (";

  /**
   * getDiscoveryItemTypes closes this with the inner_query and results aliases.
   */
  private static final String SELECT_DISCOVERY_ITEMS_TYPE = "Select DISTINCT TYPE from (SELECT TYPE as TYPE FROM ";

  /**
   * Each builder gets the search text, or "" when the request is null, and UNION ALL keeps
   * duplicate rows across builders.
   */
  private String buildFromClause(GetDiscoveryItemListRequest request) {
    List<String> subQueries = getIntegrations()
      .stream()
      .map(item -> item.buildQuery(request != null ? request.getSearchText() : ""))
      .collect(Collectors.toList());

    return String.join(UNION_ALL, subQueries);
  }

  /**
   * Builders are always given "", so getDiscoveryItemTypes binds no searchText parameter.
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
      .append(" ) as inner_query ").append(" ) as results ");

    Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());

    return nativeQuery.list();
  }

  @Override
  public List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount) {
    String safeSort = resolveSafeSort(request);

    boolean asc = resolveSortAsc(request);

    // The same sort goes inside OVER and on the subquery. For example, start=20, count=10 and
    // totalCount=25 give end=min(25,30)=25, which returns rownum 21 to 25.
    StringBuilder queryBuilder = new StringBuilder(SELECT_DISCOVERY_ITEMS_TEMPLATE)
      .append(ORDER_BY).append(safeSort).append(asc ? " ASC" : " DESC").append(") as rownum FROM ")
      .append(" ( ")
      .append(buildFromClause(request)).append(" ) as sub_select ")
      .append(ORDER_BY).append(safeSort).append(asc ? " ASC" : " DESC").append(" ) as results ")
      .append("WHERE rownum > :start AND rownum <= :end ");

    Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
    if (request != null && StringUtils.isNotEmpty(request.getSearchText())) {
      nativeQuery.setParameter("searchText", request.getSearchText());
    }
    // The start and count are read from the filter without a null check, so the request and its
    // filter must be non-null here.
    nativeQuery.setParameter("start", request.getFilter().getStart());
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

    Object o = nativeQuery.list().get(0);
    // Depending on the type mapping, COUNT(*) comes back as either a BigInteger or a boxed int,
    // and both are widened to long.
    return (o instanceof BigInteger) ? ((BigInteger) o).longValue() : (int) o;
  }

  /**
   * Maps columns by position (id, name, MASTERTENANTVID, TYPE, itemTypeDisplay), so the trailing
   * rownum column is ignored. A null itemTypeDisplay becomes the string "null".
   */
  private class DiscoveryItemInfoTransformer implements ResultTransformer {

    @Override
    public Object transformTuple(final Object[] tuple, final String[] aliases) {
      return new DiscoveryItemMiningDto()
        .setId((tuple[0] instanceof BigInteger) ? ((BigInteger) tuple[0]).longValue() : ((Long) tuple[0]).longValue())
        .setName((String) tuple[1])
        .setMasterVid((String) tuple[2])
        .setType((String) tuple[3])
        .setItemTypeDisplay(String.valueOf(tuple[4]));
    }

    @Override
    public List transformList(final List collection) {
      // Tuples are already DTOs, so the list is returned unchanged.
      return collection;
    }
  }
}
