package com.company.product.hypervisors.aws.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Replicas of EC2 instances are the AMIs tagged with a replica uuid.
 */
public class GlobalSearchAwsReplicaQuery implements GlobalSearchCategoryQuery {

    /**
     * Keeps the AMIs that are replicas.
     */
    private static final String REPLICA_CONDITION = "o.ReplicaUuid IS NOT NULL";

    @Override
    public List<String> buildSqlQueries(String searchText) {
        String type = AwsConstants.TYPE.AWS_AMI.getTypeName();
        String hvType = ApiConstants.HvType.AWS.toString();
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("aws_Amis", type, hvType, searchText, REPLICA_CONDITION, true),
                buildSqlQueryFindVmsByBackupOrReplicationJobs("aws_Amis", type, hvType, searchText, REPLICA_CONDITION, false)
        );
    }
}
