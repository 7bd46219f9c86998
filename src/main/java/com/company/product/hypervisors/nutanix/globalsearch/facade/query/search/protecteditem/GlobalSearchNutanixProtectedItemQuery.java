package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Global search for the Nutanix VMs and clusters that a backup or replication job takes as a
 * source. Replicas are searched apart.
 */
public class GlobalSearchNutanixProtectedItemQuery implements GlobalSearchCategoryQuery {

    /**
     * Leaves out the VMs that are replicas made by the product.
     */
    private static final String NOT_REPLICA_CONDITION = "o.IsReplica = FALSE";

    @Override
    public List<String> buildSqlQueries(String searchText) {
        String hvType = ApiConstants.HvType.NUTANIX.toString();
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("nutanix_VirtualMachines", ApiConstants.NUTANIX_TYPE.NUTANIX_VM.toString(), hvType, searchText, NOT_REPLICA_CONDITION, true),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("nutanix_Clusters", ApiConstants.NUTANIX_TYPE.NUTANIX_CLUSTER.toString(), hvType, searchText, null, true)
        );
    }
}
