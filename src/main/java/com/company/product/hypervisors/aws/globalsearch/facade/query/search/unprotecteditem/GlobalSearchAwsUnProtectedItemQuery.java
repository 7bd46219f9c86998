package com.company.product.hypervisors.aws.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Builds one SQL query per AWS inventory table: EC2 instances with the VM builder, regions with
 * the generic item builder.
 */
public class GlobalSearchAwsUnProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("aws_Ec2Instances", ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(), ApiConstants.HvType.AWS.toString(), searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("aws_Regions", ApiConstants.AWS_TYPE.AWS_REGION.toString(), ApiConstants.HvType.AWS.toString(), searchText, null, false)
        );
    }
}
