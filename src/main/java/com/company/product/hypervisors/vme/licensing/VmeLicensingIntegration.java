/*
 * Supplies the VME specifics to the shared licensing integration: it maps the two
 * hypervisor-generic property classes to their VME properties and allocates licenses per VM. The
 * base class decides when these hooks are called.
 */
package com.company.product.hypervisors.vme.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import org.springframework.stereotype.Component;

@Component
public class VmeLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY result;
        // Only the job and inventory creation classes have a VME property; any other class throws
        // FeatureNotSupportedException instead of returning null.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.JOB_CAN_CREATE_VME;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VME;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return result;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.VM;
    }
}
