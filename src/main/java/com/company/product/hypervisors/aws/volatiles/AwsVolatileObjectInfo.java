package com.company.product.hypervisors.aws.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Stored as JSON on the volatile object that an AWS plugin job reports: the AWS account it was
 * made in and the activity that made it. Renaming a field breaks reading data already stored.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class AwsVolatileObjectInfo extends AbstractVolatileObjectInfo {
    private Long diId;
    private EventConstants.ACTIVITY activity;
}
