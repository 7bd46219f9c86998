package com.company.product.services.globalsearch.facade.query.search;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the SQL queries that find the items of one category in a hypervisor's inventory tables. Each query selects
 * id, name, uuid, type, subType and hvType; with search text it filters with the parameters :searchText and
 * :escapedSearchText.
 */
public interface GlobalSearchCategoryQuery {

    List<String> buildSqlQueries(String searchText);

    /**
     * The VMs of a table that some job takes as a source ({@code isProtected}), or that none does.
     *
     * @param extraCondition an SQL condition on the rows, alias o; null for none
     */
    default String buildSqlQueryFindVmsByBackupOrReplicationJobs(String table, String type, String hvType, String searchText,
                                                                String extraCondition, boolean isProtected) {
        return buildQuery(table, "CAST(o.uuid AS VARCHAR)", type, hvType, searchText, extraCondition, isProtected);
    }

    /**
     * The same for items that are not VMs, such as hosts and clusters, which have no uuid of their own.
     */
    default String buildSqlQueryFindItemsByBackupOrReplicationJobs(String table, String type, String hvType, String searchText,
                                                                  String extraCondition, boolean isProtected) {
        return buildQuery(table, "''", type, hvType, searchText, extraCondition, isProtected);
    }

    private static String buildQuery(String table, String uuidColumn, String type, String hvType, String searchText,
                                     String extraCondition, boolean isProtected) {
        return "SELECT o.id AS id, CAST(o.name AS VARCHAR) AS name, " + uuidColumn + " AS uuid, '" + type + "' AS type, "
                + "'' AS subType, '" + hvType + "' AS hvType FROM " + table + " AS o WHERE "
                + protectionCondition(type, isProtected)
                + (extraCondition == null ? "" : " AND (" + extraCondition + ")")
                + nameCondition(searchText);
    }

    /**
     * Whether a job object takes the item as its source; the item's vid is its type name, a dash and its id.
     */
    static String protectionCondition(String type, boolean isProtected) {
        return (isProtected ? "" : "NOT ") + "EXISTS (SELECT 1 FROM JobObjects jo WHERE jo.SourceVid = CONCAT('" + type
                + "-', CAST(o.id AS VARCHAR)))";
    }

    /**
     * The name filter, empty without search text.
     */
    static String nameCondition(String searchText) {
        return StringUtils.isEmpty(searchText) ? ""
                : " AND (lower(o.name) LIKE :searchText OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\')";
    }
}
