package com.company.product.services.globalsearch.mining;

import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;

/**
 * Builds a hypervisor's subqueries of the global data mining; each selects the columns that the mining reads.
 */
public interface GlobalSearchHypervisorQueryBuilder {

    String protectedCategory = GlobalSearchConstants.CATEGORY.PROTECTED_ITEM.toString();
    String unProtectedCategory = GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM.toString();

    String buildQueryForProtected(String searchText);

    String buildQueryForUnProtected(String searchText);

    /**
     * Null when the hypervisor has no replicas.
     */
    String buildReplicaQuery(String searchText);

    /**
     * A subquery over one inventory table: its items that some job takes as a source ({@code isProtected}) or none
     * does, whose name holds the search text. Only VMs have a uuid of their own.
     *
     * @param hvType the ordinal of the items' hypervisor type
     */
    default String buildQueryFromTemplate(boolean isVm, String category, String table, String type, int hvType,
                                          boolean isProtected, String searchText) {
        return "(SELECT o.id AS id, CAST(o.name AS VARCHAR) AS name, '" + category + "' AS category, "
                + "CAST(" + hvType + " AS VARCHAR) AS hvType, "
                + (isVm ? "CAST(o.uuid AS VARCHAR)" : "''") + " AS uuid, "
                + "'" + type + "' AS type, '' AS subType, '' AS specificInfo "
                + "FROM " + table + " AS o WHERE "
                + GlobalSearchCategoryQuery.protectionCondition(type, isProtected)
                + GlobalSearchCategoryQuery.nameCondition(searchText) + ")";
    }
}
