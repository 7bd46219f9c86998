/*
 * Builds the four SQL queries that global search runs to find unprotected VME items: virtual
 * machines, clouds, clusters and hosts.
 */
package com.company.product.hypervisors.vme.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchVmeUnprotectedItemQuery implements GlobalSearchCategoryQuery {
    @Override
    public List<String> buildSqlQueries(String searchText) {
        // Virtual machines use their own lookup helper, while clouds, clusters and hosts share
        // one; every call passes the search text with null and false as the last two arguments,
        // and the list keeps the order VMs, clouds, clusters, hosts.
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("vme_VirtualMachines", ApiConstants.VME_TYPE.VME_VM.toString(), ApiConstants.HvType.VME.toString(), searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vme_Clouds", ApiConstants.VME_TYPE.VME_CLOUD.toString(), ApiConstants.HvType.VME.toString(), searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vme_Clusters", ApiConstants.VME_TYPE.VME_CLUSTER.toString(), ApiConstants.HvType.VME.toString(), searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vme_Hosts", ApiConstants.VME_TYPE.VME_HOST.toString(), ApiConstants.HvType.VME.toString(), searchText, null, false)
        );
    }
}
