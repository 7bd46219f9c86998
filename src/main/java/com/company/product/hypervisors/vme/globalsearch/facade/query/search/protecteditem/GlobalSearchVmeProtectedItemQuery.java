/*
 * Builds the SQL queries that find protected items of this hypervisor matching the search text.
 * There are four: one for VMs, then one each for clouds, clusters and hosts. Each query gets its
 * own table name and type string, plus the shared hypervisor type. The builders come from
 * GlobalSearchCategoryQuery, and VMs use a separate VM-specific builder.
 */
package com.company.product.hypervisors.vme.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchVmeProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // Queries are listed as VM, cloud, cluster, host, and every builder gets the same search
        // text, null and true.
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs    ("vme_VirtualMachines", ApiConstants.VME_TYPE.VME_VM    .toString(), ApiConstants.HvType.VME.toString(), searchText, null, true),
                buildSqlQueryFindItemsByBackupOrReplicationJobs ("vme_Clouds"          , ApiConstants.VME_TYPE.VME_CLOUD.toString(), ApiConstants.HvType.VME.toString(), searchText, null, true),
                buildSqlQueryFindItemsByBackupOrReplicationJobs ("vme_Clusters"        , ApiConstants.VME_TYPE.VME_CLUSTER.toString(), ApiConstants.HvType.VME.toString(), searchText, null, true),
                buildSqlQueryFindItemsByBackupOrReplicationJobs ("vme_Hosts"           , ApiConstants.VME_TYPE.VME_HOST.toString(), ApiConstants.HvType.VME.toString(), searchText, null, true)
                );
    }

}
