package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Builds the SQL queries for the Nutanix VMs that are replicas made by the product: those that a
 * job takes as a source and those that none does.
 */
public class GlobalSearchNutanixReplicaQuery implements GlobalSearchCategoryQuery {

    /**
     * Keeps the VMs marked as replicas.
     */
    private static final String REPLICA_CONDITION = "o.IsReplica = TRUE";

    @Override
    public List<String> buildSqlQueries(String searchText) {
        String type = ApiConstants.NUTANIX_TYPE.NUTANIX_VM.toString();
        String hvType = ApiConstants.HvType.NUTANIX.toString();
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("nutanix_VirtualMachines", type, hvType, searchText, REPLICA_CONDITION, true),
                buildSqlQueryFindVmsByBackupOrReplicationJobs("nutanix_VirtualMachines", type, hvType, searchText, REPLICA_CONDITION, false)
        );
    }
}
