/*
 * Lists events and bulk-dismisses them, both driven by a Filter whose criteria the inherited
 * extractRequest and extractSingleRequest turn into where-clauses and named parameters.
 * getEventsByCriteria builds a select query and a count query from the same clauses and
 * parameters, and runs the count first. It then runs the page query through runQuery. buildOrderBy
 * and isIndexOrdered decide two things: whether paging may use a rownum bound instead of an
 * offset, and whether an id tie-breaker is appended. dismissEventsWithCriteria runs native SQL in
 * its own transaction and touches only dismissible rows.
 */
package com.company.product.services.event.mining.integration.h2;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.hibernate.HibernateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class H2EventDataMiningDao extends DefaultEventDataMiningDao {

    /**
     * Keys of the form "field direction" that isIndexOrdered accepts; for example "type desc" is
     * listed, while "name desc" is not and so counts as not index ordered.
     */
    private static final Set<String> INDEX_ORDERED_SORTS = Set.of(
            "name asc", "severity asc",
            "type asc", "type desc",
            "source asc", "source desc",
            "title asc", "title desc",
            "added asc",
            "dismissed asc", "dismissible asc",
            "jobId asc", "lParam asc", "rParam asc"
    );

    @SuppressWarnings("unchecked sql")
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) {
        // A sort applies only when both the field list and the direction list are non-empty, and
        // only their first entries are used.
        final var hasSort = CollectionUtils.isNotEmpty(filter.getSorts()) && CollectionUtils.isNotEmpty(filter.getSortsAsc());

        final String sortField = hasSort ? FilterUtils.validateAndResolveSortColumn(EventFilter.getSortableMap(), filter.getSorts().get(0), null) : null;
        // sortAsc is false whenever no sort field resolved, so the later checks treat that case as
        // descending.
        final var sortAsc = sortField != null && filter.getSortsAsc().get(0);

        // The User join is added only for the initiated-by sort, and every selected column is
        // aliased to an Event property so that aliasToBean in runQuery can fill Event beans.
        final var isSortByInitiatedBy = EventFilter.INITIATEDBY.getField().equals(sortField);

        final var q = new StringBuilder(isSortByInitiatedBy
                ? "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, e.progress as progress, e.updated as updated, e.title as title, e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e left join User u on e.triggeredByUserId = u.id"
                : "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, e.progress as progress, e.updated as updated, e.title as title, e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e");
        // The count query never gets the User join or the rownum bound, so total covers every
        // matching row regardless of paging.
        final var qCount = new StringBuilder("SELECT count(e.id) FROM Event as e ");

        final List<String> whereClauses = new ArrayList<>();
        final Map<String, Object> params = new HashMap<>();

        // AND/OR criteria go to extractRequest with their type and all others go to
        // extractSingleRequest; both append to the whereClauses and params shared by the two
        // queries.
        for (FilterCriterion fc : filter.getCriteria()) {
            final var type = fc.getType();

            if (FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)) {
                extractRequest(fc, whereClauses, params, includeUserIds, excludeUserIds, type);
            } else {
                extractSingleRequest(fc, whereClauses, params, includeUserIds, excludeUserIds);
            }
        }

        final var hasCriteria = CollectionUtils.isNotEmpty(whereClauses);

        // Rownum paging needs no criteria and an index-ordered sort; with no criteria, a "title
        // desc" sort qualifies, while "name desc" falls back to offset paging.
        final var filterRowNum = !hasCriteria && isIndexOrdered(sortField, sortAsc);

        if (hasCriteria) {
            q.append(" WHERE ");
            // The same joined clauses go into both queries, so total agrees with the rows that can
            // be paged through.
            q.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
            qCount.append(" WHERE ");
            qCount.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        } else if (filterRowNum) { // Without criteria, paging is done by row number instead of an offset.
            q.append(" WHERE ");
            // runQuery binds :rownum to the filter's start instead of setting a first-result
            // offset.
            q.append(" rownum > :rownum");
        }

        q.append(buildOrderBy(sortField, sortAsc, hasCriteria));

        var total = getTotalCount(qCount.toString(), params);

        // A zero count returns an empty result without running the select.
        if (total == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        var list = runQuery(q.toString(), params, filter.getStart(), filter.getCount(), filterRowNum);

        return new ListResult(total, list);
    }

    /**
     * With no sort field, ordering defaults to updated then id, both descending. Otherwise the
     * getSortBy column is used and e.id is added in the same direction when sorting by updated, or
     * when sorting by any field except id where criteria exist or the sort is not index ordered.
     * For example, "name" ascending with no criteria gets no tie-breaker, but the same sort with
     * criteria gets ", e.id asc".
     */
    String buildOrderBy(String sortField, boolean sortAsc, boolean hasCriteria) {
        if (sortField == null) {
            return " ORDER BY e.updated desc, e.id desc ";
        } else {
            final var direction = sortAsc ? " asc" : " desc";
            var orderBy = new StringBuilder(" ORDER BY ").append(getSortBy(sortField)).append(direction);

            var needsTieBreaker = EventFilter.UPDATED.getField().equals(sortField)
                    || !EventFilter.ID.getField().equals(sortField)
                            && (hasCriteria || !isIndexOrdered(sortField, sortAsc));

            if (needsTieBreaker) {
                orderBy.append(", e.id").append(direction);
            }

            return orderBy.toString();
        }
    }

    /**
     * A null field, updated or id count as index ordered in either direction; any other field
     * needs its exact "field direction" key in INDEX_ORDERED_SORTS.
     */
    static boolean isIndexOrdered(String sortField, boolean sortAsc) {
        return sortField == null
                || EventFilter.UPDATED.getField().equals(sortField)
                || EventFilter.ID.getField().equals(sortField)
                || INDEX_ORDERED_SORTS.contains(sortField + (sortAsc ? " asc" : " desc"));
    }

    private List<Event> runQuery(final String text, final Map<String, Object> params, int start, int count, boolean filterRowNum) {
        Query query = sessionFactory.getCurrentSession().createQuery(text);

        query.setCacheable(false);

        if (!params.isEmpty()) {
            for (final var key : params.keySet()) {
                final var value = params.get(key);

                // Only the "ids" and "idStateDels" parameters are bound as lists; every other
                // value is bound as a single parameter.
                if (key.equals("ids") || key.equals("idStateDels")) {
                    query.setParameterList(key, (Collection<?>) value);
                } else {
                    query.setParameter(key, value);
                }
            }
        }

        // With rownum paging, start becomes the rownum lower bound instead of an offset, and
        // setMaxResults still caps the page size.
        if (filterRowNum) {
            query.setParameter("rownum", start);
        } else {
            query.setFirstResult(start);
        }

        query.setMaxResults(count);

        query.setResultTransformer(Transformers.aliasToBean(Event.class));

        return query.list();
    }

    /**
     * Runs in a new transaction and passes empty include and exclude user lists to the criteria
     * extraction.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissEventsWithCriteria(Filter filter) {
        final var q = new StringBuilder("UPDATE Events e SET e.dismissed = 'true'");

        final List<String> whereClauses = new ArrayList<>();
        final Map<String, Object> params = new HashMap<>();

        for (FilterCriterion fc : filter.getCriteria()) {
            final var type = fc.getType();

            if (FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)) {
                extractRequest(fc, whereClauses, params, Collections.emptyList(), Collections.emptyList(), type);
            } else {
                extractSingleRequest(fc, whereClauses, params, Collections.emptyList(), Collections.emptyList());
            }
        }

        // The dismissible condition is always present, so any criteria clauses are appended after
        // it with AND.
        q.append(" WHERE e.dismissible = true");

        if (CollectionUtils.isNotEmpty(whereClauses)) {
            q.append(" AND ");
            q.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        final Session session = sessionFactory.getCurrentSession();
        final Query query = session.createNativeQuery(q.toString());

        if (!params.isEmpty()) {
            for (final var key : params.keySet()) {
                var value = params.get(key);

                // DateTime values are bound as epoch milliseconds, and every value then goes
                // through CommonUtils.toOrdinal before binding.
                if (value instanceof DateTime dateTime) {
                    value = dateTime.getMillis();
                }

                query.setParameter(key, CommonUtils.toOrdinal(value));
            }
        }

        // The update is executed through HibernateUtils.runWithoutH2UndoLog on the current
        // session.
        HibernateUtils.runWithoutH2UndoLog(session, ((jakarta.persistence.Query) query)::executeUpdate);
    }

}
