package com.company.product.hypervisors.vmware.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Builds one SQL query per VMware inventory table for the items that no job takes as a source. VMs use
 * the VM-specific builder; the containers above them use the generic item builder.
 */
public class GlobalSearchVmwareUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        String hvType = ApiConstants.HvType.VMWARE.toString();
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("vmware_VirtualMachines", ApiConstants.VMWARE_TYPE.VM.toString(), hvType, searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_VcHosts", ApiConstants.VMWARE_TYPE.VMWARE_VC.toString(), hvType, searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Datacenters", ApiConstants.VMWARE_TYPE.VMWARE_DATACENTER.toString(), hvType, searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Clusters", ApiConstants.VMWARE_TYPE.VMWARE_CLUSTER.toString(), hvType, searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Hosts", ApiConstants.VMWARE_TYPE.VMWARE_ESX.toString(), hvType, searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Folders", ApiConstants.VMWARE_TYPE.VMWARE_FOLDER.toString(), hvType, searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_ResourcePools", ApiConstants.VMWARE_TYPE.VMWARE_RESOURCE_POOL.toString(), hvType, searchText, null, false)
        );
    }
}
