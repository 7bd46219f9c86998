/*
 * Lists tenants with their license usage, allocations and state for a filtered, sorted and paged
 * view, using one native SQL query built at run time. getTenantLicenseByCriteria turns each filter
 * criterion into a WHERE clause with named parameters, through extractRequest,
 * extractSingleRequest and setSearchNumberWhereClauses, which share one clause list and one
 * parameter map. The same SQL runs twice: first without ORDER BY or paging, where getTotalCount
 * takes the row count, then with ORDER BY and paging in runQuery, which maps rows through
 * TenantLicenseResultTransformer. The static SQL fragments work out the license mode, perpetual
 * and unlimited states a tenant is shown with, so that sorting follows those states rather than
 * raw column values.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.mining;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.tenantlicense.dto.TenantLicenseBasicInfoDto;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.msptenantdata.tenantlicense.core.mining.dto.TenantLicenseResultTransformer;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenseFilter;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TenantLicenseDataMiningDao {

    /**
     * Both queries use the current session, so they need the read-only transaction that
     * getTenantLicenseByCriteria opens.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Used only as a constructor argument to TenantLicenseResultTransformer in runQuery.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Both joins are LEFT JOINs, so a tenant with no license row or no state row is still listed,
     * with nulls in those columns; the CASE sort keys treat a null tl.licensingLimitMode as that
     * unlicensed case.
     */
    private static final String SQL_QUERY_TEMPLATE = "SELECT tenant.id as tenantId, tenant.uuid as tenantUuid, tenant.name as tenantName, " +
            "tenant.type as tenantType, state.isEnabled as IsEnabled, state.state as tenantState, " +
            "tl.id, tl.usedWorkloads, tl.allocatedWorkloads, " +
            "tl.usedM365Users, tl.allocatedM365Users, " +
            "tl.usedSockets, tl.usedVms, tl.usedEC2Instances, tl.usedPhysicalServers, tl.usedPhysicalWorkstations, tl.usedOracleDatabases, tl.usedTotalNasSize, tl.allocated, " +
            "tl.allocatedProtectedVms, tl.allocatedEc2Instances, tl.allocatedPhysicalServers, tl.allocatedPhysicalWorkstations, tl.allocatedOracleDatabases, tl.allocatedTotalNasSize, tl.licensingLimitMode, tl.updatedTime," +
            " tl.licenseType, tl.allocatedWorkloadsForRtr, tl.allocatedProtectedVmsForRtr, tl.usedSocketsForRtr, tl.usedVmsForRtr, tl.allocatedTotalNasSizeSubscription," +
            " tl.unlimitedM365Users, tl.unlimitedNasSizeSubscription" +
            " FROM TENANTS as tenant" +
            " LEFT JOIN TenantLicenses tl ON tenant.id = tl.tenantId" +
            " LEFT JOIN TENANTSTATEINFO as state ON tenant.stateInfoId = state.id ";

    /**
     * Compares against the enum ordinal, so the stored column holds ordinals and reordering
     * Tenant.TYPE constants would change which rows match.
     */
    private static final String IS_REMOTE_TENANT = "tenant.type = " + Tenant.TYPE.REMOTE_TENANT.ordinal();
    /**
     * A VM-mode license counts as a workload license only when every other allocation column is
     * non-null and at most zero; NAS is taken net of the subscription part, so
     * allocatedTotalNasSize 500 with subscription 500 gives 0 and still qualifies, while a null in
     * any of these columns makes it fail.
     */
    private static final String IS_WORKLOAD_LICENSE =
            "(tl.licensingLimitMode = " + LicensingConstants.LIMIT_MODE.VM.ordinal() + " AND " +
            "tl.allocatedEc2Instances IS NOT NULL AND tl.allocatedEc2Instances <= 0 AND " +
            "tl.allocatedPhysicalServers IS NOT NULL AND tl.allocatedPhysicalServers <= 0 AND " +
            "tl.allocatedPhysicalWorkstations IS NOT NULL AND tl.allocatedPhysicalWorkstations <= 0 AND " +
            "tl.allocatedOracleDatabases IS NOT NULL AND tl.allocatedOracleDatabases <= 0 AND " +
            "tl.allocatedTotalNasSize IS NOT NULL AND tl.allocatedTotalNasSize - COALESCE(tl.allocatedTotalNasSizeSubscription, 0) <= 0)";
    /**
     * Remote tenants get a computed mode, VM for a workload license and SOCKET otherwise; other
     * tenants keep their stored mode; only the LICENSEMODE filter uses this expression.
     */
    private static final String LICENSE_MODE_SHOWN =
            "(CASE WHEN " + IS_REMOTE_TENANT + " THEN " +
            "(CASE WHEN " + IS_WORKLOAD_LICENSE + " THEN " + LicensingConstants.LIMIT_MODE.VM.ordinal() + " " +
            "ELSE " + LicensingConstants.LIMIT_MODE.SOCKET.ordinal() + " END)" +
            " ELSE tl.licensingLimitMode END)";

    /**
     * A remote tenant whose license is not a workload license is shown as perpetual; the sort keys
     * use this to place such tenants at fixed high values.
     */
    private static final String SHOWS_PERPETUAL = "(" + IS_REMOTE_TENANT + " AND NOT " + IS_WORKLOAD_LICENSE + ")";
    /**
     * Same as SHOWS_PERPETUAL, but trial licenses are excluded, so usage-based sort keys fall back
     * to real usage for them.
     */
    private static final String SHOWS_PERPETUAL_USAGE = "(" + SHOWS_PERPETUAL + " AND tl.licenseType <> " + LicensingConstants.TYPE.TRIAL.ordinal() + ")";

    /**
     * Nulls count as zero here, so a workload license with allocatedWorkloads null and
     * allocatedWorkloadsForRtr 0 sums to 0 and counts as unlimited.
     */
    private static final String HAS_UNLIMITED_WORKLOADS = "(" + IS_WORKLOAD_LICENSE + " AND COALESCE(tl.allocatedWorkloads, 0) + COALESCE(tl.allocatedWorkloadsForRtr, 0) <= 0)";
    /**
     * An explicit flag wins; the workload-based fallback applies only when the flag column is
     * null, and only for remote tenants.
     */
    private static final String SHOWS_UNLIMITED_M365_USERS = "(" + IS_REMOTE_TENANT +
            " AND (tl.unlimitedM365Users = TRUE OR (tl.unlimitedM365Users IS NULL AND " + HAS_UNLIMITED_WORKLOADS + ")))";
    private static final String SHOWS_UNLIMITED_NAS_SIZE = "(" + IS_REMOTE_TENANT +
            " AND (tl.unlimitedNasSizeSubscription = TRUE OR (tl.unlimitedNasSizeSubscription IS NULL AND " + HAS_UNLIMITED_WORKLOADS + ")))";

    // Sort keys placed above every real NAS size
    private static final long SORT_PERPETUAL_NAS_SIZE = 9223372036854775806L;
    /**
     * One above the perpetual key, so in ascending order perpetual NAS rows come just before
     * unlimited ones and both come after every real size.
     */
    private static final long SORT_UNLIMITED_NAS_SIZE = Long.MAX_VALUE;

    /**
     * Example: a remote tenant with a workload license and allocations 0 and 0 is not perpetual,
     * has no positive sum and is not local, so it gets 300001, one above the perpetual 300000; if
     * either allocation is null the sum is null, the positive test fails and the later branches
     * decide.
     */
    private static final String ORDER_BY_CASE_ALLOCATED_WORKLOADS =
            // Tenants without a license row get -1 so they sort below all licensed tenants.
            "( CASE " +
                    "WHEN (tl.licensingLimitMode is null) THEN -1 " +
                    "WHEN " + SHOWS_PERPETUAL + " THEN 300000 " +
                    "WHEN ((tl.allocatedWorkloads + tl.allocatedWorkloadsForRtr) > 0) THEN (tl.allocatedWorkloads + tl.allocatedWorkloadsForRtr) " +
                    "WHEN (tenant.type = " + Tenant.TYPE.LOCAL_TENANT.ordinal() + ") THEN 0 " +
                    "ELSE 300001 END )";

    /**
     * Unlicensed tenants sort at -1, unlimited M365 tenants at 300001, and all others by
     * allocatedM365Users, with null taken as 0.
     */
    private static final String ORDER_BY_CASE_ALLOCATED_M365_USERS =
            "( CASE " +
                    "WHEN (tl.licensingLimitMode is null) THEN -1 " +
                    "WHEN " + SHOWS_UNLIMITED_M365_USERS + " THEN 300001 " +
                    "ELSE COALESCE(tl.allocatedM365Users, 0) END )";

    /**
     * Only non-trial perpetual tenants get the fixed 300000; trial perpetual tenants sort by their
     * actual usedWorkloads.
     */
    private static final String ORDER_BY_CASE_USED_WORKLOADS =
            "( CASE " +
                    "WHEN (tl.licensingLimitMode is null) THEN -1 " +
                    "WHEN " + SHOWS_PERPETUAL_USAGE + " THEN 300000 " +
                    "ELSE COALESCE(tl.usedWorkloads, 0) END )";

    /**
     * Same pattern as ORDER_BY_CASE_USED_WORKLOADS, but with the perpetual NAS key, since real
     * sizes can exceed 300000.
     */
    private static final String ORDER_BY_CASE_USED_TOTAL_NAS_SIZE =
            "( CASE " +
                    "WHEN (tl.licensingLimitMode is null) THEN -1 " +
                    "WHEN " + SHOWS_PERPETUAL_USAGE + " THEN " + SORT_PERPETUAL_NAS_SIZE + " " +
                    "ELSE COALESCE(tl.usedTotalNasSize, 0) END )";

    /**
     * Perpetual is tested before unlimited, so a tenant that is both, for example remote with
     * unlimitedNasSizeSubscription TRUE and no workload license, sorts at the perpetual key.
     */
    private static final String ORDER_BY_CASE_ALLOCATED_TOTAL_NAS_SIZE =
            "( CASE " +
                    "WHEN (tl.licensingLimitMode is null) THEN -1 " +
                    "WHEN " + SHOWS_PERPETUAL + " THEN " + SORT_PERPETUAL_NAS_SIZE + " " +
                    "WHEN " + SHOWS_UNLIMITED_NAS_SIZE + " THEN " + SORT_UNLIMITED_NAS_SIZE + " " +
                    "ELSE COALESCE(tl.allocatedTotalNasSize, 0) END )";

    /**
     * Returns the count of all matching rows together with one page of DTOs; when nothing matches
     * it returns an empty list without running the paged query.
     */
    @Transactional(readOnly = true)
    public ListResult getTenantLicenseByCriteria(Filter filter) {

        StringBuilder queryBuilder = new StringBuilder(SQL_QUERY_TEMPLATE);

        // Shared by all criteria: the parameter map's size at each insertion gives later parameter
        // names their numeric suffix.
        List<String> whereClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // Each top-level criterion adds at most one clause, and the clauses are joined with AND.
        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, params);
        }

        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        // Results are grouped per tenant, license row and state values, so the count below is
        // taken over these groups.
        queryBuilder.append(" GROUP BY tenant.id, tl.id, state.isenabled, state.state ");

        // Runs the filter-only SQL and counts the returned rows in memory, so this costs a full
        // fetch of every match.
        int totalCount = getTotalCount(queryBuilder.toString(), params);

        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        // Only the first sort field and first direction are used; a missing direction list means
        // ascending.
        String sort = (filter.getSorts() != null && !filter.getSorts().isEmpty()) ? filter.getSorts().get(0) : TenantLicenseFilter.TENANTNAME.getField();
        boolean asc = (filter.getSortsAsc() == null || filter.getSortsAsc().isEmpty()) || filter.getSortsAsc().get(0);

        // An unknown sort field resets both the field and the direction, so the result falls back
        // to ascending tenant name.
        if(!TenantLicenseFilter.isValidSortField(sort)) {
            sort = TenantLicenseFilter.TENANTNAME.getField();
            asc = true;
        }

        String dir = asc ? " asc" : " desc";

        // Custom-case fields sort by a computed CASE expression; a custom field without its own
        // expression here falls back to validateAndResolveSortColumn.
        if (TenantLicenseFilter.isCustomCaseSortField(sort)) {
            String orderByCase;

            if (TenantLicenseFilter.ALLOCATEDWORKLOADS.getField().equals(sort)) {
                orderByCase = ORDER_BY_CASE_ALLOCATED_WORKLOADS;
            } else if (TenantLicenseFilter.ALLOCATEDM365USERS.getField().equals(sort)) {
                orderByCase = ORDER_BY_CASE_ALLOCATED_M365_USERS;
            } else if (TenantLicenseFilter.USEDWORKLOADS.getField().equals(sort)) {
                orderByCase = ORDER_BY_CASE_USED_WORKLOADS;
            } else if (TenantLicenseFilter.USEDTOTALNASSIZE.getField().equals(sort)) {
                orderByCase = ORDER_BY_CASE_USED_TOTAL_NAS_SIZE;
            } else if (TenantLicenseFilter.ALLOCATEDTOTALNASSIZE.getField().equals(sort)) {
                orderByCase = ORDER_BY_CASE_ALLOCATED_TOTAL_NAS_SIZE;
            } else {
                orderByCase = TenantLicenseFilter.validateAndResolveSortColumn(sort).orElse("LOWER(tenant.name)");
            }

            // tl.id is a secondary ascending key, so rows with equal sort values and distinct
            // license ids keep the same order between page requests.
            queryBuilder.append(" ORDER BY ").append(orderByCase).append(dir).append(", tl.id asc ");
        } else {
            // The sort string is never appended itself; only a resolved column or
            // LOWER(tenant.name) goes into the SQL.
            String safeSortColumn = TenantLicenseFilter.validateAndResolveSortColumn(sort).orElse("LOWER(tenant.name)");
            queryBuilder.append(" ORDER BY ").append(safeSortColumn).append(dir).append(", tl.id asc ");
        }

        // start and count become the first row offset and the page size of the second query run.
        List<TenantLicenseBasicInfoDto> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());

        return new ListResult(totalCount, results);
    }

    /**
     * For an AND or OR criterion, each child goes straight to extractSingleRequest, and the joined
     * result is wrapped in parentheses as one clause; any other criterion adds its own clause
     * directly.
     */
    private void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {

        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
            List<String> internalWhereClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                extractSingleRequest(internalCriterion, internalWhereClauses, params);
            }
            String subQuery = StringUtils.joinWith(criterion.getType() == FilterCriterion.TYPE.AND ? " AND " : " OR ",
                    internalWhereClauses.toArray());
            whereClauses.add("(" + subQuery + ")");
        } else {
            extractSingleRequest(criterion, whereClauses, params);
        }
    }

    /**
     * Parameter names come from the filter name. Tenant name and number parameters also carry a
     * numeric suffix so each criterion keeps its own value. For the other fields a second criterion
     * on the same field overwrites the bound value that both clauses use.
     */
    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
        String fieldName = criterion.getName();
        Object fieldValue = criterion.getValue();
        List<Object> fieldValues = criterion.getValues();

        // The criterion name selects the branch below; a name with no case below ends in
        // FeatureNotSupportedException.
        TenantLicenseFilter filterName = TenantLicenseFilter.getByValue(fieldName);

        // The HQL keyword for the criterion type is put between column and parameter in every
        // clause built below.
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());

        switch (filterName) {
            case TENANTNAME:
                // Example: with no parameters bound yet, this is TENANTNAME0, and a second
                // tenant-name criterion gets a suffix equal to the map size at that point.
                String tenantNameParam = filterName.name() + params.size();
                whereClauses.add(MessageFormat.format("(tenant.name IS NOT NULL AND lower(tenant.name) {1} :{2})",
                        fieldName, action, tenantNameParam));
                // Both sides are lowercased, and the value is wrapped in %, so "Acme" is bound as
                // "%acme%", giving a case-insensitive substring match when the keyword is LIKE.
                params.put(tenantNameParam, String.format("%%%s%%", String.valueOf(fieldValue).toLowerCase()));
                break;
            case TYPE:
                // A TYPE criterion without a value adds no clause and binds nothing, so it has no
                // effect.
                if (fieldValue != null) {
                    whereClauses.add(MessageFormat.format(" (tenant.type {0} :{1})",
                            action, filterName.name()));
                    params.put(filterName.name(), fieldValue);
                }
                break;
            case TENANT:
                whereClauses.add(MessageFormat.format(" (tenant.uuid {0} :{1})",
                        action, filterName.name()));
                // Binds the whole values list rather than the single value used by the other
                // branches.
                params.put(filterName.name(), fieldValues);
                break;
            case USEDWORKLOADS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedWorkloads");
                break;
            case ALLOCATEDWORKLOADS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.allocatedWorkloads");
                break;
            case USEDM365USERS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedM365Users");
                break;
            case ALLOCATEDM365USERS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.allocatedM365Users");
                break;
            case USEDSOCKETS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedSockets");
                break;
            case LIMITNUMBERPROTECTEDVMS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.limitNumberProtectedVms");
                break;
            case USEDVMS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedVms");
                break;
            case USEDEC2INSTANCES:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedEc2Instances");
                break;
            case USEDPHYSICALSERVERS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedPhysicalServers");
                break;
            case USEDPHYSICALWORKSTATIONS:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedPhysicalWorkstations");
                break;
            case USEDORACLEDATABASES:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedOracleDatabases");
                break;
            // Both filter names match against the same used NAS size column.
            case FILESHAREBACKUPSIZE:
            case USEDTOTALNASSIZE:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.usedTotalNasSize");
                break;
            case ALLOCATEDTOTALNASSIZE:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.allocatedTotalNasSize");
                break;
            case LICENSEMODE:
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue,
                        criterion.getType(), filterName, params, "tl.licensingLimitMode");
                break;
            default:
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }

    /**
     * Each call binds a long parsed from the criterion value; a non-numeric value throws
     * NumberFormatException, and BETWEEN with fewer than two values throws from fieldValues.get.
     */
    private void setSearchNumberWhereClauses(List<String> whereClauses, List<Object> fieldValues, Object fieldValue,
                                             FilterCriterion.TYPE type, TenantLicenseFilter filterName, Map<String, Object> params, String fieldName) {

        String action = FilterUtils.convertToHqlKeyword(type);
        // Example: for USEDWORKLOADS with two parameters already bound this is USEDWORKLOADS2, and
        // BETWEEN binds fromUSEDWORKLOADS2 and toUSEDWORKLOADS2.
        String param = filterName.name() + params.size();
        if (FilterCriterion.TYPE.BETWEEN.equals(type)) {
            whereClauses.add(MessageFormat.format("({0} is not null And {0} {1} :from{2} AND :to{2})",
                    fieldName, action, param));
            params.put("from" + param, Long.parseLong(String.valueOf(fieldValues.get(0))));
            params.put("to" + param, Long.parseLong(String.valueOf(fieldValues.get(1))));
        } else if (filterName.equals(TenantLicenseFilter.LICENSEMODE)) {
            whereClauses.add(MessageFormat.format("( ({0} is not null And {3} {1} :{2}) Or " +
                    "(tl.licenseType = 1 And tenant.type != 0))",
                    fieldName, action, param, LICENSE_MODE_SHOWN));
            params.put(param, Long.parseLong(String.valueOf(fieldValue)));
        } else {
            whereClauses.add(MessageFormat.format("({0} is not null And {0} {1} :{2})",
                    fieldName, action, param));
            params.put(param, Long.parseLong(String.valueOf(fieldValue)));
        }
    }
    
    /**
     * Binds the same parameter map as runQuery, so both runs see identical filters, and returns
     * the number of rows fetched.
     */
    private int getTotalCount(String querySql, Map<String, Object> params) {
        Query query = sessionFactory.getCurrentSession().createSQLQuery(querySql);

        // Turns off the query cache, so each call reads current rows.
        query.setCacheable(false);

        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }

        List<Object[]> list = query.list();

        return list.size();
    }

    /**
     * Applies paging on top of the ordered SQL, with start as a zero-based row offset and count as
     * the maximum number of rows, then maps each row through the transformer.
     */
    private List<TenantLicenseBasicInfoDto> runQuery(String sqlQuery, Map<String, Object> params, int start, int count) {

        Query query = sessionFactory.getCurrentSession().createSQLQuery(sqlQuery);

        query.setCacheable(false);

        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }

        query.setFirstResult(start);
        query.setMaxResults(count);

        return query.setResultTransformer(
                new TenantLicenseResultTransformer(multitenancyInfoService)).list();
    }
}
