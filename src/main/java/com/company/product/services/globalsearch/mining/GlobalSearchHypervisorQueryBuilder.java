package com.company.product.services.globalsearch.mining;

/**
 * Builds a hypervisor's subqueries of the global data mining; each selects the columns that the mining reads.
 */
public interface GlobalSearchHypervisorQueryBuilder {

    String buildQueryForProtected(String searchText);

    String buildQueryForUnProtected(String searchText);

    /**
     * Null when the hypervisor has no replicas.
     */
    String buildReplicaQuery(String searchText);
}
