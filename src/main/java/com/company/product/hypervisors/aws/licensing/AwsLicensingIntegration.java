package com.company.product.hypervisors.aws.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractItemLicensingIntegration;

import org.springframework.stereotype.Component;

/**
 * Maps the shared licensing checks to AWS EC2; licenses are allocated per EC2 instance.
 */
@Component
public class AwsLicensingIntegration extends AbstractItemLicensingIntegration {

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY result;
        // Only the property classes below have a AWS EC2 property. Any other class throws
        // FeatureNotSupportedException and never returns null.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.JOB_CAN_CREATE_AWS;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return result;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.EC2_INSTANCES;
    }
}
